package app.diagnostics;

import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public final class DisplayManager2 {
  public AbsoluteLayout view;
  
  public ArrayList<Integer> excludedIds;
  
  public int currentLayoutId;
  
  public int newLayoutId;
  
  public int oldLayoutId;
  
  public DisplayManager2(AbsoluteLayout view) {
    this.excludedIds = new ArrayList<Integer>();
    this.view = view;
  }
  
  public final int getRegionCount() {
    return this.view.getChildCount();
  }
  
  /**
   * The tag text before the first underscore is read as a layout id. With currentLayoutId 12, the
   * tag "12_stub" gives false. A tag that does not parse gives true.
   */
  public final boolean isOtherLayout(String paramString) {
    String[] parts = paramString.split("_");
    try {
      int i = Integer.parseInt(parts[0]);
      if (i != this.currentLayoutId && i != this.newLayoutId && i != this.oldLayoutId && !this.excludedIds.contains(Integer.valueOf(i)))
        return true; 
      return false;
    } catch (Exception exception) {
      return true;
    } 
  }
}
