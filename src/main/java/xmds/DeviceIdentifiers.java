/*
 * Picks a MAC address string and a device id from a chain of sources, returning the first value
 * its validator accepts. getHardwareMacAddress tries, in order, the device policy manager, the
 * wlan0 interface, WifiManager connection info, the eth0 interface, and then the eth0 and wlan0
 * sysfs address files. getDeviceId2 tries the secure Android id and then the telephony id, and
 * turns an accepted value into a name-based UUID. A source that fails is logged and treated as
 * empty, so the chain moves on to the next one.
 */
package xmds;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.UUID;

import uk.org.galrivio.device.DeviceAdmin;
import logging.Logger;

public final class DeviceIdentifiers {
    /**
     * Returns the interface's hardware address as lowercase hex pairs joined by colons, e.g. bytes
     * 0x0A 0x1B give "0a:1b". It returns an empty string for an unknown interface or on any
     * exception.
     */
    public static String getMacAddress2(String interfaceName) {
        try {
            NetworkInterface byName = NetworkInterface.getByName(interfaceName);
            if (byName == null) {
                return "";
            }
            byte[] hardwareAddress = byName.getHardwareAddress();
            StringBuilder stringBuilder = new StringBuilder(18);
            for (byte value : hardwareAddress) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(':');
                }
                stringBuilder.append(String.format("%02x", Byte.valueOf(value)));
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            Logger.withTag("XFA:UuidGenerator").log("getMacAddressFromNetworkInterface: e = %s", e.getMessage());
            return "";
        }
    }

    /**
     * Null, empty and a few fixed literal addresses count as unusable, so callers fall through to
     * the next source.
     */
    public static boolean isInvalidMacAddress(String address) {
        return Strings.isNullOrEmpty(address) || address.equals("00:00:00:00:00:00") || address.equals("02:00:00:00:00:00") || address.equals("00:15:18:01:81:31");
    }

    public static String getHardwareMacAddress(Context context) {
        String macAddress;
        // This source is used only on API 24 and up, and only when the app is a device admin.
        // Otherwise the empty value fails validation and the chain continues.
        if (Build.VERSION.SDK_INT >= 24 && DeviceAdmin.isDeviceAdmin(context)) {
            macAddress = DeviceAdmin.getDpm(context).getWifiMacAddress(DeviceAdmin.getComponentName(context));
        } else {
            macAddress = "";
        }
        if (!isInvalidMacAddress(macAddress)) {
            return macAddress;
        }
        String interfaceMac = getMacAddress2("wlan0");
        if (!isInvalidMacAddress(interfaceMac)) {
            return interfaceMac;
        }
        try {
            macAddress = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            Logger.withTag("XFA:UuidGenerator").log("getWifiMacAddress: e = %s", e.getMessage());
            macAddress = "";
        }
        if (!isInvalidMacAddress(macAddress)) {
            return macAddress;
        }
        interfaceMac = getMacAddress2("eth0");
        if (!isInvalidMacAddress(interfaceMac)) {
            return interfaceMac;
        }
        String fileMac;
        try {
            // Keeps the first 17 characters, which is six hex pairs and five colons, and drops any
            // line ending the file carries.
            fileMac = Files.toString(new File("/sys/class/net/eth0/address"), Charsets.UTF_8).substring(0, 17);
        } catch (Exception e2) {
            Logger.withTag("XFA:UuidGenerator").log("getEthernetMacAddressFromFile: e = %s", e2.getMessage());
            fileMac = "";
        }
        if (isInvalidMacAddress(fileMac)) {
            try {
                fileMac = Files.toString(new File("/sys/class/net/wlan0/address"), Charsets.UTF_8).substring(0, 17);
            } catch (Exception e3) {
                Logger.withTag("XFA:UuidGenerator").log("getWifiMacAddressFromFile: e = %s", e3.getMessage());
                fileMac = "";
            }
        }
        // The wlan0 file value is returned whether or not it validates, so the result can be empty
        // when every source fails.
        return fileMac;
    }

    public static boolean isInvalidDeviceId(String deviceId) {
        return Strings.isNullOrEmpty(deviceId) || deviceId.equals("9774d56d682e549c") || deviceId.equals("19764045b48c416a") || deviceId.equals("4c819f3c-3053-392a-bd53-76fe657e3c88");
    }

    public static String getDeviceId2(Context context) {
        try {
            // The telephony id is read only when the Android id is rejected. A SecurityException
            // leaves the rejected value in place.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            if (isInvalidDeviceId(deviceId)) {
                try {
                    deviceId = ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
                } catch (SecurityException e) {
                }
            }
            if (!isInvalidDeviceId(deviceId)) {
                // Builds a name-based UUID from the UTF-8 bytes, so the same raw id always maps to
                // the same string.
                deviceId = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString();
            }
            // When no usable id was found, a random UUID is returned, so the result differs on
            // every call.
            return isInvalidDeviceId(deviceId) ? UUID.randomUUID().toString() : deviceId;
        } catch (UnsupportedEncodingException e2) {
            throw new RuntimeException(e2);
        }
    }
}
