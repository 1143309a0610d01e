package logging;

import android.content.Context;
import android.util.Log;

import app.stats.LogEntry;
import xmds.ErrorReporter;

/**
 * Writes each log record to logcat, and error records to the local log table.
 */
public final class LoggerAppender {
    private final Context context;

    public LoggerAppender(Context context) {
        this.context = context;
    }

    public void append(int level, String tag, String message) {
        // String.valueOf turns a null message into "null", which Log.println would reject.
        Log.println(level, tag, String.valueOf(message));
        // ERROR and anything above it also go to the log table. Lower levels go to logcat only.
        if (level >= Logger.ERROR) {
            ErrorReporter.sendLog(new LogEntry(context, 1, tag, message), false);
        }
    }
}
