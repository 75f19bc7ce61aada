/*
 * Draws a left-pointing chevron: two 1.5 dp round-capped lines meet at a point 4 dp left of the
 * content center. Each finger lift is reported to a listener. The public static rbg flag is shared
 * by every instance. When it equals "change", the next drawing is white and that draw clears the
 * flag, so the following redraw is black again.
 */
package com.meltatec.children.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CrowView extends View {
    public static String rbg = "";

    private OnItemSelectListener listener;

    public CrowView(Context context, AttributeSet attrs) {

        super(context, attrs);


    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint=new Paint();
        paint.setColor(Color.BLACK);
        // 设置线条宽度和端点样式
        paint.setStrokeWidth(dip2px(1.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (rbg.equals("change")){
            paint.setColor(Color.WHITE);
            rbg="";
        }
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // drawLines reads these eight values as two segments, each made of two points, and both
        // start at (cx - 4dp, cy). Example at density 2 in a 100x100 view without padding: the
        // segments are (42,50)-(58,34) and (42,50)-(58,66).
        float[] points = {paddingLeft + contentWidth / 2 -dip2px(4) , paddingTop + contentHeight / 2,
                          paddingLeft + contentWidth / 2 + dip2px(4), paddingTop + contentHeight / 2 - dip2px(8),
                          paddingLeft + contentWidth / 2 -dip2px(4) , paddingTop + contentHeight / 2 ,
                          paddingLeft + contentWidth / 2 + dip2px(4), paddingTop + contentHeight / 2 + dip2px(8)};

        canvas.drawLines(points, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the whole gesture coming to this view. Only
        // ACTION_UP fires the listener, wherever the finger is lifted.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onItemSelect();
                }
                break;
        }
        return true;
    }




    public interface OnItemSelectListener {
        void onItemSelect();
    }
    /**
     * Rounds half up to whole pixels: 1.5 dp at density 2 gives (int)(3.5) = 3.
     */
    private float dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
