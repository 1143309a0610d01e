package cms;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import uk.org.galrivio.xmds.XmdsService;
import xmds.AppSettings;
import xmds.ErrorReporter;

/**
 * The CMS stand-in on 127.0.0.1, serving a copy of the sample display, with the player's settings
 * pointing at it as the connect screen leaves them.
 */
public final class SampleDisplay {
    public static final String SERVER_KEY = "sample-key";

    public final File content;
    public final File output;
    public final CmsStandIn cms;

    public SampleDisplay() throws IOException {
        content = Files.createTempDirectory("cms-content").toFile();
        output = Files.createTempDirectory("cms-output").toFile();
        // A relative path, so the tests must run with the project folder as the working directory.
        Path sample = new File("stubs/cms/sample").toPath();
        try (Stream<Path> files = Files.walk(sample)) {
            // The walk visits a directory before its contents, so each target folder exists before
            // files are copied into it.
            for (Path path : (Iterable<Path>) files::iterator) {
                Path target = content.toPath().resolve(sample.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        cms = new CmsStandIn(content, output, 0);
    }

    /** Saves the CMS address and keys as the connect screen does, and loads the settings. */
    public void connect(Context context) {
        // The device's storage: half of a 400 MB disk is free.
        ShadowStatFs.registerStats(context.getFilesDir(), 100000, 50000, 50000);
        // commit writes synchronously, so the load below sees these values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", cms.address())
                .putString("serverKey", SERVER_KEY)
                .putString("hardwareKey", "display-1")
                .putString("displayName", "Test display")
                .commit();
        AppSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context, false);
    }

    /** Runs one collection cycle and waits until its downloads and uploads are done. */
    public void collect() throws InterruptedException {
        // Runs the service's work directly on the calling thread instead of through a started
        // service.
        Robolectric.buildService(XmdsService.class).create().get().onHandleIntent(new Intent());
        waitForWorkers();
    }

    /** Waits until the player's worker pools are idle. */
    public static void waitForWorkers() throws InterruptedException {
        ErrorReporter pools = ErrorReporter.instance;
        // Waits at most 400 × 25 ms = 10 s. After that it returns without failing, even if a pool
        // is still busy.
        for (int i = 0; i < 400 && (busy(pools.fileExecutor) || busy(pools.xmdsExecutor) || busy(pools.dbExecutor)); i++) {
            Thread.sleep(25);
        }
    }

    private static boolean busy(ThreadPoolExecutor executor) {
        // A queued task that has not started yet counts as busy, not only a running one.
        return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
    }

    public String received(String name) throws IOException {
        File file = new File(output, name);
        // A missing file reads as an empty string, the same as an empty upload.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }
}
