/*
 * Holds one ad creative's details and its download state as public fields, most of which code
 * outside this class fills in. The constructor sets the defaults. getFileName builds the cache
 * name from either the media URL or the creative id, and setDownloading queues a download under
 * that name on the shared file executor. parseDuration turns an H:M:S text into whole seconds.
 */
package adspace;

import android.content.Context;
import android.net.Uri;

import app.diagnostics.FileCache;

import com.cocoahero.android.geojson.Point;

import org.joda.time.format.DateTimeFormatter;

import xmds.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.joda.time.Seconds;
import org.joda.time.field.FieldUtils;
import org.joda.time.format.DateTimeFormatterBuilder;

public final class VastAd {

  public String sourceType;

  public String mediaUrl;

  public boolean cached;

  public boolean downloading;

  public boolean retryAllowed;

  public boolean paused;

  /**
   * Starts at zero and goes up by one each time setDownloading marks the creative as downloading,
   * so it counts every download started, not only failed ones.
   */
  public int faultCount;

  public String creativeId;

  public String adId;

  public String id;

  public int priority;

  public int attempts;

  public int offset;

  public String extendUrl;

  public String description;

  public String title;

  public boolean visible;

  public List<String> validTypes;

  public Point lastPoint;

  public ArrayList<String> impressionUrls;

  public ArrayList<String> errorUrls;

  // "fileName" names the cached file after the URL, anything else after the creative id.
  public String fileScheme;

  public String httpMethod;

  public String region;

  public boolean secure;

  public String partner;

  public String fileKey;

  public int width;

  public int height;

  public String duration;

  public String mediaType;

  /** "video" or "image", from the media type. */
  public String mediaKind;

  public String adTagUri;

  public String validDuration;

  public String geoFenceXml;

  public boolean isWrapper;

  public boolean isValid;

  public boolean needsUnwrap;

  public boolean openImmediately;

  public boolean hasGeoFence;

  public boolean geoActive;

  public int wrapperDepth;

  public int rateLimitSeconds;

  public int maxDuration;

  /**
   * Fields not set here keep Java's defaults: null for strings, the type list and the point, zero
   * for numbers, and false for flags. The two URL lists start empty, not null.
   */
  public VastAd() {
    super();
    this.cached = false;
    this.downloading = false;
    this.retryAllowed = true;
    this.paused = false;
    this.priority = 0;
    this.attempts = 0;
    this.offset = 0;
    this.extendUrl = "";
    this.fileScheme = "creativeId";
    this.httpMethod = "GET";
    this.secure = false;
    this.partner = "";
    this.visible = true;
    this.faultCount = 0;
    this.impressionUrls = new ArrayList();
    this.errorUrls = new ArrayList();
  }

  /**
   * Hours, minutes and seconds may each have one or two digits. A fraction of up to three digits
   * after a dot is read only when the text is longer than eight characters, so 00:01:30 is parsed
   * without it.
   */
  public static int parseDuration(final String startText) {
    DateTimeFormatterBuilder dateTimeFormatterBuilder = new DateTimeFormatterBuilder();
    dateTimeFormatterBuilder.appendDecimal(DateTimeFieldType.hourOfDay(), 1, 2);
    dateTimeFormatterBuilder.appendLiteral(":");
    dateTimeFormatterBuilder.appendDecimal(DateTimeFieldType.minuteOfHour(), 1, 2);
    dateTimeFormatterBuilder.appendLiteral(":");
    dateTimeFormatterBuilder.appendDecimal(DateTimeFieldType.secondOfMinute(), 1, 2);
    if (startText.length() > 8) {
      dateTimeFormatterBuilder.appendLiteral(".");
      dateTimeFormatterBuilder.appendDecimal(DateTimeFieldType.millisOfSecond(), 1, 3);
    }

    DateTimeFormatter formatter = dateTimeFormatterBuilder.toFormatter();
    // parseLocalTime throws IllegalArgumentException when the text does not fit the pattern built
    // above.
    LocalTime startTime = formatter.parseLocalTime(startText);
    LocalTime endTime = LocalTime.MIDNIGHT;
    // Duration takes two instants here, so its length is the parsed time's millis of day minus
    // midnight's zero. Dividing by 1000 drops any fraction: 00:01:30 gives 90, and 00:00:15.500
    // gives 15500 ms, so 15.
    long durationSeconds = new Duration(endTime.getMillisOfDay(), startTime.getMillisOfDay()).getMillis() / 1000L;

    Seconds roundedDuration = Seconds.seconds(FieldUtils.safeToInt(durationSeconds));
    return roundedDuration.getSeconds();
  }

  @Override
  public String toString() {
    // Returns null when id was never set, since the constructor leaves it unset.
    return this.id;
  }

  /**
   * With id 7, adId 3 and creativeId 42 this gives "id: 7,adId:3,creativeId:42".
   */
  public final String describe() {
    StringBuilder result = new StringBuilder();
    result.append("id: ");
    result.append(this.id);
    result.append(",").append("adId:").append(this.adId);
    result.append(",").append("creativeId:").append(this.creativeId);
    return result.toString();
  }

  /**
   * The prefetch stores creatives under the same names: a URL ending in clip.mp4 gives
   * "axe_clip.mp4", and creative id 42 gives "axe_42".
   */
  public final String getFileName() {
    if (this.fileScheme.equalsIgnoreCase("fileName")) {
      // Only the last path segment is used, so a query string after it is not part of the name.
      return "axe_" + Uri.parse(this.mediaUrl).getLastPathSegment();
    } else {
      return "axe_" + this.creativeId;
    }
  }

  /**
   * Marks the creative as downloading or not; marking it downloading queues a download under
   * getFileName(), the name the downloader then uses as its key.
   */
  public final void setDownloading(final Context context, final boolean downloading) {
    this.downloading = downloading;
    // Passing false only clears the flag; a download already queued is not cancelled.
    if (downloading) {
      this.faultCount++;
      CreativeDownloader downloader = new CreativeDownloader(context, mediaUrl,
          getFileName());
      // The downloader is given the shared ErrorReporter instance, and that instance's
      // fileExecutor runs it.
      downloader.dispatcher = ErrorReporter.instance;
      downloader.dispatcher.fileExecutor.execute(downloader);
    }
  }
}
