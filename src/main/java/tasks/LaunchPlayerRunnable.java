package tasks;

import android.app.Activity;
import android.content.Intent;

import uk.org.galrivio.player.Player;

/**
 * Opens the player in place of the screen that has connected the display.
 */
public final class LaunchPlayerRunnable implements Runnable {
    public final Activity activity;

    public LaunchPlayerRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The player is started before this screen finishes, so the back button does not return
        // here.
        activity.startActivity(new Intent(activity, Player.class));
        activity.finish();
    }
}
