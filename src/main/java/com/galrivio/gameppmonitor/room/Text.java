package com.galrivio.gameppmonitor.room;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A text widget, tagged with its data key: size in sp, colour, and position as fractions of the
 * screen.
 */
@Entity
public class Text {
    @PrimaryKey
    @NonNull
    public String tag = "";
    public float size;
    public int color;
    public float x;
    public float y;
}
