/*
 * Runnable that acts on a LayoutManager by mode. Mode 0 puts the current layout's regions above
 * other views and then the overlays above those. It then asks the scene view for a fresh layout
 * pass so the new stacking takes effect. Any other mode logs the call and starts the next layout,
 * catching a NullPointerException.
 */
package app.diagnostics;

import android.util.Log;

import logging.Logger;

public final class LayoutStartTask implements Runnable{
    public final int mode;
    public final LayoutManager layoutManager;

    public LayoutStartTask(LayoutManager layoutManager, int mode) {
        this.mode = mode;
        this.layoutManager = layoutManager;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // Bring the current layout's regions and the overlays to the front
                final Layout curLayout = layoutManager.currentLayout;
                // With no current layout, mode 0 does nothing at all.
                if (curLayout != null) {
                    curLayout.bringRegionsToFront();
                    // Called after the regions are raised, so the overlays end up above them.
                    layoutManager.bringOverlaysOnTop();

                    layoutManager.sceneLayout.view.requestLayout();
                }
                break;
            default:
                try {
                    Logger.tag("XFA:LayoutManager").debug("startNextLayout from outside.");
                    layoutManager.startNextLayout();
                } catch (NullPointerException e) {
                    Log.e("Runnable", "Unable to startNextLayout");
                }
                break;
        }
    };

}
