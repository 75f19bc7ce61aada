/*
 * Fills a bar from the left edge in proportion to a percentage, using a paint that starts out red.
 * onSizeChanged records the size that onDraw reads. setProgress redraws at once, but setColor
 * shows only at the next redraw.
 */
package com.meltatec.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private var mWidth = 0
    private var progress = 0
    private var mHeight = 0
    private var mPaint: Paint? = null

    init {
        mPaint = Paint()
        mPaint!!.isDither = true
        mPaint!!.isAntiAlias = true
        mPaint!!.strokeWidth = 10f
        mPaint!!.color = Color.RED
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w
        mHeight = h
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas) {
        // Integer math, multiplying before dividing: width 300 and progress 40 give 12000 / 100 =
        // 120 px.
        canvas.drawRect(0f, 0f, (mWidth * progress / 100).toFloat(), mHeight.toFloat(), mPaint!!)
        super.onDraw(canvas)
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    fun setColor(color: Int) {
        mPaint!!.color = color
    }

}
