/*
 * Represents one row of the sync table and moves it between JSON, the database and an ENTRIES
 * message that wraps a JSON array. A row holds a service name, an IP address, a key, a time and a
 * last-accessed value. The JSON keys ipAddress, service_name and last_accessed differ from the
 * column names. commit upserts by service, trimInactive deletes rows by lastaccessed age, and
 * createTable adds the table when a database lacks it.
 */
package app.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;

import lombok.SneakyThrows;

import xmds.ErrorReporter;

import util.ExceptionFormatter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncEntry
{
  public String ipAddress;
  public long lastAccessed;
  public String key;
  public String service;
  public long time;

  /**
   * Only the address is set; service and key stay null and both times 0.
   */
  public SyncEntry(String ipAddress)
  {
    this.ipAddress = ipAddress;
  }

  public SyncEntry(long time, long lastAccessed, String ipAddress, String service, String key)
  {
    this.ipAddress = ipAddress;
    this.service = service;
    this.key = key;
    this.time = time;
    this.lastAccessed = lastAccessed;
  }

  /**
   * SneakyThrows rethrows the JSONException for a missing key without declaring it. A time or
   * last_accessed value that is not numeric throws NumberFormatException.
   */
  @SneakyThrows
  public SyncEntry(JSONObject json)
  {
    this.ipAddress = json.getString("ipAddress");
    this.service = json.getString("service_name");
    this.key = json.getString("key");
    this.time = Long.parseLong(json.getString("time"));
    this.lastAccessed = Long.parseLong(json.getString("last_accessed"));
  }

  /**
   * Keeps list order and builds each element with toJson.
   */
  public static JSONArray toJsonArray(ArrayList<SyncEntry> arrayList)
  {
    JSONArray jsonArray = new JSONArray();
    Iterator<SyncEntry> iterator = arrayList.iterator();
    while (iterator.hasNext())
    {
      SyncEntry syncEntry = iterator.next();
      jsonArray.put(syncEntry.toJson());
    }
    return jsonArray;
  }

  @SneakyThrows
  public static JSONObject toJsonObject(ArrayList<SyncEntry> arrayList) throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("type", "ENTRIES");
    json.put("entries", toJsonArray(arrayList));
    return json;
  }

  public static void trimInactive(Context context)
  {
    try
    {
      SQLiteDatabase database = DatabaseHelper.getInstance(context).getDatabase();
      String[] whereArgs = new String[1];
      // entries not accessed for two days
      whereArgs[0] = ("" + (System.currentTimeMillis() - 172800000L));
      // The cutoff is now minus 172800000 ms, which is 48 hours, so lastaccessed must hold epoch
      // milliseconds. For example, a row accessed 49 hours ago is deleted and one accessed 47
      // hours ago is kept.
      database.delete("sync", "lastaccessed < ?", whereArgs);
      return;
    }
    catch (Exception e)
    {
      // The failure is logged, not thrown, so callers carry on with stale rows.
      ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncEntry", ExceptionFormatter.format(e, new StringBuilder("trimInactive: Cannot trim: "))), true);
    }
  }

  /** Makes the sync table if an older database lacks it. */
  public static void createTable(Context context)
  {
    // Uses the same definition as DatabaseHelper.onCreate.
    DatabaseHelper.getInstance(context).getDatabase().execSQL("CREATE TABLE IF NOT EXISTS sync (_id INTEGER PRIMARY KEY, service TEXT UNIQUE,ipaddress TEXT,key TEXT,time INTEGER,lastaccessed INTEGER )");
  }

  public final void commit(Context context)
  {
    try
    {
      ContentValues contentValues = new ContentValues();
      contentValues.put("ipaddress", this.ipAddress);
      contentValues.put("service", this.service);
      contentValues.put("key", this.key);
      contentValues.put("time", this.time);
      contentValues.put("lastaccessed", this.lastAccessed);
      // Because service is UNIQUE, saving an existing service replaces its row.
      DatabaseHelper.getInstance(context).getWritableDatabase().insertWithOnConflict("sync", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
      return;
    }
    catch (Exception e)
    {
      // Not rethrown, so the caller cannot tell that the save failed.
      ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncEntry", "commit: Cannot save " + this.service + ": " + e.getMessage()), true);
    }
  }

  @SneakyThrows
  public final JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    json.put("ipAddress", this.ipAddress);
    // A null or empty service is written as Unknown, so reading it back gives Unknown rather than
    // empty.
    json.put("service_name", Strings.isNullOrEmpty(this.service) ? "Unknown" : this.service);
    json.put("key", this.key);
    json.put("time", this.time);
    json.put("last_accessed", this.lastAccessed);
    return json;
  }

  @Override
  public final String toString()
  {
    try
    {
      return toJson().toString();
    }
    catch (Exception e)
    {
    }
    // If toJson fails, the text falls back to the IP address alone.
    return this.ipAddress;
  }
}
