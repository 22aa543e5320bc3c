/*
 * Room data-access interface for icon widgets. Inserts, deletes and updates match rows by the tag
 * primary key, and loadByTag returns at most one icon, or null.
 */
package com.galrivio.gameppmonitor.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface IconDao {
    @Insert
    void insertAll(List<Icon> iconList);

    @Insert
    void insert(Icon icon);

    @Delete
    void delete(Icon icon);

    @Update
    void update(Icon icon);

    @Query("SELECT * FROM icon")
    List<Icon> loadAll();

    @Query("SELECT * FROM icon WHERE tag=:tag")
    Icon loadByTag(String tag);
}
