/*
 * Shows a zipped HTML package in a web view. markReady keeps the archive's own uri in the uri
 * field and rewrites the "uri" option to the nominated file inside a "package_<fileId>" folder
 * under the cache URI. preload starts a background thread that unzips the archive into that folder
 * unless the folder already exists. While extraction runs, start only records pendingShow under
 * the widget's lock; the extraction thread clears extracting under the same lock and posts
 * onExtracted to the UI thread if a show is pending.
 */
package app.media;

import app.diagnostics.FileCache;
import logging.Logger;
import app.stats.LogEntry;
import tasks.DeferredTask;
import xmds.AppSettings;
import xmds.ErrorReporter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class HtmlPackageWidget extends WebViewWidget {
    public boolean extracting = false;
    public boolean pendingShow = false;
    public String uri = "";
    public Thread extractThread = null;

    public Runnable extractTask = new Runnable() {
        @Override
        public void run() {
            String path =
                    FileCache.getBasePath(player.getApplicationContext());
            final String SEP = File.separator;
            // The folder name must match the one used in preload and markReady: the "fileId"
            // option, falling back to mediaId, so fileId 42 gives <base>/package_42.
            String packagePath = path + SEP + "package_" + mediaOptions.getOptionOrDefault("fileId", mediaId);

            File packageFolder = new File(packagePath);
            File htmlPackage = FileCache.getFile(player.getApplicationContext(), uri);

            // Unzips when the path is missing or is a plain file rather than a directory.
            if (!packageFolder.exists() || !packageFolder.isDirectory()) {
                try {
                    FileCache.unzip(htmlPackage, packageFolder);
                } catch (IOException e) {
                    ErrorReporter.sendLog(new LogEntry(
                            player.getApplicationContext(),
                            1,
                            "XFA:PackagedHtml",
                            "preLoad: Unable to extract PackagedHtml archive: " + e.getMessage()), true);
                    // The widget becomes not ready, but extracting is still cleared below, so a
                    // pending show is still posted and start then reaches its not-ready branch.
                    setReady(false);
                }
            }

            // The flags are read and set under the widget's lock, so a start that finds the
            // extraction running is always shown once it ends.
            synchronized (HtmlPackageWidget.this) {
                extracting = false;

                if (pendingShow) {
                    player.runOnUiThread(onExtracted);
                }
            }
        }
    };

    public DeferredTask onExtracted = new DeferredTask(this, 13);

    @Override
    public void markReady() {
        ready = true;
        transparentBackground = false;
        cacheEnabled = true;

        // Keeps the archive's uri before the option is overwritten below; extractTask and
        // isAvailable look up the zip through this field.
        uri = mediaOptions.getOption("uri");

        // Rewrite URI to point to the nominated file
        String nominatedFile = mediaOptions.getOptionOrDefault("nominatedFile", "index.html");

        Logger.tag("XFA:PackagedHtml").debug("initialize: %s, Nominated file is: %s", getLogDescription(), nominatedFile);

        try {
            // For example, nominatedFile "index.html" and fileId 42 give the cache URI followed by
            // "package_42/index.html". If decoding fails, the option keeps the archive's uri.
            mediaOptions.setOption("uri", AppSettings.getCacheUri() + "package_" + mediaOptions.getOptionOrDefault("fileId", mediaId) + "/" + URLDecoder.decode(nominatedFile, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.tag("XFA:PackagedHtml").warn("Unsupported encoding of nominated file. %s", nominatedFile);
        }

        setReady(true);
    }

    @Override
    public boolean isAvailable() {
        if (!isReady()) {
            return false;
        }
        // Before we can show, we should check the htmlPackage file still exists.
        FileCache cs = FileCache.getInstance(player);
        // Does the zip file still exist?
        if (!cs.verifyFile(player, uri)) {
            return false;
        }
        return true;
    }

    @Override
    public void preload() {
        super.preload();

        // Clears any show left pending by an earlier run.
        pendingShow = false;
        extracting = false;

        // An existing folder means extraction already happened, so extracting stays false and
        // start shows at once.
        if (new File(FileCache.getBasePath(player.getApplicationContext()) + File.separator + "package_" + mediaOptions.getOptionOrDefault("fileId", mediaId)).exists()) {
            return;
        }

        // Set before the thread starts, so a start arriving while the thread runs defers instead
        // of showing half-extracted files.
        extracting = true;

        extractThread = new Thread(extractTask, "ExtractPackage" + mediaId);
        extractThread.setName("ExtractPackage" + mediaId);
        extractThread.start();
    }

    @Override
    public void start(int trigger) {
        synchronized (this) {
            // Checked under the lock so this test and the thread's clearing of extracting cannot
            // interleave and lose the pending show.
            if (extracting) {
                pendingShow = true;
                return;
            }
        }
        if (isReady()) {
            super.start(0);
            return;
        }
        // Reached when not ready, for example after a failed unzip.
        throw sneakyThrow(new Exception("Problem loading Package HTML"));
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the checked exception leaves unwrapped; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
