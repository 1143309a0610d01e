/*
 * Holds the shared last-check time that LogEntry uses to throttle log uploads, and counts the rows
 * in the log table.
 */
package app.stats;

import android.content.Context;
import android.database.DatabaseUtils;

import org.joda.time.LocalDateTime;

import logging.Logger;

public final class LogStatus
{
  public static LocalDateTime lastCheckTime;

  public static LocalDateTime getLastCheckTime()
  {
    // An unset time starts a year back, so the first check passes both the 60-second and
    // five-minute gates.
    if (lastCheckTime == null)
      lastCheckTime = new LocalDateTime().minusYears(1);
    return lastCheckTime;
  }

  public static long getTotalRecorded(Context context)
  {
    try
    {
      return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), "log");
    }
    catch (Exception e)
    {
      // A failed count reads as 0, which keeps the upload from triggering.
      Logger.tag("LogStatus").error("getTotalRecorded: %s", e.getMessage());
      return 0L;
    }
  }
}
