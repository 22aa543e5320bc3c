/*
 * XView that shows one bitmap, loaded from a file path or a resource, at a fraction of its natural
 * size. Loading records the source and the bitmap's pixel dimensions, then reapplies the current
 * scale. Applying the scale sizes the inner ImageView's layout params and notifies the change
 * listener inherited from XView.
 */
package com.galrivio.gameppmonitor.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrivio.gameppmonitor.R;

public class XImageView extends XView implements  View.OnTouchListener{
    private ImageView mImageView;

    public String mImagePath;
    public int mResId;
    private int bitmapHeight;
    private int bitmapWidth;
    /**
     * Fraction of the bitmap size used for the view; it is 0.4 until setScale changes it.
     */
    private float scale=0.4f;

    public XImageView(Context context) {
        this(context, null);
    }

    public XImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addView(LayoutInflater.from(context).inflate(R.layout.ximageview_layout, null));
        mImageView = findViewById(R.id.ivXImageView);
    }
    public ImageView getImageView() {
        return mImageView;
    }

    //imagePath 是本地图片的路径
    public void setImage(String imagePath) {
        this.mImagePath = imagePath;
        // The path is stored before decoding, so it is kept even when decoding fails and the view
        // keeps its previous image.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (null == bitmap) {
            return;
        }
        mImageView.setImageBitmap(bitmap);
        computeImageSize(bitmap);
        setScale(scale);
    }

    public void setImageResource(int resId) {
        this.mResId = resId;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        if (null == bitmap) {
            return;
        }
        mImageView.setImageBitmap(bitmap);
        computeImageSize(bitmap);
        setScale(scale);
    }

    private void computeImageSize(Bitmap bitmap) {
        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();
    }


    public void setColor(int color){
        super.setColor(color);
    }

    /**
     * Example: a 500 by 300 bitmap at scale 0.4 gives a 200 by 120 view; the int cast truncates
     * fractions, and before any image loads both sides become 0.
     */
    public void setScale(float s){
        scale=s;
        ViewGroup.LayoutParams params = mImageView.getLayoutParams();
        params.height = (int)(bitmapHeight * s);
        params.width = (int)(bitmapWidth *s);
        mImageView.setLayoutParams(params);
        if (movedListener!=null)
            movedListener.onChanged(this);

    }
    public float getScale(){
        return scale;
    }



}
