package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import xmds.AppSettings;

/**
 * Listens to ACTION_BOOT_COMPLETED. If we should start on boot, then create a PendingIntent for {@link StartPlayerReceiver}.
 * Hook into AlarmManager to trigger it after the configured start delay.
 *
 */
public class ReceiveBootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Settings must be loaded first because startOnBoot and startOnBootDelay are read from
        // AppSettings.
        AppSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context, false);

        if (AppSettings.startOnBoot) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, StartPlayerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The WAKEUP variant wakes the device. startOnBootDelay is in seconds, e.g. 30 becomes
            // 30,000 ms.
            alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AppSettings.startOnBootDelay * 1000,
                    pendingIntent);
        }
    }
}
