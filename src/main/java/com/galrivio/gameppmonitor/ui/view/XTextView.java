/*
 * XView holding a single TextView whose text, size in sp and color are set through this class.
 * setColor updates both the color stored by XView and the text color, so getColor and getTextColor
 * agree after it.
 */
package com.galrivio.gameppmonitor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galrivio.gameppmonitor.R;
import com.galrivio.gameppmonitor.util.DimenUtil;

public class XTextView extends XView implements View.OnTouchListener {
    private final String TAG="XTextView";
    private TextView tvContent;


    public XTextView(Context context) {
        this(context, null);
    }

    public XTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addView(LayoutInflater.from(context).inflate(R.layout.xtextview_layout, null));
        tvContent = findViewById(R.id.tvXTextView);

    }

    public void setText(String str){
        tvContent.setText(str);
    }
    public void setTextSize(int size){
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
    }
    public void setColor(int color){
        super.setColor(color);
        tvContent.setTextColor(color);
    }
    public int getTextColor(){
        return tvContent.getCurrentTextColor();
    }
    /**
     * TextView reports its size in pixels; the value is passed through DimenUtil.px2sp for
     * callers, matching the sp unit that setTextSize takes.
     */
    public float getTextSize(){
        return DimenUtil.px2sp( getContext(),tvContent.getTextSize());
    }

}
