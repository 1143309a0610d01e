/*
 * Runs one download on a worker thread. It either fetches a resource's text from the CMS by
 * request type, key and parameter and writes it to the file cache, or hands a URL or a
 * RequiredFile to FileCache to download. The caller sets lock, and optionally requiredFile, before
 * run; run first waits for lock to be free, then flags the RequiredFile as downloading. When a
 * RequiredFile is attached, run afterwards may post a LayoutDownloadedEvent and decrements the
 * shared FileCache.pendingCount; a task that sees the count at zero or below reports the inventory
 * and posts ScheduleInvalidEvent.
 */
package xmds;

import android.content.Context;

import com.google.common.io.Files;

import java.io.File;

import app.diagnostics.FileCache;
import app.schedule.ScheduleInvalidEvent;
import app.schedule.LayoutDownloadedEvent;
import app.stats.LogEntry;
import app.util.AppHelpers;
import org.greenrobot.eventbus.EventBus;

/*
    FileDownloadTask (Runnable)
    Responsible for downloading and local storage of a file.
 */
public final class FileDownloadTask implements Runnable {
    public final String fileName;
    /**
     * Monitor that run briefly acquires before doing any work; it must be assigned before run is
     * called.
     */
    public ErrorReporter lock;
    /**
     * Optional; when set, this task updates its downloading and ready flags and counts toward
     * FileCache.pendingCount.
     */
    public RequiredFile requiredFile;
    public String url;
    public final Context context;
    /**
     * True only for tasks built with the request-code constructor; it chooses the fetchResource
     * path in run.
     */
    public boolean isRemoteFetch = false;
    public int requestType;
    public String requestKey;
    public String requestParam;

    /**
     * Builds a plain URL download; url is used only when no requiredFile is attached.
     */
    public FileDownloadTask(Context context, String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    public FileDownloadTask(Context context, int requestType, String requestKey, String requestParam,
                            String fileName) {
        this.context = context;
        this.isRemoteFetch = true;
        this.requestType = requestType;
        this.requestKey = requestKey;
        this.requestParam = requestParam;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        try {
            Thread.currentThread();
            // Wait until the lock is free
            synchronized (this.lock) {
            }

            if (this.requiredFile != null) {
                this.requiredFile.downloading = true;
            }
            if (this.isRemoteFetch) {
                try {
                    // Request remote fetch from XMDS using our request codes
                    String resourceContent = AppHelpers.soapClient(context).fetchResource(requestType, requestKey, requestParam);
                    // Cleared before the write, so a failed fetch leaves downloading true and the
                    // layout event below is skipped, while a failed write still lets it fire.
                    if (this.requiredFile != null) {
                        this.requiredFile.downloading = false;
                    }

                    File saveFile = FileCache.getFile(context, fileName);
                    // Encodes the text with the platform default charset and replaces any existing
                    // file of that name.
                    Files.write(resourceContent.getBytes(), saveFile);

                    if (this.requiredFile != null) {
                        this.requiredFile.ready = true;
                    }
                } catch (Exception ex) {
                    // Log we were unable to fetch this resource
                    ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:RetrieveRemoteResource", "Unable to get: " + fileName + ". E = " + ex.getMessage()), true);
                }
            } else {
                if (this.requiredFile != null) {
                    FileCache.downloadResource(context, requiredFile);
                } else {
                    FileCache.downloadUrl(context, url, fileName);
                }
            }
        } catch (Exception e) {
            ErrorReporter.sendLog(new LogEntry(context, "RetrieveRemoteResource - Run", e.getMessage()), true);
        }

        if (this.requiredFile != null) {
            // On the remote-fetch path this is false only once fetchResource has returned.
            if (!this.requiredFile.downloading) {
                try {
                    if (AppSettings.dispatchLayoutEvents && this.requiredFile.type.equals("layout")) {
                        // A non-numeric id throws NumberFormatException, which is swallowed, so no
                        // event is posted for it.
                        EventBus.getDefault().post(new LayoutDownloadedEvent(Integer.parseInt(this.requiredFile.id)));
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            this.requiredFile.downloading = false;

            int pending;
            // Decrement and read happen together under FileCache.lock, so concurrent tasks each
            // see a distinct count. Tasks without a RequiredFile never touch the counter.
            synchronized (FileCache.lock) {
                FileCache.pendingCount--;
                pending = FileCache.pendingCount;
            }

            if (pending <= 0) {
                FileCache.reportInventory(context);
                EventBus.getDefault().post(new ScheduleInvalidEvent());
            }
        }
    }
}
