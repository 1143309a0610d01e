package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.media.b_2;

import xmds.AppSettings;

import eventbus.EventBus;

import app.schedule.CollectNowEvent;

/**
 * Managed by {@link AlarmManager}; posts a {@link CollectNowEvent} and re-arms itself after the collect interval.
 */
public class XmdsServiceReceiver extends BroadcastReceiver {

    /**
     * collectInterval is added unchanged to the elapsed-realtime clock, so here it is taken as
     * milliseconds.
     */
    public static void scheduleXmdsService(Context context) {
        PendingIntent xmdsIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, XmdsServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        // From API 23 the alarm is set through b_2.u; older versions use setExact with a
        // non-waking ELAPSED_REALTIME alarm.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            b_2.u(alarmManager, SystemClock.elapsedRealtime() + AppSettings.collectInterval, xmdsIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AppSettings.collectInterval, xmdsIntent);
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
