/*
 * Holds one CMS-listed file's metadata and local download state, and decides on demand whether the
 * cached copy can be used. checkState maps the file type to its local name. It then sets ready and
 * partialSize from the file's existence, its modification time, or its MD5 against FileCache's
 * checksum map, and deletes copies that cannot be resumed. The static helpers produce MD5 and
 * CRC32 strings, returning an empty string on any failure.
 */
package xmds;

import android.content.Context;

import com.google.common.hash.Hashing;

import java.io.File;
import java.util.Date;
import java.util.zip.CRC32;

import app.diagnostics.FileCache;

/**
 * A file that the CMS's RequiredFiles lists, with its download state.
 */
public final class RequiredFile {
    public Context context;
    public String type;
    public String path;
    public String md5;
    public String id;
    public String regionId;
    public String mediaId;
    public int layoutId;
    public long size;
    public long partialSize;
    public Boolean downloading;
    public Boolean ready;
    public String sourceUrl;
    public Boolean httpDownload;
    public int updated;
    public Date checkedAt;
    /**
     * Bytes per download request; defaults to 1,024,000, and checkState makes a layout a single
     * chunk of its full size.
     */
    public long chunkSize;

    public RequiredFile(Context context) {
        this.partialSize = 0;
        this.chunkSize = 1024000;
        this.downloading = false;
        this.ready = false;
        this.httpDownload = false;
        this.context = context;
    }

    /**
     * Hex MD5 of the file contents computed via Guava; any I/O error, including a missing file,
     * yields an empty string.
     */
    public static String md5Of(File file) {
        try {
            return com.google.common.io.Files.asByteSource(file).hash(Hashing.md5()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decimal CRC32 of the text's default-charset bytes; a null text lands in the catch and yields
     * an empty string.
     */
    public static String crc32Of(String text) {
        try {
            CRC32 checksum = new CRC32();
            checksum.update(text.getBytes());
            return "" + checksum.getValue();
        } catch (Exception e) {
            return "";
        }
    }

    public final void checkState() {
        checkedAt = new Date();
        String fullPath;
        if (this.type.equals("layout")) {
            // Layouts fetched over HTTP keep their saveAs name; all other layouts are stored with
            // an .xlf suffix.
            fullPath = this.httpDownload ? this.path : this.path + ".xlf";
            this.chunkSize = this.size;
        } else if (this.type.equals("media")) {
            fullPath = this.path;
        } else if (this.type.equals("resource")) {
            fullPath = this.layoutId + "_" + this.regionId + "_" + this.mediaId + ".html";
            this.size = 1000L;
        } else {
            // Types other than layout, media and resource are treated as ready without touching
            // storage.
            this.ready = true;
            return;
        }
        this.path = fullPath;
        File file = FileCache.getFile(context, fullPath);
        if (!file.exists()) {
            this.partialSize = 0;
            this.ready = false;
        } else if (this.type.equals("resource")) {
            // updated is in seconds; multiplying by 1000L widens it to long milliseconds before
            // comparing with lastModified, e.g. 1,700,000,000 becomes 1,700,000,000,000.
            long resourceUpdated = this.updated * 1000L;
            if (file.lastModified() > resourceUpdated) {
                this.ready = true;
            } else {
                this.partialSize = 0;
                this.ready = false;
            }
        } else {
            FileCache c = FileCache.getInstance(context);
            String md5Cached = c.checksums.get(this.path);
            // A missing cached checksum compares as an empty string, so the file counts as
            // changed.
            if (!this.md5.equalsIgnoreCase(md5Cached != null ? md5Cached : "")) {
                c.removeChecksum(this.path);

                // The partial file is discarded if it already has at least the expected size, was
                // last modified 8,640,000 ms (2.4 hours) or more before this check, or is a
                // layout. Otherwise its length is kept so the download can resume. For example, a
                // 2,000,000-byte media file modified an hour ago, expected at 5,000,000 bytes,
                // gets partialSize 2,000,000.
                if (file.length() >= this.size
                        || file.lastModified() <= this.checkedAt.getTime() - 8_640_000L
                        || this.type.equals("layout")) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    this.partialSize = 0;
                } else {
                    this.partialSize = file.length();
                }
                this.ready = false;
            } else {
                this.ready = true;
            }
        }
    }
}
