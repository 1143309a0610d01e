/*
 * Downloads one ad creative from a URL into the FileCache file named by creativeId and records a
 * checksum for it there. run() first claims creativeId in the shared activeDownloads list, so only
 * one runner per name goes ahead. It then reads the size and ETag with a HEAD request through
 * fetchFileInfo. With that size it either resumes a shorter partial file with a Range request or
 * downloads the whole body again, and then checks the final length against the reported size. A
 * matching or unknown length stores a checksum, a mismatch or a failure removes it, and the name
 * is released at the end.
 */
package adspace;

import logging.Logger;
import xmds.RequiredFile;
import okio.Okio;

import android.content.Context;

import app.diagnostics.FileCache;

import com.google.common.base.MoreObjects;

import okio.BufferedSink;

import xmds.ErrorReporter;
import xmds.InstallationState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class CreativeDownloader implements Runnable {

  // File names whose download is currently running.
  public static final ArrayList<String> activeDownloads = new ArrayList<>();

  public final Context context;

  /**
   * Must be assigned before run(), because run() synchronizes on it; the constructor leaves it
   * unset, and a null value makes run() throw NullPointerException before any name is claimed.
   */
  public ErrorReporter dispatcher;

  public final String url;

  /**
   * Holds whatever name the caller passes; VastAd passes buildFileName(), and this value keys
   * activeDownloads, the store's file and its checksum.
   */
  public final String creativeId;

  public CreativeDownloader(Context context, String url, String creativeId) {
    this.context = context;
    this.url = url;
    this.creativeId = creativeId;
  }

  /**
   * Sends a HEAD request, so only headers come back. A missing Content-Length yields 0, which
   * run() treats as an unknown size. A non-numeric value throws NumberFormatException, which is
   * not caught here but still ends run() through its general catch. The etag may be null.
   */
  public final FileInfo fetchFileInfo() throws IOException {
    Logger.tag("CreativeFetcher").info("downloadInfo: %s. ", url);
    OkHttpClient client = InstallationState.createHttpClientBuilder().retryOnConnectionFailure(true).build();

    Request request = new Request.Builder()
      .url(url)
      .head()
      .header("Connection", "close")
      .build();

    try (final Response response = client.newCall(request).execute()) {
      final long contentLength = Long.parseLong(
        MoreObjects.firstNonNull(response.header("Content-Length"), "0"));
      String etag = response.header("etag");


      return new FileInfo(contentLength, etag);
    } catch (final IOException e) {
      Logger.tag("CreativeFetcher").warn("downloadInfo: %s. IOException: %s", url, e.getMessage());
      throw e;
    }
  }

  /**
   * Appends the bytes that follow tempFile's current length to the end of that file. The server
   * must answer 206 Partial Content; a 200 full-body reply is rejected, so a whole body is never
   * appended onto the partial data.
   */
  public final void resumeDownload(File tempFile, long expectedFileSize) throws Exception {
    Logger.tag("CreativeFetcher").info("resumeDownload: %s. ", url);
    OkHttpClient unsafeOkHttpClient = InstallationState.createHttpClientBuilder().retryOnConnectionFailure(true).build();

    Request request = new Request.Builder()
      .url(url)
      .header("Range", "bytes=" + tempFile.length() + "-")
      .header("Accept-Encoding", "identity")
      .header("Connection", "close")
      .build();

    try (final Response response = unsafeOkHttpClient.newCall(request).execute()) {
      final int code = response.code();

      if (!response.isSuccessful() || (code != 206)) {
        Logger.tag("CreativeFetcher").warn("resumeDownload: %s. Not successful response code: %s", url, code);
        throw new Exception("Not successful: " + code);
      } else {
        Logger.tag("CreativeFetcher").info("resumeDownload: %s. Successful response code: %s", url, code);
        final long restSize = Long.parseLong(
          MoreObjects.firstNonNull(response.header("Content-Length"), "0"));

        // Example: 400 bytes on disk and a Content-Length of 600 give 1000, which must equal the
        // size from the HEAD reply. Any other total throws before anything is written, so the
        // partial file stays untouched.
        final long fullSize = restSize + tempFile.length();

        if (fullSize != expectedFileSize) {
          Logger.tag("CreativeFetcher").info("resumeDownload: %s. Incorrect size after resume: %s - %s/%s", url, restSize, fullSize, expectedFileSize);
          throw new Exception("Resume result too long.");
        }
        try (final ResponseBody body = response.body()) {
          if (body == null)
            throw new Exception("Empty body");

          final File targetFile = tempFile;

          // Append the rest of the file to what is already there.
          try (final BufferedSink out = Okio.buffer(Okio.appendingSink(targetFile))) {
            out.writeAll(body.source());
          }
        }
      }
    } catch (final IOException e) {
      Logger.tag("CreativeFetcher").warn("resumeDownload: %s. IOException: %s", url, e.getMessage());
      throw e;
    }
  }

  /**
   * Fetches the whole body and writes it with Okio.sink, which replaces any existing contents of
   * the file instead of appending to them.
   */
  public final void startDownload(File file) throws Exception {
    Logger.tag("CreativeFetcher").info("startDownload: %s. ", url);
    OkHttpClient unsafeOkHttpClient = InstallationState.createHttpClientBuilder().retryOnConnectionFailure(true).build();

    Request request = new Request.Builder()
      .url(url)
      .header("Connection", "close")
      .build();

    try (final Response response = unsafeOkHttpClient.newCall(request).execute()) {
      if (!response.isSuccessful()) {
        Logger.tag("CreativeFetcher").warn("startDownload: %s. Not successful response code: %s", url, response.code());
        throw new Exception("Not successful: " + response.code());
      } else {
        Logger.tag("CreativeFetcher").info("startDownload: %s. Successful response code: %s", url, response.code());
        try (final ResponseBody body = response.body()) {
          if (body == null)
            throw new Exception("Empty body");

          final File targetFile = file;

          try (final BufferedSink out = Okio.buffer(Okio.sink(targetFile))) {
            out.writeAll(body.source());
          }
        }
      }
    } catch (final IOException e) {
      Logger.tag("CreativeFetcher").warn("startDownload: %s. IOException: %s", url, e.getMessage());
      throw e;
    }
  }

  @Override
  public void run() {
    Thread.currentThread();

    // Acquire and release the dispatcher's monitor before starting.
    synchronized (dispatcher) {
    }

    // The contains check and the add run under one lock, so two runners with the same creativeId
    // cannot both pass; the second one logs and returns without touching the file.
    synchronized (activeDownloads) {
      if (activeDownloads.contains(creativeId)) {
        Logger.tag("CreativeFetcher").error("run: %s, already downloading", creativeId);
        return;
      }
      activeDownloads.add(creativeId);
    }


    final FileInfo fileInfo;
    try {
      fileInfo = fetchFileInfo();
    } catch (final Exception e) {
      Logger.tag("CreativeFetcher").error("run: %s, cannot get file info: %s", url, e.getMessage());
      // The name was already claimed, so it has to be released here, or every later run for it
      // would stop at the already-downloading check.
      synchronized (activeDownloads) {
        activeDownloads.remove(creativeId);
      }
      return;
    }

    try {
      final FileCache certificateStore;
      certificateStore = FileCache.getInstance(context);

      final File outputFile = FileCache.getFile(context, creativeId);

      try {
        if (outputFile.exists()) {
          final long downloadedSize = outputFile.length();

          // Example with a reported size of 1000: 400 bytes on disk resume from byte 400, while
          // 1000 or more bytes, or a reported size of 0, download the whole file again.
          if (downloadedSize < fileInfo.contentLength) {
            resumeDownload(outputFile, fileInfo.contentLength);
          } else {
            startDownload(outputFile);
          }
        } else {
          startDownload(outputFile);
        }

        // A length mismatch drops both file and checksum. A HEAD reply without a length (size 0)
        // gives nothing to compare; a creative without an ETag is keyed by its MD5.
        if (fileInfo.contentLength > 0 && outputFile.length() != fileInfo.contentLength) {
          outputFile.delete();
          certificateStore.removeChecksum(creativeId);
        } else
          certificateStore.putChecksum(creativeId, fileInfo.etag != null ? fileInfo.etag : RequiredFile.md5Of(outputFile));
      } catch (final Exception e) {
        Logger.tag("CreativeFetcher").error("run: %s", e.getMessage());
        certificateStore.removeChecksum(creativeId);
      }
    } catch (final Exception e) {
      Logger.tag("CreativeFetcher").error("run: %s", e.getMessage());
    }

    // Reached after either catch as well as after success, so the name is released whether or not
    // the download worked.
    synchronized (activeDownloads) {
      activeDownloads.remove(creativeId);
    }
  }
}
