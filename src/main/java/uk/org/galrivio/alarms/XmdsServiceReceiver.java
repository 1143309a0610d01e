package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import xmds.AppSettings;

import org.greenrobot.eventbus.EventBus;

import app.schedule.CollectNowEvent;

/**
 * Managed by {@link AlarmManager}; posts a {@link CollectNowEvent} and re-arms itself after the collect interval.
 */
public class XmdsServiceReceiver extends BroadcastReceiver {

    /**
     * Arms the next collection collectInterval seconds from now.
     */
    public static void scheduleXmdsService(Context context) {
        PendingIntent xmdsIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, XmdsServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 23 the alarm may fire while idle; older versions use setExact with a
        // non-waking ELAPSED_REALTIME alarm.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AppSettings.collectInterval * 1000L, xmdsIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AppSettings.collectInterval * 1000L, xmdsIntent);
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new CollectNowEvent());
        // Re-arming on each broadcast keeps collection periodic; a changed collectInterval takes
        // effect from the next alarm.
        scheduleXmdsService(context);
    }
}
