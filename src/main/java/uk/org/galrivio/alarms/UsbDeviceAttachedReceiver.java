package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import usb.SerialAdapterIds;
import usb.SerialBridgeIds;
import usb.SerialControllerIds;
import usb.SerialConverterIds;

import app.util.AppHelpers;

import logging.Logger;

/**
 * Receives and logs a USB Device attached event.
 */
public class UsbDeviceAttachedReceiver extends BroadcastReceiver {

	/**
	 * This method is invoked when the receiver receives an Intent broadcast.
	 *
	 * @param context the Context in which the receiver is running.
	 * @param intent  the Intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
			// Get the device
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device != null) {
				// The flag only picks the log message; nothing else is done with the device.
				boolean supportsTouchscreen = false;

				// Device is in one of the known device lists, then that's fine.
				int vendorId = device.getVendorId();
				int deviceId = device.getProductId();
				// A match in any of the four id lists marks the device supported without looking
				// at its interfaces.
				if (AppHelpers.hasUsbId(SerialAdapterIds.ids, vendorId, deviceId)
						|| AppHelpers.hasUsbId(SerialBridgeIds.ids, vendorId, deviceId)
						|| AppHelpers.hasUsbId(SerialConverterIds.ids, vendorId, deviceId)
						|| AppHelpers.hasUsbId(SerialControllerIds.ids, vendorId, deviceId)) {
					supportsTouchscreen = true;
				} else {
					// Otherwise supported if any interface is of the CDC data class
					int interfaceClass = UsbConstants.USB_CLASS_CDC_DATA;

					// Otherwise the first interface of the CDC data class marks it supported; a
					// device with no interfaces stays unsupported.
					for (int i = 0; i < device.getInterfaceCount(); i++) {
						if (device.getInterface(i).getInterfaceClass() == interfaceClass) {
							supportsTouchscreen = true;
							break;
						}
					}
				}

				if (supportsTouchscreen) {
					Logger.tag("UsbDeviceAttachedReceiver").debug("onReceive: Supported USB Device attached: vendorId = %s, deviceId = %s, name = %s", device.getVendorId(), device.getDeviceId(), device.getDeviceName());
				} else {
					Logger.tag("UsbDeviceAttachedReceiver").debug("onReceive: Unsupported USB Device attached: vendorId = %s, deviceId = %s", device.getVendorId(), device.getDeviceId());
				}
			} else {
				Logger.tag("UsbDeviceAttachedReceiver").debug("onReceive: No USB Device");
			}
		}
	}
}
