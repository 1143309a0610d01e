package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.FileOperationException;
import app.stats.DatabaseHelper;
import cms.SampleDisplay;
import uk.org.galrivio.player.Xibo;
import util.CreativeValidator;
import xmds.ErrorReporter;
import xmds.FileDownloadTask;
import xmds.LogUploadTask;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestState.reset();
    }

    @Test
    public void anErrorLoggedThroughLoggerBecomesALogRow() throws Exception {
        Logger.tag("XFA:Test").error("Cannot open %s: %s", "1.xlf", "no such file");
        // A debug line; the test expects exactly one row, so only the error is stored.
        Logger.tag("XFA:Test").debug("not stored");
        // Polls up to 100 times at 50 ms, because the row is written off the test thread;
        // waitForIdle then lets any remaining database work end.
        for (int i = 0; i < 100 && DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), "log", "method = ?", new String[]{"XFA:Test"}) == 0; i++) {
            Thread.sleep(50);
        }
        waitForIdle();

        try (Cursor rows = DatabaseHelper.getInstance(context).getDatabase().query("log", new String[]{"cat", "method", "message"}, "method = ?", new String[]{"XFA:Test"}, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("error", rows.getString(0));
            assertEquals("XFA:Test", rows.getString(1));
            assertEquals("Cannot open 1.xlf: no such file", rows.getString(2));
        }
    }

    @Test
    public void aFaultBlocksItsFileUntilItsTimeToLivePassesAndSurvivesASaveAndReload() throws Exception {
        // The third argument decides expiry: with 60 the fault blocks its file, with -1 it has
        // already passed and does not.
        CreativeValidator.addFault("video.mp4", 2001, 60, "Unsupported Video");
        CreativeValidator.addFault("old.png", 2001, -1, "Expired already");
        assertTrue(CreativeValidator.isBlocked("video.mp4"));
        assertFalse(CreativeValidator.isBlocked("old.png"));
        // A file without a fault is never blocked.
        assertFalse(CreativeValidator.isBlocked("other.mp4"));

        // Writes the faults to the FAULTS preferences under "faults", where the reload below reads
        // them.
        CreativeValidator.getInstance().flush(context);
        // A new process reads the saved faults back, as Player does on create.
        CreativeValidator.instance = new CreativeValidator();
        String stored = context.getSharedPreferences("FAULTS", 0).getString("faults", "[]");
        CreativeValidator.instance.faults = (HashMap) CreativeValidator.instance.gson.fromJson(stored, new FaultsTypeToken().getType());

        assertTrue(CreativeValidator.isBlocked("video.mp4"));
        // After the save and reload only one fault remains, so the expired one is not carried
        // over.
        assertEquals(1, CreativeValidator.getInstance().faults.size());
    }

    @Test(expected = FileOperationException.class)
    public void aFileTaskQueuedWhileThePlayerIsDisabledIsRefused() throws Exception {
        // TestState sets this back to true after the test.
        Xibo.enabled = false;
        FileDownloadTask task = new FileDownloadTask(context, "http://127.0.0.1:1/feed.xml", "feed.xml");
        task.requiredFile = new xmds.RequiredFile(context);
        // The test expects executeTask itself to throw FileOperationException.
        ErrorReporter.executeTask(task);
    }

    @Test
    public void twoLogUploadsAtOnceSendEachRowOnce() throws Exception {
        SampleDisplay sample = new SampleDisplay();
        sample.connect(context);
        ContentValues row = new ContentValues();
        row.put("dt", new org.joda.time.LocalDateTime().toString("yyyy-MM-dd HH:mm:ss"));
        row.put("cat", "error");
        row.put("method", "XFA:Test");
        row.put("message", "sent once");
        DatabaseHelper.getInstance(context).getDatabase().insert("log", null, row);

        // Both tasks read the same single row at the same time.
        Thread first = new Thread(new LogUploadTask(context));
        Thread second = new Thread(new LogUploadTask(context));
        first.start();
        second.start();
        first.join();
        second.join();
        sample.cms.stop();

        // split with -1 keeps trailing empty parts, so parts minus one counts occurrences: "x sent
        // once y sent once" splits into 3 parts, giving 2. With no log.xml, received returns "",
        // which splits into 1 part and gives 0.
        assertEquals(1, sample.received("log.xml").split("sent once", -1).length - 1);
    }

    /**
     * Waits up to 50 times 20 ms, only while dbExecutor has an active task; queued tasks are not
     * checked.
     */
    private static void waitForIdle() throws Exception {
        for (int i = 0; i < 50 && ErrorReporter.instance.dbExecutor.getActiveCount() > 0; i++) {
            Thread.sleep(20);
        }
    }
}
