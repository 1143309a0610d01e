/*
 * Drives periodic screenshots: scheduleScreenShot arms a repeating non-waking alarm that targets
 * this receiver, and each delivery posts a ScreenShotEvent on the default event bus.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import xmds.AppSettings;

import org.greenrobot.eventbus.EventBus;

import app.schedule.ScreenShotEvent;

public class ScreenShotReceiver extends BroadcastReceiver {

	/**
	 * Request code for the pending intent targeting this receiver.
	 */
	public static final int requestCode = 0;

	public static void scheduleScreenShot(Context context) {
		PendingIntent screenShotIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, ScreenShotReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first trigger is immediate, then it repeats every screenShotInterval minutes in
		// milliseconds, e.g. 5 gives 300000 ms; calling this again replaces the existing alarm.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AppSettings.screenShotInterval * 60 * 1000, screenShotIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		EventBus.getDefault().post(new ScreenShotEvent());
	}


}
