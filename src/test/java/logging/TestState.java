/*
 * Clears process-wide state after a test so the next app start begins fresh. It first uses
 * reflection to drop EventBus's default instance, empty Logger's appenders and unset ACRA's
 * application, and turns any missing field into an AssertionError. It then nulls singletons and
 * check times and sets flags and counters back to their starting values in the player's classes.
 */
package logging;

import java.lang.reflect.Field;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.diagnostics.FileCache;
import app.stats.DatabaseHelper;
import app.stats.LogStatus;
import app.stats.StatsUtil;
import app.webservice.SoapClientBase;
import xmds.InstallationState;
import uk.org.galrivio.player.Xibo;
import util.CreativeValidator;

/**
 * Tests run many app starts in one JVM, where the process would start once: each test clears,
 * when it ends, the process-wide state that an app start sets up.
 */
public final class TestState {
    private TestState() {
    }

    public static void reset() {
        try {
            // With defaultInstance null, EventBus.getDefault() builds a new bus, which drops every
            // registration from earlier tests.
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            // The list object stays and is emptied in place.
            Field appenders = Logger.class.getDeclaredField("appenders");
            appenders.setAccessible(true);
            ((List<?>) appenders.get(null)).clear();
            // The next app start sets up ACRA again, for its own application.
            Field acra = org.acra.ACRA.class.getDeclaredField("mApplication");
            acra.setAccessible(true);
            acra.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DatabaseHelper.instance = null;
        CreativeValidator.instance = null;
        // Undoes a test such as LoggingTest setting the player as disabled.
        Xibo.enabled = true;
        Xibo.syncClockOffset = 0;
        FileCache.instance = null;
        FileCache.pendingCount = 0;
        FileCache.inventory.clear();
        adspace.CreativeDownloader.activeDownloads.clear();
        InstallationState.xmdsVersion = 0;
        InstallationState.started = false;
        InstallationState.licensed = null;
        InstallationState.installDate = null;
        InstallationState.installationId = null;
        InstallationState.consecutiveFailures = 0;
        InstallationState.statusMessage = null;
        InstallationState.lastError = null;
        InstallationState.scheduleChecksum = null;
        InstallationState.lastScheduleChecksum = "";
        InstallationState.syncMaster = null;
        InstallationState.syncSubPort = 0;
        // Clears the rate-limit and check times that a SOAP reply such as a 429 sets, so later
        // tests can reach the CMS at once.
        SoapClientBase.retryAfterTime = null;
        SoapClientBase.xmdsCheckTime = null;
        SoapClientBase.clockCheckTime = null;
        LogStatus.lastCheckTime = null;
        StatsUtil.lastCheckTime = null;
    }
}
