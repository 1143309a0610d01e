package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.diagnostics.Layout;
import app.diagnostics.Region;
import cms.SampleDisplay;
import logging.TestState;
import uk.org.galrivio.player.Player;
import util.CreativeValidator;

/** Widgets as a region of a layout plays them: a video, and an undecodable image before a good one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    /**
     * Saved as library/3.xlf: one region "v" on the left half, with a single native video widget
     * on clip.mp4.
     */
    private static final String VIDEO = "<layout width=\"1920\" height=\"1080\">"
            + "<region id=\"v\" width=\"960\" height=\"1080\" top=\"0\" left=\"0\">"
            + "<media id=\"31\" type=\"video\" render=\"native\" duration=\"5\"><options><uri>clip.mp4</uri></options><raw/></media></region>"
            + "</layout>";
    /**
     * Region "i" on the right half holds two image widgets in order, 32 then 33, so the region has
     * to get past 32 to show 33. It is saved as 4.xlf, and as 5.xlf with yellow.png in place of
     * broken.png.
     */
    private static final String IMAGES = "<layout width=\"1920\" height=\"1080\">"
            + "<region id=\"i\" width=\"960\" height=\"1080\" top=\"0\" left=\"960\">"
            + "<media id=\"32\" type=\"image\" render=\"native\" duration=\"5\"><options><uri>broken.png</uri></options><raw/></media>"
            + "<media id=\"33\" type=\"image\" render=\"native\" duration=\"5\"><options><uri>green.png</uri></options><raw/></media></region>"
            + "</layout>";

    /**
     * The same region with widget 32 turned into an audio widget on sound.mp3; widget 33 still
     * follows it. Saved as 6.xlf.
     */
    private static final String AUDIO = IMAGES.replace("id=\"32\" type=\"image\"", "id=\"32\" type=\"audio\"").replace("broken.png", "sound.mp3");

    private SampleDisplay sample;
    private Context context;
    /**
     * Records that onStat receives from the EventBus; both onStat and the test loop synchronize on
     * the list itself.
     */
    private final List<app.schedule.Layout> stats = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sample = new SampleDisplay();
        Files.write(new File(sample.content, "library/3.xlf").toPath(), VIDEO.getBytes());
        Files.write(new File(sample.content, "library/4.xlf").toPath(), IMAGES.getBytes());
        Files.write(new File(sample.content, "library/5.xlf").toPath(), IMAGES.replace("broken.png", "yellow.png").getBytes());
        Files.write(new File(sample.content, "library/clip.mp4").toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Text in place of image data, so widget 32 cannot be decoded.
        Files.write(new File(sample.content, "library/broken.png").toPath(), "not an image".getBytes());
        Files.write(new File(sample.content, "library/6.xlf").toPath(), AUDIO.getBytes());
        Files.write(new File(sample.content, "library/sound.mp3").toPath(), "not a sound".getBytes());
        sample.connect(context);
    }

    /** The schedule plays this one layout; a collection downloads it. */
    private void collect(int layoutId) throws Exception {
        // The from and to bounds span any time the test can run, so the one layout is in schedule.
        Files.write(new File(sample.content, "schedule.xml").toPath(),
                ("<schedule><layout file=\"" + layoutId + "\" scheduleid=\"7\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"/></schedule>").getBytes());
        // collect waits for the worker pools, so the layout and its media are downloaded before
        // the Player activity is built.
        sample.collect();
    }

    @After
    public void tearDown() {
        sample.cms.stop();
        TestState.reset();
    }

    /**
     * Gets records only while this test object is registered on the default bus, which only
     * aWidgetsStartAndEndArePostedAsStatRecords does.
     */
    @Subscribe
    public void onStat(app.schedule.Layout record) {
        synchronized (stats) {
            stats.add(record);
        }
    }

    /**
     * Looks the region up in whichever layout is current and throws AssertionError naming that
     * layout if the id is absent, so a call made while another layout shows fails the test.
     */
    private Region region(Player player, String id) {
        for (Region region : player.displayManager.layoutManager.currentLayout.regions) {
            if (id.equals(region.regionId)) {
                return region;
            }
        }
        throw new AssertionError("no region " + id + " in layout " + player.displayManager.layoutManager.currentLayout.layoutId);
    }

    /**
     * Runs millis / 100 steps of 100 ms of looper time; the division is integer, so 150 gives one
     * step. The 5 ms sleep lets worker threads run between steps.
     */
    private static void play(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    @Test
    public void aVideoWidgetPlaysTheLibraryFileWithExoPlayer() throws Exception {
        collect(3);
        // This stand-in clip cannot be decoded here; left unreported, it does not block the layout.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("reportMediaErrors", false).commit();
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        ExoVideoMedia video = null;
        // Up to 50 rounds of 100 ms; the loop ends once the region's widget has a video player.
        // The cast is made only while layout 3 is current.
        for (int i = 0; i < 50 && (video == null || video.videoPlayer == null); i++) {
            play(100);
            if (player.displayManager.layoutManager.currentLayout.layoutId == 3) {
                video = (ExoVideoMedia) region(player, "v").currentMedia();
            }
        }

        assertNotNull(video.videoPlayer);
        // The URI has to resolve to the library file that setUp wrote.
        assertTrue(video.videoUri.getPath().endsWith("/clip.mp4"));
    }

    @Test
    public void anUndecodableImageIsReportedAndThePlayerMovesOn() throws Exception {
        collect(4);
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        boolean movedOn = false;
        // Up to 80 rounds, 8 seconds of looper time.
        for (int i = 0; i < 80 && !movedOn; i++) {
            play(100);
            Layout current = player.displayManager.layoutManager.currentLayout;
            // Either the region has gone on to the next widget, or the layout with the faulty
            // widget no longer runs.
            movedOn = CreativeValidator.isBlocked("broken.png")
                    && (current.layoutId != 4 || "33".equals(region(player, "i").currentMedia().mediaId));
        }
        assertTrue(movedOn);
        // Reads only the first stored fault, so it relies on broken.png being the only fault
        // recorded.
        assertEquals(3001, CreativeValidator.getInstance().faults.values().iterator().next().code);
    }

    @Test
    public void anUnplayableAudioWidgetIsReportedAndThePlayerMovesOn() throws Exception {
        collect(6);
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        boolean movedOn = false;
        for (int i = 0; i < 80 && !movedOn; i++) {
            play(100);
            // Here only the region's move to widget 33 counts, and region() throws if layout 6 is
            // no longer current.
            movedOn = "33".equals(region(player, "i").currentMedia().mediaId);
        }
        assertTrue(movedOn);
        assertEquals(2001, CreativeValidator.getInstance().faults.values().iterator().next().code);
    }

    @Test
    public void aWidgetsStartAndEndArePostedAsStatRecords() throws Exception {
        // Layout 5 has no broken image, so both of its widgets play and post records.
        collect(5);
        EventBus.getDefault().register(this);
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        boolean started = false;
        boolean ended = false;
        for (int i = 0; i < 150 && !(started && ended); i++) {
            play(100);
            synchronized (stats) {
                for (app.schedule.Layout start : stats) {
                    // Matches a widget_start record whose height field is 7, the value written as
                    // scheduleid in the schedule that collect writes.
                    if (start.id.equals("widget_start") && start.height == 7) {
                        started = true;
                        for (app.schedule.Layout end : stats) {
                            // An end counts only if it carries the same name as that start.
                            ended |= end.id.equals("widget_end") && end.name.equals(start.name);
                        }
                    }
                }
            }
        }
        // Unregisters before the asserts, so the subscription is dropped even when they fail.
        EventBus.getDefault().unregister(this);
        assertTrue(started && ended);
        assertNotNull(player);
    }
}
