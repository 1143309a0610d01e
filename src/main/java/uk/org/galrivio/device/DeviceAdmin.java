/*
 * Device-policy receiver for the app. Its static helpers build its ComponentName, fetch the
 * DevicePolicyManager, check device ownership and reboot the device, and onEnabled sends a log
 * entry when admin mode is switched on.
 */
package uk.org.galrivio.device;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.stats.LogEntry;

import xmds.ErrorReporter;

public class DeviceAdmin extends DeviceAdminReceiver {
	/**
	 * @return ComponentName
	 */
	public static ComponentName getComponentName(Context context) {
		return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
	}

	/**
	 * @return DevicePolicyManager
	 */
	public static DevicePolicyManager getDpm(Context context) {
		return (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/**
	 * @return whether this app is the device owner
	 */
	public static boolean isDeviceAdmin(Context context) {
		DevicePolicyManager dpm = getDpm(context);
		// Checks whether this package is device owner, which is a stronger condition than just
		// being an active admin component.
		return dpm.isDeviceOwnerApp(context.getPackageName());
	}

	/**
	 * @param context
	 */
	@TargetApi(24)
	public static void reboot(Context context) {
		DevicePolicyManager dpm = getDpm(context);
		// DevicePolicyManager.reboot needs API 24 and device-owner status, and isDeviceAdmin can
		// check the latter first.
		dpm.reboot(getComponentName(context));
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		ErrorReporter.sendLog(new LogEntry(context.getApplicationContext(), 2, "DeviceAdmin", "onEnabled: Device admin mode enabled."), true);
	}
}
