/*
 * Draws three filled dots in a row at the content's vertical center: one at the horizontal center
 * and one on each side, a sixth of the content width away. The listener is notified when a touch
 * is lifted. The static RightCorner flag is shared by every instance. When it equals
 * "changeRightCorner", the next drawing is white and that draw clears the flag. setImage can also
 * put a drawable resource behind the dots.
 */
package com.meltatec.children.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RightCornerView extends View {

    public static String RightCorner = "";

    private OnItemSelectListener listener;

    public RightCornerView(Context context, AttributeSet attrs) {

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
        // 设置线宽和填充样式
        paint.setStrokeWidth(dip2px(1.7f));
        paint.setStyle(Paint.Style.FILL);
        if (RightCorner.equals("changeRightCorner")){
            paint.setColor(Color.WHITE);
            RightCorner="";
        }
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;
        // Example: 60 px of content width gives 10 px between dot centers; integer division drops
        // any remainder.
        int dp = contentWidth/6;

        // Each square is 2 × dip2px(1.7) wide with a corner radius of dip2px(1.7), which is half
        // its side, so it renders as a circle. At density 2 that is a 6 px circle.
        RectF rect = new RectF(paddingLeft + contentWidth / 2 -dip2px(1.7f)-dp , paddingTop + contentHeight / 2-dip2px(1.7f),
                               paddingLeft + contentWidth / 2 +dip2px(1.7f)-dp , paddingTop + contentHeight / 2+dip2px(1.7f));
        RectF rect1 = new RectF(paddingLeft + contentWidth / 2 -dip2px(1.7f) , paddingTop + contentHeight / 2-dip2px(1.7f),
                               paddingLeft + contentWidth / 2 +dip2px(1.7f) , paddingTop + contentHeight / 2+dip2px(1.7f));
        RectF rect2 = new RectF(paddingLeft + contentWidth / 2 -dip2px(1.7f)+dp , paddingTop + contentHeight / 2-dip2px(1.7f),
                               paddingLeft + contentWidth / 2 +dip2px(1.7f)+dp , paddingTop + contentHeight / 2+dip2px(1.7f));
        canvas.drawRoundRect(rect,dip2px(1.7f),dip2px(1.7f),paint);
        canvas.drawRoundRect(rect1,dip2px(1.7f),dip2px(1.7f),paint);
        canvas.drawRoundRect(rect2,dip2px(1.7f),dip2px(1.7f),paint);
    }

    public void setImage(String url){
        // getIdentifier returns 0 when no drawable resource has that name, and getDrawable then
        // throws Resources.NotFoundException.
        int drawableId = getResources().getIdentifier(url, "drawable", getContext().getPackageName());
        setBackground(getResources().getDrawable(drawableId, getContext().getTheme()));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed so that the up event arrives; the listener fires on ACTION_UP
        // only.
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
     * Rounds half up to whole pixels: 1.7 dp at density 2 gives (int)(3.9) = 3.
     */
    private float dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
