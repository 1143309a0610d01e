/*
 * Holds the container view for region views plus the instance ids of the current, incoming and
 * previous layouts, which LayoutManager updates during a swap.
 */
package app.diagnostics;

import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public final class Scene {
  public AbsoluteLayout view;
  
  public ArrayList<Integer> excludedIds;
  
  public int currentLayoutId;
  
  public int newLayoutId;
  
  public int oldLayoutId;
  
  public Scene(AbsoluteLayout view) {
    this.excludedIds = new ArrayList<Integer>();
    this.view = view;
  }
  
  public final int getRegionCount() {
    return this.view.getChildCount();
  }
  
  public final boolean isOtherLayout(String tag) {
    // The tag part before the first "_" is read as a layout id: "12_stub" gives 12, which counts
    // as another layout unless it matches one of the three ids or is excluded. A tag that does not
    // parse also counts as another layout.
    String[] parts = tag.split("_");
    try {
      int layoutId = Integer.parseInt(parts[0]);
      if (layoutId != this.currentLayoutId && layoutId != this.newLayoutId && layoutId != this.oldLayoutId && !this.excludedIds.contains(layoutId))
        return true; 
      return false;
    } catch (Exception exception) {
      return true;
    } 
  }
}
