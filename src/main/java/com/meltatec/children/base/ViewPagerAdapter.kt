/*
 * Pager adapter over a fixed list of prebuilt views. Each page's view is added to the container
 * when it is shown and removed when it is destroyed.
 */
package com.meltatec.children.base

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class ViewPagerAdapter(
    view: List<View>,
    context: Context
) :
    PagerAdapter() {

    var view: List<View>? = view
    var context: Context? = context

    /**
     * Returns the view itself as the page key, which isViewFromObject then matches by equality.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(view!!.get(position))
        return view!!.get(position)
    }

    override fun isViewFromObject(view: View, objects: Any): Boolean {
        return view == objects
    }

    override fun getCount(): Int {
        return view!!.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val vp = container as ViewPager
        vp.removeView(view!!.get(position))
    }
}
