package com.galrivio.gameppmonitor.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The dashboard's layout: its icon and text widgets.
 */
@Database(entities = {Icon.class, Text.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract IconDao iconDao();

    public abstract TextDao textDao();
}
