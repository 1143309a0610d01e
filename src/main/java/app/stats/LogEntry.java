/*
 * Builds one log record and, when run, stores it in the log table and may queue an upload. run
 * filters the record by level, escapes the message for XML and inserts a row. Then, under the
 * class-wide dbLock, it checks at most once per 60 seconds whether to start a LogUploadTask. lock
 * must be set before run.
 */
package app.stats;

import android.content.ContentValues;
import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.xml.XmlEscapers;

import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.LogUploadTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.player.Xibo;

public final class LogEntry
  implements Runnable
{
  public static final Object dbLock = new Object();
  public String category;
  public Context context;
  public String message;
  public String method;
  public ErrorReporter lock;
  /**
   * Captured at construction, so the stored time is when the entry was made, not when run
   * executes.
   */
  public Date ts;

  public LogEntry(Context context, int level, String method, String message)
  {
    this.context = context;
    this.ts = new Date();
    // Level 1 maps to error and every other level to audit.
    this.category = level == 1 ? "error" : "audit";
    this.method = method;
    this.message = message;
  }

  public LogEntry(Context context, String method, String message)
  {
    this.context = context;
    this.ts = new Date();
    this.category = "error";
    this.method = method;
    this.message = message;
  }

  @Override
  public final void run()
  {
    synchronized (this.lock)
    {
    }
    // Audit entries are kept only when the log level setting is exactly audit. Entries with a null
    // or empty message or category are dropped.
    if (((!AppSettings.logLevel.equals("audit")) && (this.category.equals("audit"))) || (Strings.isNullOrEmpty(this.message)) || (Strings.isNullOrEmpty(this.category)))
      return;
    this.message = XmlEscapers.xmlContentEscaper().escape(this.message);
    try
    {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      ContentValues contentValues = new ContentValues();
      contentValues.put("dt", simpleDateFormat.format(this.ts));
      contentValues.put("cat", this.category);
      contentValues.put("method", this.method);
      contentValues.put("message", this.message);
      DatabaseHelper.getInstance(this.context).getWritableDatabase().insert("log", null, contentValues);
      // dbLock serialises the check across entries, so two entries cannot both pass it and start
      // two uploads.
      synchronized (dbLock)
      {
        if (LogStatus.getLastCheckTime().isBefore(new LocalDateTime().minusSeconds(60)))
        {
          long recorded = LogStatus.getTotalRecorded(this.context);
          // Uploads when 500 or more rows wait, or when any row waits and the last check is over
          // five minutes old. For example, 3 rows with a check 6 minutes ago uploads, while 3 rows
          // with a check 2 minutes ago does not and leaves lastCheckTime unchanged.
          if ((recorded >= 500L) || ((recorded > 0L) && (LogStatus.getLastCheckTime().isBefore(new LocalDateTime().minusMinutes(5)))))
          {
            LogUploadTask logUploadTask = new LogUploadTask(this.context, recorded >= 500L);
            if (Xibo.isActive())
              ErrorReporter.instance.xmdsExecutor.execute(logUploadTask);
            // Reset even when the app is inactive and nothing was queued, so the next check waits
            // another 60 seconds.
            LogStatus.lastCheckTime = new LocalDateTime();
          }
        }
      }
    }
    catch (Exception e)
    {
    }
  }
}
