/*
 * Builds the plain-text diagnostic report and licence message shown by the info dialog. getStatus
 * reads many sources: the context's resources and services, the DisplayManager's schedule and
 * heartbeat data, and static settings, install state, file cache and network counters. It writes
 * them into one string section by section. Any exception during that build is logged and yields an
 * empty string rather than a partial report. getLicenceError picks between a registration and a
 * licence message. The static getLogs reads the newest rows of the local log table and is used by
 * getStatus. The started flag is read under the InstallationState class lock, and file cache
 * counts under FileCache's locks.
 */
package app.diagnostics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.google.common.base.Strings;
import com.signage.player.R;

import java.util.concurrent.ThreadPoolExecutor;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;

import uk.org.galrivio.player.Xibo;

import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.InstallationState;
import app.stats.DatabaseHelper;
import app.stats.LogEntry;
import app.stats.LogStatus;
import app.stats.StatsUtil;
import app.util.AppHelpers;
import org.joda.time.format.DateTimeFormatter;
import util.CreativeValidator;

public final class StatusInfo {
    /**
     * Used for string resources, system services, the database and state lookups, and never
     * null-checked.
     */
    public Context context;
    /**
     * Supplies screen size, last heartbeat, both layout lists, next schedule check time, adspace
     * data and the schedule-cleared flag.
     */
    public DisplayManager scheduleManager;
    /**
     * 24-hour clock with seconds. It formats every absolute time in the report except the update
     * window, which uses HH:mm.
     */
    public final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public StatusInfo(Context context, DisplayManager scheduleManager) {
        this.context = context;
        this.scheduleManager = scheduleManager;
    }

    /**
     * Returns up to count of the newest log rows, each as "Method: m. Message: x. " followed by a
     * newline. An empty table yields "".
     */
    static public String getLogs(Context context, int count) {
        String logs = "";
        try {
            StringBuilder result = new StringBuilder();
            // Newest first, so the row limit keeps the most recent entries.
            String orderBy = "dt DESC";
            // The query takes the limit as a string, for example 5 becomes "5".
            String limit = "" + count;

            String columns[] =  {
                    "method",
                    "message"
            };

            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            SQLiteDatabase db = helper.getDatabase();
            // Try-with-resources closes only the cursor; the database from the helper is left
            // open.
            try (Cursor cursor = db.query("log", columns, null, null, null, null, orderBy, limit)) {

                // On an empty result moveToFirst fails and isAfterLast is already true, so the
                // loop never runs.
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    result.append("Method: ");
                    // Columns are found by name, so the order of the columns array does not
                    // matter.
                    result.append(cursor.getString(cursor.getColumnIndex("method")));
                    result.append(". Message: ");
                    result.append(cursor.getString(cursor.getColumnIndex("message")));
                    result.append(". \n");
                    cursor.moveToNext();
                }
                logs = result.toString();
            }
        } catch (NullPointerException e) {
            // Only a NullPointerException is caught, and its message, possibly null, becomes the
            // result. Other exceptions such as SQLite errors reach the caller.
            logs = e.getMessage();
        }

