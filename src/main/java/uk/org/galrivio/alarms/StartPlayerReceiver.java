/*
 * Delayed start target: reloads settings from the default shared preferences, then launches Player
 * in a cleared new task unless Xibo is already active or start on boot is off.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import xmds.AppSettings;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

/**
 * Listens to be triggered by the AlarmManager/PendingIntent. Check player is running and if not restart it.
 *
 */
public class StartPlayerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Loaded before the check so startOnBoot reflects the stored preferences.
        AppSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context, false);
        if (Xibo.isActive() || !AppSettings.startOnBoot) {
            return;
        }

        Intent i=new Intent(context, Player.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
}
