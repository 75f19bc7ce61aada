/*
 * Hosts the home web page in an X5 web view, covers it with a no-network or 404 panel that has a
 * retry button, and passes native events back to page JavaScript. initView registers with EventBus
 * and a network broadcast receiver, loads HOME_HOST_URL and installs a WebViewClient; onDestroy
 * undoes both registrations and tears down the web view. Sticky EventBus events either reload the
 * page after an organization selection or open a third-party app link, falling back to an app
 * store detail page when the target app is missing. State shared with other screens lives in
 * HttpsManager fields, which onResume reads as one-shot JavaScript requests and then clears.
 */
package com.meltatec.children.activity

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.meltatec.children.FaceCertification.FaceCertificateActivity
import com.meltatec.children.R
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.broadcast.NetBroadcastReceiver
import com.meltatec.children.model.ThirdSelect
import com.meltatec.children.model.WebModel
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.NetworkUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.StringUtils
import com.meltatec.children.view.X5WebView
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import kotlinx.android.synthetic.main.activity_home.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeActivity : BaseActivity(), X5WebView.TitleShowCallBack {
    /**
     * Package names of app-store apps. openInInstalledStore walks the installed packages and
     * opens the detail page in the first of them that this list names, so the order here does not
     * decide which store opens.
     */
    private val storePackage = listOf("com.xiaomi.market", "com.huawei.appmarket", "com.meizu.mstore", "com.oppo.market", "com.bbk.appstore", "com.android.vending", "com.wandoujia.phoenix2", "com.dragon.android.pandaspace", "com.pp.assistant", "com.sogou.androidtool", "com.sec.android.app.samsungapps", "com.lenovo.leos.appstore", "zte.com.market", "com.hiapk.marketpho", "com.yingyonghui.market", "com.mappn.gfan", "com.hiapk.marketpho", "cn.goapk.market", "com.yulong.android.coolmart", "com.coolapk.market", "com.gionee.aora.market", "com.tencent.android.qqdownloader", "com.qihoo.appstore", "com.baidu.appsearch")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the soft keyboard hidden on entry and resizes the window when it does show, so
        // focused page inputs are not covered.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // A white status bar needs LIGHT_STATUS_BAR so the system draws dark icons on it.
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_home
    }

    var context: Context? = null

    /**
     * Kept in a field so onDestroy can unregister the same receiver instance.
     */
    private var receiver: NetBroadcastReceiver? = null
    override fun initView() {
        // Because both subscribers are sticky, registering here delivers any already posted
        // WebModel.ParamsBean or ThirdSelect event at once.
        EventBus.getDefault().register(this)
        webViewHome.setCallBack(this)
        webViewHome.setTvTitle(tv_title)
        tv_title.visibility = View.VISIBLE

        registerNetReceiver()
        webViewHome.loadUrl(HttpsManager.HOME_HOST_URL)
        webViewHome.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The overlay is shown when loading starts offline; only onPageFinished hides it
                // again, and only while connected.
                if (!NetworkUtils.isConnected()) {
                    ll_not_network.visibility = View.VISIBLE
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_nonet, 0, 0)

                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                // errorResponse is force-unwrapped. A 404 only swaps the overlay image and leaves
                // its visibility as it is.
                if (errorResponse!!.statusCode == 404) {
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_404, 0, 0)

                }
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)


            }


            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The page title is copied to tv_title whether or not the overlay was hidden.
                if (NetworkUtils.isConnected()) {
                    ll_not_network.visibility = View.GONE
                }
                tv_title.text = webViewHome!!.title
            }
        }

        stb_retry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reloading runs onPageStarted and onPageFinished again, so the overlay is
                // re-evaluated against the current connection.
                webViewHome.reload()

            }
        })
    }

    override fun initData() {

    }

    var webUrl = ""
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back sends the user to the launcher home screen instead of stepping back in web history
        // or finishing, and returns true so the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val i = Intent(Intent.ACTION_MAIN)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            i.addCategory(Intent.CATEGORY_HOME)
            startActivity(i)
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Loads homeURL, then asks the page to reload itself through JavaScript.
     */
    fun webViewReload(homeURL: String) {
        if (webViewHome != null) {
            webViewHome.loadUrl(homeURL)
            webViewHome.loadUrl("javascript:window.location.reload( true )")
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun setParamsBean(paramsBean: WebModel.ParamsBean) {
        // The event's contents are not read; it only triggers this check. Resetting the state to 0
        // and clearing lang makes the reload happen once per selection.
        if (HttpsManager.SELECT_ORGANIZATION_STATE == 1) {
            webViewReload(HttpsManager.HOME_HOST_URL)
            HttpsManager.lang = ""
            HttpsManager.SELECT_ORGANIZATION_STATE = 0
        }
    }

    /** The page's recgFaceCamera: the face photo screen, whose upload comes back as request 777. */
    fun openFaceCamera(callback: String) {
        HttpsManager.callbackValue = callback
        startActivityForResult(Intent(this, FaceCertificateActivity::class.java), 777)
    }

    /**
     * Delegates straight to setNetWorkState.
     */
    fun isStateNet(state: Int) {
        setNetWorkState(state)
    }

    //更新js页面
    fun setNetWorkState(state: Int) {
        if (webViewHome != null) {
            // A stored callback name takes precedence over listenInternet, and the state goes in
            // as a quoted string: with back "onNet" and state 1, the call is onNet("1").
            var back = SPStaticUtils.getString(CommonVar.CALL_BACK)
            if (!StringUtils.isEmpty(back)) {
                webViewHome!!.evaluateJavascript("${back}(\"${state}\")") { }
            } else {
                webViewHome!!.evaluateJavascript("listenInternet(\"${state}\")") { }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume asks the page's homePageNeedRefresh function to run.
        webViewHome.evaluateJavascript("javascript:homePageNeedRefresh()") {

        }
        // One-shot script: if IS_REFRESH_MESSAGE is "refresh()", it runs on this resume and is
        // cleared, so a later resume does not run it again.
        if (HttpsManager.IS_REFRESH_MESSAGE != "") {
            if (webViewHome != null) {
                webViewHome.evaluateJavascript("javascript:${HttpsManager.IS_REFRESH_MESSAGE}") { }
            }
            HttpsManager.IS_REFRESH_MESSAGE = ""
        }
        // Replays lastjs once when the flag is 1, then resets the flag.
        if (HttpsManager.IS_REFRESH_JS == 1) {
            val lastjs = HttpsManager.lastjs
            webViewHome.evaluateJavascript("javascript:${lastjs}") { }
            HttpsManager.IS_REFRESH_JS = 0
        }

    }

    /**
     * Listens for Wi-Fi state, Wi-Fi network state and connectivity changes.
     */
    fun registerNetReceiver() {
        receiver = NetBroadcastReceiver()
        val filter = IntentFilter()
        filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(receiver, filter)
    }

    /**
     * The title show or hide callback is ignored on this screen.
     */
    override fun isShow(isShow: Boolean) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onThirdSelect(third: ThirdSelect) {
        // Either branch is decided by HttpsManager.packageName, not by anything in the event; the
        // intent carries only third.url as data. The name is cleared afterwards in both cases.
        if (isApkInstalled(this, HttpsManager.packageName)) {
            val i = Intent()
            i.data = Uri.parse(third.url)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(i)
        } else {
            openInInstalledStore(this, HttpsManager.packageName)
        }
        HttpsManager.packageName = ""

    }

    /**
     * A missing package makes getApplicationInfo throw NameNotFoundException, which is caught, so
     * the result is false; a null or empty name also gives false.
     */
    fun isApkInstalled(context: Context, packageName: String?): Boolean {
        var applicationInfo: ApplicationInfo? = null
        try {
            if (!TextUtils.isEmpty(packageName)) {
                // GET_UNINSTALLED_PACKAGES also finds apps that were uninstalled with their data
                // kept.
                applicationInfo = context.packageManager.getApplicationInfo(packageName.toString(), PackageManager.GET_UNINSTALLED_PACKAGES)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return applicationInfo != null
    }

    fun openInInstalledStore(context: Context, packageName: String) {
        val pm = context.packageManager
        // If no installed package is on the store list, the method returns without opening
        // anything.
        val packageinfo = pm.getInstalledPackages(0)
        val packageinfoRef = ArrayList<PackageInfo>()
        if (packageinfo != null) {
            // Outer loop over installed packages, inner over stores; the first installed store
            // found opens the detail page and ends the search.
            for (i in packageinfo.indices) {
                val pn = packageinfo[i].packageName
                for (str in storePackage)
                    if (pn == str) {
                        launchAppDetail(packageName, str)
                        return
                    }
            }
        }
    }

    /**
     * 启动应用商店app详情界面
     *
     * @param appPkg
     * 要跳转的app的包名
     * @param marketPkg
     * 商店包名 ，如果为空或""则由系统弹出商店可供选择
     */
    fun launchAppDetail(appPkg: String, marketPkg: String?) {
        try {
            if (TextUtils.isEmpty(appPkg)) {
                return
            }
            val uri = Uri.parse("market://details?id=$appPkg")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.`package` = marketPkg
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e1: Exception) {
            e1.printStackTrace()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The guard avoids calling unregister when registration did not happen.
        if ((EventBus.getDefault().isRegistered(this))) {
            EventBus.getDefault().unregister(this)
        }
        // The web view is detached from its parent before destroy so the layout stops holding it.
        val webView = webViewHome
        if (webView != null) {
            (webView.parent as ViewGroup).removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }
        // Matches the registerReceiver call in registerNetReceiver.
        unregisterReceiver(receiver)
    }
}
