/*
 * Shows an array of color resource IDs as tinted swatches in a RecyclerView and tracks one checked
 * position, which is drawn with a stroke background. A click moves the check, redraws every item
 * and passes the clicked resource ID to the listener. setData preselects the first entry whose
 * resolved color equals the stored default, so setDefaultColor must be called before setData to
 * have any effect.
 */
package com.galrivio.gameppmonitor.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrivio.gameppmonitor.R;

public class ColorGridAdapter extends RecyclerView.Adapter<ColorGridAdapter.ColorGridHolder> {
    /**
     * Holds color resource IDs, not resolved colors; it starts empty, so getItemCount is 0 before
     * setData.
     */
    private  int [] mData = new int[0];
    private int mDefaultColor ;
    private Context mContext;
    private ColorGridView.OnColorChangedListener mListener;


    /**
     * Index of the highlighted swatch; it keeps 0 or its last value when setData finds no match.
     */
    private int mCheckedPosition = 0;

    public ColorGridAdapter(Context context) {
        mContext = context;
    }


    class ColorGridHolder extends RecyclerView.ViewHolder {
        public ImageView image;


        public ColorGridHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ivColorGrid);
        }
    }

    @NonNull
    @Override
    public ColorGridHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_color_grid, null);
        return new ColorGridHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorGridHolder holder, final int position) {
        if (position==mCheckedPosition){
            holder.image.setBackgroundResource(R.drawable.shape_stroke);
        }else {
            holder.image.setBackground(null);
        }
        // Each ID is resolved through the context to a color and applied as a tint, so the swatch
        // image takes that color.
        holder.image.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, mData[position])));


        holder.image.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mCheckedPosition=position;
                // A full refresh is needed so the previously checked item loses its stroke, not
                // only so the new one gains it.
                notifyDataSetChanged();
                if (mListener!=null)
                    mListener.onColorChanged(mData[position]);
            }
        });

    }

    public void setData(int[] data) {
        // Example: a default that resolves to white and data resolving to red, white and blue give
        // checked position 1.
        for (int i = 0; i < data.length; i++) {
            if(ContextCompat.getColor(mContext, data[i])==mDefaultColor){
                mCheckedPosition=i;
                break;
            }
        }
        mData = data;
    }

    public void setDefaultColor(int color) {
        mDefaultColor=color;
    }

    public void setListener(ColorGridView.OnColorChangedListener listener) {
        mListener = listener;
    }


    @Override
    public int getItemCount() {
        return mData.length;
    }
}
