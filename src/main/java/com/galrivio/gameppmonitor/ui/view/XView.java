/*
 * Base overlay container that the user can drag across the screen while it is editable, drawing a
 * thin border around itself in that mode. Touch events feed raw screen-coordinate deltas into
 * setPosition. setPosition clamps the new position to the display size read at construction and
 * notifies the change listener. Subclasses reuse the color field and that listener.
 */
package com.galrivio.gameppmonitor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.galrivio.gameppmonitor.R;

public class XView extends ConstraintLayout implements View.OnTouchListener{
    private final String TAG="XView";
    private boolean editable=false;
    /**
     * Color captured at construction for the edit border; later setColor calls do not change it.
     */
    private int defaultColor ;
    private int lastAction;
    /**
     * Last raw touch coordinates, used to turn each move event into a delta.
     */
    float lastX;
    float lastY;
    /**
     * Total movement since the last ACTION_DOWN.
     */
    private float mMoveX;
    private float mMoveY;
    private Paint mPaint;
    /**
     * Display size in pixels, read once in the constructor; position clamping uses these values,
     * not the parent's size.
     */
    private int screenWidth ;
    private int screenHeight ;
    /**
     * Field initializers run after the superclass constructor, so getContext is already available
     * here.
     */
    int color = ContextCompat.getColor(getContext(), R.color.colorTextWhite);

    public interface OnChangedListener{
        void onChanged(XView view);
    }
    protected OnChangedListener movedListener;
    public void setMovedListener(OnChangedListener l){
        movedListener=l;
    }

    public XView(Context context) {
        this(context, null);
    }

    public XView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        defaultColor=color;
        setOnTouchListener(this);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
         screenHeight = outMetrics.heightPixels;
         mPaint = new Paint() ;
    }

    public void setCenter(){
        // measure(0,0) passes UNSPECIFIED specs so the view reports its natural size; on a
        // 1080-pixel-wide screen, a 200-pixel-wide view gets x = 440.
        measure(0,0);
        this.setX((screenWidth-this.getMeasuredWidth())/2f);
        this.setY((screenHeight-this.getMeasuredHeight())/2f);
    }


    public void setColor(int c) {
        this.color = c;
        invalidate();
    }

    public int getColor() {
        return this.color;
    }


    /***
     * 设置控件移动
     * @param mMoveX
     * @param mMoveY
     */
    public void setPosition(float mMoveX, float mMoveY) {
        // Moves are ignored unless editing is on, so a non-editable view never moves or notifies.
        if(!editable)
            return;
        int mHeight = this.getMeasuredHeight();
        int mWidth = this.getMeasuredWidth();
        float newx=getX()+mMoveX;
        float newy=getY()+mMoveY;

        /*****防止移出界*****/
        if (newx < 0) {
            newx = 0;
        }
        if (newy < 0) {
            newy = 0;
        }
        // Example: with screen width 1080 and view width 200, a newx of 950 passes the edge and is
        // clamped to 880.
        if (newx + mWidth > screenWidth) {
            newx = screenWidth - mWidth;
        }
        if (newy + mHeight > screenHeight) {
            newy =screenHeight - mHeight;
        }
        setX(newx);
        setY(newy);
        if (movedListener!=null)
            movedListener.onChanged(this);
        Log.d(TAG, "x="+newx+" y="+newy);
    }
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The border is drawn after the children so it sits on top, inset 2 pixels to keep the
        // stroke inside the bounds.
        if(editable){
            mPaint.setColor(defaultColor) ;
            mPaint.setAntiAlias(true) ;
            mPaint .setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2);
            canvas.drawRect(2, 2, this.getWidth() - 2, this.getHeight() - 2,
                    mPaint);
        }

    }

    public void setEditable(boolean b) {
        editable=b;
        invalidate();
    }
    public boolean isEditable(){
       return editable;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "onTouchEvent: ACTION_DOWN");
                // Raw coordinates are screen-based, so deltas stay correct while the view itself
                // moves under the finger.
                lastX = event.getRawX();
                lastY = event.getRawY();
                mMoveX = 0;
                mMoveY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float movedX = event.getRawX() - lastX;
                float movedY = event.getRawY() - lastY;
                lastX = event.getRawX();
                lastY = event.getRawY();
                mMoveX = mMoveX + movedX;
                mMoveY = mMoveY + movedY;
                Log.d(TAG, "onTouchEvent: ACTION_MOVE, X="+movedX + " Y=" +movedY);
                // Each move applies only the delta since the previous event, not the running
                // total, because setPosition adds it to the current X and Y.
                setPosition(movedX, movedY);
                break;
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "onTouchEvent: ACTION_UP");
                if (lastAction != MotionEvent.ACTION_DOWN) {
                    if (mMoveX == 0) {
                    }

                }
                break;
        }
        lastAction = event.getAction();
        // Returning false leaves the event unconsumed, so it still reaches the view's own touch
        // handling.
        return false;
    }

}
