package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import schedule.ScheduleChangeEvent;

import org.greenrobot.eventbus.EventBus;

/*
 * Posts an event notifying that the schedule has changed
 */

public class ScheduleChangeReceiver extends BroadcastReceiver {

	/**
	 * Request code for pending intents targeting this receiver.
	 */
	public static final int requestCode = 0;

	/**
	 * Nothing is read from the intent; every broadcast posts a new ScheduleChangeEvent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		EventBus.getDefault().post(new ScheduleChangeEvent());
	}


}
