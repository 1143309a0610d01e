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

/**
 * One sync peer, stored in the sync table where service is unique.
 */
public final class SyncEntry
{
  public String ipAddress;
  public long lastAccessed;
  public String key;
  public String service;
  public long time;

  public SyncEntry(String paramString)
  {
    this.ipAddress = paramString;
  }

  public SyncEntry(long paramLong1, long paramLong2, String paramString1, String paramString2, String paramString3)
  {
    this.ipAddress = paramString1;
    this.service = paramString2;
    this.key = paramString3;
    this.time = paramLong1;
    this.lastAccessed = paramLong2;
  }

  /**
   * A missing key is rethrown unchecked. time and last_accessed must parse as longs.
   */
  @SneakyThrows
  public SyncEntry(JSONObject paramJSONObject)
  {
    this.ipAddress = paramJSONObject.getString("ipAddress");
    this.service = paramJSONObject.getString("service_name");
    this.key = paramJSONObject.getString("key");
    this.time = Long.parseLong(paramJSONObject.getString("time"));
    this.lastAccessed = Long.parseLong(paramJSONObject.getString("last_accessed"));
  }

  public static JSONArray toJsonArray(ArrayList<SyncEntry> paramArrayList)
  {
    JSONArray localJSONArray = new JSONArray();
    Iterator localIterator = paramArrayList.iterator();
    while (localIterator.hasNext())
    {
      SyncEntry localSyncEntry = (SyncEntry)localIterator.next();
      localJSONArray.put(localSyncEntry.toJson());
    }
    return localJSONArray;
  }

  @SneakyThrows
  public static JSONObject toJsonObject(ArrayList<SyncEntry> paramArrayList) throws JSONException
  {
    JSONObject localJSONObject = new JSONObject();
    // Wraps the list as an ENTRIES message. An empty list gives an empty array.
    localJSONObject.put("type", "ENTRIES");
    localJSONObject.put("entries", toJsonArray(paramArrayList));
    return localJSONObject;
  }

  /**
   * Errors are logged and not thrown.
   */
  public static void trimInactive(Context paramContext)
  {
    try
    {
      SQLiteDatabase localSQLiteDatabase = DatabaseHelper.getInstance(paramContext).getDatabase();
      String[] arrayOfString = new String[1];
      // entries not accessed for two days
      arrayOfString[0] = ("" + (System.currentTimeMillis() - 172800000L));
      // 172,800,000 = 2 × 24 × 3,600,000 ms, so lastaccessed must hold epoch milliseconds.
      localSQLiteDatabase.delete("sync", "lastaccessed < ?", arrayOfString);
      return;
    }
    catch (Exception localException)
    {
      ErrorReporter.sendLog(new LogEntry(paramContext, "XFA:SyncEntry", ExceptionFormatter.format(localException, new StringBuilder("trimInactive: Cannot trim: "))), true);
    }
  }

  /** Makes the sync table if an older database lacks it. */
  public static void createTable(Context context)
  {
    DatabaseHelper.getInstance(context).getDatabase().execSQL("CREATE TABLE IF NOT EXISTS sync (_id INTEGER PRIMARY KEY, service TEXT UNIQUE,ipaddress TEXT,key TEXT,time INTEGER,lastaccessed INTEGER )");
  }

  public final void commit(Context paramContext)
  {
    try
    {
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("ipaddress", this.ipAddress);
      localContentValues.put("service", this.service);
      localContentValues.put("key", this.key);
      localContentValues.put("time", Long.valueOf(this.time));
      localContentValues.put("lastaccessed", Long.valueOf(this.lastAccessed));
      // 5 is CONFLICT_REPLACE. Because service is UNIQUE, saving an existing service replaces its
      // row.
      DatabaseHelper.getInstance(paramContext).getWritableDatabase().insertWithOnConflict("sync", null, localContentValues, 5);
      return;
    }
    catch (Exception localException)
    {
      ErrorReporter.sendLog(new LogEntry(paramContext, "XFA:SyncEntry", new StringBuilder("commit: Cannot save ").append(this.service).append(": ").append(localException.getMessage()).toString()), true);
    }
  }

  @SneakyThrows
  public final JSONObject toJson()
  {
    JSONObject localJSONObject = new JSONObject();
    localJSONObject.put("ipAddress", this.ipAddress);
    // A null or empty service is sent as Unknown, so a round trip does not restore it.
    localJSONObject.put("service_name", Strings.isNullOrEmpty(this.service) ? "Unknown" : this.service);
    localJSONObject.put("key", this.key);
    localJSONObject.put("time", this.time);
    localJSONObject.put("last_accessed", this.lastAccessed);
    return localJSONObject;
  }

  @Override
  public final String toString()
  {
    try
    {
      String str = toJson().toString();
      return str;
    }
    catch (Exception localException)
    {
    }
    // Falls back to the bare address if building the JSON fails.
    return this.ipAddress;
  }
}
