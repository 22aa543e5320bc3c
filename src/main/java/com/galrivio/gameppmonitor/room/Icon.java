package com.galrivio.gameppmonitor.room;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An icon widget: its drawable (or image path), scale, and position as fractions of the screen.
 */
@Entity
public class Icon {
    @PrimaryKey
    @NonNull
    public String tag = "";
    public int resId;
    public String srcPath;
    // A new icon widget's scale until it is first stored, as XImageView starts.
    public float scale = 0.4f;
    public float x;
    public float y;
}
