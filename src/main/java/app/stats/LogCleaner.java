/*
 * Runnable that empties the log table, deleting every row and ignoring any failure.
 */
package app.stats;

import android.content.Context;

import xmds.ErrorReporter;

public final class LogCleaner
  implements Runnable
{
  public Context context;
  public ErrorReporter lock;

  public LogCleaner(Context context)
  {
    this.context = context;
  }

  @Override
  public final void run()
  {
    // This waits until the lock monitor is free. lock must be assigned before run, because
    // synchronizing on null throws.
    synchronized (this.lock)
    {
    }
    try
    {
      DatabaseHelper.getInstance(this.context).getWritableDatabase().execSQL("DELETE FROM log");
    }
    catch (Exception e)
    {
    }
  }
}
