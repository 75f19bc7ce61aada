package com.meltatec.children.jswebview

import androidx.viewpager.widget.ViewPager

import com.bm.library.PhotoView
import com.bumptech.glide.Glide
import com.meltatec.children.R
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.base.ViewPagerAdapter

/**
 * The page's getImages: shows the pictures it names (extra "organizationPic", their addresses), one a
 * page, each to be zoomed; a tap closes the screen.
 */
class PickFileViewActivity : BaseActivity() {

    override fun setLayoutId(): Int {
        return R.layout.activity_pick_file_view
    }

    override fun initData() {
    }

    override fun initView() {
        val pictures = intent.getStringArrayListExtra("organizationPic") ?: ArrayList()
        val pages = pictures.map { picture ->
            val page = PhotoView(this)
            page.enable()
            page.setOnClickListener { finish() }
            Glide.with(this).load(picture).into(page)
            page
        }
        findViewById<ViewPager>(R.id.vp_pictures).adapter = ViewPagerAdapter(pages, this)
    }
}
