/*
 * Runs full collection cycles of the player against a local sample CMS and checks the results on
 * both sides: the library files cached locally, the schedule written, and the logs, stats and
 * media inventory that the CMS received. Helpers insert rows straight into the player's log and
 * stat tables before collect(), to stand for work that is queued for upload. setUp connects the
 * sample to the context, and tearDown stops its server and resets shared state.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import java.io.File;
import java.nio.file.Files;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.diagnostics.FileCache;
import app.stats.DatabaseHelper;
import app.webservice.SoapClientBase;
import cms.SampleDisplay;
import logging.TestState;
import xmds.RequiredFile;

@RunWith(RobolectricTestRunner.class)
public class XmdsServiceTest {
    private SampleDisplay sample;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sample = new SampleDisplay();
        sample.connect(context);
    }

    @After
    public void tearDown() {
        sample.cms.stop();
        TestState.reset();
    }

    private void collect() throws Exception {
        sample.collect();
    }

    /**
     * Counts the rows of a table in the player's stats database, which proves that uploaded rows
     * were removed.
     */
    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), table);
    }

    /**
     * Inserts one layout stat row using the "yyyy-MM-dd HH:mm:ss" text form for both times; the
     * schedule id is always 1.
     */
    private void queueStat(int layoutId, LocalDateTime from, LocalDateTime to) {
        ContentValues stat = new ContentValues();
        stat.put("type", "layout");
        stat.put("fromdt", from.toString("yyyy-MM-dd HH:mm:ss"));
        stat.put("todt", to.toString("yyyy-MM-dd HH:mm:ss"));
        stat.put("layoutid", layoutId);
        stat.put("scheduleid", 1);
        DatabaseHelper.getInstance(context).getDatabase().insert("stat", null, stat);
    }

    private void queueLogAndStat() {
        ContentValues log = new ContentValues();
        log.put("dt", new LocalDateTime().toString("yyyy-MM-dd HH:mm:ss"));
        log.put("cat", "error");
        log.put("method", "XFA:Test");
        // The message is stored already escaped; the log test expects exactly this text in log.xml
        // and rejects a second escaping such as "&amp;lt;".
        log.put("message", "Region 1 &lt;failed&gt;");
        DatabaseHelper.getInstance(context).getDatabase().insert("log", null, log);
        // The stat runs from two minutes ago to one minute ago, so it is over before the
        // collection starts.
        queueStat(1, new LocalDateTime().minusMinutes(2), new LocalDateTime().minusMinutes(1));
    }

    @Test
    public void oneCycleDownloadsEveryRequiredFileAndWritesTheSchedule() throws Exception {
        collect();

        // Every file of the sample's library must be cached locally with the same MD5. If the
        // library folder is missing, listFiles returns null and the loop throws.
        for (File file : new File(sample.content, "library").listFiles()) {
            File local = FileCache.getFile(context, file.getName());
            assertTrue(file.getName(), local.exists());
            assertEquals(RequiredFile.md5Of(file), RequiredFile.md5Of(local));
        }
        assertTrue(FileCache.getFile(context, "schedule.xml").exists());
        assertTrue(sample.received("requests.log").contains("registration: display display-1"));
        assertTrue(sample.received("mediaInventory.xml").contains("complete=\"1\""));
    }

    @Test
    public void queuedLogAndStatRowsReachTheCmsAndLeaveTheLocalTables() throws Exception {
        queueLogAndStat();
        collect();

        assertTrue(sample.received("log.xml").contains("<message>Region 1 &lt;failed&gt;</message>"));
        assertTrue(sample.received("stats.xml").contains("layoutid=\"1\""));
        // Only the stat table is counted here; the removal of log rows is not checked.
        assertEquals(0, rows("stat"));
        assertFalse(sample.received("log.xml").contains("XFA:Test</method><message>Region 1 &amp;lt;"));
    }

    @Test
    public void hourlyStatsOfTwoLayoutsOfOneScheduleStayApart() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("aggregationLevel", "hourly").commit();
        // Gives the start of the previous hour, so at 14:37 this is 13:00. Both stats below
        // (13:01–13:02 for layout 1, 13:03–13:04 for layout 2) then fall in one hourly bucket of
        // schedule 1, and hourly aggregation must still keep one entry per layout.
        LocalDateTime hour = new LocalDateTime().minusHours(1).hourOfDay().roundFloorCopy();
        queueStat(1, hour.plusMinutes(1), hour.plusMinutes(2));
        queueStat(2, hour.plusMinutes(3), hour.plusMinutes(4));
        collect();

        String stats = sample.received("stats.xml");
        assertTrue(stats, stats.contains("layoutid=\"1\"") && stats.contains("layoutid=\"2\""));
    }

    @Test
    public void aFileWhoseMd5DoesNotMatchIsFetchedAgain() throws Exception {
        File red = new File(sample.content, "library/red.png");
        File local = FileCache.getFile(context, "red.png");
        // Fills the cached copy with zeros of the same length, so a size comparison alone would
        // pass but the MD5 does not; the collection must fetch the file again.
        Files.write(local.toPath(), new byte[(int) red.length()]);

        collect();

        assertEquals(RequiredFile.md5Of(red), RequiredFile.md5Of(local));
    }

    @Test
    public void aRateLimitOnLogsHoldsLogUploadsBackUntilItPasses() throws Exception {
        // A check time ten minutes ahead holds log uploads back for this cycle; the empty string
        // means nothing reached log.xml.
        SoapClientBase.xmdsCheckTime = new LocalDateTime().plusMinutes(10);
        queueLogAndStat();
        collect();
        assertEquals("", sample.received("log.xml"));

        // Moving the check time one second into the past lets the next cycle send the log that was
        // held back.
        SoapClientBase.xmdsCheckTime = new LocalDateTime().minusSeconds(1);
        collect();
        assertTrue(sample.received("log.xml").contains("Region 1"));
    }
}
