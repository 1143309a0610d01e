/*
 * Routes background tasks onto three thread pools held by one shared instance: log entries and
 * database commands go to dbExecutor, file work to fileExecutor, and remote work and status
 * updates to xmdsExecutor. Four of the five submit methods first set the task's lock field to that
 * instance, which StatusUpdateTask, for one, synchronizes on before it runs. File and status
 * submissions depend on the enabled check. File submissions throw FileOperationException when it
 * fails, while status updates are dropped.
 */
package xmds;

import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.ads.FileOperationException;
import app.stats.LogEntry;
import uk.org.galrivio.player.Xibo;
import app.wifi.RunnableCommand;

public final class ErrorReporter {
    public static ErrorReporter instance = new ErrorReporter();
    public final ThreadPoolExecutor dbExecutor;
    public final ThreadPoolExecutor fileExecutor;
    public final ThreadPoolExecutor xmdsExecutor;

    public ErrorReporter() {
        BlockingQueue<Runnable> xmdsQueue = new LinkedBlockingQueue<>();
        BlockingQueue<Runnable> dbQueue = new LinkedBlockingQueue<>();
        BlockingQueue<Runnable> fileQueue = new LinkedBlockingQueue<>();
        // Each pool has 2 core and 4 maximum threads. Because the queue is unbounded, new tasks
        // wait in it instead of adding threads, so at most 2 run at once per pool.
        this.xmdsExecutor = new ThreadPoolExecutor(2, 4, 1, TimeUnit.MINUTES, xmdsQueue, new ThreadFactoryBuilder().setNameFormat("xmds-mgr-%d").build());
        this.dbExecutor = new ThreadPoolExecutor(2, 4, 2, TimeUnit.MINUTES, dbQueue, new ThreadFactoryBuilder().setNameFormat("db-mgr-%d").build());
        this.fileExecutor = new ThreadPoolExecutor(2, 4, 1, TimeUnit.MINUTES, fileQueue, new ThreadFactoryBuilder().setNameFormat("file-mgr-%d").build());
    }

    /**
     * Counts running plus queued remote tasks, e.g. 2 active and 5 waiting give 7.
     */
    public static int getPendingXmdsCount() {
        return instance.xmdsExecutor.getActiveCount() + instance.xmdsExecutor.getQueue().size();
    }

    public static void executeDbTask(RunnableCommand runnableCommand) {
        instance.dbExecutor.execute(runnableCommand);
    }

    public static void executeFileTask(FileDownloader fileDownloader) throws FileOperationException {
        // When isEnabled is false, FileOperationException is thrown instead of queueing the task.
        if (Xibo.isEnabled()) {
            fileDownloader.syncLock = instance;
            instance.fileExecutor.execute(fileDownloader);
            return;
        }
        // rethrow throws the FileOperationException itself, so the outer throw never completes.
        throw ErrorReporter.<RuntimeException>rethrow(new FileOperationException());
    }

    public static void executeTask(FileDownloadTask fileDownloadTask) throws FileOperationException {
        // Tasks with no required file skip the enabled check. isRemoteFetch then picks the remote
        // pool or the file pool.
        if (fileDownloadTask.requiredFile == null || Xibo.isEnabled()) {
            fileDownloadTask.lock = instance;
            if (fileDownloadTask.isRemoteFetch) {
                instance.xmdsExecutor.execute(fileDownloadTask);
                return;
            } else {
                instance.fileExecutor.execute(fileDownloadTask);
                return;
            }
        }
        throw ErrorReporter.<RuntimeException>rethrow(new FileOperationException());
    }

    public static void logError(LogEntry logEntry) {
        sendLog(logEntry, true);
    }

    public static void sendLog(LogEntry logEntry, boolean logcat) {
        // Entries with an empty message are dropped. Logcat output happens only for the error
        // category, but every non-empty entry is queued for the database.
        if (!Strings.isNullOrEmpty(logEntry.message)) {
            if (logcat && logEntry.category.equals("error")) {
                Log.e(logEntry.method, logEntry.message);
            }
            logEntry.lock = instance;
            instance.dbExecutor.execute(logEntry);
        }
    }

    public static void sendStatusUpdate(StatusUpdateTask inventoryTask) {
        if (Xibo.isEnabled()) {
            inventoryTask.lock = instance;
            instance.xmdsExecutor.execute(inventoryTask);
        }
    }

    // Throws the given exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
