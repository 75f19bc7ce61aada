/*
 * Keeps the application context in a companion so it can be reached statically. On Android P and
 * later, it also gives each non-main process its own WebView data directory suffix, because
 * WebView cannot share one directory across processes. It finds the process name by matching its
 * own pid against ActivityManager's running processes.
 */
package com.meltatec.children

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.webkit.WebView

import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

class QunYiApplication : Application() {

    /**
     * /proc/<pid>/cmdline is NUL-separated, so trimming every char <= ' ' strips trailing NULs. On
     * any failure it returns null, and the reader is still closed.
     */
    private fun getProcessName(pid: Int): String? {
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"))

            var processName = reader!!.readLine()

            if (!TextUtils.isEmpty(processName)) {

                processName = processName!!.trim { it <= ' ' }
            }

            return processName

        } catch (throwable: Throwable) {

            throwable.printStackTrace()

        } finally {

            try {

                reader?.close()

            } catch (exception: IOException) {
                exception.printStackTrace()
            }

        }
        return null
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The directory suffix must be set before this process creates any WebView.
            webviewSetPath(this)
        }
        context = applicationContext
    }

    // Gives every process other than the main one its own WebView data directory
    fun webviewSetPath(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            val process = getProcessName(context)
            // The main process is named after the package, so it keeps the default directory.
            if (context.packageName != process){
                WebView.setDataDirectorySuffix(process.toString())
            }
        }

    }

    fun getProcessName(context: Context?): String? {

        if (context == null) return null

        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        for (processInfo in manager.runningAppProcesses) {

            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName
            }
        }
        return null
    }

    companion object {
        /**
         * Renaming the getter avoids a JVM signature clash with the explicit getContext() below.
         */
        @get:JvmName("context")
        var context: Context? = null

        fun getContext(): Context? = context

        val appContext: Context?
            get() = context
    }

}
