package wizardactions;

import android.content.Intent;

import uk.org.galrivio.player.SettingsActivity;
import uk.org.galrivio.wizard.CmsConnectActivity;

/**
 * A step the connect screen runs later: 0 connects, 1 opens the settings screen in its place.
 */
public final class DelayedAction implements Runnable {
    public final CmsConnectActivity activity;
    public final int kind;

    public DelayedAction(CmsConnectActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 0 opens the settings screen.
        if (kind == 0) {
            activity.attemptConnect();
        } else {
            // Settings is started before this screen finishes, so it takes this screen's place.
            activity.startActivity(new Intent(activity, SettingsActivity.class));
            activity.finish();
        }
    }
}
