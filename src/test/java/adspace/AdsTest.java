package adspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ads.AdException;
import app.diagnostics.FileCache;
import cms.SampleDisplay;
import logging.TestState;
import services.BrokerStandIn;
import uk.org.galrivio.player.Player;
import xmds.AppSettings;
import xmds.RequiredFile;

/** The ad exchange against the broker stand-in, which offers the sample's blue image as an ad. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private SampleDisplay sample;
    private BrokerStandIn broker;
    private Context context;
    private AdspaceExchangeManager exchange;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sample = new SampleDisplay();
        sample.connect(context);
        File creatives = Files.createTempDirectory("creatives").toFile();
        Files.copy(new File(sample.content, "library/blue.png").toPath(), new File(creatives, "blue.png").toPath());
        broker = new BrokerStandIn(creatives, 0);
        AppSettings.adBroker = broker.address();
        exchange = new AdspaceExchangeManager(context);
    }

    @After
    public void tearDown() {
        broker.stop();
        sample.cms.stop();
        TestState.reset();
    }

    @Test
    public void aRefreshQueuesTheBrokersAdAndItsCreativeIsPrefetchedWithItsETag() throws Exception {
        exchange.refreshAds(true);
        assertEquals(1, exchange.ads.size());
        assertEquals(600, exchange.sov);
        assertEquals("blue.png", exchange.ads.get(0).creativeId);

        exchange.prefetch();
        // The download runs on background workers, so the cache is read only after waitForWorkers
        // returns.
        SampleDisplay.waitForWorkers();

        // A prefetched creative is cached under axe_ followed by its creative id, here
        // axe_blue.png.
        File creative = FileCache.getFile(context, "axe_blue.png");
        assertEquals(RequiredFile.md5Of(new File(sample.content, "library/blue.png")), RequiredFile.md5Of(creative));
        // The md5 recorded in the cache's checksum table must match the bytes actually on disk.
        assertEquals(RequiredFile.md5Of(creative), FileCache.getInstance(context).checksums.get("axe_blue.png"));
    }

    @Test
    @Config(qualifiers = "w400dp-h400dp-mdpi")
    public void theScheduleAdSpaceSlotPlaysTheAdAndCallsItsImpressionWithTheMacrosFilled() throws Exception {
        sample.collect();
        // commit writes synchronously, so the player reads these settings when the activity is
        // built below.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("adspaceEnabled", true).putString("adBroker", broker.address()).commit();
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        // The first ads arrive in the background; the next schedule check gives them a slot
        for (int i = 0; i < 400 && player.displayManager.adspaceManager.ads.isEmpty(); i++) {
            // idle runs the main looper's queued tasks, and the sleep gives background threads
            // real time; after 400 rounds, about 20 seconds, the test goes on even if no ads
            // arrived.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // This event is what triggers the schedule check described above.
        org.greenrobot.eventbus.EventBus.getDefault().post(new schedule.ScheduleChangeEvent());
        // Up to 120 simulated seconds: each round lets the workers finish, then moves the main
        // looper's clock on by one second, so the ad's duration passes without waiting in real
        // time.
        for (int second = 0; second < 120 && broker.calls.stream().noneMatch(call -> call.startsWith("/impression/")); second++) {
            SampleDisplay.waitForWorkers();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The at macro must be filled with a date and time in ISO form: a four-digit year,
        // two-digit month and day, T, then digits, colons and dots. The failure message lists
        // every call the broker received.
        assertTrue(broker.calls.toString(), broker.calls.stream().anyMatch(call -> call.matches("/impression/blue.png\\?at=\\d{4}-\\d\\d-\\d\\dT[\\d:.]+")));
    }

    @Test
    public void anAdOfAnotherAspectRatioIsRejectedWithError203() throws Exception {
        exchange.refreshAds(true);
        try {
            // getAd must throw for this size; reaching fail() means it returned an ad instead.
            exchange.getAd(1920, 1080);
            fail();
        } catch (AdException e) {
            assertEquals("Dimensions invalid", e.getMessage());
        }
        // The error report is sent in the background; the loop waits up to 100 times 50 ms, about
        // 5 seconds, for the first call.
        for (int i = 0; i < 100 && broker.calls.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(broker.calls.toString(), broker.calls.get(0).equals("/error/blue.png?code=203"));
    }

    @Test
    public void anImpressionMadeOfflineIsQueuedAndSentWithTheNextOne() throws Exception {
        // Ten seconds before now, so the [DURATION] macro in both URLs works out to 10.
        org.joda.time.LocalDateTime start = new org.joda.time.LocalDateTime().minusSeconds(10);
        String address = broker.address();
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        // With the broker stopped, the first upload cannot be delivered.
        broker.stop();

        // run() is called directly, so the upload has finished by the time the database row is
        // counted.
        new StatsUploadTask(context, address + "/impression/first?d=[DURATION]", start, new org.joda.time.LocalDateTime()).run();
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(app.stats.DatabaseHelper.getInstance(context).getDatabase(), "adspaceex"));

        broker = new BrokerStandIn(Files.createTempDirectory("creatives").toFile(), port);
        // Sending this second impression also flushes the queued first one.
        new StatsUploadTask(context, address + "/impression/second?d=[DURATION]", start, new org.joda.time.LocalDateTime()).run();

        // The queued impression also reports d=10, so its duration comes from its own start and
        // end times and not from when it was resent.
        assertTrue(broker.calls.toString(), broker.calls.contains("/impression/second?d=10") && broker.calls.contains("/impression/first?d=10"));
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(app.stats.DatabaseHelper.getInstance(context).getDatabase(), "adspaceex"));
    }

    @Test
    public void aWrapperExtensionWrittenOnItsOwnLinesIsRead() throws Exception {
        // The rate-limit value sits between a newline and spaces, which the wrapper parsing must
        // trim to read 30.
        String vast = "<VAST version=\"3.0\"><Ad id=\"w1\"><Wrapper><VASTAdTagURI>" + broker.address() + "/vast/device/request/x</VASTAdTagURI>"
                + "<Extensions><Extension type=\"xiboPartner\">partner</Extension><Extension type=\"xiboIsWrapperRateLimit\">\n  30\n</Extension></Extensions>"
                + "</Wrapper></Ad></VAST>";
        // A JDK HTTP server on a free loopback port answers every path with the VAST text above.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Inside this handler, exchange is the HttpExchange parameter, which hides the field of
        // the same name.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, vast.length());
            exchange.getResponseBody().write(vast.getBytes());
            exchange.close();
        });
        server.start();
        try {
            assertEquals(1, exchange.requestFromUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/wrapper", null).size());
            // The limit is keyed by the partner name taken from the xiboPartner extension.
            assertEquals(Integer.valueOf(30), exchange.rateLimits.get("partner"));
        } finally {
            // Stopped with no delay, and in finally, so a failed assertion does not leave the
            // server running.
            server.stop(0);
        }
    }
}
