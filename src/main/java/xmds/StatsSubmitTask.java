/*
 * Claims a batch of rows from the local stat table, builds an XML log document from them and
 * submits it through the SOAP client. The rows are deleted only after submission succeeds.
 * sendStats tags unclaimed rows with this task's random processingId, reads them back by that id,
 * and hands the cursor to appendIndividualStats (one stat per row) or appendDailyStats (rows
 * grouped into daily or hourly buckets), depending on the aggregation setting. On any failure the
 * claimed rows are reset to processing 0 so that a later run picks them up. run logs a back-off
 * notice, sends once, or sends three times in continuous mode.
 */
package xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.AppHelpers;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import com.google.gson.Gson;
import app.stats.DatabaseHelper;
import app.stats.LocationRecord;
import app.stats.LogEntry;
import app.stats.StatWriter;
import app.stats.StatsUtil;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import app.webservice.SoapClientBase;

public final class StatsSubmitTask implements Runnable {
    /**
     * A random id in 20..619, written into the processing column to mark the rows this run owns.
     * It is never 0, which marks unclaimed rows.
     */
    public final int processingId = new Random().nextInt(600) + 20;
    public final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    public final Context context;
    /**
     * When true, run sends three batches, the individual-mode row limit rises from 50 to 300, and
     * the hourly limit stays at 86400 instead of 3600.
     */
    public final boolean continuous;

    public StatsSubmitTask(Context context) {
        this.context = context;
        this.continuous = false;
    }

    public StatsSubmitTask(Context context, boolean continuous) {
        this.context = context;
        this.continuous = continuous;
    }

