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
  public Date ts;

  public LogEntry(Context paramContext, int paramInt, String paramString1, String paramString2)
  {
    this.context = paramContext;
    this.ts = new Date();
    // Any level other than 1 is stored as audit.
    this.category = paramInt == 1 ? "error" : "audit";
    this.method = paramString1;
    this.message = paramString2;
  }

  public LogEntry(Context paramContext, String paramString1, String paramString2)
  {
    this.context = paramContext;
    this.ts = new Date();
    this.category = "error";
    this.method = paramString1;
    this.message = paramString2;
  }

  @Override
  public final void run()
  {
    Thread.currentThread();
    synchronized (this.lock)
    {
    }
    // Audit rows are kept only when logLevel is exactly audit. An empty message or category drops
    // the entry.
    if (((!AppSettings.logLevel.equals("audit")) && (this.category.equals("audit"))) || (Strings.isNullOrEmpty(this.message)) || (Strings.isNullOrEmpty(this.category)))
      return;
    this.message = XmlEscapers.xmlContentEscaper().escape(this.message);
    try
    {
      // A new formatter is made on each call, since SimpleDateFormat must not be shared across
      // threads.
      SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("dt", localSimpleDateFormat.format(this.ts));
      localContentValues.put("cat", this.category);
      localContentValues.put("method", this.method);
      localContentValues.put("message", this.message);
      DatabaseHelper.getInstance(this.context).getWritableDatabase().insert("log", null, localContentValues);
      synchronized (dbLock)
      {
        // dbLock makes the check and the reset of LogStatus.lastCheckTime one step across threads.
        if (LogStatus.getLastCheckTime().isBefore(new LocalDateTime().minusSeconds(60)))
        {
          long l = LogStatus.getTotalRecorded(this.context);
          // 500 or more rows always qualifies, and the task is then passed true.
          if ((l >= 500L) || ((l > 0L) && (LogStatus.getLastCheckTime().isBefore(new LocalDateTime().minusMinutes(5)))))
          {
            LogUploadTask localLogUploadTask = new LogUploadTask(this.context, l >= 500L);
            if (Xibo.isActive())
              ErrorReporter.instance.xmdsExecutor.execute(localLogUploadTask);
            // Reset even when the player is inactive, so that upload is skipped rather than
            // retried.
            LogStatus.lastCheckTime = new LocalDateTime();
          }
        }
      }
    }
    catch (Exception localException)
    {
    }
  }
}
