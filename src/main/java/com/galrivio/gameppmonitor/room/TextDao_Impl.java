/*
 * Persists Text rows (tag, size, color, x, y) through Room, implementing TextDao. Three statement
 * adapters are built once in the constructor and turn a Text into bound SQL for insert, delete and
 * update. Each write method wraps its adapter call in its own transaction on the shared
 * RoomDatabase. The two read methods run a SELECT, map cursor columns by name into new Text
 * objects, and always close the cursor and release the pooled query. Delete, update and loadByTag
 * all match rows by tag, so the tag serves as the row's identity.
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
public final class TextDao_Impl implements TextDao {
  /**
   * Database shared by every adapter and query; all transactions in this class begin and end on
   * it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Text> __insertionAdapterOfText;

  private final EntityDeletionOrUpdateAdapter<Text> __deletionAdapterOfText;

  private final EntityDeletionOrUpdateAdapter<Text> __updateAdapterOfText;

  public TextDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter binds the five columns in the order of the VALUES list; OR ABORT makes a
    // constraint conflict throw and undo the statement.
    this.__insertionAdapterOfText = new EntityInsertionAdapter<Text>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `Text` (`tag`,`size`,`color`,`x`,`y`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Text value) {
        // A null tag is bound as SQL NULL instead of being passed to bindString; placeholder
        // indexes start at 1.
        if (value.tag == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.tag);
        }
        // The float fields size, x and y are bound as doubles and the int color as a long, the
        // widest SQLite binding types.
        stmt.bindDouble(2, value.size);
        stmt.bindLong(3, value.color);
        stmt.bindDouble(4, value.x);
        stmt.bindDouble(5, value.y);
      }
    };
    // Delete adapter binds only the tag, so a row with that tag is removed whatever the other
    // fields hold.
    this.__deletionAdapterOfText = new EntityDeletionOrUpdateAdapter<Text>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Text` WHERE `tag` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Text value) {
        if (value.tag == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.tag);
        }
      }
    };
    this.__updateAdapterOfText = new EntityDeletionOrUpdateAdapter<Text>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Text` SET `tag` = ?,`size` = ?,`color` = ?,`x` = ?,`y` = ? WHERE `tag` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Text value) {
        if (value.tag == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.tag);
        }
        stmt.bindDouble(2, value.size);
        stmt.bindLong(3, value.color);
        stmt.bindDouble(4, value.x);
        stmt.bindDouble(5, value.y);
        // Slot 6 feeds the WHERE clause with the same tag as slot 1, so an update rewrites the row
        // found by the object's current tag and cannot move a row to a new tag.
        if (value.tag == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.tag);
        }
      }
    };
  }

  @Override
  public void insertAll(List<Text> textList) {
    __db.assertNotSuspendingTransaction();
    // Begin, mark successful, then end in finally: if the adapter throws, setTransactionSuccessful
    // is skipped and endTransaction rolls back, so a failing list leaves none of its rows
    // inserted.
    __db.beginTransaction();
    try {
      __insertionAdapterOfText.insert(textList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(Text text) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfText.insert(text);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Text text) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the DELETE for this one object; if no row has the tag, nothing changes and no
      // error is raised.
      __deletionAdapterOfText.handle(text);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Text text) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfText.handle(text);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Text> loadAll() {
    // The query has no arguments, so the statement is acquired with zero bind slots.
    final String _sql = "SELECT * FROM text";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      // The list is presized to the row count; an empty table yields an empty list, never null.
      final List<Text> _result = new ArrayList<Text>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Text _item;
        _item = new Text();
        _item.tag = _cursor.getString(_cursorIndexOfTag);
        _item.size = _cursor.getFloat(_cursorIndexOfSize);
        _item.color = _cursor.getInt(_cursorIndexOfColor);
        _item.x = _cursor.getFloat(_cursorIndexOfX);
        _item.y = _cursor.getFloat(_cursorIndexOfY);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released back to Room's pool even when mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Text loadByTag(String tag) {
    final String _sql = "SELECT * FROM text WHERE tag=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // With a null tag the query compares tag = NULL, which SQL never treats as true, so the call
    // returns null.
    if (tag == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, tag);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      final Text _result;
      // Only the first matching row is read; with no match the method returns null rather than
      // throwing.
      if(_cursor.moveToFirst()) {
        _result = new Text();
        _result.tag = _cursor.getString(_cursorIndexOfTag);
        _result.size = _cursor.getFloat(_cursorIndexOfSize);
        _result.color = _cursor.getInt(_cursorIndexOfColor);
        _result.x = _cursor.getFloat(_cursorIndexOfX);
        _result.y = _cursor.getFloat(_cursorIndexOfY);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
