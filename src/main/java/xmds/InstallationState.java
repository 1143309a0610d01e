/*
 * Holds process-wide player state in static fields and mirrors selected values into the app's
 * private shared preferences, loading each lazily on first read and caching it afterwards. Getters
 * such as getInstallDate, getLicenceMode, getXmdsVersion and getInstallationId read preferences
 * only while their cached field still holds its initial value, and the matching save methods write
 * field and preference together, so a value that must survive a restart has to go through them
 * rather than a direct field assignment. The RSA key pair is created or restored once by
 * ensureRsaKeyPair, which both key getters call first. Licensing combines a stored flag with a
 * 14-day trial counted from the first recorded install date, and clock correction runs the shell
 * date command when the app has the system uid or root is available.
 */
package xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.google.common.base.Strings;
import com.signage.player.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Calendar;
import java.util.Date;

import okhttp3.OkHttpClient;

import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;

import app.webserver.TlsSocketFactory;
import app.webservice.SoapClientBase;
import app.errors.KeyUnavailableException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import app.stats.LogEntry;
import app.shell.RootShell;
import logging.Logger;

public final class InstallationState {
	public static String installationId = null;
	public static Date installDate = null;
	public static int versionCode;
	public static String versionName;
	public static int xmdsVersion;
	/**
	 * Null until ensureRsaKeyPair runs; afterwards shared by both key getters and serialized into
	 * the xmrKey preference.
	 */
	public static KeyPair xmrKeyPair;
	public static String lastError;
	/**
	 * Set by checkLicence to "full", "trial" or empty, so reads before any licence check give the
	 * empty string.
	 */
	public static String licenceType = "";
	
	public static String registerStatus;
	public static String scheduleStatus;
	public static String requiredFilesStatus;
	public static String playerState = "Initialised";	
	/** The schedule checksum (checkSchedule) that the CMS sent on registration. */
	public static String scheduleChecksum;
	/** The checksum of the schedule saved last. */
	public static String lastScheduleChecksum = "";
	/**
	 * FileDownloader resets this to zero after each successful getFile call and increments it once
	 * its retries give up, so it counts failures since the last success.
	 */
	public static int consecutiveFailures = 0;
	public static LocalDateTime lastActivity;
	public static String packageName;
	public static Boolean started = false;
	/**
	 * Null means the LICENSED preference has not been read yet; checkLicence fills it on first use
	 * and saveLicensed overwrites it.
	 */
	public static Boolean licensed = null;
	/**
	 * Zero marks "not loaded" for getLicenceMode, which then reads the stored mode or falls back
	 * to 1.
	 */
	public static int licenceMode = 0;
	public static boolean checkedStartup;
	/**
	 * createHttpClientBuilder derives builders from this instance with newBuilder, so the clients
	 * built from them share its connection pool and dispatcher.
	 */
	public static final OkHttpClient httpClient = new OkHttpClient();
	public static String iniPath;
	public static String syncMaster = null;
	/** The sync publish port, kept in prefs SYNC_SUB_PORT; 0 until one is chosen. */
	public static int syncSubPort = 0;

	public static int counter = 0;
	
	static {
		// Set last status
		registerStatus = "Not Active";
		scheduleStatus = "Not Active";
		requiredFilesStatus = "Not Active";
		lastError = "";
		scheduleChecksum = "";
		// Assigning statusMessage before its declaration is legal because it is a plain
		// assignment, and since that field has no initializer of its own the empty string set here
		// is kept.
		statusMessage = "";
		lastScheduleChecksum = "";
		consecutiveFailures = 0;

		packageName = "";
	}
	
	public static String statusMessage;
	/** The MAC address that the local licence check sends, kept in the MAC_ADDRESS preference. */
	public static String systemLabel;
	
	/**
	 * Returns at once when a pair is cached; otherwise restores the Base64, Java-serialized
	 * KeyPair from the xmrKey preference, or generates and stores a fresh 2048-bit RSA pair when
	 * the preference is empty or cannot be decoded. Being synchronized, concurrent first callers
	 * cannot each generate a different pair.
	 */
	public static synchronized void ensureRsaKeyPair(Context context) throws NoSuchAlgorithmException, IOException {
		if (xmrKeyPair != null) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);

