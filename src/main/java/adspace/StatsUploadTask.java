/*
 * Fills placeholder tokens in a tracking URL with time, duration and location values and sends it
 * as an HTTP GET. After a send that does not throw, it also sends up to 50 URLs that earlier runs
 * stored in the "adspaceex" table. When the send throws an IOException, the filled URL is stored
 * in that table instead. Rows are claimed by stamping this task's batchId into their processing
 * column. Each claimed row is deleted once it is sent, and if any send fails, the rows still
 * stamped are reset to 0 so a later run can claim them.
 */
package adspace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import app.stats.DatabaseHelper;
import logging.Logger;
import xmds.InstallationState;
import dates.formats.DateFormats;

public final class StatsUploadTask implements Runnable {
    public final Context context;
    public final String url;
    public final int batchId;
    public final LocalDateTime startTime;
    public final LocalDateTime endTime;
    public final Location location;
    public final Location startLocation;
    public final boolean instant;

    /**
     * Builds an instant task: start and end are the same time and there is no location, so run
     * leaves any [DURATION], [ACTUAL_IMP] and coordinate tokens in the URL as written.
     */
    public StatsUploadTask(Context context, String url, LocalDateTime time) {
        this.context = context;
        this.url = url;
        this.startTime = time;
        this.endTime = time;
        this.location = null;
        this.startLocation = null;
        // The id falls in 20..619, so it is never 0, which is the value that marks a row as
        // unclaimed.
        this.batchId = new Random().nextInt(600) + 20;
        this.instant = true;
    }

    public StatsUploadTask(Context context, String url, LocalDateTime startTime, LocalDateTime endTime) {
        this.context = context;
        this.url = url;
        this.startTime = startTime;
        this.endTime = endTime;
        this.location = null;
        this.startLocation = null;
        this.batchId = new Random().nextInt(600) + 20;
        this.instant = false;
    }

    /**
     * Only this constructor sets locations; when a location is null, its [LAT]/[LNG] or
     * [LAT_START]/[LNG_START] tokens stay in the URL unchanged.
     */
    public StatsUploadTask(Context context, String url, LocalDateTime startTime, LocalDateTime endTime, Location location, Location startLocation) {
        this.context = context;
        this.url = url;
        this.startTime = startTime;
        this.endTime = endTime;
        this.location = location;
        this.startLocation = startLocation;
        this.batchId = new Random().nextInt(600) + 20;
        this.instant = false;
    }

    @Override
    public void run() {
        String uri = url;
        try {
            if (uri.contains("[UNIX_TIMESTAMP]")) {
                // The token becomes endTime as milliseconds since the epoch, converted through the
                // default time zone.
                uri = uri.replace("[UNIX_TIMESTAMP]", endTime.toDate().getTime() + "");
            }

            if (uri.contains("[TIMESTAMP]")) {
                uri = uri.replace("[TIMESTAMP]", endTime.toString(DateFormats.TIMESTAMP));
            }

            if (!instant) {
                if (startTime != null) {
                    if (uri.contains("[DURATION]")) {
                        // Whole seconds from start to end; for example, a start of 10:00:00 and an
                        // end of 10:00:45 put "45" in the URL.
                        uri = uri.replace("[DURATION]", Seconds.secondsBetween(startTime, endTime).getSeconds() + "");
                    }

                }

                // For non-instant tasks the token is removed, leaving an empty value in its place.
                uri = uri.replace("[ACTUAL_IMP]", "");
            }

            if (location != null) {
                uri = uri.replace("[LAT]", location.getLatitude() + "").replace("[LNG]", location.getLongitude() + "");
            }

            if (startLocation != null) {
                uri = uri.replace("[LAT_START]", startLocation.getLatitude() + "").replace("[LNG_START]", startLocation.getLongitude() + "");
            }

            // Only an IOException from the send queues the URL; a non-success HTTP status is
            // logged inside sendRequest but does not throw, so the batch is still dispatched.
            try {
                Logger.tag("ImpressionDispatch").debug("run: %s", uri);
                sendRequest(uri);
                try {
                    // A batch failure is only logged, because the current URL has already been
                    // sent by this point.
                    dispatchBatch();
                } catch (Exception e) {
                    Logger.tag("ImpressionDispatch").error("run: %s. batch send failed.", batchId);
                }
            } catch (IOException ie) {
                Logger.tag("ImpressionDispatch").warn("run: %s. e = %s", this.url, ie.getMessage());
                // The URL is stored with its tokens already filled, so a later retry reports the
                // original times and coordinates.
                queueUrl(uri);
            }
        } catch (Exception e) {
            // Any other failure, such as a null endTime while tokens are filled, is logged and the
            // URL is neither sent nor queued.
            Logger.tag("ImpressionDispatch").error("run: unknown error. e = %s", e.getMessage());
        }

    }

    /**
     * Builds a new client for each call, with a 10-second connect timeout; network failures
     * propagate as IOException to the caller.
     */
    public static void sendRequest(String url) throws IOException {
        OkHttpClient client = InstallationState.createHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response;
        response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            Logger.tag("ImpressionDispatch").error("Failed to report impression. Error code: " + response.code());
        }

        // Closing the body releases the underlying connection.
        if (response.body() != null) {
            response.body().close();
        }
    }

    public void dispatchBatch() {
        // mark
        ContentValues item = new ContentValues();
        item.put("processing", batchId);

        ArrayList<String> args = new ArrayList<>();
        // Bound to the LIMIT placeholder, so one call claims at most 50 rows.
        args.add("50");

        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getDatabase();
        // Claims unclaimed rows (processing null or 0) in ascending _id order by stamping them
        // with batchId; count is how many rows were claimed.
        int count = db.update("adspaceex",
                item,
                "_id IN (SELECT _id FROM adspaceex WHERE ifnull(processing, 0) = 0  ORDER BY _id LIMIT ?)", args.toArray(new String[0]));
        if (count <= 0) {
            Logger.tag("ImpressionDispatch").debug("run %s. No impressions to dispatch", batchId);
            return;
        }

        // dispatch
        try {
            String[] array = {batchId + ""};
            // Reads back only the rows this batch stamped, oldest first.
            try (Cursor cursor = db.rawQuery("SELECT url, _id FROM adspaceex WHERE processing = ?" + " ORDER BY _id ASC", array)) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int dbId = cursor.getInt(cursor.getColumnIndex("_id"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    sendRequest(url);
                    // Each row is deleted right after its own send, so rows already sent before a
                    // failure are not resent.
                    db.delete("adspaceex", "_id = ?", new String[] { dbId + "" });
                }
            }
        } catch (Exception e) {
            try {
                // clear
                ContentValues errorValue = new ContentValues();
                errorValue.put("processing", 0);
                // Resets every row still stamped with this batch, including the one whose send
                // failed, so a later dispatch can claim them again.
                db.update("adspaceex", errorValue, "processing = ?", new String[] { batchId + "" });
            } catch (Exception e2) {
                Logger.tag("ImpressionDispatch").error("Exception setting processing flag to 0 on errored impressions: %s", e2.getMessage());
            }
        }
    }

    /**
     * The inserted row has no processing value, and the claim query treats that null as 0, so the
     * row becomes eligible for the next batch.
     */
    public void queueUrl(String url) {
        try {
            ContentValues values = new ContentValues();
            values.put("url", url);
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            db.insert("adspaceex", null, values);
        } catch (Exception e) {
            Logger.tag("ImpressionDispatch").error("Error queuing impression URL: %s", url);
        }
    }
}