        return logs;
    }

    /**
     * Returns an error message when the player is not registered or not licensed, otherwise an empty string.
     */
    public final String getLicenceError() {
        boolean started;
        // Read under the InstallationState class lock, the same monitor getStatus uses for this
        // flag.
        synchronized (InstallationState.class) {
            started = InstallationState.started;
        }

        String licenceError = "";

        // Not being registered takes precedence: the licence is only checked once started is true.
        // A licensed, started player gets "".
        if (!started) {
            licenceError = context.getResources().getString(R.string.infoscreen_dialog_register_error);
        } else {
            if (!InstallationState.isLicensed(context)) {
                licenceError = context.getResources().getString(R.string.infoscreen_dialog_licence_error);
            }
        }
        return licenceError;
    }

    /**
     * Every section goes into one builder. An exception anywhere is logged, and text stays "" so
     * the dialog shows nothing rather than half a report.
     */
    public final String getStatus() {
        String text = "";
        try {
            // Fetched once and reused for the LAN IP, free space and memory lines.
            final MemoryReport memory = MemoryReport.getFullReport(context);
            final Bounds bounds = scheduleManager.getScreenDimensions();

            StringBuilder screenBuffer = new StringBuilder();

            screenBuffer.append(context.getString(R.string.status_general_information)).append("\n");
            screenBuffer.append(context.getString(R.string.status_date)).append(": ")
                    .append(DateTime.now().toString(dateFormat)).append("\n");
            screenBuffer.append(context.getString(R.string.status_version)).append(": ")
                    .append(InstallationState.getVersionName(context)).append("\n");
            screenBuffer.append(context.getString(R.string.status_code_version)).append(": ")
                    .append(InstallationState.getVersionCode(context))
                    .append(" - ")
                    .append("6a68883e");

            // 0 means no update time is known, and then the bracketed timestamp is left out.
            long last = InstallationState.getAppLastUpdateTime(context);
            if (last != 0) {
                screenBuffer.append(" (").append(new DateTime(last).toString(dateFormat)).append(") ");
            }

            screenBuffer.append("\n");
            screenBuffer.append(context.getString(R.string.status_content_management_system)).append(": ")
                    .append(AppSettings.serverAddress).append(" (");

            // When enabled, prints the address, the base time and the time elapsed since it in
            // words. A gap of exactly 90 minutes prints as "1 hour and 30 minutes ago".
            if (AppSettings.isXmrEnabled()) {
                Period xmrExpirePeriod = new Period(Xibo.getBaseTime(), DateTime.now());
                screenBuffer.append(AppSettings.xmrAddress).append(" - ").append(Xibo.getBaseTime().toString(dateFormat))
                        .append(" - ").append(org.joda.time.format.PeriodFormat.getDefault().print(xmrExpirePeriod))
                        .append(" ago");
            } else {
                screenBuffer.append("XMR N/A");
            }
            screenBuffer.append(") ");
            screenBuffer.append("\n");

            screenBuffer.append("LAN IP: ").append(memory.lanIpAddress).append("\n");

            // Stays false if the connectivity service or its lookup throws, so the WIFI line is
            // then omitted.
            boolean isWifi = false;
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                isWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            } catch (NullPointerException ne) {
            }
            if (isWifi) {
                try {
                    WifiInfo wifiInfo = AppHelpers.wifiInfo(context);
                    if (wifiInfo != null) {
                        screenBuffer.append("WIFI: rssi = ").append(wifiInfo.getRssi());
                        // On LOLLIPOP and older only the RSSI is printed.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                            screenBuffer.append(", Hz = ").append(wifiInfo.getFrequency());
                        }
                    }
                    // Added even when wifiInfo is null, leaving an empty line on Wi-Fi.
                    screenBuffer.append("\n");
                } catch (Exception e) {
                }
            }


            final DateTimeFormatter isoFormat = AppSettings.dateFormat;

            // The heartbeat line is omitted until a heartbeat time has been recorded.
            if (scheduleManager.lastHeartBeat != null) {

                screenBuffer.append(context.getString(R.string.status_heartbeat))
                        .append(": ");

                // Measured against local time because lastHeartBeat is compared as a
                // LocalDateTime.
                final Period heartbeatPeriod = new Period(scheduleManager.lastHeartBeat, LocalDateTime.now());
                screenBuffer.append(org.joda.time.format.PeriodFormat.getDefault().print(heartbeatPeriod)).append(" ago.");
                screenBuffer.append("\n");
            }

            screenBuffer.append(context.getString(R.string.status_storage_selected)).append(": ")
                    .append(FileCache.getStorageName())
                    .append(". ")
                    .append(memory.freeSpacePercent)
                    .append("%")
                    .append("\n");
            screenBuffer.append(context.getString(R.string.status_display_name)).append(": ")
                    .append(AppSettings.displayName)
                    .append("\n");
            // Prints true or false, then the licence type in brackets.
            screenBuffer.append(context.getString(R.string.status_licenced))
                    .append(": ")
                    .append(InstallationState
                            .isLicensed(context)
                            .toString())
                    .append(" (");

            String licenceType = InstallationState.getLicenceType();
            screenBuffer.append(licenceType);

            // A trial adds days remaining through the resource's format string. A null licence
            // type would throw here and empty the whole report.
            if (licenceType.equals("trial")) {
                screenBuffer.append(", ")
                        .append(String.format(context.getString(R.string.status_trial_days_remaining),
                                InstallationState.getTrialDaysLeft(context)));
            }
            screenBuffer.append(")")
                    .append("\n");
            screenBuffer.append(context.getString(R.string.status_registered)).append(": ");

            boolean started;
            // Read again under the same lock as in getLicenceError.
            synchronized (InstallationState.class) {
                started = InstallationState.started;
            }

            screenBuffer.append(String.valueOf(started))
                    .append("\n");

            screenBuffer.append(context.getString(R.string.status_current_layout)).append(": ")
                     .append(InstallationState.getPlayerStateText())
                     .append("\n");

            screenBuffer.append(context.getString(R.string.status_screen_size)).append(": ")
                    .append(bounds.getWidth())
                    .append(" x ")
                    .append(bounds.getHeight())
                    .append("\n");

            screenBuffer.append(context.getString(R.string.status_memory_limit)).append(": ")
                    .append(memory.maxMemory)
                    .append(" MB")
                    .append("\n");

            screenBuffer.append(context.getString(R.string.status_memory_allocation)).append(": ")
                    .append(memory.totalMemory)
                    .append(" MB")
                    .append("\n");

            screenBuffer.append(context.getString(R.string.status_memory_image_cache)).append(": ")
                    .append(String.format("%.2f", BitmapCache.hitRate()))
                    .append("\n");

            screenBuffer.append(context.getString(R.string.status_screen_shot_request_interval))
                    .append(": ")
                    .append(AppSettings.screenShotInterval)
                    .append("\n");

            screenBuffer.append(context.getString(R.string.status_use_surface_view))
                    .append(": ")
                    .append(AppSettings.useSurfaceView)
                    .append("\n");

            screenBuffer.append(context.getString(R.string.status_video_engine))
                    .append(": ")
                    .append(AppSettings.supportsExoPlayer() ? "ExoPlayer" : "MediaPlayer")
                    .append("\n");

            screenBuffer.append(context.getString(R.string.status_is_use_multi_decoders))
                    .append(": ")
                    .append(AppSettings.supportsMultipleDecoders())
                    .append("\n");

            screenBuffer.append(context.getString(R.string.status_stats_backlog)).append(": ");

            // Unless aggregation is "Individual", the aggregated total comes before the individual
            // count. An example line is "12 / 40 - " followed by the last check time.
            if (!AppSettings.aggregationLevel.equals("Individual")) {
                screenBuffer.append(StatsUtil.getTotalRecorded(context)).append(" / ");
            }

            screenBuffer
                    .append(StatsUtil.getTotalRecordedIndividual(context))
                    .append(" - ")
                    .append(StatsUtil.getLastCheckTime().toString(dateFormat))
                    .append("\n");

            screenBuffer.append(context.getString(R.string.status_logs_backlog)).append(": ")
                    .append(LogStatus.getTotalRecorded(context))
                    .append(" - ")
                    .append(LogStatus.getLastCheckTime().toString(dateFormat))
                    .append("\n");

            screenBuffer.append("\n")
                    .append(context.getString(R.string.status_cms_status))
                    .append("\n");
            screenBuffer.append(context.getString(R.string.status_register))
                    .append(": ")
                    .append(InstallationState.getRegisterStatus())
                    .append("\n");
            screenBuffer.append(context.getString(R.string.status_schedule))
                    .append(": ")
                    .append(InstallationState.getScheduleStatus())
                    .append("\n");

            // Prints the required file count, the status, then ready/total. Ready is the inventory
            // size minus the pending count, so 20 entries with 3 pending give "17/20".
            screenBuffer.append(context.getString(R.string.status_required_files))
                    .append(" (")
                    .append(AppSettings.getRequiredFileCount())
                    .append("): ")
                    .append(InstallationState.getRequiredFilesStatus())
                    .append(". ");
            // Each count is read in its own locked block, so the three values are not one atomic
            // snapshot.
            int inventorySize;
            synchronized (FileCache.class) {
                inventorySize = FileCache.inventory.size();
            }
            int pendingCount;
            synchronized (FileCache.lock) {
                pendingCount = FileCache.pendingCount;
            }
            screenBuffer.append(inventorySize - pendingCount);
            int inventoryCount;
            synchronized (FileCache.class) {
                inventoryCount = FileCache.inventory.size();
            }
            screenBuffer.append("/").append(inventoryCount)
                    .append("\n");

            screenBuffer.append(context.getString(R.string.status_network_pending));
            if (true) {
                final ErrorReporter instance = ErrorReporter.instance;
                final ThreadPoolExecutor exec = instance.fileExecutor;
                // F is active plus queued tasks in the file executor, and N is the pending XMDS
                // count. Two running and five queued give "F: 7".
                screenBuffer.append(" - F: ")
                        .append(exec.getActiveCount() + exec.getQueue().size())
                        .append(" / N: ").append(ErrorReporter.getPendingXmdsCount());
            }

            // Total and idle connections in the shared HTTP client's pool.
            screenBuffer.append(". HTTP: ")
                    .append(InstallationState.httpClient.connectionPool().connectionCount())
                    .append(" / Idle: ")
                    .append(InstallationState.httpClient.connectionPool().idleConnectionCount())
                    .append("\n");

            // The second newline leaves a blank line before the layout sections.
            screenBuffer.append(context.getString(R.string.count_failed_xmds_connection))
                    .append(": ")
                    .append(InstallationState.getFailureCount())
                    .append("\n")
                    .append("\n");

            // These build four comma lists: every scheduled layout with flags, the layout
            // manager's playlist, the runnable layouts and the blocked ones.
            StringBuilder allLayoutsBuilder = new StringBuilder();
            StringBuilder playlistLayoutsBuilder = new StringBuilder();
            StringBuilder validLayoutsBuilder = new StringBuilder();
            StringBuilder invalidLayoutsBuilder = new StringBuilder();



            for (LayoutSpec layout : scheduleManager.scheduledLayoutsCopy){
                // Suffixes are * when start is not allowed, (D) retryOnFail, (A) isFixed, (O)
                // useSequence and (I) hasId. Layout 7 with start disallowed and a sequence prints
                // "7* (O), ". Every entry, the last included, ends in ", ".
                allLayoutsBuilder.append(layout.layoutId)
                        .append(layout.allowStart ? "" : "*")
                        .append(layout.retryOnFail ? " (D)" : "")
                        .append(layout.isFixed ? " (A)" : "")
                        .append(layout.useSequence ? " (O)" : "")
                        .append(layout.hasId() ? " (I)" : "")
                        .append(", ");

                // A layout that cannot run lands in the invalid list only if its start is allowed.
                // Disallowed ones appear only, starred, in the full list.
                if (layout.isCanRun()) {
                    validLayoutsBuilder.append(layout.layoutId).append(", ");
                } else if (layout.allowStart) {
                    invalidLayoutsBuilder.append(layout.layoutId).append(", ");
                }
            }

            // The layout manager's own schedule carries only the (O) and (I) flags.
            for (LayoutSpec layout : scheduleManager.layoutManager.getSchedule()) {
                playlistLayoutsBuilder.append(layout.layoutId)
                        .append(layout.useSequence ? " (O)" : "")
                        .append(layout.hasId() ? " (I)" : "")
                        .append(", ");
            }

            screenBuffer.append(context.getString(R.string.status_schedule_status)).append("\n");
            screenBuffer.append(context.getString(R.string.status_all_layouts)).append(": ")
                    .append(allLayoutsBuilder.toString())
                    .append("\n");
            screenBuffer.append(context.getString(R.string.status_scheduled_layouts)).append(": ")
                    .append(playlistLayoutsBuilder.toString())
                    .append("\n");
            screenBuffer.append(context.getString(R.string.status_valid_layouts)).append(": ")
                    .append(validLayoutsBuilder.toString())
                    .append("\n");
            screenBuffer.append(context.getString(R.string.status_invalid_layouts)).append(": ")
                    .append(invalidLayoutsBuilder.toString())
                    .append("\n");
            screenBuffer.append(context.getString(R.string.status_next_schedule_update)).append(": ")
                    .append(scheduleManager.nextScheduleCheck.toString(dateFormat));
            // Adspace figures appear only when the feature is on, and N/A is shown when no manager
            // exists.
            if (AppSettings.isAdspaceEnabled()) {
                screenBuffer.append("\n").append("Adspace Exchange: ");
                if (scheduleManager.getAdspaceManager() == null) {
                    screenBuffer.append("N/A");
                } else {
                    screenBuffer.append("sov ")
                            .append(scheduleManager.getAdspaceManager().getSov())
                            .append(", #")
                            .append(scheduleManager.getAdspaceManager().getAdCount())
                            .append(", ")
                            .append(scheduleManager.getAdspaceManager().getAvgDuration())
                            .append("s");
                }
            }
            // Shown only when the schedule manager has flagged its schedule as cleared.
            if (scheduleManager.scheduleCleared) {
                screenBuffer.append("\n");
                screenBuffer.append(context.getString(R.string.status_missing_global_dependencies));
            }
            // The blacklist heading is always printed; the list follows only when one exists.
            screenBuffer.append("\n").append("\n").append(context.getString(R.string.status_blacklist)).append("\n");
            if (CreativeValidator.hasBlacklist()) {
                screenBuffer.append(CreativeValidator.getBlacklist()).append("\n");
            }
            // This adds the five newest log rows, then the update window in HH:mm and the update
            // status.
            screenBuffer.append("\n")
                    .append(context.getString(R.string.status_log_messages))
                    .append("\n")
                    .append(getLogs(context, 5))
                    .append("\n").append("\n")
                    .append(context.getString(R.string.install_service_status))
                    .append("\n")
                    .append(context.getString(R.string.install_service_update_window))
                    .append(": ")
                    .append(AppSettings.getUpdateWindowStart().toString(DateTimeFormat.forPattern("HH:mm")))
                    .append(" - ")
                    .append(AppSettings.getUpdateWindowEnd().toString(DateTimeFormat.forPattern("HH:mm")))
                    .append("\n")
                    .append(context.getString(R.string.install_service_version_information))
                    .append(": ")
                    .append(AppSettings.updateStatus)
                    .append("\n");

            // Skipped when the download window status is null or empty.
            if(!Strings.isNullOrEmpty(AppSettings.downloadWindowStatus)){
                screenBuffer.append(AppSettings.downloadWindowStatus)
                        .append("\n");
            }

            // Appended last with no trailing newline; a null message appends the text "null".
            screenBuffer.append(AppSettings.updateMessage);

            text = screenBuffer.toString();
        } catch (Exception e) {
            // The exception message is logged, and text keeps its initial "", which is what the
            // caller receives.
            ErrorReporter.logError(new LogEntry(context, "InfoScreen - getStatus", e.getMessage()));
        }
        return text;
    }
}
