/*
 * Checks a version endpoint at most once per five minutes and, when the server reports a newer
 * version, shows an update dialog. The dialog is forced when the running version is below the
 * server's minimum and optional otherwise. checkUpgrade throttles by a stored timestamp,
 * subscribes through the activity's disposable container, compares versions with cmpVersion and
 * calls showDialog. The dialog's buttons call upgradeNow, which opens the app's market page, and
 * upgradeLater, which records a one-day snooze. The dialog and the in-flight flag are static state
 * shared by all callers.
 */
package com.meltatec.children.utils

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.internal.LinkedTreeMap
import com.meltatec.children.QunYiApplication
import com.meltatec.children.R
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.model.BaseModels
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import java.util.Date

/**
 * Singleton shared by every caller. isUpgradeChecking lets only one request run at a time, and
 * every callback clears it, as does the request's end or disposal (its screen destroyed), which also
 * lets go of the screen. Timestamps are stored as strings of epoch milliseconds.
 */
object UpgradeUtils {
    private var mContext: Context? = null
    private var dialog: Dialog? = null
    private var isUpgradeChecking = false
    private var checkTime: Int = 5 * 60 * 1000//两次检查更新间隔： 5分钟
    /**
     * Snooze window for the optional dialog: after upgradeLater stamps UPGRADE_LATER, that dialog
     * stays hidden until more than 86,400,000 ms have passed.
     */
    private var laterTime: Int = 24 * 60 * 60 * 1000//一天时间间隔
    /**
     * The context must be a BaseActivity, because its compositeDisposable owns the subscription
     * through the cast below.
     */
    fun checkUpgrade(context: Context) {
        val lastTime = SPStaticUtils.getString(CommonVar.UPGRADE_CHECK, "0")
        val currentT: Long = System.currentTimeMillis()
        // A missing stamp reads as "0", so the first call always passes. A stamp 200,000 ms old is
        // under 300,000, so the call returns early.
        if ((currentT - lastTime.toLong()) <= checkTime) return
        if (isUpgradeChecking) return
        isUpgradeChecking = true
        // This must be set before subscribe, which casts mContext to reach the activity's
        // disposable container.
        mContext = context
        val path =
            "${HttpsManager.UPGRADE_HOST}/open/platform/version?releasePlatformType=1&organizationTypeValue=group_3"
        HttpsManager.getInstance()
            .apiService
            .checkUpgrade(path)
            .compose(RxHelper.observableIO2Main(mContext))
            .doFinally { isUpgradeChecking = false; mContext = null }
            .subscribe(object : BaseObserver<BaseModels<Any>>((mContext as BaseActivity).compositeDisposable) {
                override fun onBaseNext(models: BaseModels<Any>) {
                    isUpgradeChecking = false
                    // Only a successful response advances the throttle stamp, so after an error
                    // the next call can retry at once.
                    SPStaticUtils.put(CommonVar.UPGRADE_CHECK, System.currentTimeMillis().toString())
                    // Gson yields a LinkedTreeMap for an untyped JSON object, so any other payload
                    // shape or a non-200 code is silently ignored.
                    if (200 == models.code && models.datas is LinkedTreeMap<*, *>) {
                        val datas = models.datas as LinkedTreeMap<String, String>
                        val newVersion = datas["versionNumber"] ?: "0"
                        var minVerson = datas["minVersionNumber"] ?: "0"
                        // An empty minimum would make toUInt in cmpVersion throw, so it becomes
                        // "0", which every version meets, and the update is then optional.
                        if (minVerson.length < 1) minVerson = "0"
                        if (cmpVersion(currentVersion(), newVersion) < 0) {//有新版本
                            // When the running version is at or above the minimum, the update is
                            // optional and is shown only if the last "later" tap is more than a
                            // day old.
                            if (cmpVersion(currentVersion(), minVerson) >= 0) {//稍后升级
                                val lastTime = SPStaticUtils.getString(CommonVar.UPGRADE_LATER, "0")
                                val currentT: Long = System.currentTimeMillis()
                                if ((currentT - lastTime.toLong()) > laterTime) {
                                    showDialog(context,false)
                                }
                            } else {//强制升级
                                showDialog(context,true)
                                // Resetting the check stamp lets the next checkUpgrade query again
                                // at once, so the forced dialog comes back.
                                SPStaticUtils.put(CommonVar.UPGRADE_CHECK, "0")
                            }
                        }
                    }
                }

                override fun onBaseError(msg: String?) {
                    isUpgradeChecking = false
                }

                override fun onError(e: Throwable) {
                    isUpgradeChecking = false
                }

                override fun onException(reason: ExceptionReason?) {
                    isUpgradeChecking = false
                }

            })



    }

