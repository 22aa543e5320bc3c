/*
 * RecyclerView that lays out color swatches four per row. It hands data, the default color and the
 * listener straight to a ColorGridAdapter that it creates in its constructor.
 */
package com.galrivio.gameppmonitor.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

//颜色选择  Color Grid View
public class ColorGridView extends RecyclerView {

    private static final int SPAN_COUNT = 4; // 每行显示的列数
    private ColorGridAdapter adapter;
    /**
     * Receives the value the adapter stores for the clicked swatch, which is the color resource ID
     * passed to setData.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public ColorGridView(@NonNull Context context) {
        this(context, null);
    }

    public ColorGridView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ColorGridView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 设置布局管理器
        setLayoutManager(new GridLayoutManager(context, SPAN_COUNT));

        // 创建 Adapter，并设置给 RecyclerView
        adapter = new ColorGridAdapter(context);
        setAdapter(adapter);
    }
    /**
     * Call order matters: call setDefaultColor before setData, because the adapter picks the
     * preselected swatch while storing the data.
     */
    public void setData(int[] data) {
        adapter.setData(data);
    }
    public void setDefaultColor(int color) {
        adapter.setDefaultColor(color);
    }
    public void setOnColorChangedListener(OnColorChangedListener listener) {
        adapter.setListener(listener);
    }

}
