/*
 * Runs one of two region actions: action 0 exits the region, and any other value adds a
 * placeholder ViewStub for the region to the scene once, then preloads its next media.
 */
package app.diagnostics;

import android.view.View;
import android.view.ViewStub;

import util.ExceptionFormatter;

import logging.Logger;

public final class ViewStubRunnable implements Runnable {
  public final int action;
  public final Region region;
  public ViewStubRunnable(Region region, int action) {
    this.action = action;
    this.region = region;
  }

  @Override
  public final void run() {
    switch (this.action) {
      case 0:
          this.region.regionExit();
          return;
      default:
          Region region = this.region;
          // The stub is made at most once per region and needs a player for its Context.
          if (region.viewStub == null && region.player != null) {
            Logger.tag("Scene").info("createAndAddViewStub: %s, children: %s", region.describe(), region.container.getRegionCount());
            region.viewStub = new ViewStub(region.player.getApplicationContext());
            // addView with an index past the child count would fail, so with fewer children than
            // unusedCount the stub is appended; otherwise it goes at position unusedCount, e.g.
            // five children and unusedCount 3 put it at index 3.
            if (region.container.getRegionCount() < region.unusedCount) {
                Scene container = region.container;
                // The tag is built from layoutId and "_stub", the form Scene.isOtherLayout splits
                // on "_".
                String stubTag = ExceptionFormatter.join(new StringBuilder(), region.layoutId, "_stub");
                View stub = region.viewStub;
                stub.setTag(stubTag);
                container.view.addView(stub);
            } else {
                Scene container = region.container;
                String stubTag = ExceptionFormatter.join(new StringBuilder(), region.layoutId, "_stub");
                View stub = region.viewStub;
                int unusedCount = region.unusedCount;
                stub.setTag(stubTag);
                container.view.addView(stub, unusedCount);
            }
          }
          // Preloading runs on every call when the region has media, even if the stub already
          // existed.
          if (region.mediaCount > 0)
            region.preLoadNext(0, true);
          return;
    }
  }
}
