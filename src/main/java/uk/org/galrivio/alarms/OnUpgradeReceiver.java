/*
 * On receipt, sets the upgraded flag in settings, sends a log entry saying the application was
 * upgraded, and starts Player.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import xmds.AppSettings;
import xmds.ErrorReporter;

import app.stats.LogEntry;

import uk.org.galrivio.player.Player;

public class OnUpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings.upgraded = true;

		ErrorReporter.sendLog(new LogEntry(context.getApplicationContext(), 2, "OnUpgradeReceiver - onReceive", "Application Upgraded, restarting."), true);
        Intent i = new Intent(context, Player.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // SINGLE_TOP reuses a Player instance already at the top instead of stacking a second one.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
    }
}
