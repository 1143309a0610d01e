/*
 * Tracks the stat upload throttle time and counts the stat rows ready to submit under the
 * aggregation level setting. With individual, every row counts. With daily, rows whose todt is
 * before today's midnight count, and with any other level, rows ending before the current hour
 * began. A failed count is reported through ErrorReporter and reads as 0, which keeps StatWriter
 * from submitting.
 */
package app.stats;

import android.content.Context;
import android.database.DatabaseUtils;

import util.ExceptionFormatter;

import xmds.AppSettings;
import xmds.ErrorReporter;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class StatsUtil
{
  public static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
  public static LocalDateTime lastCheckTime;

  public static LocalDateTime getLastCheckTime()
  {
    // An unset time starts a year back, so StatWriter's first check always passes the time gates.
    if (lastCheckTime == null)
      lastCheckTime = new LocalDateTime().minusYears(1);
    return lastCheckTime;
  }

  public static long getTotalRecorded(Context context)
  {
    String level = AppSettings.aggregationLevel;
    if (level.equalsIgnoreCase("individual"))
      return getTotalRecordedIndividual(context);
    org.joda.time.DateTime cutoff;
    if (level.equalsIgnoreCase("daily"))
    {
      cutoff = new DateTime().withTimeAtStartOfDay();
    }
    else
    {
      // Any level other than individual or daily ends up here: the start of this hour.
      cutoff = new DateTime().hourOfDay().roundFloorCopy();
    }
    // todt is stored as fixed-width yyyy-MM-dd HH:mm:ss text, so text comparison orders like time.
    // For example, at 14:25 with the hourly cutoff 14:00:00, a row ending 13:59:59 counts but one
    // ending 14:10:00 does not.
    String[] arrayOfString = {cutoff.toString(dateFormatter)};
    try
    {
      return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), "stat", "todt < ?", arrayOfString);
    }
    catch (Exception e)
    {
      ErrorReporter.sendLog(new LogEntry(context, "Stat - getTotalRecorded",
          ExceptionFormatter.format(e, new StringBuilder("Exception getting total recorded stats. E = "))), true);
      return 0L;
    }
  }

  public static long getTotalRecordedIndividual(Context context)
  {
    try
    {
      return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), "stat");
    }
    catch (Exception e)
    {
      ErrorReporter.sendLog(new LogEntry(context, "Stat - getTotalRecorded",
          ExceptionFormatter.format(e, new StringBuilder("Exception getting total recorded stats. E = "))), true);
      return 0L;
    }
  }
}
