/*
 * Base for the app's activities. onCreate registers the activity with ActivityManages, sets the
 * layout from setLayoutId, and then calls initData before initView. onDestroy unregisters the
 * activity and clears compositeDisposable. getResources pins the font scale to 1, so text ignores
 * the system font size.
 */
package com.meltatec.children.base

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.meltatec.children.utils.ActivityManages

import io.reactivex.disposables.CompositeDisposable

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Read in onCreate right after super.onCreate, so a subclass must set it to true before that
     * point, for example in its initializer.
     */
    var isFullScreen = false
    val className = this.javaClass.simpleName
    var compositeDisposable = CompositeDisposable()

    override fun getResources(): Resources {
        val resources = super.getResources()
        //禁止app字体大小跟随系统字体大小调节
        if (resources.configuration.fontScale != 1f) {
            val newConfig = Configuration()
            newConfig.setToDefaults()
            resources.updateConfiguration(newConfig, resources.displayMetrics)
        }
        return resources
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFullScreen) {
            //修改全屏
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        //添加Activity
        ActivityManages.getAppManager().addActivity(this);
        //初始化布局
        setContentView(setLayoutId())
        //初始化参数
        initData()
        //初始化View
        initView()
        Log.e(className, className)
    }

    abstract fun setLayoutId(): Int
    abstract fun initView()
    abstract fun initData()

    fun startSkipActivity(context: Context, cls: Class<*>) {
        startActivity(Intent(context, cls))
    }

    fun startSkipsActivity(context: Context, cls: Class<*>) {
        startActivity(Intent(context, cls))
    }

    /**
     * clear disposes every subscription added so far but leaves the container usable, unlike
     * dispose.
     */
    override fun onDestroy() {
        super.onDestroy()
        //结束Activity
        ActivityManages.getAppManager().finishActivity(this);
        //销毁 Subscription
        compositeDisposable.clear()
    }
}
