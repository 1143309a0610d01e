/*
 * Tests schedule evaluation by writing a schedule.xml into the file cache, loading it and reading
 * back layout ids. setUp puts stub files for layouts 1 to 3 in the cache with recorded checksums,
 * so any other id lacks its file. valid() loads a schedule and returns the layouts allowed to play
 * now; playlist() applies cycle grouping and interrupt resolution to those, so it must follow a
 * call to valid(). Play counts come from the StatManager held in plays, and location from static
 * LocationState fields that tearDown clears along with the shared test state.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adspace.AdspaceExchangeManager;
import logging.TestState;

/** Schedule evaluation on schedule files written here, with layouts 1 to 3 in the library. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest {
    /**
     * A date window wide enough to cover whenever the tests run.
     */
    private static final String ALWAYS = "fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"";
    private Context context;
    private StatManager plays;
    private ScheduleManager schedule;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        for (int id = 1; id <= 3; id++) {
            Files.write(FileCache.getFile(context, id + ".xlf").toPath(), "<layout/>".getBytes());
            // Only ids 1 to 3 get a file and a checksum; the tests use 4 as a layout whose file is
            // missing.
            FileCache.getInstance(context).putChecksum(id + ".xlf", "md5-" + id);
        }
        plays = new StatManager(context);
        // plays is kept in a field so that a test can feed it stats that this manager then counts.
        schedule = new ScheduleManager(context, new AdspaceExchangeManager(context), plays, LayoutSpec.createSplashItem());
    }

    @After
    public void tearDown() {
        // Static, so they would otherwise leak the geofence test's fix into later tests.
        LocationState.hasFix = false;
        LocationState.scheduleLocation = null;
        TestState.reset();
    }

    /** The layout ids that may play now, in schedule order. */
    private List<Integer> valid(String items) throws Exception {
        // Each call replaces the whole schedule, and loadFromFile must run before
        // getValidSchedules can see it.
        Files.write(FileCache.getFile(context, "schedule.xml").toPath(), ("<schedule>" + items + "</schedule>").getBytes());
        schedule.loadFromFile();
        List<Integer> ids = new ArrayList<>();
        for (LayoutSpec spec : schedule.getValidSchedules()) {
            ids.add(spec.layoutId);
        }
        return ids;
    }

    private List<Integer> playlist() {
        List<Integer> ids = new ArrayList<>();
        // Works on whatever schedule valid() loaded last.
        for (LayoutSpec spec : schedule.resolveNormalAndInterrupts(ScheduleManager.groupCyclePlayback(schedule.getValidSchedules()), null)) {
            ids.add(spec.layoutId);
        }
        return ids;
    }

    private static String layout(int id, String more) {
        // The schedule id is 10 plus the layout id, so layout 2 gets 12; more adds further
        // attributes, and an empty string leaves only a trailing space.
        return "<layout file=\"" + id + "\" scheduleid=\"" + (10 + id) + "\" priority=\"0\" " + ALWAYS + " " + more + "/>";
    }

    @Test
    public void layoutsOutsideTheirDatesAndLayoutsWithoutTheirFileDropOut() throws Exception {
        String past = "<layout file=\"2\" scheduleid=\"12\" priority=\"0\" fromdt=\"2001-01-01 00:00:00\" todt=\"2002-01-01 00:00:00\"/>";
        // Layout 1 passes; layout 2's window has ended and layout 4 has no file in the cache.
        assertEquals(Collections.singletonList(1), valid(layout(1, "") + past + layout(4, "")));
    }

    @Test
    public void aHigherPriorityWins() throws Exception {
        // Both layouts are valid; the playlist keeps only the priority 5 layout over the priority
        // 0 one.
        valid(layout(1, "") + layout(2, "").replace("priority=\"0\"", "priority=\"5\""));
        assertEquals(Collections.singletonList(2), playlist());
    }

    @Test
    public void anInterruptLayoutGetsItsShareOfTheHour() throws Exception {
        // A share of 900 seconds of the 3600 in an hour, with 60-second plays, gives 900 / 60 = 15
        // plays of layout 3, and the other 2700 seconds give 45 plays of layout 1.
        valid(layout(1, "duration=\"60\"") + layout(3, "shareOfVoice=\"900\" duration=\"60\""));
        List<Integer> hour = playlist();
        assertEquals(15, Collections.frequency(hour, 3));
        assertEquals(45, Collections.frequency(hour, 1));
    }

    @Test
    public void anHourlyCapStopsALayoutOnceReached() throws Exception {
        String capped = layout(2, "maxPlaysPerHour=\"1\"");
        assertTrue(valid(capped).contains(2));

        app.schedule.Layout started = new app.schedule.Layout("layout_start", true);
        started.name = "L2";
        started.height = 12;
        // One recorded start of layout 2 reaches its cap of one play per hour.
        plays.onStat(started);

        assertTrue(valid(capped).isEmpty());
    }

    @Test
    public void aGeofencedLayoutPlaysOnlyInsideItsFence() throws Exception {
        // GeoJSON puts longitude first, so the fence spans longitudes 0 to 1 and latitudes 50 to
        // 52, and the ring closes by repeating its first point.
        String fence = "{\"type\":\"Polygon\",\"coordinates\":[[[0,50],[1,50],[1,52],[0,52],[0,50]]]}";
        // Single quotes around the attribute, because the JSON itself contains double quotes.
        String fenced = layout(2, "isGeoAware=\"1\" geoLocation='" + fence + "'");
        LocationState.hasFix = true;
        // Latitude 51.5 and longitude 0.5 fall inside the fence; 48.8 and 2.3 below fall outside
        // both ranges.
        LocationState.scheduleLocation = location(51.5, 0.5);
        assertTrue(valid(fenced).contains(2));

        schedule = new ScheduleManager(context, new AdspaceExchangeManager(context), plays, LayoutSpec.createSplashItem());
        LocationState.scheduleLocation = location(48.8, 2.3);
        assertTrue(valid(fenced).isEmpty());
    }

    @Test
    public void theFileStoreResumesAPartialDownloadWithARangeRequestAndChecksItsMd5() throws Exception {
        java.io.File creatives = Files.createTempDirectory("files").toFile();
        // Relative to the working directory the tests run in.
        byte[] image = Files.readAllBytes(new java.io.File("stubs/cms/sample/library/red.png").toPath());
        Files.write(new java.io.File(creatives, "red.png").toPath(), image);
        services.BrokerStandIn server = new services.BrokerStandIn(creatives, 0);
        try {
            xmds.RequiredFile item = new xmds.RequiredFile(context);
            item.path = "red.png";
            item.sourceUrl = server.address() + "/creative/red.png";
            item.md5 = xmds.RequiredFile.md5Of(new java.io.File(creatives, "red.png"));
            // The first 100 bytes are already in the cache, so the download has to continue from
            // byte 100 and not start over.
            Files.write(FileCache.getFile(context, "red.png").toPath(), java.util.Arrays.copyOf(image, 100));
            item.partialSize = 100;

            FileCache.downloadResource(context, item);

            // ready is checked along with the md5 of the joined file, so both halves must fit
            // together byte for byte.
            assertTrue(item.ready);
            assertEquals(item.md5, xmds.RequiredFile.md5Of(FileCache.getFile(context, "red.png")));
            assertTrue(FileCache.getInstance(context).verifyFile(context, "red.png"));
        } finally {
            server.stop();
        }
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
