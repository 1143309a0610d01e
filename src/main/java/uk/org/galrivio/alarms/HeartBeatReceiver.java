/*
 * Keeps a one-shot alarm loop going while Xibo reports itself active. scheduleHeartBeat stores its
 * delay in the shared static intervalMs and arms the alarm; each onReceive then posts a
 * HeartBeatEvent carrying that interval and re-arms. When Xibo is not active, onReceive reloads
 * settings and, only if autoRestart is set, logs the last activity time when one is known and
 * relaunches Player; this branch never re-arms the alarm.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.schedule.HeartBeatEvent;

import app.stats.LogEntry;

import xmds.AppSettings;
import xmds.ErrorReporter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

/**
 * Heartbeat timer. Heartbeat sent every 5 minutes.
 */
public class HeartBeatReceiver extends BroadcastReceiver {
    // milliseconds 5 * 60 * 1000
    public static int intervalMs = 300000;

    public static void scheduleHeartBeat(Context context, int delayMs) {
        // Stored so the next onReceive reports the delay that armed it; each later call overwrites
        // it.
        intervalMs = delayMs;
        // Each call uses the same request code and intent, so the alarm manager replaces any
        // pending heartbeat instead of adding another.
        PendingIntent heartBeatIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, HeartBeatReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From API 23 the alarm may fire while idle; older versions get a plain non-waking
        // ELAPSED_REALTIME alarm.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMs, heartBeatIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMs, heartBeatIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Check if the player is running, if it has crashed etc and has not restarted. If it is not running, restart it.
        if (!Xibo.isActive()) {
            AppSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context, false);
            if (AppSettings.autoRestart) {
                Date lastActivityTime;
                synchronized (Xibo.class) {
                    lastActivityTime = Xibo.lastActivityTime;
                }
                if (lastActivityTime != null) {
                    // Format
                    Locale locale = Locale.getDefault();
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
                    Date since;
                    synchronized (Xibo.class) {
                        since = Xibo.lastActivityTime;
                    }
                    ErrorReporter.sendLog(new LogEntry(context.getApplicationContext(), 2, "Heart Beat", "Application not running since " + df.format(since)), true);
                }

                // NEW_TASK is required to start an activity from a receiver; CLEAR_TASK discards
                // any existing task for Player first.
                Intent i=new Intent(context, Player.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            }
        }
        else {
            EventBus.getDefault().post(new HeartBeatEvent(intervalMs));
            // Re-armed with the default 300000 ms (five minutes) whatever delay scheduled this
            // run, so a custom delay lasts for one beat only.
            scheduleHeartBeat(context, 300000);
        }
    }
}
