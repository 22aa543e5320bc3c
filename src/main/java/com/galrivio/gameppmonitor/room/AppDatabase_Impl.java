/*
 * Supplies the concrete database behind AppDatabase. createOpenHelper gives SQLite's open helper a
 * delegate that creates or drops the two tables and runs registered callbacks,
 * createInvalidationTracker watches Icon and Text, and each DAO getter lazily creates one shared
 * instance bound to this database.
 */
package com.galrivio.gameppmonitor.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * What Room's processor would generate for AppDatabase; Room.databaseBuilder finds it by name.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile, so the unlocked fast-path read in iconDao sees a DAO that another thread has fully
   * published.
   */
  private volatile IconDao _iconDao;

  private volatile TextDao _textDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration,
        new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Columns mirror the Icon fields: tag is the NOT NULL primary key, srcPath is the table's
        // only nullable column, and the float fields are stored as REAL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Icon` (`tag` TEXT NOT NULL, `resId` INTEGER NOT NULL, `srcPath` TEXT, `scale` REAL NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, PRIMARY KEY(`tag`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Text` (`tag` TEXT NOT NULL, `size` REAL NOT NULL, `color` INTEGER NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, PRIMARY KEY(`tag`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'gameppmonitor-v1')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Icon`");
        _db.execSQL("DROP TABLE IF EXISTS `Text`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int i = 0; i < mCallbacks.size(); i++) mCallbacks.get(i).onCreate(_db);
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker is set up before any registered
        // callback runs.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int i = 0; i < mCallbacks.size(); i++) mCallbacks.get(i).onOpen(_db);
        }
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "gameppmonitor-v1", "gameppmonitor-v1");
    return configuration.sqliteOpenHelperFactory.create(
        SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name).callback(_openCallback).build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no views or shadow tables, so both maps are empty and only changes to Icon and
    // Text are reported.
    return new InvalidationTracker(this, new HashMap<String, String>(0),
        new HashMap<String, Set<String>>(0), "Icon", "Text");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the deletes, checkpoint and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Icon`");
      _db.execSQL("DELETE FROM `Text`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // These run after endTransaction because SQLite refuses VACUUM inside a transaction. The
      // inTransaction check skips VACUUM when an outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) _db.execSQL("VACUUM");
    }
  }

  @Override
  public IconDao iconDao() {
    // Double-checked locking: the unlocked read returns a cached DAO, and the re-check under the
    // lock stops two threads from each creating one.
    if (_iconDao != null) return _iconDao;
    synchronized (this) {
      if (_iconDao == null) _iconDao = new IconDao_Impl(this);
      return _iconDao;
    }
  }

  @Override
  public TextDao textDao() {
    if (_textDao != null) return _textDao;
    synchronized (this) {
      if (_textDao == null) _textDao = new TextDao_Impl(this);
      return _textDao;
    }
  }
}
