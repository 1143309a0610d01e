package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import xmds.InstallationState;

import uk.org.galrivio.xmds.LicenceService;

/**
 * Managed by {@link AlarmManager} to start the {@link LicenceService} periodically.
 */
public class LicenceServiceReceiver extends BroadcastReceiver {

	/**
	 * The delay is in seconds, e.g. 3600 becomes 3,600,000 ms.
	 */
	public static void scheduleLicenceCheck(Context context, int delaySecAgressive) {
		// Get pending intent
		PendingIntent licenceIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LicenceServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device, and the matching pending intent replaces any
		// earlier check.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delaySecAgressive * 1000, licenceIntent);
	}

	/**
	 * Each broadcast starts the service and arms the next check, so checks continue only while
	 * this chain goes on.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Start the licence check
		context.startService(new Intent(context, LicenceService.class));

		// Re-register: hourly in licence mode 1, daily otherwise
		scheduleLicenceCheck(context, InstallationState.getLicenceMode(context) == 1 ? 60 * 60 : 60 * 60 * 24);
	}
}
