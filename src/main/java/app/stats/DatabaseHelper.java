/*
 * Opens one SQLite database at schema version 8 with the stat, log, history, sync and adspaceex
 * tables, and shares it through a lazily built singleton. getInstance keeps one helper per
 * process, and getDatabase caches the writable handle it opens. A fresh file runs onCreate. A
 * version change runs onUpgrade, and downgrades take the same path.
 */
package app.stats;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper
  extends SQLiteOpenHelper
{
  public static DatabaseHelper instance;
  public SQLiteDatabase database;

  public DatabaseHelper(Context context)
  {
    super(context, "XiboForAndroid.db", null, 8);
  }

  /**
   * Synchronized so that concurrent first calls build only one helper. It stores the application
   * context, so the singleton holds no shorter-lived context.
   */
  public static synchronized DatabaseHelper getInstance(Context context)
  {
    if (instance == null)
      instance = new DatabaseHelper(context.getApplicationContext());
    return instance;
  }

  /**
   * Opening can run onCreate or onUpgrade, so caching the handle under the lock makes that happen
   * once.
   */
  public final synchronized SQLiteDatabase getDatabase()
  {
    if (this.database == null)
      this.database = getWritableDatabase();
    return this.database;
  }

  @Override
  public final void onCreate(SQLiteDatabase db)
  {
    // stat and log lack IF NOT EXISTS, so this only succeeds where they are absent, which
    // onUpgrade ensures by dropping them first.
    db.execSQL("CREATE TABLE stat (_id INTEGER PRIMARY KEY,fromdt DATETIME,todt DATETIME,type TEXT,layoutid INTEGER,mediaid TEXT,scheduleid INTEGER,tag TEXT,engagements TEXT,processing INTEGER )");
    db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY, dt DATETIME,cat TEXT,method TEXT,message TEXT,processing INTEGER )");
    db.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY, installdt DATETIME,apklocation TEXT )");
    db.execSQL("CREATE TABLE IF NOT EXISTS sync (_id INTEGER PRIMARY KEY, service TEXT UNIQUE,ipaddress TEXT,key TEXT,time INTEGER,lastaccessed INTEGER )");
    db.execSQL("CREATE TABLE IF NOT EXISTS adspaceex (_id INTEGER PRIMARY KEY, url TEXT,processing INTEGER )");
  }

  @Override
  public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    onUpgrade(db, oldVersion, newVersion);
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    if ((oldVersion == 7) && (newVersion == 8))
    {
      db.execSQL("CREATE TABLE IF NOT EXISTS adspaceex (_id INTEGER PRIMARY KEY, url TEXT,processing INTEGER )");
      return;
    }
    // Any other version change drops four tables and their rows. history is never dropped, and
    // onCreate skips it because it already exists.
    db.execSQL("DROP TABLE IF EXISTS stat");
    db.execSQL("DROP TABLE IF EXISTS log");
    db.execSQL("DROP TABLE IF EXISTS sync");
    db.execSQL("DROP TABLE IF EXISTS adspaceex");
    onCreate(db);
  }
}