    /**
     * Groups rows, from the cursor's current position onward, into one StatWriter per combination
     * of type, schedule, layout, tag, media and bucket times. It sums count and duration and
     * merges engagements, then emits one stat element per group. With daily set, buckets run from
     * midnight to midnight; otherwise they are clock hours.
     */
    public final void appendDailyStats(StringBuilder stringBuilder, Cursor cursor, boolean daily) {
        Map<String, StatWriter> hashMap = new HashMap<>();
        while (!cursor.isAfterLast()) {
            String fromDt = cursor.getString(cursor.getColumnIndex("fromdt"));
            String toDt = cursor.getString(cursor.getColumnIndex("todt"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            int scheduleId = cursor.getInt(cursor.getColumnIndex("scheduleid"));
            int layoutId = cursor.getInt(cursor.getColumnIndex("layoutid"));
            String mediaId = cursor.getString(cursor.getColumnIndex("mediaid"));
            String tag = cursor.getString(cursor.getColumnIndex("tag"));
            String engagements = cursor.getString(cursor.getColumnIndex("engagements"));
            LocalDateTime from = this.dateFormatter.parseLocalDateTime(fromDt);
            LocalDateTime to = this.dateFormatter.parseLocalDateTime(toDt);
            // Duration is the whole seconds between the row's start and end, e.g. 10:15:00 to
            // 10:15:30 gives 30.
            int duration = Seconds.secondsBetween(from, to).getSeconds();
            LocalDateTime bucketStart;
            LocalDateTime bucketEnd;
            if (daily) {
                bucketStart = from.withTime(0, 0, 0, 0);
                bucketEnd = from.plusDays(1).withTime(0, 0, 0, 0);
            } else {
                bucketStart = from.hourOfDay().roundFloorCopy();
                bucketEnd = from.plusHours(1).hourOfDay().roundFloorCopy();
            }
            // A row is snapped to its bucket only when it ends at or before the bucket end. For
            // example, an hourly row from 10:15 to 10:15:30 becomes 10:00 to 11:00, while one from
            // 10:50 to 11:10 keeps its own times and forms a separate group.
            if (!to.isAfter(bucketEnd)) {
                to = bucketEnd;
                from = bucketStart;
            }
            // Rows whose type, ids, tag, media and snapped times all match share this key, and so
            // share one StatWriter.
            String key = type + scheduleId + "_" + layoutId + tag + mediaId + from.toString(this.dateFormatter) + to.toString(this.dateFormatter);
            StatWriter statWriter = null;
            if (hashMap.containsKey(key)) {
                statWriter = hashMap.get(key);
            }
            if (statWriter == null) {
                // Layout rows are built from the schedule and layout ids, media rows also from the
                // media id, and any other type from the tag alone.
                if (type.equals("layout")) {
                    statWriter = new StatWriter(this.context, scheduleId, layoutId);
                } else if (type.equals("media")) {
                    statWriter = new StatWriter(this.context, scheduleId, layoutId, mediaId);
                } else {
                    statWriter = new StatWriter(this.context, tag);
                }
                statWriter.fromTime = from;
                statWriter.toTime = to;
                hashMap.put(key, statWriter);
            }
            // pendingCount carries the stat count and failCount the summed duration, as the XML
            // written below shows.
            statWriter.pendingCount++;
            statWriter.failCount += duration;
            if (!Strings.isNullOrEmpty(engagements)) {
                try {
                    for (LocationRecord locationRecord : (ArrayList<LocationRecord>) new Gson().fromJson(engagements, new StatsEngagementListTypeAlt().getType())) {
                        Iterator<LocationRecord> it = statWriter.engagements.iterator();
                        boolean merged = false;
                        while (it.hasNext()) {
                            LocationRecord existing = it.next();
                            // Engagements are matched on their data field. A match adds typeCode
                            // and priority into every existing entry with that data; otherwise the
                            // record is appended. The output writes data as tag, priority as count
                            // and typeCode as duration.
                            if (existing.data.equals(locationRecord.data)) {
                                existing.typeCode += locationRecord.typeCode;
                                existing.priority += locationRecord.priority;
                                merged = true;
                            }
                        }
                        if (!merged) {
                            statWriter.engagements.add(locationRecord);
                        }
                    }
                } catch (Exception e) {
                    // Malformed engagement JSON is logged and skipped for this row; the row's
                    // count and duration have already been added.
                    ErrorReporter.sendLog(new LogEntry(this.context, 2, "XFA:StatsDispatch", "Error processing engagements: " + e.getMessage()), true);
                }
            }
            // The cursor advances only at the end of each pass, so callers must position it on the
            // first row beforehand.
            cursor.moveToNext();
        }
        for (Map.Entry<String, StatWriter> entry : hashMap.entrySet()) {
            StatWriter statWriter = entry.getValue();
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            StringBuilder engagementsXml = new StringBuilder("<engagements>");
            for (LocationRecord locationRecord : statWriter.engagements) {
                engagementsXml.append("<engagement tag=\"" + locationRecord.data + "\" count=\"" + locationRecord.priority + "\" duration=\"" + locationRecord.typeCode + "\"></engagement>");
            }
            engagementsXml.append("</engagements>");
            stringBuilder.append("<stat type=\"" + statWriter.type + "\" fromdt=\"" + statWriter.fromTime.toString(formatter) + "\" todt=\"" + statWriter.toTime.toString(formatter) + "\" layoutid=\"" + statWriter.layoutId + "\" scheduleid=\"" + statWriter.scheduleId + "\" mediaid=\"" + statWriter.mediaId + "\" tag=\"" + statWriter.tag + "\" duration=\"" + statWriter.failCount + "\" count=\"" + statWriter.pendingCount + "\" >" + (statWriter.engagements.size() > 0 ? engagementsXml.toString() : "") + "</stat>");
        }
        hashMap.clear();
    }

    /**
     * Writes one stat element per remaining cursor row, with count 1 and the row's own duration,
     * copying times and ids as stored. Engagements are rendered only when the column parses; a
     * parse error just leaves them out.
     */
    public final void appendIndividualStats(StringBuilder stringBuilder, Cursor cursor) {
        while (!cursor.isAfterLast()) {
            StringBuilder builder = new StringBuilder();
            boolean hasEngagements = false;
            try {
                String string = cursor.getString(cursor.getColumnIndex("engagements"));
                if (!Strings.isNullOrEmpty(string)) {
                    builder.append("<engagements>");
                    for (LocationRecord locationRecord : (ArrayList<LocationRecord>) new Gson().fromJson(string, new StatsEngagementListType().getType())) {
                        builder.append("<engagement tag=\"" + locationRecord.data + "\" count=\"" + locationRecord.priority + "\" duration=\"" + locationRecord.typeCode + "\"></engagement>");
                    }
                    builder.append("</engagements>");
                    hasEngagements = true;
                }
            } catch (Exception e) {
                ErrorReporter.sendLog(new LogEntry(this.context, 1, "XFA:StatsDispatch", "Error processing engagements: " + e.getMessage()), true);
            }
            String fromDt = cursor.getString(cursor.getColumnIndex("fromdt"));
            String toDt = cursor.getString(cursor.getColumnIndex("todt"));
            LocalDateTime from = this.dateFormatter.parseLocalDateTime(fromDt);
            LocalDateTime to = this.dateFormatter.parseLocalDateTime(toDt);
            stringBuilder.append("<stat type=\"" + cursor.getString(cursor.getColumnIndex("type")) + "\" fromdt=\"" + fromDt + "\" todt=\"" + toDt + "\" layoutid=\"" + cursor.getInt(cursor.getColumnIndex("layoutid")) + "\" scheduleid=\"" + cursor.getInt(cursor.getColumnIndex("scheduleid")) + "\" mediaid=\"" + cursor.getString(cursor.getColumnIndex("mediaid")) + "\" tag=\"" + cursor.getString(cursor.getColumnIndex("tag")) + "\" duration=\"" + Seconds.secondsBetween(from, to).getSeconds() + "\" count=\"1\">" + (hasEngagements ? builder.toString() : "") + "</stat>");
            cursor.moveToNext();
        }
    }

    public final void sendStats() {
        // Nothing is claimed or sent unless InstallationState reports the installation as
        // licensed.
        if (InstallationState.isLicensed(this.context)) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("processing", this.processingId);
                // Any aggregation level other than individual or daily takes the hourly path.
                String statsMode = AppSettings.aggregationLevel;
                String where = "_id IN (SELECT _id FROM stat WHERE ifnull(processing, 0) = 0 ";
                ArrayList<String> arrayList = new ArrayList<>();
                // Row limit per batch: 50 in individual mode, or 300 when continuous; 3600 for
                // hourly when not continuous; 86400 otherwise.
                String limit = "86400";
                if (statsMode.equalsIgnoreCase("individual")) {
                    limit = this.continuous ? "300" : "50";
                } else if (statsMode.equalsIgnoreCase("daily")) {
                    // Daily and hourly modes claim only rows that ended before the current day or
                    // hour began, so open buckets keep collecting. For example, at 14:37 hourly
                    // mode claims rows with todt before 14:00:00. The fixed-width date text makes
                    // the string comparison chronological.
                    arrayList.add(new DateTime().withTimeAtStartOfDay().toString(this.dateFormatter));
                    where = "_id IN (SELECT _id FROM stat WHERE ifnull(processing, 0) = 0  AND todt < ? ";
                } else {
                    if (!this.continuous) {
                        limit = "3600";
                    }
                    DateTime now = new DateTime();
                    arrayList.add(now.hourOfDay().roundFloorCopy().toString(this.dateFormatter));
                    where = "_id IN (SELECT _id FROM stat WHERE ifnull(processing, 0) = 0  AND todt < ? ";
                }
                // LIMIT is bound as the last argument, so it is appended after the optional todt
                // bound to keep the placeholder order.
                String selection = where + " ORDER BY _id LIMIT ?)";
                arrayList.add(limit);
                SQLiteDatabase database = DatabaseHelper.getInstance(this.context).getDatabase();
                // The UPDATE claims the oldest unclaimed rows by _id, and its row count tells
                // whether there is anything to send.
                int update = database.update("stat", contentValues, selection, arrayList.toArray(new String[0]));
                if (update > 0) {
                    String[] selectionArgs = new String[]{"" + this.processingId};
                    String query = "SELECT type, fromdt, todt, layoutid, scheduleid, mediaid, engagements, tag FROM stat WHERE processing = ?" + " ORDER BY fromdt ASC";
                    StringBuilder builder = new StringBuilder();
                    builder.append("<log>");
                    try (Cursor rawQuery = database.rawQuery(query, selectionArgs)) {
                        // The append methods read from the current row onward, so the cursor is
                        // moved to the first row here. The try-with-resources block closes the
                        // cursor before submission.
                        rawQuery.moveToFirst();
                        if (statsMode.equalsIgnoreCase("individual")) {
                            appendIndividualStats(builder, rawQuery);
                        } else {
                            appendDailyStats(builder, rawQuery, statsMode.equalsIgnoreCase("daily"));
                        }
                    }
                    builder.append("</log>");
                    AppHelpers.soapClient(this.context).submitStats(builder.toString());
                    // The delete runs only if submitStats returned without throwing. An exception
                    // skips it, and the catch below releases the rows.
                    database.delete("stat", "processing = ?", selectionArgs);
                    StatsUtil.lastCheckTime = new LocalDateTime();
                }
            } catch (Exception e) {
                ErrorReporter.sendLog(new LogEntry(this.context, 1, "XFA:StatsDispatch", "send: " + e.getMessage()), true);
                // Resets this task's claimed rows to processing 0 so that a later run can retry
                // them. A failure here is ignored, since the send error has already been logged.
                try {
                    ContentValues resetValues = new ContentValues();
                    resetValues.put("processing", 0);
                    String resetSelection = "processing = ?";
                    String[] resetArgs = new String[]{"" + this.processingId};
                    DatabaseHelper.getInstance(this.context).getDatabase().update("stat", resetValues, resetSelection, resetArgs);
                } catch (Exception e2) {
                }
            }
        }
    }

    @Override
    public final void run() {
        LocalDateTime backOffUntil = SoapClientBase.clockCheckTime;
        // A null clockCheckTime is treated as a year ago, so sending goes ahead. A time still in
        // the future means the task backs off and only logs.
        if ((backOffUntil == null ? new LocalDateTime().minusYears(1) : backOffUntil).isAfter(new LocalDateTime())) {
            backOffUntil = SoapClientBase.clockCheckTime;
            ErrorReporter.sendLog(new LogEntry(this.context, 2, "XFA:StatsDispatch", "run: XMDS has told us to back-off until " + (backOffUntil == null ? new LocalDateTime().minusYears(1) : backOffUntil).toString(this.dateFormatter)), true);
        } else if (this.continuous) {
            // Continuous mode sends three batches with a 10 second sleep after each, about 30
            // seconds in all. An interrupt during a sleep ends the task early.
            int i = 3;
            while (i > 0) {
                try {
                    sendStats();
                    Thread.sleep(10000);
                    i--;
                } catch (InterruptedException e) {
                    return;
                }
            }
        } else {
            sendStats();
        }
    }
}
