package xmds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import org.greenrobot.eventbus.EventBus;

import app.schedule.ScreenShotEvent;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.command.Command;

/**
 * The player's settings, loaded from the default SharedPreferences. The keys are the member names,
 * except where a member says otherwise. Settings sent by the CMS are stored as Strings, or as
 * Booleans for its checkbox items, so numbers are read from either form.
 */
public final class AppSettings {
    /**
     * A 24-hour clock with seconds.
     */
    public static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    // CMS connection
    public static String serverAddress = "";
    public static String serverKey = "";
    /**
     * load falls back to the value in memory, not to empty.
     */
    public static String hardwareKey = "";
    public static String displayName = "";
    /** The CMS derived address: serverAddress + "/xmds.php". */
    public static String xmdsUrl = "";
    /** A CMS that this display should move to (keys cmsAddress and cmsKey). */
    public static String newCmsAddress = "";
    public static String newCmsKey = "";
    public static boolean httpsRequested;
    public static boolean clockSyncAllowed;
    public static String versionInstructions = "";
    public static boolean checkInProgress;
    public static String lastTimeZone;
    /** The licence e-mail (key emailAddress). */
    public static String email = "";
    public static boolean licenceProvidedByCms;
    public static boolean launchPlayer = true;
    /** The licence server and the pairing service (settings, so that they can point elsewhere). */
    public static String licenceServer = "https://activation.example";
    public static String pairingServer = "https://pairing.example";
    /** The ad broker that the ad exchange asks for ads. */
    public static String adBroker = "https://ad-broker.example";

    // Collection
    /** Seconds between collections. */
    public static int collectInterval = 300;
    public static String downloadWindowStart = "";
    public static String downloadWindowEnd = "";
    /**
     * load never reads this, so it keeps whatever was set in memory.
     */
    public static String downloadWindowStatus = "";
    public static boolean wifiRecoveryEnabled;
    public static boolean checkXmdsVersion = true;
    public static boolean disabled;
    public static boolean dispatchLayoutEvents;
    public static String pendingUpdate = "";
    public static String updateStatus = "";
    public static String updateWindowStart = "";
    public static String updateWindowEnd = "";

    // Logs and stats
    public static String logLevel = "error";
    public static int logRetentionDays = 7;
    public static String aggregationLevel = "individual";

    // Storage (key externalStorageLocation: empty means internal storage)
    public static boolean externalStorage;
    public static String externalStoragePath = "";
    /** One more library file that the tidy keeps. */
    public static String extraKeepFile = "";

    // Screen and device
    public static String settingsPassword = "";
    public static int actionBarMode;
    public static String actionBarIntent = "";
    public static int actionBarDisplayDuration = 30;
    public static boolean immersiveMode;
    public static boolean checkDateTime;
    public static int screenOrientation = -1;
    /** Minutes between screenshots; 0 takes none. */
    public static int screenShotInterval;
    /** The CMS asks for a screenshot, until one arrives. */
    public static boolean screenShotRequested;
    /** The longer side of a screenshot in pixels; 0 keeps the full size. */
    public static int maxScreenshotSize;
    public static boolean autoRestart = true;
    public static boolean startOnBoot = true;
    /** Seconds after boot before the player starts. */
    public static int startOnBootDelay;
    public static boolean upgraded;
    public static boolean useAdb;
    public static boolean useLdLibraryPath;
    public static String updateMessage = "";

    // Playback
    public static boolean forceValidation;
    public static String defaultBackgroundImage = "";
    public static boolean reportCurrentLayout;
    /** The most regions a layout may have; 0 means no limit. */
    public static int maxRegions;
    public static boolean gaplessVideo;
    public static boolean useExoPlayer = true;
    public static boolean useMultipleDecoders;
    public static boolean useSurfaceView;
    public static boolean useVideoView;
    public static boolean reportMediaErrors = true;
    public static boolean locationStats;
    public static boolean cacheByDefault;
    /** Seconds a web page may take to load. */
    public static int defaultTimeout = 30;
    public static String pluginState = "";
    public static int webViewLayerMode;
    /** The port of the local web server that serves the library to web widgets. */
    public static int embeddedServerPort = 9696;
    public static boolean adspaceEnabled;
    public static String xmrAddress = "";

    // Sync between displays
    public static String syncServiceName = "";
    public static int syncRequestPort = 9590;

    /**
     * A JSON list of Command, parsed again on every resolveCommand call.
     */
    private static String commands = "[]";

    private AppSettings() {
    }

