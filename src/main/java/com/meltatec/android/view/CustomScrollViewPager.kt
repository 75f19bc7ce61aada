package com.meltatec.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * viewpager是否继续滚动,可经过控制xml来控制不同界面
 */
class CustomScrollViewPager : ViewPager {
    //是否可以滚动
    private var scrollable = false

    /**
     * 设置是否滚动
     *
     * @param scrollable 是否可滚动
     */
    fun setScrollable(scrollable: Boolean) {
        this.scrollable = scrollable
    }

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * While scrollable is false, the pager claims no touches and children receive them; otherwise
     * ViewPager decides.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean { //拦截事件
        return scrollable && super.onInterceptTouchEvent(ev)
    }

    /**
     * While scrollable, the event goes to ViewPager's paging logic.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollable && super.onTouchEvent(ev)
    }
}
