package app.media;

import logging.Logger;

/**
 * Runs one of two actions for its owner, chosen by kind: 0 forces a late expiry, and any other
 * value builds the owner's view.
 */
public final class ExpiryRunnable implements Runnable {
    public final int kind;
    public final UriWidget owner;

    public ExpiryRunnable(UriWidget owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // The video should have expired by now - lets force it to expire.
                UriWidget owner = this.owner;
                // checks that we haven't expired already
                if (!owner.expiredWithoutDelay && owner.player != null) {
                    Logger.tag("XFA:VideoMedia").warn("PlayingCheck. We should have expired by now, force expiring.");
                    // The duration task is posted to the UI thread, so this check may run from any
                    // thread.
                    owner.player.runOnUiThread(owner.durationTask);
                }
                break;

            default:
                this.owner.createView();
                break;
        }
    }
}