    /**
     * Loads every setting from the given preferences. reload is true when the CMS has just written
     * new values; every value is read again either way.
     */
    public static synchronized void load(SharedPreferences preferences, Context context, boolean reload) {
        Map<String, ?> all = preferences.getAll();
        serverAddress = string(all, "serverAddress", "");
        serverKey = string(all, "serverKey", "");
        hardwareKey = string(all, "hardwareKey", hardwareKey);
        displayName = string(all, "displayName", "");
        // Derived on each load; an empty serverAddress gives just /xmds.php.
        xmdsUrl = serverAddress + "/xmds.php";
        newCmsAddress = string(all, "cmsAddress", "");
        newCmsKey = string(all, "cmsKey", "");
        httpsRequested = bool(all, "httpsRequested", false);
        clockSyncAllowed = bool(all, "clockSyncAllowed", false);
        email = string(all, "emailAddress", "");
        licenceProvidedByCms = bool(all, "licenceProvidedByCms", false);
        launchPlayer = bool(all, "launchPlayer", true);
        licenceServer = string(all, "licenceServer", "https://activation.example");
        pairingServer = string(all, "pairingServer", "https://pairing.example");
        adBroker = string(all, "adBroker", "https://ad-broker.example");

        collectInterval = integer(all, "collectInterval", 300);
        downloadWindowStart = time(all, "downloadWindowStart");
        downloadWindowEnd = time(all, "downloadWindowEnd");
        wifiRecoveryEnabled = bool(all, "wifiRecoveryEnabled", false);
        checkXmdsVersion = bool(all, "checkXmdsVersion", true);
        disabled = bool(all, "disabled", false);
        dispatchLayoutEvents = bool(all, "dispatchLayoutEvents", false);
        pendingUpdate = string(all, "pendingUpdate", "");
        updateWindowStart = time(all, "updateWindowStart");
        updateWindowEnd = time(all, "updateWindowEnd");

        logLevel = string(all, "logLevel", "error");
        logRetentionDays = integer(all, "logRetentionDays", 7);
        aggregationLevel = string(all, "aggregationLevel", "individual");

        externalStoragePath = string(all, "externalStorageLocation", "");
        // Only the location is stored; storage is external exactly when it is non-empty.
        externalStorage = !externalStoragePath.isEmpty();
        extraKeepFile = string(all, "extraKeepFile", "");

        settingsPassword = string(all, "settingsPassword", "");
        actionBarMode = integer(all, "actionBarMode", 0);
        actionBarIntent = string(all, "actionBarIntent", "");
        actionBarDisplayDuration = integer(all, "actionBarDisplayDuration", 30);
        immersiveMode = bool(all, "immersiveMode", false);
        checkDateTime = bool(all, "checkDateTime", false);
        screenOrientation = integer(all, "screenOrientation", -1);
        // Read before overwriting, so that a change can be detected.
        int previousScreenShotInterval = screenShotInterval;
        screenShotInterval = integer(all, "screenShotInterval", 0);
        // An interval that the CMS changes (re)arms the screenshot alarm at once.
        if (reload && screenShotInterval > 0 && screenShotInterval != previousScreenShotInterval) {
            ScreenShotReceiver.scheduleScreenShot(context);
        }
        screenShotRequested = bool(all, "screenShotRequested", false);
        // Posted on every reload while the flag stays set, not only when it turns on.
        if (reload && screenShotRequested) {
            EventBus.getDefault().post(new ScreenShotEvent());
        }
        maxScreenshotSize = integer(all, "maxScreenshotSize", 0);
        autoRestart = bool(all, "autoRestart", true);
        startOnBoot = bool(all, "startOnBoot", true);
        startOnBootDelay = integer(all, "startOnBootDelay", 0);
        useAdb = bool(all, "useAdb", false);
        useLdLibraryPath = bool(all, "useLdLibraryPath", false);

        forceValidation = bool(all, "forceValidation", false);
        defaultBackgroundImage = string(all, "defaultBackgroundImage", "");
        reportCurrentLayout = bool(all, "reportCurrentLayout", false);
        maxRegions = integer(all, "maxRegions", 0);
        gaplessVideo = bool(all, "gaplessVideo", false);
        useExoPlayer = bool(all, "useExoPlayer", true);
        useMultipleDecoders = bool(all, "useMultipleDecoders", false);
        useSurfaceView = bool(all, "useSurfaceView", false);
        useVideoView = bool(all, "useVideoView", false);
        reportMediaErrors = bool(all, "reportMediaErrors", true);
        locationStats = bool(all, "locationStats", false);
        cacheByDefault = bool(all, "cacheByDefault", false);
        defaultTimeout = integer(all, "defaultTimeout", 30);
        pluginState = string(all, "pluginState", "");
        webViewLayerMode = integer(all, "webViewLayerMode", 0);
        embeddedServerPort = integer(all, "embeddedServerPort", 9696);
        adspaceEnabled = bool(all, "adspaceEnabled", false);
        xmrAddress = string(all, "xmrAddress", "");
        syncServiceName = string(all, "syncServiceName", "");
        syncRequestPort = integer(all, "syncRequestPort", 9590);

        commands = string(all, "commands", "[]");
    }