		String existingKey = prefs.getString("xmrKey", "");

		// Need to create it or overwrite it
		if (Strings.isNullOrEmpty(existingKey)) {
			KeyPairGenerator kpg;
			kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			xmrKeyPair = kpg.generateKeyPair();
			saveXmrKey(prefs);
		} else {
			// Existing key found, load from preferences
			// We might have corrupt keys at this point
			try {
				byte[] xmrKeyBytes = Base64.decode(existingKey, Base64.DEFAULT);

				ByteArrayInputStream bytesIn = new ByteArrayInputStream(xmrKeyBytes);
				ObjectInputStream xmrKeyPairObj = new ObjectInputStream(bytesIn);

				xmrKeyPair = (KeyPair) xmrKeyPairObj.readObject();
			} catch (Exception e) {
				// A stored key that fails to decode or deserialize is logged and replaced, so the
				// public key reported afterwards differs from the earlier one.
				ErrorReporter.sendLog(new LogEntry(context, 2, "setXmrKey", "Existing RSA key is corrupt, generating a new key. " + e.getMessage()), true);

				KeyPairGenerator kpg;
				kpg = KeyPairGenerator.getInstance("RSA");
				kpg.initialize(2048);
				xmrKeyPair = kpg.generateKeyPair();
				saveXmrKey(prefs);
			}
		}
	}

	/**
	 * Requires xmrKeyPair to be set; serializes it, Base64-encodes the bytes and writes them with
	 * apply, which returns before the write reaches disk.
	 */
	public static void saveXmrKey(SharedPreferences prefs) throws IOException {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		ObjectOutputStream xmrKeyPairObj = new ObjectOutputStream(bytesOut);
		xmrKeyPairObj.writeObject(xmrKeyPair);
		String xmrKeyString = Base64.encodeToString(bytesOut.toByteArray(), Base64.DEFAULT);

		prefs.edit().putString("xmrKey", xmrKeyString).apply();
	}
	
	// Save the installation Id
	public static synchronized void saveInstallationId(Context context, String id) {
		// The cached field is updated first so readers in this process see the new id at once;
		// commit then writes synchronously.
		installationId = id;
		SharedPreferences.Editor edit = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit();
		edit.putString("INSTALLATION", installationId);
		edit.commit();		
	}
	
	public static synchronized void saveLicensed(Context context, boolean licensed, boolean updateLastCheck) {
		InstallationState.licensed = licensed;
		Date now = new Date();

		SharedPreferences.Editor edit = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit();
		edit.putBoolean("LICENSED", licensed);
		if (updateLastCheck) {
			// The check time is stored only when updateLastCheck is true, and both
			// isLicenceCheckOverdue and assertSensibleDateTime read it, so a save without it
			// leaves the 30-day overdue window where it was.
			edit.putLong("LAST_LICENSE_CHECK", now.getTime());
		}
		edit.apply();
	}
	
	/**
	 * When the clock reads earlier than a fixed minimum, it is assumed reset and moved forward to
	 * the last licence-check time, but only if that stored time is past the minimum and ahead of
	 * now. With no stored check the value is epoch zero, which fails the minimum test, so nothing
	 * changes.
	 */
	public static void assertSensibleDateTime(Context context) {
		LocalDateTime minDate = AppSettings.dateFormat.parseLocalDateTime("2020-11-01 00:00:00");

		if (new LocalDateTime().isBefore(minDate)) {
			Logger.tag("Installation").info("assertSensibleDateTime: Not sensible");

			// This local holds the last licence-check time; the static lastActivity field is not
			// read or changed here.
			LocalDateTime lastActivity = new LocalDateTime(getLastLicenseCheck(context));

			if (new LocalDateTime().isBefore(lastActivity) && lastActivity.isAfter(minDate)) {
				Logger.tag("Installation").info("assertSensibleDateTime: Setting to last activity date");

				setSystemTime(context, lastActivity);
			}
		}
	}

	/**
	 * Null or empty input returns unchanged. Otherwise the remote time is parsed with the given
	 * formatter and the clock is set when the whole-minute difference exceeds three either way:
	 * local 10:00 against remote 10:05 gives 5 and triggers a set, against 10:03 gives 3 and does
	 * not.
	 */
	public static void correctClockIfSkewed(Context context, String checkDateTime, DateTimeFormatter format) {
		if (Strings.isNullOrEmpty(checkDateTime))
			return;

		LocalDateTime actualDateTime = new LocalDateTime();
		LocalDateTime elsewhereDateTime = format.parseLocalDateTime(checkDateTime);

		// Calculate the skew using 3 mins as the minimum time to warrant setting the system clock.
		if (Math.abs(Minutes.minutesBetween(actualDateTime, elsewhereDateTime).getMinutes()) > 3) {
			// Set the system time.
			setSystemTime(context, elsewhereDateTime);
		}
	}

	/**
	 * Does nothing unless the is_system_uid resource is true or root is available. Below API M the
	 * command is "date -s" with a yyyyMMdd.HHmmss argument; from M onward it is plain "date" with
	 * the MMddHHmmYY.ss form, matching the two date command syntaxes.
	 */
	public static void setSystemTime(Context context, LocalDateTime serverDateTime) {
		boolean hasSystemPermission = context.getResources().getBoolean(R.bool.is_system_uid);

		if (!hasSystemPermission && !RootShell.rootCheck.isRootAvailable())
			return;

		String cmd;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			DateTimeFormatter sdf = DateTimeFormat.forPattern("yyyyMMdd.HHmmss");
			cmd = "date -s " + serverDateTime.toString(sdf);
		}
		else {
			DateTimeFormatter formatter = DateTimeFormat.forPattern("MMddHHmmYY.ss");
			cmd = "date " + serverDateTime.toString(formatter);
		}

		Logger.tag("Installation").debug("setDateTime: Running %s", cmd);

		// Run through sh when we have system permission, otherwise through su.
		if (hasSystemPermission) {
			RootShell.run("sh", new String[]{cmd});
		}
		else {
			RootShell.run("su", new String[]{cmd});
		}
	}

	/**
	 * Written with commit, so the mode is on disk before return; any non-zero mode also stops
	 * getLicenceMode from re-reading preferences.
	 */
	public static void saveLicenceMode(Context context, int newMode) {
		licenceMode = newMode;
		SharedPreferences.Editor edit = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit();
		edit.putInt("LICENCE_MODE", licenceMode);
		edit.commit();
	}

	public static void saveSyncMaster(Context context, String master) {
		syncMaster = master;
		SharedPreferences.Editor edit = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit();
		edit.putString("SYNC_MASTER", syncMaster);
		edit.apply();
	}
	
	public static int getFailureCount() {
		return consecutiveFailures;
	}

	/**
	 * Falls back to firstInstallTime when lastUpdateTime is zero, and returns 0 when the package
	 * lookup fails.
	 */
	public static long getAppLastUpdateTime(Context context) {
		try {
			PackageInfo applicationInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			long lastUpdate = applicationInfo.lastUpdateTime;

			if (lastUpdate == 0) {
				lastUpdate = applicationInfo.firstInstallTime;
			}

			return lastUpdate;
		} catch (PackageManager.NameNotFoundException nnf) {
			return 0;
		}
	}

	/**
	 * A missing or non-positive INSTALL_DATE means first run, so the current time is stored and
	 * becomes the trial start; later calls return the cached Date. Synchronization keeps two
	 * threads from storing different first dates.
	 */
	public static synchronized Date getInstallDate(Context context) {
		
		if (installDate == null) {
			SharedPreferences prefs = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
			long longValue = prefs.getLong("INSTALL_DATE", 0);
			
			if (longValue <= 0) {
				InstallationState.installDate = new Date();
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong("INSTALL_DATE", installDate.getTime());
				edit.apply();
			} else {
				InstallationState.installDate = new Date(longValue);
			}
		}
		
		return installDate;
	}

	public static Date getLastLicenseCheck(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);

		// Never checked yields a Date at epoch zero, which makes the overdue test true and the
		// clock-repair test false.
		return new Date(prefs.getLong("LAST_LICENSE_CHECK", 0));
	}
	
	public static int getLicenceMode(Context context) {
		if (licenceMode == 0) {
			SharedPreferences prefs = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);

			// A stored mode of 0 is returned as is but re-read on every call, since 0 is the "not
			// loaded" marker.
			licenceMode = prefs.getInt("LICENCE_MODE", 1);
		}

		return licenceMode;
	}
	
	public static String getPackageName(Context context) {

		if (Strings.isNullOrEmpty(packageName)) {
			packageName = context.getPackageName();
		}

		return packageName;
	}
	
	/**
	 * Integer division truncates elapsed milliseconds to whole days: 3.5 days since install gives
	 * 14 - 3 = 11, and 20 days gives -6, so the result turns negative after expiry.
	 */
	public static int getTrialDaysLeft(Context context) {
		// 14 day trial, minus the whole days elapsed since installation
		return 14 - (int) ((new Date().getTime() - getInstallDate(context).getTime()) / (1000 * 60 * 60 * 24));
	}

	public static int getXmdsVersion(Context context, boolean force) {
		// Load the version stored in preferences
		if (xmdsVersion == 0) {
			SharedPreferences prefs = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
			InstallationState.xmdsVersion = prefs.getInt("XMDS_VERSION", 0);
		}

		// If we don't have a version at this point, go and get it
		if (InstallationState.xmdsVersion == 0 || AppSettings.checkXmdsVersion && force) {
			int version = SoapClientBase.fetchXmdsInt(context, AppSettings.xmdsUrl + "?what", false);

			// Results of 0 or less are discarded, leaving the previous value, which may still be 0
			// and so trigger another fetch next call.
			if (version > 0)
				InstallationState.saveXmdsVersion(context, version);
		}

		return InstallationState.xmdsVersion;
	}

	// Save the XMDS version
	public static void saveXmdsVersion(Context context, int xmdsVersion) {
		InstallationState.xmdsVersion = xmdsVersion;
		SharedPreferences.Editor edit = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit();
		edit.putInt("XMDS_VERSION", InstallationState.xmdsVersion);
		edit.apply();
	}
	
	/**
	 * Any exception, including a generator failure during regeneration, is logged twice, class
	 * name then message, and rethrown as KeyUnavailableException so callers handle one checked
	 * type.
	 */
	public static RSAPrivateKey getXmrPrivateKey(Context context) throws KeyUnavailableException {
		try {
			ensureRsaKeyPair(context);
			return (RSAPrivateKey) xmrKeyPair.getPrivate();
		} catch (Exception e) {
			ErrorReporter.sendLog(new LogEntry(context, 1, "getXmrPrivateKey", "Key Pair generation failure. " + e.getClass().getCanonicalName()), true);
			ErrorReporter.sendLog(new LogEntry(context, 2, "getXmrPrivateKey", e.getMessage()), true);
			throw new KeyUnavailableException("Cannot get Private RSA Key");
		}
	}
	
	public static String getXmrPubKeyString(Context context) throws KeyUnavailableException {
		try {
			ensureRsaKeyPair(context);
			// The public key's standard encoding is Base64-encoded with DEFAULT flags, which wrap
			// the output with newlines.
			return Base64.encodeToString(xmrKeyPair.getPublic().getEncoded(), Base64.DEFAULT);
		} catch (Exception e) {
			ErrorReporter.sendLog(new LogEntry(context, 1, "getXmrPubKeyString", "Key Pair generation failure. " + e.getClass().getCanonicalName()), true);
			ErrorReporter.sendLog(new LogEntry(context, 2, "getXmrPubKeyString", e.getMessage()), true);
			throw new KeyUnavailableException("Cannot get Public RSA Key");
		}
	}
	
	public static int getVersionCode(Context context) {
		if (versionCode == 0) {
			try {
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				versionName = info.versionName;
				versionCode = info.versionCode;				
			} catch (PackageManager.NameNotFoundException e) {
				ErrorReporter.sendLog(new LogEntry(context, "Installation", "Unable to get version code"), true);
				versionName = "Unknown";
				// Setting -1 rather than leaving 0 stops further lookups, because only 0 triggers
				// one.
				versionCode = -1;
			}
		}
		
		return versionCode;
	}
	
	public static String getPlayerStateText() {
		return "Normal: " + playerState;
	}

	public static synchronized Boolean isLicensed(Context context) {
		return checkLicence(context, true);
	}

	/**
	 * A stored true flag gives "full". With allowTrial false the method returns false without
	 * touching licenceType. Otherwise the trial holds while install date plus 14 calendar days is
	 * after now: installed at noon on day 1, it is valid until noon on day 15.
	 */
	public static synchronized Boolean checkLicence(Context context, boolean allowTrial) {
		if (licensed == null) {
			SharedPreferences prefs = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
			licensed = prefs.getBoolean("LICENSED", false);
		}

		// First check "licensed" directly.
		if (licensed) {
			licenceType = "full";
			return true;
		}

		if (!allowTrial) {
			return false;
		}

		licenceType = "";

		// Then check to see if we're within the trial period.
		Calendar installDate = Calendar.getInstance();
		installDate.setTime(InstallationState.getInstallDate(context));
		installDate.add(Calendar.DATE, 14);
		Date expireDate = installDate.getTime();
		Date now = new Date();

		if (expireDate.after(now)) {
			licenceType = "trial";
			return true;
		}

		return false;
	}

	public static String getLicenceType() {
		return licenceType;
	}
	

	public static String getRegisterStatus() {
		return registerStatus;
	}

	public static String getRequiredFilesStatus() {
		return requiredFilesStatus;
	}
	
	public static String getScheduleStatus() {
		return scheduleStatus;
	}

	public static String getVersionName(Context context) {
		if (versionName == null) {
			try {
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				
				versionName = info.versionName;
				versionCode = info.versionCode;				
			} catch (PackageManager.NameNotFoundException e) {
				ErrorReporter.sendLog(new LogEntry(context, "Installation", "Unable to get version name"), true);
				// Unlike getVersionCode, a failed lookup here leaves versionCode unchanged, so
				// getVersionCode will still try its own lookup.
				versionName = "Unknown";
			}
		}
		
		return versionName;
	}
	
	public static synchronized String getInstallationId(Context context) {
		if (installationId == null) {
			SharedPreferences prefs = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
			installationId = prefs.getString("INSTALLATION", null);

			if (installationId == null) {
				// The device-derived fallback is cached only in memory; only saveInstallationId
				// writes an id to preferences.
				installationId = DeviceIdentifiers.getDeviceId2(context);
			}
		}

		return installationId;
	}
	
	public static void incrementFailureCount() {
		// The counterpart to the reset after successful calls; getFailureCount exposes the running
		// total.
		consecutiveFailures++;
	}
	
	public static boolean isTpvDevice() {
		// An exact, case-sensitive match on the manufacturer string.
		return Build.MANUFACTURER.equals("TPV");
	}

	public static synchronized boolean isLicenceCheckOverdue(Context context) {
		Date now = new Date();

		Calendar lastCheckedCalendar = Calendar.getInstance();
		lastCheckedCalendar.setTime(getLastLicenseCheck(context));
		lastCheckedCalendar.add(Calendar.DAY_OF_MONTH, 30);

		// Overdue once the last check plus 30 days is not after now, so exactly 30 days counts as
		// overdue.
		return !lastCheckedCalendar.getTime().after(now);
	}

	public static OkHttpClient.Builder createHttpClientBuilder() {
		OkHttpClient.Builder client = httpClient.newBuilder();

		// Below API 20 install our own SSL Socket Factory
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			try {
				// If creating the factory throws, the exception is dropped and the builder keeps
				// the platform's default socket factory.
				client.sslSocketFactory(new TlsSocketFactory());
			} catch (Exception e) {
			}
		}

		return client;
	}

}
