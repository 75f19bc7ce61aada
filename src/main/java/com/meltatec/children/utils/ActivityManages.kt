/*
 * Keeps a process-wide stack of AppCompatActivity instances, pushed by addActivity with the newest
 * on top, and finishes them one at a time, by class, all at once or all but some. Every method
 * except getActivityByContext reads the stack through !!, so addActivity must run before any of
 * them. The single instance is created lazily by getAppManager, and getInstance returns null until
 * that has happened.
 */
package com.meltatec.children.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.appcompat.app.AppCompatActivity

import java.util.Stack

/**
 * 使用Stack的activity管理类
 */

class ActivityManages private constructor() {

    /**
     * Null until the first addActivity; the last element is the most recently added activity.
     */
    internal var activityStack: Stack<AppCompatActivity>? = null

    /**
     * 添加Activity
     */
    fun addActivity(activity: AppCompatActivity) {
        if (activityStack == null) {
            activityStack = Stack()
        }
        activityStack!!.add(activity)
    }

    /**
     * 获取当前Activity
     */
    //lastElement()的用途，主要是在你想知道,在同一个窗口,最后打开的是哪个窗口对象.最后，也可以知道是哪个Activity
    fun currentActivity(): AppCompatActivity {
        return activityStack!!.lastElement()
    }

    /**
     * 根据Context获取所属的Activity
     */
    fun getActivityByContext(context: Context): Activity? {
        var context = context
        if (context is Activity) {
            return context
        }
        // Unwraps ContextWrapper layers through baseContext until an Activity appears; a context
        // that is not a wrapper ends the loop and yields null.
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    /**
     * 结束当前Activity
     */
    fun finishActivity() {
        // Finishes the top of the stack; lastElement throws on an empty stack.
        finishActivity(activityStack!!.lastElement())
    }

    /**
     * 结束指定的activity
     */
    fun finishActivity(activity: AppCompatActivity?) {
        if (activity != null) {
            // Removing before finish keeps finished activities out of the stack; remove matches by
            // equality and drops only the first matching entry.
            activityStack!!.remove(activity)
            activity.finish()
        }
    }

    /**
     * 结束指定类名的activity
     */
    fun finishActivity(cls: Class<*>) {
        // Iterates over a copy because finishActivity removes from the stack while the loop is
        // running.
        for (activity in ArrayList(activityStack!!)) {
            // Exact class match, so subclasses of cls are not finished.
            if (activity.javaClass == cls) {
                finishActivity(activity)
            }
        }
    }

    /**
     * 结束所有activity
     */
    fun finishAllActivity() {
        val size = activityStack!!.size
        for (i in 0 until size) {
            if (null != activityStack!![i]) {
                activityStack!![i].finish()

            }
        }
        // Every entry was finished in index order above, so the stack is cleared in one step
        // instead of removing entries one by one.
        activityStack!!.clear()
    }

    /**
     * 判断 指定Activity 是否存在于栈中
     */

    fun isActivityExistsInStack(cls: Class<*>): Boolean {
        for (activity in getActivityList()) {
            if (activity.javaClass == cls) {
                return true
            }
        }
        return false
    }

    private fun getActivityList(): Stack<AppCompatActivity> {
        return activityStack!!
    }

    /**
     * 结束除最后一个activity
     */
    fun finishAllActivitiesExceptNewest() {
        // Walks from the second-newest entry down to index 0, so removals never shift the indexes
        // still to visit; with [A, B, C] it finishes B, then A, and leaves C.
        for (i in activityStack!!.size - 2 downTo 0) {
            finishActivity(activityStack!![i])
        }
    }

    /**
     * 除指定外其他的activity
     */
    fun finishOtherActivities(cls: Class<*>) {
        val size = activityStack!!.size
        // Walking downward keeps the lower indexes valid after each removal.
        for (i in size - 1 downTo 0) {
            if (activityStack!![i].javaClass != cls) {
                finishActivity(activityStack!![i])

            }
        }
    }

    companion object {

        private var instance: ActivityManages? = null

        fun getInstance(): ActivityManages? = instance

        fun getAppManager(): ActivityManages {
                if (instance == null) {
                    instance = ActivityManages()
                }
                return instance!!
            }
    }
}
