package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.schedule.AdLoadedEvent;

import org.greenrobot.eventbus.EventBus;

import logging.Logger;

/**
 * Managed by {@link AlarmManager}; posts an {@link AdLoadedEvent} and re-arms itself for one day later.
 */
public class AdspaceExchangeReceiver extends BroadcastReceiver {

	/**
	 * Request code for the pending intent targeting this receiver.
	 */
	public static final int requestCode = 0;

	@Override
	public final void onReceive(Context context, Intent intent) {
		Logger.tag("AdspaceExchangeReceiver").verbose("onReceive");
		EventBus.getDefault().post(new AdLoadedEvent());

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device, and the matching pending intent replaces any
		// alarm already set.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
				PendingIntent.getBroadcast(context, requestCode, new Intent(context, AdspaceExchangeReceiver.class),
						PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
