package adspace;

import android.content.Context;
import android.net.Uri;

import app.diagnostics.FileCache;

import com.cocoahero.android.geojson.Point;
import com.google.android.exoplayer2.ui.c_2;

import org.joda.time.format.DateTimeFormatter;

import xmds.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormatterBuilder;

public final class WidgetInfo {

  public String sourceType;

  public String url;

  public boolean cached;

  public boolean downloading;

  public boolean retryAllowed;

  public boolean paused;

  public int retryCount;

  public String creativeId;

  public String adId;

  public String id;

  public int priority;

  public int attempts;

  public int offset;

  public String label;

  public String description;

  public String title;

  public boolean visible;

  public List<String> trackingUrls;

  public Point point;

  public ArrayList<String> impressionUrls;

  public ArrayList<String> statusUrls;

  // "fileName" names the cached file after the URL, anything else after the creative id.
  public String nameSource;

  public String method;

  public String region;

  public boolean secure;

  public String tag;

  public String fileKey;

  public int width;

  public int height;

  public WidgetInfo() {
    super();
    this.cached = false;
    this.downloading = false;
    this.retryAllowed = true;
    this.paused = false;
    this.priority = 0;
    this.attempts = 0;
    this.offset = 0;
    this.label = "";
    this.nameSource = "creativeId";
    this.method = "GET";
    this.secure = false;
    this.tag = "";
    this.visible = true;
    this.retryCount = 0;
    this.impressionUrls = new ArrayList();
    this.statusUrls = new ArrayList();
  }

  /**
   * Parses "H:M:S" text, adding a "." and a 1 to 3 digit field when the text is longer than 8
   * characters: "01:02:03" has 8 and skips it, "01:02:03.5" has 10 and reads it.
   */
  public static int parseDurationSeconds(final String startText) {
    DateTimeFormatterBuilder dateTimeFormatterBuilder = new DateTimeFormatterBuilder();
    dateTimeFormatterBuilder.e(DateTimeFieldType.r, 1, 2);
    dateTimeFormatterBuilder.h(":");
    dateTimeFormatterBuilder.e(DateTimeFieldType.t, 1, 2);
    dateTimeFormatterBuilder.h(":");
    dateTimeFormatterBuilder.e(DateTimeFieldType.v, 1, 2);
    if (startText.length() > 8) {
      dateTimeFormatterBuilder.h(".");
      dateTimeFormatterBuilder.e(DateTimeFieldType.x, 1, 3);
    }

    a_2 formatter = dateTimeFormatterBuilder.q();
    LocalTime startTime = formatter.c(startText).A();
    LocalTime endTime = LocalTime.b;
    // Dividing the millisecond duration by 1000 truncates it to whole seconds.
    long durationSeconds = new Duration(endTime.m(), startTime.m()).b() / 1000L;

    Seconds roundedDuration = Seconds.k(c_2.w0(durationSeconds));
    return roundedDuration.i();
  }

  @Override
  public String toString() {
    return this.id;
  }

  public final String describe() {
    StringBuilder result = new StringBuilder();
    result.append("id: ");
    result.append(this.id);
    result.append(",").append("adId:").append((String) null);
    result.append(",").append("creativeId:").append(this.creativeId);
    return result.toString();
  }

  /**
   * The "fileName" prefix has no underscore: a URL ending in clip.mp4 gives "axeclip.mp4", while
   * creative id 42 gives "axe_42".
   */
  public final String buildFileName() {
    if (this.nameSource.equalsIgnoreCase("fileName")) {
      return "axe" + Uri.parse(this.url).getLastPathSegment();
    } else {
      return "axe_" + this.creativeId;
    }
  }

  /**
   * Queues a download when forced or when the store cannot verify the file under buildFileName(),
   * the name the downloader then uses as its key.
   */
  public final void enqueueDownload(final Context context, final boolean forceDownload) {

    if (forceDownload || !FileCache.getInstance(context).verifyFile(context,
        buildFileName())) {
      // Counts every queued attempt, including forced ones.
      this.retryCount++;
      CreativeDownloader downloader = new CreativeDownloader(context, url,
          buildFileName());
      downloader.dispatcher = ErrorReporter.instance;
      downloader.dispatcher.fileExecutor.execute(downloader);
    }
  }
}
