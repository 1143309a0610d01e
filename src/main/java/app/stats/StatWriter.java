package app.stats;

import android.content.ContentValues;
import android.content.Context;

import xmds.ErrorReporter;
import xmds.StatusReportTask;

import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import logging.Logger;
import uk.org.galrivio.player.Xibo;

/**
 * Writes one layout, media or event stat row, chosen by the constructor, and may start a status
 * report upload.
 */
public final class StatWriter implements Runnable
{
  /**
   * Separate from LogEntry.dbLock. It guards StatsUtil.lastCheckTime.
   */
  public static final Object dbLock = new Object();
  public ArrayList<LocationRecord> engagements;
  public LocalDateTime fromTime;
  public int layoutId;
  public int pendingCount = 0;
  public int failCount = 0;
  public String mediaId;
  public int scheduleId;
  public String tag;
  public Context context;
  public LocalDateTime toTime;
  public String type;
  public ErrorReporter syncLock;

  public StatWriter(Context paramContext, int paramInt1, int paramInt2)
  {
    this.context = paramContext;
    this.type = "layout";
    this.scheduleId = paramInt1;
    this.layoutId = paramInt2;
    this.engagements = new ArrayList();
  }

  public StatWriter(Context paramContext, int paramInt1, int paramInt2, String paramString)
  {
    this.context = paramContext;
    this.type = "media";
    this.scheduleId = paramInt1;
    this.layoutId = paramInt2;
    this.mediaId = paramString;
    this.engagements = new ArrayList();
  }

  public StatWriter(Context paramContext, String paramString)
  {
    this.context = paramContext;
    this.type = "event";
    this.tag = paramString;
    this.engagements = new ArrayList();
  }

  public StatWriter(StatWriter paramStatWriter)
  {
    this.context = paramStatWriter.context;
    this.type = paramStatWriter.type;
    this.scheduleId = paramStatWriter.scheduleId;
    this.layoutId = paramStatWriter.layoutId;
    this.mediaId = paramStatWriter.mediaId;
    this.tag = paramStatWriter.tag;
    this.fromTime = paramStatWriter.fromTime;
    this.toTime = paramStatWriter.toTime;
    // The list is shared, not copied, so appendLocation on either writer changes both.
    this.engagements = paramStatWriter.engagements;
  }

  /**
   * fromTime must be set. A null end falls back to toTime.
   */
  public final int durationSeconds(LocalDateTime paramLocalDateTime1, LocalDateTime paramLocalDateTime2)
  {
    // keep the range inside this record's from/to times
    if (!this.fromTime.isBefore(paramLocalDateTime1))
      paramLocalDateTime1 = this.fromTime;
    if (paramLocalDateTime2 == null)
      paramLocalDateTime2 = this.toTime;
    else if ((this.toTime != null) && (!this.toTime.isAfter(paramLocalDateTime2)))
      paramLocalDateTime2 = this.toTime;
    return Seconds.secondsBetween(paramLocalDateTime1, paramLocalDateTime2).getSeconds();
  }

  /**
   * Adds the point to every LOCATION record. With no such record, the point is lost.
   */
  public final void appendLocation(String paramString)
  {
    Iterator localIterator = this.engagements.iterator();
    while (localIterator.hasNext())
    {
      LocationRecord localLocationRecord = (LocationRecord)localIterator.next();
      if (localLocationRecord.data.startsWith("LOCATION"))
        localLocationRecord.data += "|" + paramString;
    }
  }

  @Override
  public final void run()
  {
    org.joda.time.format.DateTimeFormatter localDateTimeFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    Thread.currentThread();
    // Only waits until syncLock is free. It must be non-null, or run throws before writing.
    synchronized (this.syncLock)
    {
    }
    // A stat without both ends is never written.
    if ((this.fromTime == null) || (this.toTime == null))
      return;
    try
    {
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("type", this.type);
      localContentValues.put("fromdt", this.fromTime.toString(localDateTimeFormatter));
      localContentValues.put("todt", this.toTime.toString(localDateTimeFormatter));
      localContentValues.put("scheduleid", Integer.valueOf(this.scheduleId));
      localContentValues.put("layoutid", Integer.valueOf(this.layoutId));
      localContentValues.put("mediaid", this.mediaId);
      // An empty list is stored as an empty string.
      localContentValues.put("engagements", this.engagements.size() <= 0 ? "" : new com.google.gson.Gson().toJson(this.engagements));
      localContentValues.put("tag", this.tag);
      DatabaseHelper.getInstance(this.context).getWritableDatabase().insert("stat", null, localContentValues);
      synchronized (dbLock)
      {
        if (StatsUtil.getLastCheckTime().isBefore(new LocalDateTime().minusSeconds(60)))
        {
          // The count depends on the aggregation level, so open periods may not count toward 500.
          long l = StatsUtil.getTotalRecorded(this.context);
          if ((l >= 500L) || ((l > 0L) && (StatsUtil.getLastCheckTime().isBefore(new LocalDateTime().minusMinutes(5)))))
          {
            StatusReportTask localStatusReportTask = new StatusReportTask(this.context, l >= 500L);
            if (Xibo.isActive())
              ErrorReporter.instance.xmdsExecutor.execute(localStatusReportTask);
            // Reset even when the player is inactive, so that report is skipped until the next
            // window.
            StatsUtil.lastCheckTime = new LocalDateTime();
          }
        }
      }
    }
    catch (Exception localException)
    {
      Logger.tag("XFA:StatWriter").error("Unable to record the stat: %s", localException.getMessage());
    }
  }
}
