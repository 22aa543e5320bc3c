/*
 * Implements IconDao over the Icon table. The constructor builds one adapter each for insert,
 * delete and update. Every write method runs its adapter inside a transaction that commits only if
 * setTransactionSuccessful is reached. Both loads share query, which maps each cursor row back
 * into a new Icon.
 */
package com.galrivio.gameppmonitor.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class IconDao_Impl implements IconDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Icon> __insertionAdapterOfIcon;

  private final EntityDeletionOrUpdateAdapter<Icon> __deletionAdapterOfIcon;

  private final EntityDeletionOrUpdateAdapter<Icon> __updateAdapterOfIcon;

  public IconDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIcon = new EntityInsertionAdapter<Icon>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes an insert with an already stored tag fail with a constraint error instead
        // of replacing the row. In insertAll, that failure rolls back the whole batch.
        return "INSERT OR ABORT INTO `Icon` (`tag`,`resId`,`srcPath`,`scale`,`x`,`y`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Icon value) {
        bindIcon(stmt, value);
      }
    };
    this.__deletionAdapterOfIcon = new EntityDeletionOrUpdateAdapter<Icon>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Icon` WHERE `tag` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Icon value) {
        // Only the key is bound, so the other fields of the passed Icon are ignored, and a tag
        // with no row deletes nothing.
        stmt.bindString(1, value.tag);
      }
    };
    this.__updateAdapterOfIcon = new EntityDeletionOrUpdateAdapter<Icon>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 to 6 come from bindIcon and 7 repeats the tag for WHERE. The key is
        // therefore set to itself and only the other columns change.
        return "UPDATE OR ABORT `Icon` SET `tag` = ?,`resId` = ?,`srcPath` = ?,`scale` = ?,`x` = ?,`y` = ? WHERE `tag` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Icon value) {
        bindIcon(stmt, value);
        stmt.bindString(7, value.tag);
      }
    };
  }

  /**
   * Binds parameters in the table's column order. srcPath is the only field that may be null, so
   * it alone needs bindNull.
   */
  private static void bindIcon(SupportSQLiteStatement stmt, Icon value) {
    stmt.bindString(1, value.tag);
    stmt.bindLong(2, value.resId);
    if (value.srcPath == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.srcPath);
    }
    stmt.bindDouble(4, value.scale);
    stmt.bindDouble(5, value.x);
    stmt.bindDouble(6, value.y);
  }

  @Override
  public void insertAll(List<Icon> iconList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfIcon.insert(iconList);
      __db.setTransactionSuccessful();
    } finally {
      // Without the success mark, as when the insert throws, this rolls the insert back.
      __db.endTransaction();
    }
  }

  @Override
  public void insert(Icon icon) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfIcon.insert(icon);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Icon icon) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfIcon.handle(icon);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Icon icon) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfIcon.handle(icon);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Icon> loadAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM icon", 0);
    return query(_statement);
  }

  @Override
  public Icon loadByTag(String tag) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM icon WHERE tag=?", 1);
    // A null tag binds SQL NULL, and tag=NULL matches no row, so the result is null.
    if (tag == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, tag);
    }
    final List<Icon> _result = query(_statement);
    // tag is the primary key, so the list holds zero or one icon, and an empty list becomes null.
    return _result.isEmpty() ? null : _result.get(0);
  }

  private List<Icon> query(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by name once, before the loop. A missing column throws instead of
      // reading the wrong field.
      final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
      final int _cursorIndexOfResId = CursorUtil.getColumnIndexOrThrow(_cursor, "resId");
      final int _cursorIndexOfSrcPath = CursorUtil.getColumnIndexOrThrow(_cursor, "srcPath");
      final int _cursorIndexOfScale = CursorUtil.getColumnIndexOrThrow(_cursor, "scale");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      final List<Icon> _result = new ArrayList<Icon>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Icon _item = new Icon();
        _item.tag = _cursor.getString(_cursorIndexOfTag);
        _item.resId = _cursor.getInt(_cursorIndexOfResId);
        _item.srcPath = _cursor.getString(_cursorIndexOfSrcPath);
        _item.scale = _cursor.getFloat(_cursorIndexOfScale);
        _item.x = _cursor.getFloat(_cursorIndexOfX);
        _item.y = _cursor.getFloat(_cursorIndexOfY);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement is returned to Room's query pool even when mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
