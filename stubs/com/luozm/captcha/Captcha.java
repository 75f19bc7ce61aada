/*
 * Stand-in for the slider captcha view (com.luozm.captcha, not served on Maven Central): a picture
 * with a gap at a random place and a slider that moves the missing piece along. On release the
 * piece's offset is checked against the gap: a match calls onAccess with the time the drag took, a
 * miss counts a failure and calls onFailed, and the failure that reaches maxFailedCount calls
 * onMaxFailed and locks the slider. The text each callback returns is shown under the slider.
 * The picture comes from android:src in the layout or from setBitmap.
 */
package com.luozm.captcha;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Random;

public class Captcha extends LinearLayout {

    public interface CaptchaListener {
        String onAccess(long time);

        String onFailed(int failCount);

        String onMaxFailed();
    }

    private static final int SLIDER_MAX = 1000;
    private static final float PIECE = 0.16f;

    private final Random random = new Random();
    private final Puzzle puzzle;
    private final SeekBar slider;
    private final TextView status;
    private Bitmap bitmap;
    private CaptchaListener listener;
    private int maxFailedCount = 3;
    private int failed;
    /** Left edges of the gap and of the piece, as parts of the room the piece can move in. */
    private float target;
    private float offset;
    private long dragStart;

    public Captcha(Context context) {
        this(context, null);
    }

    public Captcha(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
            Drawable src = a.getDrawable(0);
            a.recycle();
            if (src instanceof BitmapDrawable) bitmap = ((BitmapDrawable) src).getBitmap();
        }
        puzzle = new Puzzle(context);
        addView(puzzle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        slider = new SeekBar(context);
        slider.setMax(SLIDER_MAX);
        addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        status = new TextView(context);
        status.setGravity(Gravity.CENTER);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                offset = (float) progress / SLIDER_MAX;
                puzzle.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragStart = SystemClock.uptimeMillis();
                status.setText("");
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                check();
            }
        });
        newTarget();
    }

    public void setCaptchaListener(CaptchaListener listener) {
        this.listener = listener;
    }

    public int getMaxFailedCount() {
        return maxFailedCount;
    }

    public void setMaxFailedCount(int maxFailedCount) {
        this.maxFailedCount = maxFailedCount;
    }

    public void setBitmap(int resId) {
        bitmap = BitmapFactory.decodeResource(getResources(), resId);
        puzzle.requestLayout();
        puzzle.invalidate();
    }

    /** A new gap and the piece back at the start; clearFailed also forgets the failures. */
    public void reset(boolean clearFailed) {
        if (clearFailed) failed = 0;
        newTarget();
        slider.setProgress(0);
        slider.setEnabled(failed < maxFailedCount);
        status.setText("");
    }

    private void newTarget() {
        target = 0.3f + random.nextFloat() * 0.65f;
        offset = 0;
        puzzle.invalidate();
    }

    /** Allowed miss, in the same units as target and offset: 8 dp of the room, at least 2.5 %. */
    private float tolerance() {
        float room = puzzle.getWidth() * (1 - PIECE);
        float dp8 = 8 * getResources().getDisplayMetrics().density;
        return room > 0 ? Math.max(0.025f, dp8 / room) : 0.025f;
    }

    private void check() {
        if (!slider.isEnabled()) return;
        String text;
        slider.setEnabled(false);
        if (Math.abs(offset - target) <= tolerance()) {
            long time = SystemClock.uptimeMillis() - dragStart;
            text = listener == null ? null : listener.onAccess(time);
        } else {
            failed++;
            if (failed >= maxFailedCount) {
                text = listener == null ? null : listener.onMaxFailed();
            } else {
                slider.setProgress(0);
                slider.setEnabled(true);
                text = listener == null ? null : listener.onFailed(failed);
            }
        }
        status.setText(text);
    }

    /** The picture with the gap and the piece the slider moves. */
    private class Puzzle extends View {
        private final Paint gap = new Paint();
        private final Paint edge = new Paint();

        Puzzle(Context context) {
            super(context);
            gap.setColor(Color.argb(160, 0, 0, 0));
            edge.setColor(Color.WHITE);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(3);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int w = MeasureSpec.getSize(widthSpec);
            int h = bitmap != null ? w * bitmap.getHeight() / Math.max(1, bitmap.getWidth()) : w / 2;
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w == 0 || h == 0) return;
            Rect all = new Rect(0, 0, w, h);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, all, null);
            } else {
                canvas.drawColor(Color.rgb(0x9e, 0xc5, 0xe8));
            }
            float side = Math.min(w * PIECE, h * 0.8f);
            float room = w - side;
            float top = (h - side) / 2;
            RectF hole = new RectF(target * room, top, target * room + side, top + side);
            RectF piece = new RectF(offset * room, top, offset * room + side, top + side);
            if (bitmap != null) {
                float sx = (float) bitmap.getWidth() / w;
                float sy = (float) bitmap.getHeight() / h;
                Rect from = new Rect(Math.round(hole.left * sx), Math.round(hole.top * sy),
                        Math.round(hole.right * sx), Math.round(hole.bottom * sy));
                canvas.drawRect(hole, gap);
                canvas.drawBitmap(bitmap, from, piece, null);
            } else {
                canvas.drawRect(hole, gap);
                Paint fill = new Paint();
                fill.setColor(Color.rgb(0xf0, 0xa0, 0x30));
                canvas.drawRect(piece, fill);
            }
            canvas.drawRect(piece, edge);
        }
    }
}
