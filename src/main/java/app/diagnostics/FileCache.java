/*
 * Manages the local media library: it resolves names to files in internal or external storage,
 * downloads them over HTTP (resuming partial files with a Range request), unpacks zips and deletes
 * stale files. One instance from getInstance holds a name-to-MD5 map. A download fills it after
 * its hash check, and verifyFile consults it before a file counts as present. loadState reads the
 * map from the private FILEMANAGER file on first use and drops entries whose file is gone, and
 * saveState writes it back. Static inventory and pendingCount hold the required-file list from
 * setInventory, which reportInventory sends as XML.
 */
package app.diagnostics;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import app.util.AppHelpers;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;


import app.stats.LogEntry;
import app.webservice.SoapClient;
import util.ExceptionFormatter;
import util.CreativeValidator;
import logging.Logger;
import paths.FileNames;
import okio.BufferedSink;
import okio.Okio;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import xmds.AppSettings;
import xmds.DeviceIdentifiers;
import xmds.ErrorReporter;
import xmds.RequiredFile;
import xmds.InstallationState;

public final class FileCache {

    /**
     * Filled with the six fixed names by the first isCoreFile call rather than at class load.
     */
    public static final ArrayList<String> coreFiles = new ArrayList<>();
    /**
     * setInventory holds this monitor while it replaces inventory and recounts pendingCount, so
     * the two change together.
     */
    public static final Object lock = new Object();
    public static FileCache instance = null;

    /**
     * Holds the list object passed to setInventory itself, so later changes to item.ready made
     * through that list show up here and in reportInventory.
     */
    public static ArrayList<RequiredFile> inventory = new ArrayList<>();
    /**
     * Counted only in setInventory; downloadResource changes item.ready without recounting.
     */
    public static int pendingCount = 0;

    /**
     * File name to MD5 hex. Only this map is persisted: saveState serializes it whole and
     * loadState replaces the reference with the stored copy.
     */
    public Hashtable<String, String> checksums = new Hashtable<>();
    public Context context;

    public final Hashtable<Integer, Integer> lookup = new Hashtable<>();
    public final Hashtable<String, Integer> flags = new Hashtable<>();
    public final Hashtable<String, Integer> counts = new Hashtable<>();
    public final Hashtable<String, Integer> sizes = new Hashtable<>();
    /**
     * Layout to version, written by setVersion, which also resets that layout's useCount to 1.
     */
    public final Hashtable<String, Integer> versions = new Hashtable<>();
    /**
     * Layout to play count; incrementUse starts an unknown layout at 0, so its first call stores
     * 1.
     */
    public final Hashtable<String, Integer> useCount = new Hashtable<>();

    /**
     * Get Storage Type
     * @return internal | external
     */
    public static String getStorageName() {
        return AppSettings.externalStorage ? "External Storage" : "Internal Storage";
    }

    /**
     * Get Storage Path
     * @param ctx
     * @return internal | external path
     */
    public static String getBasePath(Context ctx) {
        // Gives the library root only; getFile still puts core files under the internal files dir
        // even when external storage is chosen.
        return AppSettings.externalStorage ? AppSettings.externalStoragePath : ctx.getFilesDir().getPath();
    }


    /**
     * getFile
     */
    public static File getFile(Context ctx, String fileName) {
        // Core files such as rf.xml always resolve under the internal files dir, and every name
        // resolves there when external storage is off.
        if (!AppSettings.externalStorage || isCoreFile(fileName)) {
            return new File(FileNames.join(new StringBuilder().append(ctx.getFilesDir().getPath()), File.separator, fileName));
        }
        return new File(AppSettings.externalStoragePath, fileName);
    }

