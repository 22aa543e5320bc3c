/*
 * Room data-access interface for text widgets keyed by tag. Delete and update match rows by tag,
 * loadAll returns every stored widget, and loadByTag returns the one with that tag.
 */
package com.galrivio.gameppmonitor.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TextDao {
    @Insert
    void insertAll(List<Text> textList);

    @Insert
    void insert(Text text);

    @Delete
    void delete(Text text);

    @Update
    void update(Text text);

    @Query("SELECT * FROM text")
    List<Text> loadAll();

    @Query("SELECT * FROM text WHERE tag=:tag")
    Text loadByTag(String tag);
}
