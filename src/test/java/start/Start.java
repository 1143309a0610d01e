package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The player's start under Robolectric, its host here. It does the host's part only: it installs
 * the app on a device with free storage and with the settings that the connect screen leaves (the CMS given by -Dstart.cms, none for
 * a first run), launches the launcher activity, runs the main looper in real time, starts the
 * activities and services that the app starts (a start of a service that runs goes to that instance), fires its alarms when due, delivers its broadcasts,
 * and at the end writes a picture of the window on screen to target/player.png. The app's log goes to the console.
 * Run it through the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The device's disk: half of 400 MB is free.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 50000, 50000);
        // With no -Dstart.cms, no settings are written, so the app starts as on a first run with
        // its connect screen.
        String cms = System.getProperty("start.cms", "");
        if (!cms.isEmpty()) {
            // commit() writes the settings at once, before the launcher activity is built and
            // reads them.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("serverAddress", cms)
                    .putString("serverKey", System.getProperty("start.key", "sample-key"))
                    .putString("displayName", "Sample Display")
                    .commit();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<?> shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();

        // The platform tells a new receiver of the network's state at once.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The run time comes from -Dstart.seconds, 60 s by default.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
        ShadowApplication host = shadowOf(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Map<String, ServiceController<?>> services = new HashMap<>();
        Map<String, Integer> lastStartIds = new HashMap<>();
        int startId = 0;
        while (System.currentTimeMillis() < end) {
            // The real sleep lets background threads work. The same 100 ms of looper time then
            // keeps the main looper's clock near the wall clock.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each started activity is built in turn, and the last one built is the one pictured
            // at the end.
            for (Intent activity = host.getNextStartedActivity(); activity != null; activity = host.getNextStartedActivity()) {
                if (activity.getComponent() == null) {
                    continue; // a system screen, such as a permission request
                }
                shown = Robolectric.buildActivity(Class.forName(activity.getComponent().getClassName()).asSubclass(android.app.Activity.class), activity).setup();
            }
            for (Intent service = host.getNextStartedService(); service != null; service = host.getNextStartedService()) {
                // As on a device, a new instance is made only when none runs: never made, or
                // stopped by itself after its latest start.
                String name = service.getComponent().getClassName();
                ServiceController<?> running = services.get(name);
                // A service that stopped itself is destroyed and rebuilt; a running one gets the
                // new start.
                if (running == null || stoppedItself(shadowOf(running.get()), lastStartIds.get(name))) {
                    if (running != null) {
                        running.destroy();
                    }
                    running = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), service).create();
                    services.put(name, running);
                }
                // startId counts across all services, so every start gets its own id. lastStartIds
                // keeps the latest id per service for stoppedItself.
                lastStartIds.put(name, ++startId);
                running.withIntent(service).startCommand(0, startId);
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Elapsed-time alarms are compared with SystemClock.elapsedRealtime(), which moves
                // with the looper's clock. Wall-clock alarms are compared with the current time.
                long now = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP
                        ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
                if (alarm.triggerAtTime <= now) {
                    // Alarms are checked once per 100 ms tick, so one fires up to about a tick
                    // after it falls due.
                    alarms.fireAlarm(alarm);
                }
            }
        }

        // The window pictured is that of the activity built last.
        View window = shown.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/player.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: the player's window is in " + png.getAbsolutePath());
    }

    /** stopSelf() stops a service; stopSelf(id) only when id is its latest start. */
    private static boolean stoppedItself(ShadowService service, int lastStartId) {
        // A stop id of 0 or less from both calls stands for a plain stopSelf(). Otherwise the id
        // must match the latest start, or the service still runs.
        return service.isStoppedBySelf() && (service.getStopSelfId() <= 0 && service.getStopSelfResultId() <= 0
                || service.getStopSelfId() == lastStartId || service.getStopSelfResultId() == lastStartId);
    }
}
