package uk.org.galrivio.player;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import java.util.Calendar;
import java.util.Date;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.joda.time.DateTime;

import org.greenrobot.eventbus.EventBus;

import uk.org.galrivio.acra.CmsSenderFactory;

import logging.Logger;
import logging.LoggerAppender;

/**
 * ACRA sends only these fields, through the CMS sender factory.
 */
@ReportsCrashes(
        customReportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT
        },
        reportSenderFactoryClasses = { CmsSenderFactory.class }
)
public class Xibo extends Application {
    /** This display's uptime clock less the sync master's, in milliseconds. */
    public static long syncClockOffset;
    public static Date lastActivityTime;
    public static boolean enabled = true;
    public static DateTime baseTime;
    /** When the last sync message arrived. */
    public static DateTime lastSyncTime;

    public static void onAnrDetected(ANRError e) {
        Logger.tag("ANR").error("Application Not Responding detected. E: %s, StackTrace: %s", e.getMessage(), Log.getStackTraceString(e));
    }

    public static DateTime getLastSyncTime() {
        // Until a sync message arrives, the start of yesterday.
        if (Xibo.lastSyncTime == null) {
            Xibo.lastSyncTime = new DateTime().minusDays(1).withTimeAtStartOfDay();
        }

        // Return a clone to make it impossible to get a pointer to the last sync time
        return new DateTime(Xibo.lastSyncTime);
    }

    public static DateTime getBaseTime() {
        if (Xibo.baseTime == null) {
            Xibo.baseTime = new DateTime().minusDays(1).withTimeAtStartOfDay();
        }

        // Return a clone to make it impossible to get a pointer to the base time
        return new DateTime(Xibo.baseTime);
    }

    public static synchronized boolean isActive() {
        if (Xibo.lastActivityTime == null) {
            return false;
        }

        // Active only if the last activity was within the last 5 minutes
        Calendar compare = Calendar.getInstance();
        compare.setTime(new Date());
        // Example: if the last activity was 4 minutes ago, this returns true; at 6 minutes, false.
        compare.add(Calendar.MINUTE, -5);
        return Xibo.lastActivityTime.after(compare.getTime());
    }

    public static synchronized boolean isEnabled() {
        return Xibo.enabled;
    }

    // Synchronized like isActive; false clears the time so isActive returns false at once.
    public static synchronized void setActive(boolean active) {
        if (active) {
            // We are active, so set the current date
            Xibo.lastActivityTime = new Date();
        } else {
            Xibo.lastActivityTime = null;
        }
    }

    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // ACRA must be set up in attachBaseContext so crashes during onCreate are reported too.
        ACRA.init(this);
    }

    @Override
    public final void onCreate() {
        // The ACRA sender process skips logging, the EventBus setup and the ANR watchdog.
        if (ACRA.isACRASenderServiceProcess()) {
            super.onCreate();
            return;
        }

        Logger.addAppender(new LoggerAppender(getApplicationContext()));
        EventBus.builder().installDefaultEventBus();

        new ANRWatchDog()
                .setANRListener(
                        new ANRWatchDog.ANRListener() {
                            @Override
                            public void onAppNotResponding(ANRError error) {
                                onAnrDetected(error);
                            }
                        }
                )
                .start();

        super.onCreate();
    }
}