    /** The intent that the action bar sends in actionBarMode 2. */
    public static Intent createActionBarIntent() {
        return new Intent(actionBarIntent);
    }

    public static boolean isRegionLimitEnabled() {
        // Zero and negative values both mean no limit.
        return maxRegions > 0;
    }

    public static boolean isGaplessVideoEnabled() {
        return gaplessVideo;
    }

    public static boolean supportsExoPlayer() {
        return useExoPlayer;
    }

    public static boolean supportsMultipleDecoders() {
        return useMultipleDecoders;
    }

    public static boolean isAdspaceEnabled() {
        return adspaceEnabled;
    }

    public static boolean isXmrEnabled() {
        // Any non-empty address turns XMR on.
        return !xmrAddress.isEmpty();
    }

    /** The base URL of the local web server that serves the library. */
    public static String getCacheUri() {
        // Port 9696 gives the loopback base ending in :9696/, with a trailing slash.
        return "http://127.0.0.1:" + embeddedServerPort + "/";
    }

    /** How many files the CMS requires, as last listed. */
    public static int getRequiredFileCount() {
        // Reads the shared inventory on each call.
        return app.diagnostics.FileCache.inventory.size();
    }

    public static LocalTime getUpdateWindowStart() {
        // An empty value means midnight.
        return updateWindowStart.isEmpty() ? LocalTime.MIDNIGHT : LocalTime.parse(updateWindowStart);
    }

    public static LocalTime getUpdateWindowEnd() {
        return updateWindowEnd.isEmpty() ? LocalTime.MIDNIGHT : LocalTime.parse(updateWindowEnd);
    }

    /** True when now lies in the update window, or when no window is set. */
    public static boolean isUpdateAllowed() {
        // With either end missing, updates are allowed at any time.
        if (updateWindowStart.isEmpty() || updateWindowEnd.isEmpty()) {
            return true;
        }
        LocalTime now = new LocalTime();
        LocalTime start = getUpdateWindowStart();
        LocalTime end = getUpdateWindowEnd();
        // Same-day window, start inclusive and end exclusive: 02:00 to 05:00 allows 04:59 but not
        // 05:00.
        if (start.isBefore(end)) {
            return !now.isBefore(start) && now.isBefore(end);
        }
        // The window crosses midnight: 22:00 to 03:00 allows 23:00 and 01:00 but not 12:00. Equal
        // ends allow any time.
        return !now.isBefore(start) || now.isBefore(end);
    }

    /** The command string that the CMS sent for this command code; NoSuchElementException if none. */
    public static String resolveCommand(String code) {
        // Parsed on each call; an empty list, or one without this code, throws
        // NoSuchElementException.
        List<Command> list = new Gson().fromJson(commands, new TypeToken<List<Command>>() {}.getType());
        for (Command command : list) {
            // The first match wins; the comparison is exact and case-sensitive.
            if (command.code.equals(code)) {
                return command.commandString;
            }
        }
        throw new NoSuchElementException(code);
    }

    private static String string(Map<String, ?> all, String key, String fallback) {
        Object value = all.get(key);
        // Any stored type is turned into text; Boolean true gives "true".
        return value == null ? fallback : String.valueOf(value);
    }

    private static int integer(Map<String, ?> all, String key, int fallback) {
        Object value = all.get(key);
        if (value instanceof Number) {
            // Stored numbers are narrowed by intValue: 2.9f gives 2.
            return ((Number) value).intValue();
        }
        try {
            // Text is trimmed, then parsed: " 60 " gives 60, while "60s" or empty text falls back.
            return value == null ? fallback : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean bool(Map<String, ?> all, String key, boolean fallback) {
        Object value = all.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Text is true only as "1" or "true" in any case; "yes" and "0" give false.
        return value == null ? fallback : value.toString().equals("1") || value.toString().equalsIgnoreCase("true");
    }

    /** A time of day as "HH:mm": the CMS sends that text, the settings screen stores epoch millis. */
    private static String time(Map<String, ?> all, String key) {
        Object value = all.get(key);
        if (value instanceof Long) {
            // Epoch millis are read as a time of day in the default zone; only hour and minute are
            // kept.
            return new LocalTime((Long) value).toString("HH:mm");
        }
        // Text passes through unchanged, so it must already be a time that LocalTime.parse
        // accepts.
        return value == null ? "" : value.toString();
    }
}
