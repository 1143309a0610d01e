/*
 * Moves rows from the local SQLite "log" table to the CMS in batches of up to 100, after first
 * deleting rows older than the configured retention. Rows are claimed by setting processing to 1,
 * read back in date order into an XML string, submitted through the SOAP client and then deleted.
 * On any failure every row's processing flag is reset to 0 so a later attempt picks them up again.
 * run() skips all of this while the SOAP layer's back-off time lies in the future, and with retry
 * set it uploads three times ten seconds apart.
 */
package xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import util.ExceptionFormatter;
import app.stats.DatabaseHelper;
import app.stats.LogEntry;
import app.stats.LogStatus;
import app.util.AppHelpers;
import app.webservice.SoapClientBase;
import uk.org.galrivio.player.Xibo;

public final class LogUploadTask implements Runnable {
    public Context context;
    /**
     * When true, run() repeats the upload three times with a ten-second pause after each; the
     * one-argument constructor leaves it false.
     */
    public boolean retry;

    public LogUploadTask(Context context) {
        this.context = context;
    }

    public LogUploadTask(Context context, boolean retry) {
        this.context = context;
        this.retry = retry;
    }

    /** One upload at a time: two at once would both take the same rows and send them twice. */
    public final void uploadLogs() {
        // The lock is the class object rather than this instance, so separate task instances also
        // wait for each other.
        synchronized (LogUploadTask.class) {
            uploadBatch();
        }
    }

    private void uploadBatch() {
        try {
            SQLiteDatabase database = DatabaseHelper.getInstance(context).getDatabase();

            // A retention of 0 disables deletion. dt is compared as text, so the cutoff only
            // selects older rows when dt is stored in the same yyyy-MM-dd HH:mm:ss form, which
            // sorts in time order.
            if (AppSettings.logRetentionDays != 0) {
                LocalDateTime retentionCutoff = new LocalDateTime().minusDays(AppSettings.logRetentionDays);
                int deletedLogs = database.delete("log", "dt < ?", new String[]{retentionCutoff.toString("yyyy-MM-dd HH:mm:ss", Locale.getDefault())});

                if (deletedLogs > 0) {
                    ErrorReporter.sendLog(new LogEntry(
                            context,
                            2,
                            "LogDispatch",
                            "Deleted " + deletedLogs + " logs older than " + retentionCutoff.toString("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    ), true);
                }
            }

            // Old rows are pruned even when the player is not enabled; only the upload is skipped.
            if (!Xibo.isEnabled()) {
                return;
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("processing", 1);

            // The subquery claims the 100 lowest _id values; the limit is bound as the string
            // "100".
            int affectedRows = database.update(
                    "log",
                    contentValues,
                    "_id IN (SELECT _id FROM log ORDER BY _id LIMIT ?)",
                    new String[]{"100"}
            );

            if (affectedRows > 0) {
                StringBuilder logData = new StringBuilder();
                logData.append("<log>");

                String[] columns = new String[]{"dt", "cat", "method", "message"};
                // Claimed rows are read ordered by dt ascending rather than by _id.
                try (Cursor cursor = database.query("log", columns, "processing = ?", new String[]{"1"}, null, null, "dt ASC")) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String date = cursor.getString(cursor.getColumnIndex("dt"));
                        String category = cursor.getString(cursor.getColumnIndex("cat"));
                        String method = cursor.getString(cursor.getColumnIndex("method"));
                        String message = cursor.getString(cursor.getColumnIndex("message"));

                        logData.append("<trace date=\"" + escapeXml(date) + "\" category=\"" + escapeXml(category) + "\"><method>" + escapeXml(method) + "</method><message>" + message + "</message></trace>");
                        cursor.moveToNext();
                    }
                }

                logData.append("</log>");

                AppHelpers.soapClient(context).submitLog(logData.toString());

                // Rows are deleted only after submitLog returns without throwing; if it throws,
                // the catch below clears the flags instead.
                database.delete("log", "processing = ?", new String[]{"1"});

                LogStatus.lastCheckTime = new LocalDateTime();
            }
        } catch (Exception e) {
            // A null where-clause clears the flag on every row. A failure during this reset is
            // swallowed so the original error is still logged below.
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("processing", 0);

                DatabaseHelper
                        .getInstance(context)
                        .getDatabase()
                        .update("log", contentValues, null, null);
            } catch (Exception ignore) {}

            ErrorReporter.sendLog(
                    new LogEntry(
                            context,
                            2,
                            "LogDispatch",
                            ExceptionFormatter.format(e, new StringBuilder("Problem sending logs to CMS: "))
                    ),
                    true
            );
        }
    }

    /**
     * String.valueOf turns a null column value into the text "null" instead of throwing; for
     * example a<"b becomes a&lt;&quot;b.
     */
    private static String escapeXml(String value) {
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * A back-off time that is null is treated as one year ago, so it never blocks the upload.
     */
    @Override
    public final void run() {
        // Get the XMDS back off time
        LocalDateTime xmdsBackOffTime = SoapClientBase.xmdsCheckTime;

        if (xmdsBackOffTime == null) {
            xmdsBackOffTime = new LocalDateTime().minusYears(1);
        }

        // While the back-off time is ahead of now, nothing is uploaded and only the wait is
        // logged.
        if (xmdsBackOffTime.isAfter(new LocalDateTime())) {
            xmdsBackOffTime = SoapClientBase.xmdsCheckTime;

            if (xmdsBackOffTime == null) {
                xmdsBackOffTime = new LocalDateTime().minusYears(1);
            }

            ErrorReporter.sendLog(new LogEntry(
                    context,
                    2,
                    "XFA:LogDispatch",
                    "run: XMDS has told us to back-off until " + xmdsBackOffTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))
            ), true);

            return;
        }

        if (!retry) {
            uploadLogs();
        } else {
            // Each pass uploads and then sleeps 10 s, so three passes take at least 30 s; an
            // interrupt during a sleep ends the loop at once.
            int c = 3;

            while (c > 0) {
                try {
                    uploadLogs();
                    Thread.sleep(10000);
                    --c;
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }
}