    /**
     * FileCache Singleton
     *
     * @param ctx
     * @return Singleton
     */
    private static void checkInsideStorage(Context ctx, String fileName, File file) throws IOException {
        // Picks the same root that getFile used for this name, so the check compares like with
        // like.
        File base = (!AppSettings.externalStorage || isCoreFile(fileName)) ? ctx.getFilesDir() : new File(AppSettings.externalStoragePath);
        String rootCanonical = base.getCanonicalPath();
        // The trailing separator stops a sibling folder whose name starts with the root's name
        // from passing the prefix test, e.g. files2/x against root files.
        String prefix = rootCanonical.endsWith(File.separator) ? rootCanonical : rootCanonical + File.separator;
        // Canonical paths resolve ".." and symlinks, so a name like ../x fails here and its
        // download is logged as failed without writing anything.
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new FileNotFoundException("File outside storage folder: " + fileName);
        }
    }

    /**
     * Synchronized on the class so only one instance is built. It keeps the application context,
     * and loadState runs once, inside the lock, before any caller sees the instance.
     */
    public static synchronized FileCache getInstance(Context ctx) {
        if (instance == null) {
            instance = new FileCache();
            instance.context = ctx.getApplicationContext();
            instance.loadState(ctx);
        }
        return instance;
    }

    public static synchronized boolean isCoreFile(String fileName) {
        if (coreFiles.size() == 0) {
            coreFiles.add("0.xlf");
            coreFiles.add("logo.png");
            coreFiles.add("splash.png");
            coreFiles.add("rf.xml");
            coreFiles.add("schedule.xml");
            coreFiles.add("version.json");
        }
        return coreFiles.contains(fileName);
    }

    /**
     * Internal storage is always reported writable; for external storage only the library folder's
     * canWrite is checked.
     */
    public static synchronized boolean isStorageWritable() {
        if (AppSettings.externalStorage) {
            return new File(AppSettings.externalStoragePath).canWrite();
        }
        return true;
    }

    /**
     * Downloads one required file, checks its MD5 against item.md5, and records the checksum and
     * saves state only on a match. Every failure, including a bad path, HTTP error or hash
     * mismatch, is caught at the end, drops the checksum and is logged rather than thrown.
     */
    public static void downloadResource(Context ctx, RequiredFile item) {
        FileCache files = FileCache.getInstance(ctx);
        try {
            File nFile = files.getFile(ctx, item.path);
            checkInsideStorage(ctx, item.path, nFile);
            OkHttpClient client = InstallationState.createHttpClientBuilder().retryOnConnectionFailure(true).build();
            BufferedSink sink;
            Request httpRequest;
            // With partialSize 1000 the request asks for "bytes=1000-" and appends to the existing
            // file; identity encoding keeps the byte offsets matching the stored bytes.
            if (item.partialSize > 0) {
                // resume: append to the partial file and request only the remaining range
                sink = Okio.buffer(Okio.appendingSink(nFile));
                httpRequest = new Request.Builder().url(item.sourceUrl).header("Range", "bytes=" + item.partialSize + "-").header("Accept-Encoding", "identity").header("Connection", "close").build();
            } else {
                // Okio.sink on a File opens a FileOutputStream, which truncates any earlier copy.
                sink = Okio.buffer(Okio.sink(nFile));
                httpRequest = new Request.Builder().url(item.sourceUrl).header("Connection", "close").build();
            }

            Response httpResponse = null;
            try {
                try {
                    httpResponse = client.newCall(httpRequest).execute();
                    // A resume is accepted only as 206 Partial Content; any other code means the
                    // server ignored the Range. The partial file is then deleted so the next
                    // attempt starts from zero.
                    if (item.partialSize > 0 && httpResponse.code() != 206) {
                        final boolean deleteResult = nFile.delete();
                        throw new Exception("CMS Web Server does not support resuming partial downloads. Requested: " + item.partialSize + ". Deleted = " + deleteResult);
                    }

                } catch (IOException e) {
                    // Both exception types are rethrown as plain Exception so the outer catch
                    // handles every failure the same way.
                    ErrorReporter.sendLog(new LogEntry(ctx, 2, "FileManager - Save Remote Resource", "IOException downloading file, trace is: " + Log.getStackTraceString(e)), true);
                    throw new Exception("IOException, Cannot get response. " + e.getMessage());
                } catch (IllegalStateException e) {
                    throw new Exception("IllegalStateException, Cannot get response. " + e.getMessage());
                }

                if (!httpResponse.isSuccessful()) {
                    throw new Exception("File not found. " + httpResponse.code());
                }

                try {
                    // Closing here flushes the buffered sink before the MD5 is computed; the close
                    // in finally covers the failure paths.
                    sink.writeAll(httpResponse.body().source());
                    sink.close();
                    httpResponse.body().close();
                } catch (IOException e) {
                    ErrorReporter.sendLog(new LogEntry(ctx, 2, "FileManager - Save Remote Resource", "IOException for [" + item.path + "] trace: " + Log.getStackTraceString(e)), true);

                    throw new Exception("IO Exception copying byte stream. Response size = " + (httpResponse != null && httpResponse.body() != null ? httpResponse.body().contentLength() : "empty") + ". E = " + e.getMessage());
                }
            } finally {
                sink.close();

                if (httpResponse != null && httpResponse.body() != null) {
                    httpResponse.body().close();
                }
            }

            // Reached only after a complete transfer; the earlier throws skip this line.
            item.downloading = false;

            // The hash covers the whole file on disk, including the part kept from an earlier
            // attempt, and the comparison ignores case.
            String downloadedFileMd5 = RequiredFile.md5Of(nFile);

            if (!downloadedFileMd5.equalsIgnoreCase(item.md5)) {
                files.removeChecksum(item.path);
                item.ready = false;
                throw new Exception("MD5 error for downloaded file" + (item.partialSize > 0 ? " during range request" : "") + ": " + item.path + ". [Calculated: " + downloadedFileMd5 + "] [Xmds: " + item.md5 + "]");
            }
            item.ready = true;
            files.putChecksum(item.path, downloadedFileMd5);
            // Persisting now lets verifyFile accept this file after a restart.
            files.saveState(ctx);
        } catch (Exception e) {
            // The in-memory checksum goes, but state is not saved here, so the stored map keeps
            // any older entry until the next saveState.
            files.removeChecksum(item.path);

            ErrorReporter.sendLog(new LogEntry(ctx, 2, "FileManager - Save Remote Resource", "[" + item.path + "] Unable to download: " + e.getMessage()), true);

        }
    }


    /**
     * Downloads a URL into the storage folder without an MD5 check. After a successful response the
     * checksum is taken from whatever is on disk; a failed one registers none.
     */
    public static void downloadUrl(Context ctx, String url, String fileName) {
        // Download a url to a file

        FileCache files = FileCache.getInstance(ctx);
        // Unlike downloadResource there is no expected hash, so the registered checksum is simply
        // the MD5 of the bytes received.
        try {
            File nFile = files.getFile(ctx, fileName);
            checkInsideStorage(ctx, fileName, nFile);

            Request request = new Request.Builder().url(url).header("Connection", "close").build();
            // Declare response object
            Response response;

            BufferedSink sink;
            // The target is opened, and so truncated, before the request is sent.
            sink = Okio.buffer(Okio.sink(nFile));

            response = InstallationState.createHttpClientBuilder().retryOnConnectionFailure(true).build().newCall(request).execute();

            // Check for failure
            try {
                // A non-2xx code or a missing body is turned into an exception so the catch below
                // removes the checksum.
                if (!response.isSuccessful() || response.body() == null) {
                    throw new Exception("File not found. " + response.code());
                }
                sink.writeAll(response.body().source());
            } finally {
                sink.close();
                if (response.body() != null) {
                    response.body().close();
                }
            }

            // register the file's checksum
            files.putChecksum(fileName, RequiredFile.md5Of(nFile));
        } catch (Exception e) {
            // Records the failure against the url in CreativeValidator and forgets any checksum
            // for the name; nothing is saved.
            CreativeValidator.addFault(url, 4404, 300, "Exception: " + e.getMessage());

            files.removeChecksum(fileName);
        }
    }

    public static void setInventory(ArrayList<RequiredFile> items) {
        synchronized (FileCache.lock) {
            FileCache.inventory = items;

            // count the unready items
            pendingCount = 0;
            // E.g. five items with two ready give pendingCount 3.
            for (RequiredFile item : items) {
                if (!item.ready)
                    ++pendingCount;
            }
        }
    }

    /**
     * Deletes library files that are not on the keep list, and also every sticky file, subject to
     * the age, space and force rules below. The caller's extra list gains the fixed names on every
     * call. Nothing runs when external storage is unwritable.
     */
    public static void libraryTidy(Context ctx, ArrayList<String> extra, ArrayList<String> stickyRequired, boolean force) {
        FileCache files = FileCache.getInstance(ctx);

        if (!isStorageWritable()) {
            return;
        }

        // Add in our non-core files to exception list
        extra.add("XIBO");
        extra.add("FILEMANAGER");

        // Add our core files to exception list
        extra.add("schedule.xml");
        extra.add("rf.xml");
        extra.add("0.xlf");
        extra.add("logo.png");
        extra.add("splash.png");

        // Legacy widget js
        extra.add("legacy_jquery-cycle.min.js");
        extra.add("legacy_jquery.fittext.js");
        extra.add("legacy_jquery.marquee.js");
        extra.add("legacy_jquery.min.js");
        extra.add("legacy_xibo-text-render.js");

        // A blank setting is skipped so it adds no empty entry to the keep list.
        if (!AppSettings.extraKeepFile.isEmpty()) {
            extra.add(AppSettings.extraKeepFile);
        }

        // Supplies freeSpacePercent for the low-space rule in the delete test.
        MemoryReport mem = MemoryReport.getFullReport(ctx);

        File[] files2;
        // Only the top level of the active library folder is listed; with external storage on, the
        // internal files dir holding core files is not tidied.
        if (!AppSettings.externalStorage) {
            files2 = ctx.getFilesDir().listFiles();
        } else {
            File libraryFolder = new File(AppSettings.externalStoragePath);
            files2 = libraryFolder.listFiles();
        }

        for (File file : files2) {
            boolean isSticky = stickyRequired.contains(file.getName());
            // A file goes if it is sticky or not kept, and also force is set, it is sticky, its
            // last change is over 7 days (604,800,000 ms) old, or free space is 10% or less. An
            // unkept file changed 8 days ago is deleted; one changed 3 days ago stays unless
            // forced or space is low.
            if ((isSticky || !extra.contains(file.getName())) && (force || isSticky || file.lastModified() + /* Anything older than 7 days */(86400L * 7) * 1000 < System.currentTimeMillis() || mem.freeSpacePercent <= 10) /* Less than 10% free */) {
                file.delete();
                // Only the in-memory checksum is dropped; notifyChanged or saveState persists it.
                files.removeChecksum(file.getName());
                if (file.getName().endsWith(".htz")) { // Check and remove any packaged folder
                    // For a.htz this is the folder package_a beside it.
                    File packagedFolder = new File(file.getParent() + File.separator + "package_" + file.getName().replace(".htz", ""));
                    if (packagedFolder.exists() && packagedFolder.isDirectory()) {
                        try {
                            deleteRecursively(packagedFolder);
                        } catch (IOException e) {
                            Logger.tag("XFA:FileManager").warn("libraryTidy: Unable to delete packaged html folder %s, e: %s", file.getName(), e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth first, because a directory can only be deleted once empty; the first failed delete
     * throws and stops the walk.
     */
    public static void deleteRecursively(File file) throws IOException {
        if (file.isDirectory()) {
            for (File child : file.listFiles())
                deleteRecursively(child);
        }
        if (!file.delete())
            throw new FileNotFoundException("Failed to delete file: " + file);
    }


    /**
     * Builds the inventory XML by string concatenation. API version 3 adds client type, version,
     * code and MAC attributes to the root. Any exception, including from the SOAP call, is logged
     * instead of thrown.
     */
    public static void reportInventory(Context ctx) {
        try {
            SoapClient client = AppHelpers.soapClient(ctx);

            String payload;
            if (client.apiVersion() != 3) {
                payload = "<files>";
            } else {
                payload = "<files clientType=\"android\" clientVersion=\"" + InstallationState.getVersionName(ctx) + "\" clientCode=\"" + InstallationState.getVersionCode(ctx) + "\" macAddress=\"" + DeviceIdentifiers.getHardwareMacAddress(ctx) + "\">";
            }

            // formatter for the last checked date
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            // Each item becomes one element with complete 1 or 0, and checkedAt formatted in the
            // device's default time zone.
            for (RequiredFile item : FileCache.inventory) {
                // render date time
                DateTime lastChecked = new DateTime(item.checkedAt);
                // build xml
                payload = payload + "<file type=\"" + item.type + "\" id=\"" + item.id + "\" complete=\"" + (item.ready ? "1" : "0") + "\" lastChecked=\"" + lastChecked.toString(formatter) + "\" md5=\"" + item.md5 + "\" />";
            }
            payload = payload + "</files>";
            client.sendMediaInventory(payload);
        } catch (Exception e) {
            ErrorReporter.sendLog(new LogEntry(ctx, "XFA:FileManager", ExceptionFormatter.format(e, new StringBuilder("Unable to report media inventory: "))), true);
        }
    }

    public static FileInputStream openFile(Context ctx, String fileName) throws FileNotFoundException {
        // Core files live in internal storage, so they stay readable when external storage cannot
        // be written.
        if (!isStorageWritable() && !isCoreFile(fileName)) {
            ErrorReporter.sendLog(new LogEntry(ctx.getApplicationContext(), "XFA:FileManager", "External Storage not present"), true);

            throw new FileNotFoundException("External Storage not present");
        }
        File nFile = getFile(ctx, fileName);
        return new FileInputStream(nFile);
    }

    public static void unzip(File zip, File extractToFolder) throws IOException {
        ZipEntry ze;
        int size;
        byte[] buffer = new byte[8192];
        // Computed once so each entry's canonical path can be compared against the same root.
        String rootCanonical = extractToFolder.getCanonicalPath();
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            while ((ze = zis.getNextEntry()) != null) {
                File outPath = new File(extractToFolder, ze.getName());

                // reject entries that would resolve outside the target folder
                String outCanonical = outPath.getCanonicalPath();
                // An entry may resolve to the root itself or below it; a name like ../x resolves
                // outside and aborts the whole extraction.
                if (!outCanonical.equals(rootCanonical) && !outCanonical.startsWith(rootCanonical + File.separator)) {
                    throw new FileNotFoundException("Entry outside target folder: " + ze.getName());
                }

                // Directory entries create themselves; file entries create their parent, because a
                // zip may list a file before its folder.
                File createParent = ze.isDirectory() ? outPath : outPath.getParentFile();

                if (!createParent.isDirectory() && !createParent.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + createParent.getAbsolutePath());
                }
                if (ze.isDirectory()) {
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(outPath);
                try {
                    // read returns -1 at the end of the current entry, not of the zip, so each
                    // file gets only its own bytes.
                    while ((size = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                } finally {
                    fout.close();
                }
            }
        } finally {
            zis.close();
        }
    }


    /**
     * Memory only; the entry survives a restart only once saveState runs.
     */
    public final void putChecksum(String fileName, String md5) {
        checksums.put(fileName, md5);
    }

    /** Deletes a library file and forgets its checksum. */
    public final void delete(String fileName) {
        // Unlike removeChecksum, this also deletes the file and saves at once.
        getFile(context, fileName).delete();
        removeChecksum(fileName);
        saveState(context);
    }

    /** Saves the checksums after the library has changed. */
    public static void notifyChanged(Context ctx) {
        getInstance(ctx).saveState(ctx);
    }

    public final void removeChecksum(String fileName) {
        checksums.remove(fileName);
    }

    public final void setVersion(int version, String layout) {
        if (versions.containsKey(layout))
            versions.remove(layout);
        versions.put(layout, version);

        // We reset the use count to 1
        if (useCount.containsKey(layout))
            useCount.remove(layout);
        useCount.put(layout, 1);
    }

    /**
     * Copies a bundled asset into the internal files dir, the same place getFile uses for core
     * files, and records the MD5 of the copy. Any failure drops the checksum instead.
     */
    public final void copyAsset(Context ctx, String fileName) {
        try {
            AssetManager assets = ctx.getAssets();
            File file = ctx.getFileStreamPath(fileName);

            try (InputStream in = assets.open(fileName);
                 OutputStream outStream = Files.asByteSink(file).openStream()) {
                ByteStreams.copy(in, outStream);
            }

            putChecksum(fileName, RequiredFile.md5Of(file));
        } catch (Exception e) {
            removeChecksum(fileName);
        }
    }

    /**
     * True only when storage allows the name, CreativeValidator does not block it, a non-empty
     * checksum is stored and the file exists. Only a missing file removes the checksum; a blocked
     * file keeps it.
     */
    public final synchronized boolean verifyFile(Context ctx, String fileName) {
        String md5;

        if (!isStorageWritable() && !isCoreFile(fileName))
            return false;

        if (CreativeValidator.isBlocked(fileName))
            return false;

        if ((md5 = checksums.get(fileName)) == null) {
            md5 = "";
        }
        if (md5.equals(""))
            return false;

        // so check the file exists
        // and implicitly remove it from our monitor if not

        if (getFile(ctx, fileName).exists())
            return true;

        // remove the lookup
        removeChecksum(fileName);

        // and skip it
        return false;
    }

    public final void incrementUse(String layout) {
        int usage = 0;

        if (useCount.containsKey(layout)) {
            usage = useCount.get(layout);
            useCount.remove(layout);
        }

        ++usage;

        useCount.put(layout, usage);
    }

    /**
     * A missing or unreadable FILEMANAGER file, as on first run, leaves an empty map.
     */
    @SuppressWarnings("unchecked")
    public final void loadState(Context ctx) {
        try {
            try (FileInputStream fis = ctx.openFileInput("FILEMANAGER");
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                checksums = (Hashtable<String, String>) is.readObject();
                // usage and sizes are not currently in use
            }
        } catch (Exception e) {
            checksums.clear();
        }

        // With unwritable external storage the entries are kept unchecked, because verifyFile
        // would reject non-core names without touching the map.
        if (!isStorageWritable())
            return;

        int hashSize = checksums.size();

        // verifyFile drops entries whose file is missing
        ArrayList<String> keyList = new ArrayList<>(checksums.keySet());
        for (String key : keyList) {
            verifyFile(ctx, key);
        }

        keyList.clear();

        // Saves only when pruning removed something, e.g. 10 loaded and 8 left.
        if (hashSize != checksums.size()) {
            saveState(ctx);
        }
    }

    /**
     * Overwrites FILEMANAGER in private mode with the checksum map only; versions and use counts
     * are not written. Write failures are caught here and not reported to the caller.
     */
    public final void saveState(Context ctx) {
        try {
            FileOutputStream fos = ctx.openFileOutput("FILEMANAGER", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);

            os.writeObject(checksums);
            os.flush();
            os.close();

            fos.close();
        } catch (IOException ioe) {
        }
    }


}
