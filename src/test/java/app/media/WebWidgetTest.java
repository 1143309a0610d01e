package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.diagnostics.FileCache;
import app.diagnostics.Region;
import cms.SampleDisplay;
import logging.TestState;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import uk.org.galrivio.player.Player;
import xmds.AppSettings;

/** Web widgets: their pages come from the CMS's GetResource and are served by the local web server. */
@RunWith(RobolectricTestRunner.class)
public class WebWidgetTest {
    private SampleDisplay sample;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sample = new SampleDisplay();
        // The page for layout 6, region t and media 61 is named 6_t_61.html, the name the resource
        // file below is given.
        Files.write(new File(sample.content, "library/6.xlf").toPath(), ("<layout width=\"1920\" height=\"1080\">"
                + "<region id=\"t\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
                + "<media id=\"61\" type=\"text\" render=\"native\" duration=\"10\"><options/><raw/></media></region></layout>").getBytes());
        new File(sample.content, "resources").mkdirs();
        Files.write(new File(sample.content, "resources/6_t_61.html").toPath(), "<html><body>Welcome to the lobby</body></html>".getBytes());
        Files.write(new File(sample.content, "library/8.xlf").toPath(), ("<layout width=\"1920\" height=\"1080\">"
                + "<region id=\"h\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
                + "<media id=\"81\" type=\"htmlpackage\" render=\"native\" duration=\"10\"><options><uri>site.htz</uri><fileId>5</fileId></options><raw/></media></region></layout>").getBytes());
        // try-with-resources closes the archive, so it is complete before the CMS can serve it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sample.content, "library/site.htz")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html><body>Packaged page</body></html>".getBytes());
            zip.closeEntry();
        }
        // A port of its own, as a player started by another test may still hold the default one.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            // Only the port number is kept; the socket closes on leaving the try, so the player's
            // server can bind that number.
            android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("embeddedServerPort", String.valueOf(free.getLocalPort())).commit();
        }
        sample.connect(context);
    }

    /** Schedules the one layout, collects, and starts the player. */
    private Player play(int layoutId) throws Exception {
        Files.write(new File(sample.content, "schedule.xml").toPath(),
                ("<schedule><layout file=\"" + layoutId + "\" scheduleid=\"8\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"/></schedule>").getBytes());
        sample.collect();
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        // Two simulated seconds for the layout and its first widget to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return player;
    }

    private static String fetch(String uri) throws Exception {
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(uri).build()).execute()) {
            assertEquals(200, page.code());
            // The body is read inside the try, before the response is closed.
            return page.body().string();
        }
    }

    @After
    public void tearDown() {
        sample.cms.stop();
        TestState.reset();
    }

    @Test
    public void aTextWidgetsPageIsServedByTheLocalWebServer() throws Exception {
        Player player = play(6);
        Region region = player.displayManager.layoutManager.currentLayout.regions.get(0);
        String uri = region.currentMedia().mediaOptions.getOption("uri");
        // The widget's uri option points at the cache URI followed by the page's file name.
        assertEquals(AppSettings.getCacheUri() + "6_t_61.html", uri);

        assertTrue(fetch(uri).contains("Welcome to the lobby"));
        // Stopped so that a player in a later test can start its own server.
        player.displayManager.libraryServer.stop();
    }

    @Test
    public void aTickerShowsTheFeedItemsThatItsOptionsSelect() throws Exception {
        java.io.File feeds = Files.createTempDirectory("feeds").toFile();
        // Three items: numItems 2 taken from the end selects Item 2 and Item 3 and leaves out Item
        // 1.
        Files.write(new File(feeds, "feed.xml").toPath(), ("<rss><channel>"
                + "<item><title>Item 1</title></item><item><title>Item 2</title></item><item><title>Item 3</title></item>"
                + "</channel></rss>").getBytes());
        services.BrokerStandIn feedServer = new services.BrokerStandIn(feeds, 0);
        try {
            Files.write(new File(sample.content, "library/9.xlf").toPath(), ("<layout width=\"1920\" height=\"1080\">"
                    + "<region id=\"k\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
                    + "<media id=\"91\" type=\"ticker\" render=\"native\" duration=\"10\"><options><uri>" + feedServer.address() + "/creative/feed.xml</uri>"
                    + "<template>&lt;b&gt;[Title]&lt;/b&gt;</template><numItems>2</numItems><takeItemsFrom>end</takeItemsFrom>"
                    + "<scaleFactor>1</scaleFactor><originalWidth>1920</originalWidth><originalHeight>1080</originalHeight></options><raw/></media>"
                    + "</region></layout>").getBytes());
            // A CMS of XMDS version 4 or later renders tickers itself; an older one leaves the feed to the player.
            Files.write(new File(sample.content, "schedule.xml").toPath(),
                    "<schedule><layout file=\"9\" scheduleid=\"8\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"/></schedule>".getBytes());
            sample.collect();
            // Set after collect and before the player starts.
            xmds.InstallationState.saveXmdsVersion(context, 3);
            Player player = Robolectric.buildActivity(Player.class).setup().get();
            // The ticker page's name comes from layout 9, region k and media 91.
            File page = FileCache.getFile(context, "9_k_91.html");
            // Up to 50 rounds, each moving the simulated clock one second and sleeping 50 ms of
            // real time while the feed is fetched.
            for (int i = 0; i < 50 && !page.exists(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(50);
            }

            String html = new String(Files.readAllBytes(page.toPath()));
            assertTrue(html.contains("<b>Item 2</b>") && html.contains("<b>Item 3</b>"));
            assertTrue(!html.contains("Item 1"));
            player.displayManager.libraryServer.stop();
        } finally {
            feedServer.stop();
        }
    }

    @Test
    public void anHtmlPackageIsUnpackedAndItsIndexServed() throws Exception {
        Player player = play(8);
        // The package is unpacked into package_ followed by the fileId option, here package_5; the
        // loop waits up to about 5 seconds.
        for (int i = 0; i < 100 && !FileCache.getFile(context, "package_5/index.html").exists(); i++) {
            Thread.sleep(50);
        }
        Region region = player.displayManager.layoutManager.currentLayout.regions.get(0);
        // The uri option is rewritten from site.htz to the unpacked index page under the cache
        // URI.
        assertEquals(AppSettings.getCacheUri() + "package_5/index.html", region.currentMedia().mediaOptions.getOption("uri"));

        assertTrue(fetch(AppSettings.getCacheUri() + "package_5/index.html").contains("Packaged page"));
        player.displayManager.libraryServer.stop();
    }
}
