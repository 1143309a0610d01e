/*
 * Runnable that pushes a LayoutManager forward. Mode 0 asks it to choose the next layout. Any
 * other mode logs the call, clears its retryQueued flag, then starts the next layout. A
 * NullPointerException from that start is caught and logged.
 */
package app.diagnostics;

import android.util.Log;

import logging.Logger;

public final class LayoutRetryTask implements Runnable{
    /**
     * Only 0 is tested; every other value, negative ones included, takes the retry branch.
     */
    public final int mode;
    public final LayoutManager layoutManager;

    public LayoutRetryTask(LayoutManager layoutManager, int mode) {
        this.mode = mode;
        this.layoutManager = layoutManager;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                layoutManager.setNextLayout();
                break;
            // retryQueued is reset before startNextLayout is called, not after.
            default:
                // Retry starting the next layout
                try {
                    Logger.tag("XFA:LayoutManager").info("retryStartNextLayout");
                    layoutManager.retryQueued = false;
                    layoutManager.startNextLayout();
                } catch (NullPointerException e) {
                    Log.e("Runnable", "Unable to startNextLayout");
                }
                break;
        }
    };

}
