/*
 * Collects one statistic and, when run, writes it to the stat table. A statistic is a layout,
 * media or event record with from and to times and any location engagements, and its type comes
 * from the constructor used. After the insert, run applies LogEntry's throttle under this class's
 * dbLock, counts through StatsUtil and may submit a StatsSubmitTask. fromTime, toTime and syncLock
 * must be set before run, or nothing is written.
 */
package app.stats;

import android.content.ContentValues;
import android.content.Context;

import xmds.ErrorReporter;
import xmds.StatsSubmitTask;

import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import logging.Logger;
import uk.org.galrivio.player.Xibo;

public final class StatWriter implements Runnable
{
  public static final Object dbLock = new Object();
  /**
   * The copy constructor shares this list instead of copying it, so appendLocation on either
   * writer changes both.
   */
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

  public StatWriter(Context context, int scheduleId, int layoutId)
  {
    this.context = context;
    this.type = "layout";
    this.scheduleId = scheduleId;
    this.layoutId = layoutId;
    this.engagements = new ArrayList<>();
  }

  public StatWriter(Context context, int scheduleId, int layoutId, String mediaId)
  {
    this.context = context;
    this.type = "media";
    this.scheduleId = scheduleId;
    this.layoutId = layoutId;
    this.mediaId = mediaId;
    this.engagements = new ArrayList<>();
  }

  public StatWriter(Context context, String tag)
  {
    this.context = context;
    this.type = "event";
    this.tag = tag;
    this.engagements = new ArrayList<>();
  }

  /**
   * syncLock, pendingCount and failCount are not copied. syncLock stays null and must be set
   * before run.
   */
  public StatWriter(StatWriter other)
  {
    this.context = other.context;
    this.type = other.type;
    this.scheduleId = other.scheduleId;
    this.layoutId = other.layoutId;
    this.mediaId = other.mediaId;
    this.tag = other.tag;
    this.fromTime = other.fromTime;
    this.toTime = other.toTime;
    this.engagements = other.engagements;
  }

  /**
   * Clips the range to this record. The start becomes fromTime when fromTime is at or after from,
   * and the end becomes toTime when to is null or toTime is at or before to. For example, a record
   * from 10:00 to 10:05 asked for 09:58 to 10:10 gives 300 seconds. fromTime must not be null.
   */
  public final int durationSeconds(LocalDateTime from, LocalDateTime to)
  {
    // keep the range inside this record's from/to times
    if (!this.fromTime.isBefore(from))
      from = this.fromTime;
    if (to == null)
      to = this.toTime;
    else if ((this.toTime != null) && (!this.toTime.isAfter(to)))
      to = this.toTime;
    return Seconds.secondsBetween(from, to).getSeconds();
  }

  /**
   * Appends the point after a | to every engagement whose data starts with LOCATION. With no such
   * record, the point is not kept.
   */
  public final void appendLocation(String point)
  {
    Iterator<LocationRecord> iterator = this.engagements.iterator();
    while (iterator.hasNext())
    {
      LocationRecord record = iterator.next();
      if (record.data.startsWith("LOCATION"))
        record.data += "|" + point;
    }
  }

  @Override
  public final void run()
  {
    DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    synchronized (this.syncLock)
    {
    }
    if ((this.fromTime == null) || (this.toTime == null))
      return;
    try
    {
      ContentValues values = new ContentValues();
      values.put("type", this.type);
      values.put("fromdt", this.fromTime.toString(dateFormatter));
      values.put("todt", this.toTime.toString(dateFormatter));
      values.put("scheduleid", this.scheduleId);
      values.put("layoutid", this.layoutId);
      values.put("mediaid", this.mediaId);
      // An empty list is stored as an empty string rather than as an empty JSON array.
      values.put("engagements", this.engagements.size() <= 0 ? "" : new com.google.gson.Gson().toJson(this.engagements));
      values.put("tag", this.tag);
      DatabaseHelper.getInstance(this.context).getWritableDatabase().insert("stat", null, values);
      synchronized (dbLock)
      {
        if (StatsUtil.getLastCheckTime().isBefore(new LocalDateTime().minusSeconds(60)))
        {
          long recorded = StatsUtil.getTotalRecorded(this.context);
          // Same thresholds as LogEntry: 500 or more rows, or any row with a last check over five
          // minutes old.
          if ((recorded >= 500L) || ((recorded > 0L) && (StatsUtil.getLastCheckTime().isBefore(new LocalDateTime().minusMinutes(5)))))
          {
            StatsSubmitTask statsTask = new StatsSubmitTask(this.context, recorded >= 500L);
            if (Xibo.isActive())
              ErrorReporter.instance.xmdsExecutor.execute(statsTask);
            StatsUtil.lastCheckTime = new LocalDateTime();
          }
        }
      }
    }
    catch (Exception e)
    {
      // The stat is lost. The failure is only logged, not retried.
      Logger.tag("XFA:StatWriter").error("Unable to record the stat: %s", e.getMessage());
    }
  }
}
