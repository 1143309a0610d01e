/*
 * Robolectric tests of the player's device-side work: update installs, screenshots, crash reports,
 * alarms, USB id tables and wifi commands. setUp connects a fresh SampleDisplay, a sample CMS,
 * before each test, and tearDown stops it and resets TestState afterwards. Most tests post an
 * EventBus event or call a receiver directly. They then check what Robolectric's shadows recorded
 * (started services, scheduled alarms, log lines) or what files the sample CMS received.
 */
package uk.org.galrivio.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.util.AppHelpers;

import java.io.File;
import java.time.Duration;

import org.acra.ACRA;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import app.schedule.ScreenShotEvent;
import app.schedule.UpdateReadyEvent;
import app.wifi.RunnableCommand;
import cms.SampleDisplay;
import logging.TestState;
import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ReceiveBootCompletedReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.StartPlayerReceiver;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.update.InstallService;
import update.ApkVersionChecker;
import usb.SerialAdapterIds;
import usb.SerialBridgeIds;
import usb.SerialControllerIds;
import usb.SerialConverterIds;

/**
 * Native graphics mode makes Robolectric render real pixels, so the screenshot tests can decode
 * the JPEG that the player produced.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest {
    private Application app;
    private SampleDisplay sample;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sample = new SampleDisplay();
        // The sample CMS is connected before any player starts, so startup and collections have a
        // CMS to reach.
        sample.connect(app);
    }

    @After
    public void tearDown() {
        // Stopping the sample CMS here frees it before the next test's setUp builds and connects a
        // new one.
        sample.cms.stop();
        TestState.reset();
    }

    /**
     * setup() takes the activity through create, start and resume; the one simulated second of
     * idling then runs the startup tasks it posted to the main looper.
     */
    private Player startPlayer() {
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return player;
    }

    @Test
    public void aReadyUpdateStartsTheInstallServiceAndAnApkOfThisVersionCountsAsInstalled() {
        startPlayer();
        // The player is started first so that its EventBus subscribers are registered when this
        // event is posted.
        EventBus.getDefault().post(new UpdateReadyEvent("/data/update.apk"));

        Intent install = shadowOf(app).getNextStartedService();
        // getNextStartedService removes each intent from the started-service queue, so this loop
        // skips services that startup launched until it reaches InstallService or runs out and
        // gets null.
        while (install != null && !InstallService.class.getName().equals(install.getComponent().getClassName())) {
            install = shadowOf(app).getNextStartedService();
        }
        assertNotNull(install);
        assertEquals("/data/update.apk", install.getStringExtra("apkLocation"));
        // The build's own resource package carries this app's manifest and version.
        assertTrue(ApkVersionChecker.isCurrentVersion(app, new File("target/resources.ap_").getAbsolutePath()));
    }

    @Test
    public void aScreenshotRequestReachesTheCmsAsAJpegNoLargerThanTheLimit() throws Exception {
        // The limit is stored as the string "200" and written before startup; the test later
        // checks that the longer side of the image is at most 200 pixels.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("maxScreenshotSize", "200").commit();
        startPlayer();
        // The CMS's version, which a collection would have probed.
        xmds.InstallationState.saveXmdsVersion(app, 6);

        EventBus.getDefault().post(new ScreenShotEvent());
        // Idling runs the main-thread part of the capture; the upload runs on other threads, so
        // the test waits in real time afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        File shot = new File(sample.output, "screenshot.jpg");
        // This polls for up to 100 × 50 ms = 5 s of real time; the extra 200 ms lets the file
        // finish writing before it is read.
        for (int i = 0; i < 100 && !shot.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);

        byte[] jpeg = java.nio.file.Files.readAllBytes(shot.toPath());
        // "& 0xff" turns each signed byte into 0–255; without it the first byte would read as -1
        // and never equal 0xFF. FF D8 is the JPEG start-of-image marker.
        assertTrue((jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(shot);
        assertTrue(Math.max(image.getWidth(), image.getHeight()) <= 200);
    }

    /** The CMS hands out these display settings, and the player collects once. */
    private void collectWithDisplaySetting(String setting) throws Exception {
        // The setting is spliced in just before the closing display tag, so it becomes the last
        // child. This has to happen before the player starts and collects, or the collection would
        // not carry it.
        File display = new File(sample.content, "display.xml");
        java.nio.file.Files.write(display.toPath(), new String(java.nio.file.Files.readAllBytes(display.toPath())).replace("</display>", setting + "</display>").getBytes());
        startPlayer();
        sample.collect();
    }

    /**
     * This polls for up to 5 s and returns the file even if it never appeared, so callers assert
     * that it exists.
     */
    private File screenshotAtTheCms() throws InterruptedException {
        File shot = new File(sample.output, "screenshot.jpg");
        for (int i = 0; i < 100 && !shot.exists(); i++) {
            Thread.sleep(50);
        }
        return shot;
    }

    @Test
    public void aScreenshotThatTheCmsRequestsIsTakenOnce() throws Exception {
        collectWithDisplaySetting("<screenShotRequested>1</screenShotRequested>");
        assertTrue(screenshotAtTheCms().exists());

        sample.collect();
        // split gives one more piece than there are matches when text follows the last match. For
        // example "x submitScreenshot y" gives 2 pieces, so 2 here means the second collection did
        // not submit again.
        assertEquals(2, sample.received("requests.log").split("submitScreenshot").length);
    }

    @Test
    public void anIntervalThatArrivesAtACollectionArmsTheScreenshotAlarm() throws Exception {
        collectWithDisplaySetting("<screenShotInterval>1</screenShotInterval>");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each alarm is matched on the receiver class in its PendingIntent's saved intent, and
            // only screenshot alarms are fired; any other scheduled alarm stays pending.
            if (ScreenShotReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screenshotAtTheCms().exists());
    }

    @Test
    public void aCrashReportReachesTheCmsLogThroughTheSenderServiceThatTheManifestDeclares() throws Exception {
        // handleSilentException reports the exception without throwing it, so the test goes on to
        // inspect the sender service that ACRA started.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("the screen went away"));

        // ACRA starts its sender service; the platform runs it in the process that the manifest gives.
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ":acra", app.getPackageManager().getServiceInfo(send.getComponent(), 0).processName);
        // Robolectric records a started service but does not run it, so the test builds the class
        // named in the intent and calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(Class.forName(send.getComponent().getClassName()).asSubclass(android.app.Service.class), send)
                .create().startCommand(0, 1);
        // Sending happens off the test thread; this waits up to 200 × 50 ms = 10 s of real time
        // for the report to reach the CMS log.
        for (int i = 0; i < 200 && !sample.received("log.xml").contains("the screen went away"); i++) {
            Thread.sleep(50);
        }
        assertTrue(sample.received("log.xml").contains("Crash in version 1"));
    }

    @Test
    public void aHeartbeatWhileThePlayerIsInactiveRestartsIt() {
        Xibo.setActive(false);
        // The receiver is called directly with an empty intent; with the player marked inactive,
        // it should start the Player activity.
        new HeartBeatReceiver().onReceive(app, new Intent());

        assertEquals(Player.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootArmsThePlayerStartAlarm() {
        new ReceiveBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // Only the first scheduled alarm is checked, so boot must arm the start alarm before any
        // other.
        Intent start = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(StartPlayerReceiver.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void knownUsbSerialChipsAreRecognisedAndOthersAreNot() {
        // Each check passes a pair of hex ids to hasUsbId with one id table; the last pair is
        // expected to be absent from the adapter table.
        assertTrue(AppHelpers.hasUsbId(SerialAdapterIds.ids, 0x0403, 0x6001));
        assertTrue(AppHelpers.hasUsbId(SerialBridgeIds.ids, 0x10C4, 0xEA60));
        assertTrue(AppHelpers.hasUsbId(SerialConverterIds.ids, 0x067B, 0x2303));
        assertTrue(AppHelpers.hasUsbId(SerialControllerIds.ids, 0x1A86, 0x7523));
        assertFalse(AppHelpers.hasUsbId(SerialAdapterIds.ids, 0x046D, 0xC52B));
    }

    @Test
    public void aWifiCommandWithoutItsCertificateFails() {
        // No .p12 file is in the files directory yet, so the command should log its
        // missing-certificate message under the WifiConfigureCommand tag.
        new RunnableCommand(app, "wifiConfigure|Office|p12|display|secret").run();

        boolean failed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WifiConfigureCommand")) {
            // "|=" keeps the flag true once any log item for the tag carries the message.
            failed |= item.msg.contains("No certificates found with extension p12");
        }
        assertTrue(failed);
    }

    @Test
    public void aWifiCommandWithAnAnonymousIdentityConfiguresTheNetworkWithIt() throws Exception {
        File certificate = new File(app.getFilesDir(), "1.p12");
        // The JDK's keytool writes a real PKCS#12 keystore whose alias and passwords match the
        // command's fields; waitFor blocks until the file exists, before the command runs.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "display",
                "-dname", "CN=display", "-storetype", "pkcs12", "-keystore", certificate.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start().waitFor();

        new RunnableCommand(app, "wifiConfigure|Office|p12|display|secret|anonymous").run();

        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        // The one network that the command configured is read back from the shadow WifiManager as
        // the first configured network.
        assertEquals("anonymous", wifi.getConfiguredNetworks().get(0).enterpriseConfig.getAnonymousIdentity());
    }
}
