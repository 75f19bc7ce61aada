/*
 * Builds one guide_page per drawable in pictures, each with its image and a button, and hands the
 * list to ViewPagerAdapter on the CustomScrollViewPager.
 */
package com.meltatec.children.activity

import android.widget.Button
import android.widget.ImageView

import com.meltatec.android.view.CustomScrollViewPager
import com.meltatec.children.R
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.base.ViewPagerAdapter
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.IntentUtils
import com.meltatec.children.utils.SPStaticUtils

/**
 * First-run guide, opened by StartActivity while START_ISFIRST is true. Its button steps through the
 * pages; the last page's button ends the guide for good and opens LoginActivity.
 */
class GuideActivity : BaseActivity() {
    private val pictures = intArrayOf(R.drawable.logo, R.drawable.im_logoslogan)

    override fun setLayoutId(): Int {
        return R.layout.activity_guide
    }

    override fun initData() {
    }

    override fun initView() {
        val pager = findViewById<CustomScrollViewPager>(R.id.vp_guide)
        // The index picks the button. With these two pictures, page 0 gets a next button that
        // moves the pager to item 1, and page 1 gets the start button.
        val pages = pictures.mapIndexed { i, picture ->
            val page = layoutInflater.inflate(R.layout.guide_page, pager, false)
            page.findViewById<ImageView>(R.id.iv_guide).setImageResource(picture)
            val button = page.findViewById<Button>(R.id.bt_guide)
            if (i < pictures.size - 1) {
                button.setText(R.string.guide_next)
                button.setOnClickListener { pager.currentItem = i + 1 }
            } else {
                button.setText(R.string.guide_start)
                button.setOnClickListener {
                    SPStaticUtils.put(CommonVar.START_ISFIRST, false)
                    IntentUtils.skipActivity(this, LoginActivity::class.java)
                    // Finishing means back from LoginActivity does not return to the guide.
                    finish()
                }
            }
            page
        }
        pager.adapter = ViewPagerAdapter(pages, this)
    }
}