    private fun showDialog(context: Context, forceUpgrade: Boolean) {
        // This keeps a second response from stacking another dialog. The dismiss listener nulls
        // the field so that a later call builds a fresh dialog.
        if (dialog?.isShowing == true) return
        val layoutInflater: LayoutInflater = LayoutInflater.from(context)
        val view: View = layoutInflater.inflate(R.layout.upgrade_view, null)
        dialog = Dialog(context, R.style.DialogTheme)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setContentView(view)
        dialog!!.setOnDismissListener { dialog = null }
        // The screen's end closes its dialog, so neither is held (a forced update is never dismissed).
        val shown = dialog
        (context as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) shown?.dismiss()
        })

        // swallow the back key so the dialog cannot be dismissed with it
        dialog!!.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
        val now: View = view.findViewById(R.id.upgrade_now)
        val later: View = view.findViewById(R.id.upgrade_later)
        val img: ImageView = view.findViewById(R.id.upgrade_img)
        val bg: View = view.findViewById(R.id.upgrade_bg)
        val options: RequestOptions = RequestOptions()
            .transform(MultiTransformation(CenterCrop(), RoundedCorners(8)))
        Glide.with(context).load(R.drawable.update_bg).apply(options).into(img)
        now.setOnClickListener { upgradeNow(forceUpgrade) }
        later.setOnClickListener { upgradeLater() }
        // For a forced update the later button is hidden, and with the back key swallowed and
        // outside taps off, the market button is the only action. The background grows to 308 dp
        // to fit.
        if (forceUpgrade) {
            later.visibility = View.GONE
            val params = bg.layoutParams
            params.height = SizeUtils.dp2px(308f)
            bg.layoutParams = params
        }
        val window = dialog!!.window
        window!!.decorView.setPadding(0, 0, 0, 0)
        val lp = window.attributes
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        window.attributes = lp
        dialog!!.show()
    }

    fun upgradeNow(forceUpgrade: Boolean) {
        // An optional update records the snooze and closes the dialog before opening the market. A
        // forced update leaves the dialog up.
        if (!forceUpgrade) {
            upgradeLater()
        }
        try {
            val uri: Uri =
                Uri.parse("market://details?id=${QunYiApplication.appContext!!.packageName}")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            QunYiApplication.appContext!!.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showShort("您尚未安装任何市场，请手动到应用市场下载最新版本", 0)
        }
    }

    fun upgradeLater() {
        SPStaticUtils.put(CommonVar.UPGRADE_LATER, System.currentTimeMillis().toString())
        // This dismisses the dialog without a null check, so a live dialog from showDialog is
        // required.
        dialog!!.dismiss()
    }

    /**
     * Returns a negative, zero or positive result like compareTo. Dot-separated parts are compared
     * as unsigned numbers after the shorter list is padded with zeros. For example, "1.2" vs
     * "1.10.1" becomes [1,2,0] vs [1,10,1] and is negative at 2 < 10, while "2.3-debug" vs "2.3.0"
     * is equal.
     */
    fun cmpVersion(v1: String, v2: String): Int {
        val v1 = v1.substringBefore("-debug")
        val v2 = v2.substringBefore("-debug")
        val ss1 = v1.split(".").toMutableList()
        if (ss1.size == 0) return -1
        val ss2 = v2.split(".").toMutableList()
        if (ss2.size == 0) return 1
        //不同版本号处理
        if (ss1.size > ss2.size) {
            val extend = ss1.size - ss2.size
            if (extend >= 0) {
                for (i in 0 until extend) {
                    ss2.add("0")
                }
            }
        } else if (ss1.size < ss2.size) {
            val extend = ss2.size - ss1.size
            if (extend >= 0) {
                for (i in 0 until extend) {
                    ss1.add("0")
                }
            }
        }
        for (index in ss1.indices) {
            val compare: Int = ss1[index].toUInt().compareTo(ss2[index].toUInt())
            if (compare != 0) return compare
        }
        return 0
    }

    fun currentVersion(): String {
        return AppUtils.getAppVersionName()
    }
}
