/*
 * Bridges an H5 page shown in an X5WebView to native Android features: the page calls postMessage
 * with a message string, which is parsed into a WebModel and dispatched by workWebModel on its
 * func name. Most branches answer by evaluating JavaScript of the form callback(value) in the same
 * web view, while others start activities, change views of the hosting WebViewActivity or
 * HomeActivity, write SharedPreferences through SPStaticUtils, or post EventBus events. Token
 * handling shares state across calls: isFreshing, checkTokeTime, lastGetToken and refreshTimes
 * gate the CHECK_TOKEN and REFRESH_TOKEN branches and the retrying refreshToken pair. Funcs in
 * OWN_PAGE_FUNCS are served only when isOwnPage accepts the loaded URL, and a func with no branch
 * gets "no_func" back.
 */
package com.meltatec.children.jswebview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.format.Formatter
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import com.meltatec.android.activity.ChangeNewPasswordActivity
import com.meltatec.children.QunYiApplication
import com.meltatec.children.R
import com.meltatec.children.activity.HomeActivity
import com.meltatec.children.activity.LoginActivity
import com.meltatec.children.activity.SelectFamilyActivity
import com.meltatec.children.activity.WebViewActivity
import com.meltatec.children.add.BadgeUtils
import com.meltatec.children.add.MapViewActivity
import com.meltatec.children.add.OrgMemberParseUtils
import com.meltatec.children.add.ValidatePasswordActivity
import com.meltatec.children.add.VibratorUtils
import com.meltatec.children.add.calendarUtils.CalendarEvent
import com.meltatec.children.add.calendarUtils.CalendarProviderManager
import com.meltatec.children.add.calendarUtils.Util
import com.meltatec.children.model.CheckTokenModel
import com.meltatec.children.model.LoginModel
import com.meltatec.children.model.MessageEvent
import com.meltatec.children.model.ThirdSelect
import com.meltatec.children.model.WebModel
import com.meltatec.children.model.WifiBssidModel
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.ActivityManages
import com.meltatec.children.utils.AppUtils
import com.meltatec.children.utils.CacheDiskStaticUtils
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.GsonUtils
import com.meltatec.children.utils.InitData
import com.meltatec.children.utils.IntentUtils
import com.meltatec.children.utils.LanguageUtils
import com.meltatec.children.utils.LocationUtil
import com.meltatec.children.utils.NetworkUtils
import com.meltatec.children.utils.NoticePermissionUtils
import com.meltatec.children.utils.RequestWorksUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.StatusBarUtil
import com.meltatec.children.utils.StringUtils
import com.meltatec.children.utils.TimeUtils
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.utils.dialog.LoadingDialogUtil
import com.meltatec.children.view.CrowView
import com.meltatec.children.view.RightCornerView
import com.meltatec.children.view.X5WebView
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.smtt.sdk.WebStorage

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.util.Calendar

import org.greenrobot.eventbus.EventBus

/**
 * One instance serves one web view for its whole life, so the token fields below are shared by
 * every message that view sends. Many branches cast context to a particular activity type; when
 * the web view lives in another activity, that cast throws ClassCastException.
 */
class NativeApis(x5WebView: X5WebView) {
    /**
     * Set once in init from the constructor argument; it is declared nullable, so every use goes
     * through !!.
     */
    var webView: X5WebView? = null
    /**
     * The web view's own context, normally its hosting activity; branches test it with is or cast
     * it to reach that activity's views and methods.
     */
    var context: Context? = null
    /**
     * Guard for CHECK_TOKEN: set true when a check starts and set false again once an answer has
     * been sent to the page or refreshToken succeeds or finds no network. While it is true,
     * further CHECK_TOKEN messages return at once and their callbacks are never answered.
     */
    var isFreshing: Boolean = false
    /**
     * Milliseconds of the last server-side token check; starting at 0 makes the first CHECK_TOKEN
     * always exceed the 30000 window and query the server.
     */
    var checkTokeTime: Long = 0//上次校验token的时间
    /**
     * Counts consecutive refreshToken attempts; refreshToken's success resets it to 0, and its
     * error path uses it to decide between a retry and logging out.
     */
    var refreshTimes: Int = 0
    /**
     * Reference point of the REFRESH_TOKEN branch: the gap between the current millisecond time
     * and this value selects an immediate answer or a refresh, and the branch stores the current
     * time here only when the gap exceeded 20000.
     */
    var lastGetToken: Long = (System.currentTimeMillis() / 1000)///上次获取refreshToken 的时间
    var lastOpenTime: Long = (System.currentTimeMillis() / 1000)

    init {
        context = x5WebView.context
        webView = x5WebView
    }

    /**
     *
     * H5调用原生方法的入口
     */
    @JavascriptInterface
    fun postMessage(msg: String) {
        // JavaScript-interface methods are not called on the main thread, so the message is
        // wrapped in an Observable, mapped to a WebModel by PostMessageParser and passed through
        // RxHelper.observableIO2Main before workWebModel touches views or the web view.
        Observable.just(msg)
                .map(PostMessageParser)
                .compose(RxHelper.observableIO2Main(context))
                .subscribe(object : BaseObserver<WebModel>() {
                    // The func is handled first; the title flag and the listen callback below are
                    // written afterwards for every parsed message, whatever its func.
                    override fun onBaseNext(webModel: WebModel) {
                        workWebModel(webModel)
                        // Only navBarHidden equal to 1 stores true; 0 or any other value stores
                        // false, so each message overwrites the previous setting.
                        if (webModel.params.navBarHidden == 1) {
                            SPStaticUtils.put(CommonVar.IS_TITLE_VISIBLE, true)
                        } else {
                            SPStaticUtils.put(CommonVar.IS_TITLE_VISIBLE, false)
                        }
                        // Keeps the callback name of the latest network-listening request in
                        // preferences, so code outside this method can find which page function to
                        // notify.
                        if (webModel.func == LISTEN_INTERNET) {
                            SPStaticUtils.put(CommonVar.CALL_BACK, webModel.callback)
                        }
                    }

                    // Parse and stream errors end here with no callback to the page, so a message
                    // that fails mapping is dropped without an answer.
                    override fun onBaseError(string: String) {}
                })
    }


    /**
     * Dispatches one parsed message: each when branch handles its func and returns, so only funcs
     * without a branch reach the "no_func" answer at the end. Branches that answer the page build
     * a JavaScript string from webModel.callback and evaluate it with an empty result handler.
     */
    fun workWebModel(webModel: WebModel) {
        val func = webModel.func
        // Runs before the empty and own-page checks. The test holds in the first 5000 ms of each
        // 300000 ms window of wall-clock time, e.g. at a clock of 600003000 ms the remainder is
        // 3000, so the cache is cleared; at 600006000 it is 6000 and nothing happens.
        if (OPEN_HOME_PAGE == func && System.currentTimeMillis() % 300000 < 5000) {//每5分钟内的前5秒清一次缓存
            webView!!.clearCache(true)
        }
        // A blank func (empty or only whitespace) is ignored entirely: no branch runs and no
        // "no_func" answer is sent.
        if (StringUtils.isTrimEmpty(func)) {
            return
        }
        // Token and stored-cache funcs return silently for any page isOwnPage rejects, so such a
        // page gets no callback at all, not even "no_func".
        if (func in OWN_PAGE_FUNCS && !isOwnPage()) {//token和本地缓存只给应用自己的页面
            return
        }
        when (func) {
            // Sends the stored access token to the page inside single quotes, e.g. a callback
            // named cb and token abc evaluate cb('abc').
            GET_TOKEN -> {
                val token = SPStaticUtils.getString(CommonVar.ACCESS_TOKEN)
                val strJsString = webModel.callback + "('" + token + "')"
                webView!!.evaluateJavascript(strJsString) { }
                return
            }
            GO_TO_SETTING -> //打开设置界面
            {
                AppUtils.launchAppDetailsSettings()
                return
            }
            // The value is handed to OrgMemberParseUtils.parse first and then stored unchanged
            // under SAVE_URL_CACHE_VALUE, which GET_CACHE reads back.
            SAVE_URL_CACHE -> {
                val cacheValue = webModel.params.value
                OrgMemberParseUtils.parse(cacheValue)
                SPStaticUtils.put(CommonVar.SAVE_URL_CACHE_VALUE, webModel.params.value)
                return
            }
            GET_CACHE -> {
                val netMsgJson = SPStaticUtils.getString(CommonVar.SAVE_URL_CACHE_VALUE)
                // A missing or empty stored value is reported as the quoted text 'null', so the
                // page receives the string "null", not a JavaScript null.
                if (netMsgJson == null || "" == netMsgJson) {
                    val tempNetStrJsString = webModel.callback + "('null')"
                    webView!!.evaluateJavascript(tempNetStrJsString) { }
                } else {
                    val tempNetStrJsString = webModel.callback + "('" + netMsgJson + "')"
                    webView!!.evaluateJavascript(tempNetStrJsString) { }
                }
                return
            }
            HANDLE_MEMORY -> {
                // The mode is compared in lower case, so "GET" and "get" both read; any other
                // mode, e.g. "set", falls through and writes.
                val mode = webModel.params.mode.lowercase()
                if (mode == "get") {
                    // The page chooses the preference key itself; an empty or missing value
                    // answers the string 'null', as GET_CACHE does.
                    val memoryValue = SPStaticUtils.getString(webModel.params.key)
                    val memoryStr = if (memoryValue != null && "" != memoryValue) {
                        webModel.callback + "('" + memoryValue + "')"
                    } else {
                        webModel.callback + "('null')"
                    }
                    webView!!.evaluateJavascript(memoryStr) { }
                    return
                }
                // Writes params.value under params.key with no callback, so the page is not told
                // the write happened.
                SPStaticUtils.put(webModel.params.key, webModel.params.value)
                return
            }
            OPEN_APP -> try {
                // Asks an app-store app to show this package's details page; NEW_TASK is added so
                // the intent can start from the web view's context.
                val uri = Uri.parse("market://details?id=" + context!!.packageName)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context!!.startActivity(intent)
                return
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtils.showShort("您尚未安装任何市场", 0)
                return
            }
            OPEN_H5_VC -> {
                // Calls the page callback with no arguments, e.g. cb().
                val h5VCStr = webModel.callback + "()"
                webView!!.evaluateJavascript(h5VCStr) { }
                return
            }
            WEB_GUIDANCE_SHOW -> {
                // "1" hides and "0" shows the back view in a WebViewActivity; any other value, or
                // any other host activity, changes nothing.
                val show = webModel.params.show
                when (show) {
                    "1" -> {
                        if (context is WebViewActivity) {
                            (context as WebViewActivity).findViewById<View>(R.id.iv_back).visibility = View.GONE
                        }
                        if (show == "") {
                            return
                        }
                    }
                    "0" -> if (context is WebViewActivity) {
                        (context as WebViewActivity).findViewById<View>(R.id.iv_back).visibility = View.VISIBLE
                    }
                }
                return
            }
            LOADING_H5_SHOW -> //显示H5 loading
            {
                LoadingDialogUtil.getInstance().showH5(context)
                return
            }
            LOADING_H5_HIDE -> {
                LoadingDialogUtil.getInstance().hideH5()
                return
            }
            // desc is passed as the share text and icon as the image; the callback name goes along
            // to WebViewActivity.systemShare, so this branch does not answer the page itself.
            SYSTEM_SHARE -> {
                val shareTitle = webModel.params.title
                val shareText = webModel.params.desc
                val shareImage = webModel.params.icon
                val shareUrl = webModel.params.url
                val shareCallBack = webModel.callback
                if (context is WebViewActivity) {
                    (context as WebViewActivity).systemShare(shareTitle, shareText, shareUrl, shareImage, shareCallBack)
                }
                return
            }
            SYSTEM_SHARE_MINIPROGRAM -> {
                val shareTitle = webModel.params.title
                // For a mini-program share the desc field fills the second argument, userName
                // becomes the share id and path its parameter; as with SYSTEM_SHARE only a
                // WebViewActivity host acts.
                val sharepic = webModel.params.desc
                val shareImage = webModel.params.icon
                val shareUrl = webModel.params.url
                val shareId = webModel.params.userName
                val shareParam = webModel.params.path
                val shareCallBack = webModel.callback
                if (context is WebViewActivity) {
                    (context as WebViewActivity).systemShareMiniProgram(shareTitle, sharepic, shareUrl, shareImage, shareId, shareParam, shareCallBack)
                }
                return
            }
            REFRESH_TOKEN -> {
                val currentTime = System.currentTimeMillis()
                // With a null context nothing is sent, so the page's callback stays unanswered.
                if (context != null) {
                    var callbackImmediately = false
                    // Three bands of the gap to lastGetToken: with lastGetToken = t, a call at t +
                    // 1500 sends the stored token at once, at t + 5000 refreshes from the server,
                    // and at t + 25000 asks TimeUtils.needRefreshToken(0, false) and either
                    // refreshes or sends the stored token, then moves lastGetToken to now.
                    if (currentTime - lastGetToken > 20 * 1000) {
                        if (TimeUtils.needRefreshToken(0, false)) {
                            callbackImmediately = false
                        } else {
                            callbackImmediately = true
                            val token = SPStaticUtils.getString(CommonVar.ACCESS_TOKEN)
                            // Unlike GET_TOKEN this answer wraps the token in double quotes, e.g.
                            // cb("abc").
                            val strJsString = webModel.callback + "(\"" + token + "\")"
                            webView!!.evaluateJavascript(strJsString) { }
                        }
                        lastGetToken = currentTime
                    } else if (currentTime - lastGetToken < 2000) {
                        callbackImmediately = true
                        val strJsString = webModel.callback + "(\"" + SPStaticUtils.getString(CommonVar.ACCESS_TOKEN) + "\")"
                        webView!!.evaluateJavascript(strJsString) { }
                    } else {
                        // Gaps from 2000 up to 20000 always go to the server; lastGetToken is not
                        // moved here, so repeated calls in this band each refresh.
                        callbackImmediately = false

                    }
                    if (!callbackImmediately)
                        // The two-argument refreshToken reuses webModel.callback, so the fresh
                        // token reaches the same page function.
                        refreshToken(webModel, context!!)

                }
                return
            }
            // Requires a WebViewActivity host for RxPermissions. requestEachCombined emits one
            // Permission that is granted only when both calendar permissions are.
            SET_ALARM_CLOCK -> {
                (RxPermissions(context as WebViewActivity))
                        .requestEachCombined(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                        .subscribe(object : Consumer<Permission> {
                            override fun accept(permission: Permission) {
                                if (permission.granted) {
                                    // The event starts now and ends 60000 ms (one minute) later;
                                    // its remaining arguments are passed as 0 and null.
                                    val ce = CalendarEvent(webModel.params.taskTheme, webModel.params.taskRemark, webModel.params.taskPlace,
                                            System.currentTimeMillis(), System.currentTimeMillis() + 60000, 0, null)
                                    val n = CalendarProviderManager.addCalendarEvent(context, ce)
                                    // 0 means the event was written, after which an alarm is also
                                    // set for the current hour and minute; -1 and -2 each show
                                    // their toast, and any other result shows nothing. The page
                                    // gets no callback in any case.
                                    when (n) {
                                        0 -> {
                                            val calendar = Calendar.getInstance()
                                            calendar.timeInMillis = System.currentTimeMillis()
                                            Util.createAlarm(context, webModel.params.taskTheme, calendar.get(Calendar.HOUR_OF_DAY).toLong(), calendar.get(Calendar.MINUTE), 1)
                                            ToastUtils.showShort("日程写入成功")
                                        }
                                        -1 -> ToastUtils.showShort("写入失败")
                                        -2 -> ToastUtils.showShort("没有权限")
                                    }
                                } else if (permission.shouldShowRequestPermissionRationale) {
                                    // Denied but still askable: only a toast, so the next
                                    // SET_ALARM_CLOCK will ask again.
                                    ToastUtils.showShort("拒绝权限申请")
                                } else {
                                    // Denied permanently: the user is sent to the permission
                                    // settings instead.
                                    NoticePermissionUtils.skipPermissionSetting(context)
                                }
                            }
                        })
                return
            }
            PASS_PRAM_TO_LAST_VIEW -> {
                // The JavaScript for the previous page travels as a plain String on the default
                // EventBus; in a WebViewActivity it is also kept in HttpsManager.lastjs with
                // IS_REFRESH_JS set to 1, for code that reads those statics.
                EventBus.getDefault().post(webModel.params.callLastViewJS)
                if (context is WebViewActivity) {
                    HttpsManager.IS_REFRESH_JS = 1
                    HttpsManager.lastjs = webModel.params.callLastViewJS
                }
                return
            }
            PASS_PRAM_TO_NOW_VIEW -> {
                // Runs the page-supplied script in this same web view through a javascript: URL.
                webView!!.loadUrl("javascript:" + webModel.params.callNowViewJS)
                return
            }
            OPEN_NATIVE_H5_VIEW -> {
                // Requires a HomeActivity host; "type_a" and "type_b" each open a bundled HTML
                // asset in a new WebViewActivity, and any other type does nothing.
                when (webModel.params.type) {
                    "type_a" //用户协议
                    -> {
                        val bundle = Bundle()
                        bundle.putString("webUrl", "file:///android_asset/ServiceAgreement.html")
                        IntentUtils.skipBundleActivity(context as HomeActivity, WebViewActivity::class.java, bundle)
                    }
                    "type_b" //隐私政策
                    -> {
                        val bundle = Bundle()
                        bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy.html")
                        IntentUtils.skipBundleActivity(context as HomeActivity, WebViewActivity::class.java, bundle)
                    }
                }
                return
            }
            LISTEN_INTERNET -> {
                // Answers "1" when NetworkUtils reports a connection and "0" otherwise, e.g.
                // cb("0") while offline.
                val internetStr = webModel.callback + if (NetworkUtils.isConnected()) "(\"1\")" else "(\"0\")"
                webView!!.evaluateJavascript(internetStr) { }
                return
            }
            SET_STATUS_BAR_COLOR -> //修改状态栏颜色
            {
                // Any missing colour component stops the branch before a view changes, so a
                // partial colour never applies.
                if (webModel.params.rValue == null) {
                    return
                }
                if (webModel.params.gValue == null) {
                    return
                }
                if (webModel.params.bValue == null) {
                    return
                }
                val r = webModel.params.rValue
                val g = webModel.params.gValue
                val b = webModel.params.bValue
                // Only pure white (255, 255, 255) selects the light style with black back text;
                // any other colour, e.g. (0, 122, 255), gets white text and the change markers in
                // CrowView and RightCornerView.
                if (r == 255 && g == 255 && b == 255) {
                    CrowView.rbg = ""
                    RightCornerView.RightCorner = ""
                    (context as WebViewActivity).findViewById<TextView>(R.id.btn_back).setTextColor(Color.BLACK)
                    StatusBarUtil.setLightStatusBar(context as WebViewActivity, true, false)
                } else {
                    CrowView.rbg = "change"
                    RightCornerView.RightCorner = "changeRightCorner"
                    (context as WebViewActivity).findViewById<TextView>(R.id.btn_back).setTextColor(Color.WHITE)
                    StatusBarUtil.setLightStatusBar(context as WebViewActivity, false, false)
                }
                (context as WebViewActivity).findViewById<View>(R.id.view3).setBackgroundColor(Color.rgb(r, g, b))//top背景色修改
                // The same rgb colour is then applied to the header view, the status bar and the
                // three header buttons, so they always match.
                val window = (context as WebViewActivity).window
                window.statusBarColor = Color.rgb(r, g, b)
                (context as WebViewActivity).findViewById<CrowView>(R.id.iv_back)
                        .setBackgroundColor(Color.rgb(r, g, b))
                (context as WebViewActivity).findViewById<RightCornerView>(R.id.aw_tv_right)
                        .setBackgroundColor(Color.rgb(r, g, b))
                (context as WebViewActivity).findViewById<TextView>(R.id.btn_back)
                        .setBackgroundColor(Color.rgb(r, g, b))
                return
            }
            OPEN_SYSTEM_MAP -> //打开地图页面
            {
                val intent = Intent()
                intent.setClass(context, MapViewActivity::class.java)
                intent.putExtra("callback", webModel.callback)
                // The callback name goes with the intent as the extra "callback", so this branch
                // does not answer the page; the map activity is started for result with request
                // code 666.
                ActivityCompat.startActivityForResult(context as WebViewActivity, intent, 666, Bundle())
                return
            }
            GET_LANGUAGE -> {
                val language = LanguageUtils.getLanguage(context)
                val languageStr = webModel.callback + "(\"" + language + "\")"
                webView!!.evaluateJavascript(languageStr) { }
                return
            }
            GET_APP_CODE -> {
                val appCodeStr = webModel.callback + "(\"" + CommonVar.APP_CODE + "\")"
                webView!!.evaluateJavascript(appCodeStr) { }
                return
            }
            GO_TO_WIFI -> {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                context!!.startActivity(intent)
                return
            }
            GET_WIFI -> {
                // Wi-Fi answers an object literal, e.g. cb({"SSID":...,"BSSID":...}) without
                // surrounding quotes, so the page gets an object; 2G, 3G and 4G answer "1".
                val wifiStr = when (NetworkUtils.getNetworkType()) {
                    NetworkUtils.NetworkType.NETWORK_WIFI -> {
                        val ssid = NetworkUtils.getSSID(context)
                        val bssid = NetworkUtils.getWifiBSSID(context)
                        val wifiModel = WifiBssidModel()
                        wifiModel.BSSID = bssid
                        wifiModel.SSID = ssid
                        webModel.callback + "(" + GsonUtils.toJson(wifiModel) + ")"
                    }
                    NetworkUtils.NetworkType.NETWORK_4G,
                    NetworkUtils.NetworkType.NETWORK_3G,
                    NetworkUtils.NetworkType.NETWORK_2G -> webModel.callback + "(\"1\")"
                    else -> webModel.callback + "(\"0\")"
                }
                webView!!.evaluateJavascript(wifiStr) { }
                return
            }
            CONTROL_VIBRATION -> {
                VibratorUtils.VibratorControl(context, -1)
                return
            }
            GET_LOCATION -> {
                // Permission is checked through JsPickFileProcess.handlePermission with code 5;
                // only a grant starts the location request, and a refusal opens the permission
                // settings.
                JsPickFileProcess().handlePermission(5, context as FragmentActivity) { granted ->
                    if (granted) {
                        LocationUtil.getLocationPre(object : LocationUtil.LocationListener {
                            override fun onLocationSuccess(lat: String, lng: String, isCached: Boolean) {
                                // Latitude and longitude are inserted unquoted into a JSON text,
                                // which is then passed as a single-quoted string, e.g.
                                // cb('{"latitude":31.2,"longitude":121.5}'), so the page must
                                // parse it.
                                val tempMapJsonstr = "{\"latitude\":" + lat + ",\"longitude\":" + lng + "}"
                                val tempstrJsString = webModel.callback + "('" + tempMapJsonstr + "')"
                                webView!!.evaluateJavascript(tempstrJsString) { }
                            }

                            // A location error only shows a toast; the callback is not called on
                            // this path.
                            override fun onLocationError() {
                                ToastUtils.showShort("定位异常,正在重新定位")
                            }

                            override fun onLocationAccess() {
                                // 无需处理
                            }
                        })
                    } else {
                        NoticePermissionUtils.skipPermissionSetting(context)
                    }
                }
                return
            }
            OPEN_CAMERRA -> {
                // Same permission step as QR_CODE and RECG_FACE_CAMERA (code 2); after a grant
                // only a WebViewActivity opens the camera, any other host does nothing.
                JsPickFileProcess().handlePermission(2, context as FragmentActivity) { granted ->
                    if (granted) {
                        val activity = context
                        if (activity is WebViewActivity) {
                            activity.cameraChoices(webModel.callback)
                        }
                    } else {
                        NoticePermissionUtils.skipPermissionSetting(context)
                    }
                }
                return
            }
            MESSAGE_SHELL_POP -> {
                // Always answers "false", whatever the message state.
                val messageShellPopStr = webModel.callback + "(\"false\")"
                webView!!.evaluateJavascript(messageShellPopStr) { }
                return
            }
            SET_BADG_ENUM -> {
                val messNum = webModel.params.badgeNum

                // Integer.parseInt throws NumberFormatException when badgeNum is not a decimal
                // integer, so the badge is set only for values such as "3".
                BadgeUtils.setCount(Integer.parseInt(messNum), context)
                return
            }
            OPEN_MESSAGE -> {
                // Only reports an already enabled notification permission with a toast; otherwise
                // nothing happens and no callback is sent.
                if (NoticePermissionUtils.isNotificationEnabledStart(context)) {
                    ToastUtils.showShort("消息通知权限已开启")
                }
                return
            }
            OPEN_THIRD_PARTY_APP -> //代表需要跳转到第三方app
            {
                // The target package is left in the static HttpsManager.packageName and the URL is
                // posted as a ThirdSelect event, so an EventBus subscriber performs the actual
                // switch.
                HttpsManager.packageName = webModel.params.packageName
                EventBus.getDefault().post(ThirdSelect(webModel.params.url))
                return
            }
            NOT_NETWORK -> {
                val mBundle = Bundle()
                // "system" or an empty preference follows the device language (any code containing
                // "zh" picks the Chinese page); "chinese" and "english" force one page; any other
                // value leaves webUrl unset in the bundle.
                val morelang = SPStaticUtils.getString("morelang")
                when (morelang) {
                    "system", "" -> {
                        val language = LanguageUtils.getLanguage(context)
                        if (language.contains("zh")) {
                            mBundle.putString("webUrl", "file:///android_asset/NoNetwork.html")
                        } else {
                            mBundle.putString("webUrl", "file:///android_asset/NoNetwork_EN.html")
                        }
                    }
                    "chinese" -> mBundle.putString("webUrl", "file:///android_asset/NoNetwork.html")
                    "english" -> mBundle.putString("webUrl", "file:///android_asset/NoNetwork_EN.html")
                }
                // Requires a HomeActivity host, like OPEN_NATIVE_H5_VIEW.
                IntentUtils.skipBundleActivity(context as HomeActivity, WebViewActivity::class.java, mBundle)
                return
            }
            LOGOUT -> {
                // When the login screen is not in front, login state, saved URLs and all web
                // storage are cleared before the other activities are finished and LoginActivity
                // is started; the order keeps the new screen from seeing old state.
                if (!AppUtils.isActivityForeground(context, "com.meltatec.children.activity.LoginActivity")) {//登录界面不在前台时
                    SPStaticUtils.put(CommonVar.IS_LOGIN, false)
                    SPStaticUtils.put(CommonVar.WEB_URL, "")
                    SPStaticUtils.put(CommonVar.SAVE_URL_CACHE, "")
                    SPStaticUtils.put(CommonVar.SAVE_URL_CACHE_VALUE, "")
                    WebStorage.getInstance().deleteAllData()
                    ActivityManages.getAppManager().finishAllActivitiesExceptNewest()
                    IntentUtils.skipActivity(context, LoginActivity::class.java)
                    return
                }
                // With the login screen already in front, a non-empty password posts
                // MessageEvent(200) and only the current activity is finished.
                val pwd = webModel.params.password
                if (!StringUtils.isEmpty(pwd)) {
                    EventBus.getDefault().post(MessageEvent(200))
                }
                (context as AppCompatActivity).finish()
                return
            }
            OPEN_HOME_PAGE -> {
                // The home URL is stored for every host; what follows depends on the activity the
                // page runs in.
                SPStaticUtils.put(CommonVar.WAP_HOME, webModel.params.myURL)
                if (context is SelectFamilyActivity) {
                    ActivityManages.getAppManager().finishAllActivitiesExceptNewest()
                    // From SelectFamilyActivity the saved web URL is rewritten by replacing
                    // ORG_HOST_URL with HOME_HOST_URL, stored as SAVE_URL_CACHE, and HomeActivity
                    // is started after older activities are finished.
                    SPStaticUtils.put(CommonVar.SAVE_URL_CACHE, SPStaticUtils.getString(CommonVar.WEB_URL).replace(HttpsManager.ORG_HOST_URL, HttpsManager.HOME_HOST_URL))
                    IntentUtils.skipActivity(context, HomeActivity::class.java)

                } else if (context !is HomeActivity) {
                    // Any other host except HomeActivity sets the static selection state, finishes
                    // itself and posts the params on EventBus; inside HomeActivity nothing more
                    // happens.
                    HttpsManager.SELECT_ORGANIZATION_STATE = 1
                    (context as AppCompatActivity).finish()
                    EventBus.getDefault().post(webModel.params)
                }
                return
            }
            TEXT_TO_SPEECH -> //文本转语音
            {
                if (context is WebViewActivity) {
                    (context as WebViewActivity).speak(webModel.params.gender, webModel.params.text)
                }
                return
            }
            GET_TIME_ZONE -> {
                var getTime = TimeUtils.getCurrentTimeZone()
                val timeZoneStr = webModel.callback + "(\"" + getTime + "\")"
                webView!!.evaluateJavascript(timeZoneStr) { }
                return
            }
            GET_IMAGES -> {
                JsPickFileProcess().handlePermission(0, context as FragmentActivity) { granted ->
                    if (granted) {
                        if (context is WebViewActivity) {
                            // Reads the raw JSON held in the static WebModel.paramsString instead
                            // of webModel.params, so the image keys come from that text.
                            val getJObject = GsonUtils.toJsonObject(WebModel.paramsString)//获取webModel的jsons
                            val subNames = getJObject!!.optJSONObject("params")//用点取下面的对象
                            val listname = ArrayList<String>()
                            val orgPic: String?
                            val orgPic1: String?
                            val orgPic2: String?
                            val orgPic3: String?

                            if (subNames != null) {
                                // webString1 is read with getString, which throws when it is
                                // absent; webString2 to webString4 are optional and taken in order
                                // only while each earlier one exists, e.g. 1, 2 and 4 present
                                // gives a list of two.
                                orgPic = subNames.getString("webString1")
                                orgPic1 = subNames.optString("webString2", null)
                                orgPic2 = subNames.optString("webString3", null)
                                orgPic3 = subNames.optString("webString4", null)
                                listname.add(orgPic)
                                if (orgPic1 != null) {
                                    listname.add(orgPic1)
                                    if (orgPic2 != null) {
                                        listname.add(orgPic2)
                                        if (orgPic3 != null) {
                                            listname.add(orgPic3)
                                        }
                                    }
                                }
                            }

                            // The collected strings travel as "organizationPic" and the picker
                            // starts with request code 2, so the result is handled by the
                            // activity, not here.
                            val intent = Intent(context, PickFileViewActivity::class.java)
                            intent.putStringArrayListExtra("organizationPic", listname)
                            (context as Activity).startActivityForResult(intent, 2)
                        }
                    } else {
                        NoticePermissionUtils.skipPermissionSetting(context)
                    }
                }
                return
            }
            RECG_FACE_CAMERA -> {
                // After a grant the face camera opens in a WebViewActivity or a HomeActivity; each
                // receives the callback name and answers the page itself.
                JsPickFileProcess().handlePermission(2, context as FragmentActivity) { granted ->
                    if (granted) {
                        val activity = context
                        if (activity is WebViewActivity) {
                            activity.openFaceCamera(webModel.callback)
                        } else if (activity is HomeActivity) {
                            activity.openFaceCamera(webModel.callback)
                        }
                    } else {
                        NoticePermissionUtils.skipPermissionSetting(context)
                    }
                }
                return
            }
            QR_CODE -> {
                JsPickFileProcess().handlePermission(2, context as FragmentActivity) { granted ->
                    if (granted) {
                        // The camera permission is checked here first, so WorkWebModelQrCodeAction
                        // is always invoked with true.
                        WorkWebModelQrCodeAction(this)(true)
                    } else {
                        NoticePermissionUtils.skipPermissionSetting(context)
                    }
                }
                return
            }
            GET_SIM_COUNTRYCODE -> {
                var simCountry = ""
                var telephonyManager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                var simCountryCode = telephonyManager.simCountryIso
                // The SIM country ISO code is upper-cased before matching, e.g. "cn" becomes "CN".
                simCountryCode = simCountryCode.uppercase()
                val regions = context!!.resources.getStringArray(R.array.CountryCodes)
                for (country in regions) {
                    val countryArray = country.split(",").toTypedArray()
                    // Each R.array.CountryCodes entry is split on commas; when its trimmed second
                    // field equals the ISO code, its first field is the answer and the search
                    // stops. With no match the page gets an empty string.
                    if (countryArray[1].trim { it <= ' ' } == simCountryCode.trim { it <= ' ' }) {
                        simCountry = countryArray[0]
                        break
                    }

                }
                val simCountryStr = webModel.callback + "(\"" + simCountry + "\")"
                webView!!.evaluateJavascript(simCountryStr) { }
                return
            }
            WEB_LOGIN -> {
                // The whole WebModel is posted on EventBus before this activity finishes, so a
                // subscriber still alive in another activity receives the login data.
                EventBus.getDefault().post(webModel)
                (context as AppCompatActivity).finish()
                return
            }
            WEBVIEW_CLOSED -> {
                (context as AppCompatActivity).finish()
                return
            }
            GET_NOTIFICATION_OPENSTATE -> {
                //获取通知是否允许打开
                val notificationOpenState = NoticePermissionUtils.isNotificationEnabled(context)
                // Answers "1" when notifications are enabled and "0" otherwise.
                val state = if (notificationOpenState) "(\"1\")" else "(\"0\")"
                val notificationOpenStateStr = webModel.callback + state
                webView!!.evaluateJavascript(notificationOpenStateStr) { }
                return
            }
            SET_NAV_TITLE -> {
                if (context is WebViewActivity) {
                    (context as WebViewActivity).setNavTitle(webModel.params.title)
                }
                return
            }
            SET_NAV_RIGHT_BTN -> {
                if (context is WebViewActivity) {
                    /*无图片按钮时隐藏*/
                    if (StringUtils.isEmpty(webModel.params.imageBtn)) {
                        ((context as WebViewActivity).findViewById<View>(R.id.aw_tv_right) as RightCornerView).setVisibility(View.GONE)
                        (context as WebViewActivity).findViewById<Button>(R.id.btn_image_right).setVisibility(View.GONE)
                    }
                    /*图片按钮*/
                    if (!StringUtils.isEmpty(webModel.params.imageBtn)) {
                        ((context as WebViewActivity).findViewById<View>(R.id.aw_tv_right) as RightCornerView).setVisibility(View.GONE)
                        (context as WebViewActivity).findViewById<Button>(R.id.btn_image_right).setVisibility(View.VISIBLE)
                        (context as WebViewActivity).setWebModel(webModel)
                        (context as WebViewActivity).setBtnimage(webModel.params)

                        return
                    }

                    // Reached only when imageBtn is empty; show must be a decimal integer, since
                    // toInt throws NumberFormatException on other text, and only 1 shows the menu.
                    val show = webModel.params.show.toInt()
                    if (show == 1) {
                        ((context as WebViewActivity).findViewById<View>(R.id.aw_tv_right) as RightCornerView).setVisibility(View.VISIBLE)
                        /*先加入第一项默认关闭按钮*/
                        (context as WebViewActivity).getRightItemSum().clear()
                        val refresh = (context as WebViewActivity).getString(R.string.button_refresh)
                        val close = (context as WebViewActivity).getString(R.string.button_close)
                        (context as WebViewActivity).getRightItemSum().add(close)
                        (context as WebViewActivity).getRightImageSum().add("nav_exit")
                        (context as WebViewActivity).getRightItemSum().add(refresh)
                        (context as WebViewActivity).getRightImageSum().add("nav_refresh")
                        /*多条待办名称时*/
                        if (webModel.params.titles.contains(",")) {
                            // Names come from the comma-separated titles and icons from images;
                            // the function names come from the raw params JSON under webString1,
                            // webString2 and so on.
                            val getJObject = GsonUtils.toJsonObject(WebModel.paramsString)//获取webModel的jsons
                            val subNames = getJObject.optJSONObject("params")//用点取params下面的对象
                            // Close and refresh were added first, so the page's entries follow
                            // them; e.g. titles "A,B" with images "x,y" extend the names to close,
                            // refresh, A, B and the icons to nav_exit, nav_refresh, x, y.
                            val nameSub = webModel.params.titles.split(",").toTypedArray()
                            val iconSub = webModel.params.images.split(",").toTypedArray()
                            /*加入多项待办名称*/

                            for (i in nameSub.indices) {
                                (context as WebViewActivity).getRightItemSum().add(nameSub[i])
                            }
                            /*加入多项待办图标项*/

                            for (i in iconSub.indices) {

                                (context as WebViewActivity).getRightImageSum().add(iconSub[i])
                            }
                            /*加入多项待办方法项*/
                            if (subNames != null) {
                                // Keys are tried for each title position, webString1 for the first
                                // and so on, and missing keys are skipped, so the function list
                                // can be shorter than the name list.
                                for (i in nameSub.indices) {
                                    val j = i + 1
                                    val key = "webString$j"
                                    if (subNames.has(key)) {
                                        val names = subNames.getString(key)
                                        (context as WebViewActivity).getRightItemSumFun().add(names)
                                    }
                                }
                            }


                        } else {
                            /*加入单项待办名称*/
                            (context as WebViewActivity).getRightItemSum().add(webModel.params.titles)
                            /*加入单项待办方法*/
                            (context as WebViewActivity).getRightItemSumFun().add(webModel.params.webString1)
                            /*加入单项待办图标*/
                            if (webModel.params.images == "" && webModel.params.titles == "考勤规则" || webModel.params.titles == "批量通过" || webModel.params.titles.lowercase() == "batch passed") {
                                // The test above binds && before ||: an empty images value with
                                // title "考勤规则" picks nav_rule, either batch title picks
                                // nav_partagree even when images is set, and every other case adds
                                // the given images value, e.g. "考勤规则" with images "r" adds "r".
                                if (webModel.params.titles == "考勤规则") {

                                    (context as WebViewActivity).getRightImageSum().add("nav_rule")

                                } else {
                                    (context as WebViewActivity).getRightImageSum().add("nav_partagree")
                                }
                            } else {
                                (context as WebViewActivity).getRightImageSum().add(webModel.params.images)
                            }
                        }
                    } else {/*右上角隐藏*/
                        ((context as WebViewActivity).findViewById<View>(R.id.aw_tv_right) as RightCornerView).setVisibility(View.GONE)
                        // Hiding the right button also clears the static HttpsManager.JSmethod.
                        HttpsManager.JSmethod = ""
                    }
                }
                return
            }

            REQUEST_FAIL -> {
                // Shows the no-network layout in a WebViewActivity or HomeActivity; other hosts
                // are left unchanged and no callback is sent.
                when (context) {
                    is WebViewActivity -> (context as WebViewActivity).findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
                    is HomeActivity -> (context as HomeActivity).findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
                }
                return
            }
            GET_FONT_SIZE -> {
                // Reports the application's scaledDensity as text, e.g. a density of 3.0 answers
                // "3.0".
                val scaledDensity = QunYiApplication.context!!.resources.displayMetrics.scaledDensity
                val fontSize = webModel.callback + "(\"" + scaledDensity.toString() + "\")"
                webView!!.evaluateJavascript(fontSize) { }
                return
            }
            CLEAN_CACHES -> {
                // "1" is sent after both caches are cleared; no success check is made, so the
                // answer is always "1".
                val callback = webModel.callback + "(\"1\")"//返回1代表清除成功
                CacheDiskStaticUtils.clear()
                webView!!.clearCache(true)
                webView!!.evaluateJavascript(callback) { }
                return
            }
            GET_CACHE_SIZE -> {
                val cacheSize = CacheDiskStaticUtils.getCacheSize()
                // Formatter turns the byte count into a short localised size, e.g. 1572864 bytes
                // gives a text such as "1.50 MB".
                val formatSize = Formatter.formatFileSize(context, cacheSize)
                val size = webModel.callback + "(\"" + formatSize + "\")"
                webView!!.evaluateJavascript(size) { }
                return
            }
            OPEN_NAV_CONTROLLER -> {
                //判断点击的哪个返回值是切换密码/修改新密码
                if (webModel.params.className.equals(CLS_CEK_PASS, ignoreCase = true)) { //判断返回的值是不是切换密码。
                    // Class names are compared ignoring case; any name other than the two
                    // constants starts no activity.
                    IntentUtils.skipActivity(context, ValidatePasswordActivity::class.java)
                } else if (webModel.params.className.equals(CLS_FIX_PASS, ignoreCase = true)) { //判断返回的值是不是修改新密码
                    IntentUtils.skipActivity(context, ChangeNewPasswordActivity::class.java)
                }
                return
            }
            CHECK_TOKEN -> {
                // A second CHECK_TOKEN arriving while one is in flight returns here without an
                // answer.
                if (isFreshing) {
                    return
                }
                isFreshing = true

                val now = System.currentTimeMillis()
                // The token is read before the network call, so a non-refresh answer always
                // returns the token as it was at the start.
                val tokenAceess = SPStaticUtils.getString(CommonVar.ACCESS_TOKEN)
                var strJsString = webModel.callback

                // At most one server check per 30000 ms: e.g. checks at t and t + 10000 query the
                // server only at t, and the second simply returns the stored token.
                if (now - checkTokeTime > 30 * 1000) {
                    checkTokeTime = now
                    Observable.just(SPStaticUtils.getString(CommonVar.ACCESS_TOKEN))
                            .concatMap { s -> HttpsManager.getInstance().apiService.checkToken(LanguageUtils.getLanguage(context), s) }
                            .compose(RxHelper.observableIO2Main(context))
                            .subscribe(object : BaseObserver<CheckTokenModel>() {
                                override fun onBaseNext(chackTokenModel: CheckTokenModel) {
                                    // The server's exp is passed to TimeUtils.needRefreshToken; a
                                    // true result hands over to refreshToken, which sends the new
                                    // token and clears isFreshing on success.
                                    val needRefresh = TimeUtils.needRefreshToken(chackTokenModel.exp, true)
                                    if (needRefresh) {
                                        refreshToken(webModel, context!!)
                                    } else {
                                        strJsString = strJsString + "(\"" + tokenAceess + "\")"
                                        webView!!.evaluateJavascript(strJsString) { }
                                        isFreshing = false

                                    }
                                }

                                override fun onBaseError(string: String) {
                                    // Only an error text containing "invalid_token" triggers a
                                    // refresh; any other error, such as a network failure, still
                                    // answers with the stored token.
                                    if (string.contains("invalid_token")) {
                                        refreshToken(webModel, context!!)
                                    } else {
                                        strJsString = strJsString + "(\"" + tokenAceess + "\")"
                                        webView!!.evaluateJavascript(strJsString) { }
                                        isFreshing = false

                                    }
                                }
                            })
                    return
                }
                // Inside the 30000 ms window the stored token is returned without a server call.
                strJsString = strJsString + "(\"" + tokenAceess + "\")"
                webView!!.evaluateJavascript(strJsString) { }
                isFreshing = false
                return
            }
            CHANGE_WEB_URL -> {
                // Loads the given URL directly in this web view.
                webView!!.loadUrl(webModel.params.url)
                return
            }
            GET_VERSION -> {
                val versionName = AppUtils.getAppVersionName()
                val appVersionStr = webModel.callback + "(\"" + versionName + "\")"
                webView!!.evaluateJavascript(appVersionStr) { }
                return
            }
            CONSULTATION -> {
                // 0 opens the URL in a new WebViewActivity; any other value loads it in the
                // current web view.
                if (webModel.params.navBarHidden == 0) {
                    val bundle = Bundle()
                    // Both colours must be present to open the coloured variant; otherwise the
                    // exit-button flag and title are passed instead.
                    if (webModel.params.titleRGB != null && webModel.params.bgRGB != null) {
                        bundle.putString("webUrl", webModel.params.url)
                        bundle.putString("titleRGB", webModel.params.titleRGB)
                        bundle.putString("bgRGB", webModel.params.bgRGB)
                        IntentUtils.skipBundleActivity(context, WebViewActivity::class.java, bundle)
                    } else {
                        bundle.putString("webUrl", webModel.params.url)
                        bundle.putString("needExitBtn", webModel.params.needExitBtn.toString())
                        bundle.putString("title", webModel.params.title)
                        IntentUtils.skipBundleActivity(context, WebViewActivity::class.java, bundle)
                    }
                } else {
                    webView!!.loadUrl(webModel.params.url)
                }
                return
            }

            BACK -> {
                if (context is WebViewActivity) {
                    // Both paths first run homePageNeedRefresh and, when
                    // HttpsManager.IS_REFRESH_MESSAGE is non-empty, that script on the activity's
                    // webView; then the page history steps back or the activity finishes. Outside
                    // a WebViewActivity nothing happens.
                    if (webView!!.canGoBack()) {
                        (context as WebViewActivity).findViewById<X5WebView>(R.id.webView).evaluateJavascript("javascript:homePageNeedRefresh()") { }
                        if (HttpsManager.IS_REFRESH_MESSAGE != "") {
                            (context as WebViewActivity).findViewById<X5WebView>(R.id.webView).evaluateJavascript("javascript:" + HttpsManager.IS_REFRESH_MESSAGE) { }

                        }
                        webView!!.goBack()
                    } else {
                        //无法返回则关闭
                        (context as WebViewActivity).findViewById<X5WebView>(R.id.webView).evaluateJavascript("javascript:homePageNeedRefresh()") { }
                        if (HttpsManager.IS_REFRESH_MESSAGE != "") {
                            (context as WebViewActivity).findViewById<X5WebView>(R.id.webView).evaluateJavascript("javascript:" + HttpsManager.IS_REFRESH_MESSAGE) { }
                        }
                        (context as WebViewActivity).finish()
                    }
                }
                return
            }
            GET_POSITION_MAP -> {
                // Invoked with true; the action object receives this bridge and the message.
                WorkWebModelLocationAction(this, webModel)(true)
                return
            }
        }
        // Reached only by funcs without a branch, e.g. SET_MSG_BADGE_NUM or OPEN_GAOD_MAP, which
        // exist as constants but are not handled; they answer cb("no_func") when a callback was
        // given.
        if (webModel.callback != "") {
            val noFuncJsString = webModel.callback + "(\"no_func\")"
            webView!!.evaluateJavascript(noFuncJsString) { }
        }
    }

    /**
     * Performs one refresh attempt and answers callbackStr with the new token. On failure it
     * retries through the two-argument overload, so the answer then goes to webModel.callback.
     */
    fun refreshToken(webModel: WebModel, context: Context, callbackStr: String) {
        ++refreshTimes
        // The first attempt passes false and every later one true, until a success resets the
        // counter.
        val hasRefresh = refreshTimes > 1

        RequestWorksUtils.refreshToken(context, CompositeDisposable(), hasRefresh, object : RequestWorksUtils.RequestWorksListener<LoginModel> {
            override fun onSuccess(loginModel: LoginModel) {
                refreshTimes = 0
                SPStaticUtils.put(CommonVar.ACCESS_TOKEN, loginModel.access_token)
                SPStaticUtils.put(CommonVar.REFRESH_TOKEN, loginModel.refresh_token)
                SPStaticUtils.put(CommonVar.EXPIRES_IN, loginModel.expires_in)
                // expires_in is in seconds and becomes an absolute millisecond time, e.g. 7200
                // gives now + 7200000.
                val expire_time = System.currentTimeMillis() + loginModel.expires_in * 1000
                SPStaticUtils.put(CommonVar.EXPIRE_TIME, expire_time)

                // The new token is sent in double quotes and isFreshing is cleared, so a waiting
                // CHECK_TOKEN flow can run again.
                var refreshstartJsString = callbackStr + "(\"" + loginModel.access_token + "\")"
                webView!!.evaluateJavascript(refreshstartJsString) { }
                isFreshing = false
            }

            override fun onError(errorMsg: String?) {
                // Without a connection no retry happens: the web view shows its no-network state
                // and isFreshing is cleared.
                if (!NetworkUtils.isConnected()) {
                    webView!!.showNoNetWork(true)
                    isFreshing = false
                } else if (refreshTimes <= 2) {
                    refreshToken(webModel, context)
                } else {
                    // All preferences are wiped, START_ISFIRST is written as false, and
                    // InitData.logout takes over.
                    SPStaticUtils.clear()
                    SPStaticUtils.put(CommonVar.START_ISFIRST, false)
                    InitData.logout(context)
                }
            }
        })
    }

    /** The page now shown is the app's own: from its H5 host (HttpsManager) or its bundled assets. */
    private fun isOwnPage(): Boolean {
        // A web view with no loaded URL is never treated as the app's own page.
        val url = webView!!.url ?: return false
        val page = Uri.parse(url)
        val own = Uri.parse(HttpsManager.API_HOST)
        // Scheme, host and port must all match; Uri.getPort gives -1 when no port is written, so
        // an explicit :443 on one side and none on the other do not match.
        return url.startsWith("file:///android_asset/") || (page.scheme == own.scheme && page.host == own.host && page.port == own.port)
    }

    /**
     * Convenience overload that answers the page function named in the message; the CHECK_TOKEN
     * and REFRESH_TOKEN branches and the retry path call it.
     */
    fun refreshToken(webModel: WebModel, context: Context) {
        val callbackStr = webModel.callback
        refreshToken(webModel, context, callbackStr)
    }

    companion object {
        /**
         * Each constant is the func text a page sends; workWebModel compares it exactly, so case
         * matters, e.g. "TextToSpeech" and "QRCode".
         */
        const val LISTEN_INTERNET = "listenInternet"//监听网络状态

        const val GET_TOKEN = "getToken"//获取token
        const val LOGOUT = "logout"//退出登录
        const val CONSULTATION = "consultation"//打开咨询
        const val BACK = "back"//执行返回还是关闭
        const val GET_LANGUAGE = "getLanguage"//获取APP语言环境
        const val GET_APP_CODE = "getAppCode"//获取APP编码
        const val OPEN_HOME_PAGE = "openHomePage"//跳转到首页
        const val OPEN_SYSTEM_MAP = "openSystemMap"//打开系统地图
        const val GET_LOCATION = "getLocation"//定位的方法
        const val MESSAGE_SHELL_POP = "messageShellPop"//判断H5是否有新消息
        const val OPEN_MESSAGE = "openMessage"//打开系统通知
        const val TEXT_TO_SPEECH = "TextToSpeech"//文本转语音
        const val LOADING_H5_SHOW = "loadingH5Show"//显示loading
        const val LOADING_H5_HIDE = "loadingH5Hide"//隐藏loading
        const val GET_IMAGES = "getImages"//获取图片H5
        const val RECG_FACE_CAMERA = "recgFaceCamera"//打开前置摄像头
        const val PASS_PRAM_TO_LAST_VIEW = "passPramToLastView"//传递参数给上一个页面
        const val PASS_PRAM_TO_NOW_VIEW = "passPramToNowView"//传递参数给当前页面
        const val QR_CODE = "QRCode"//打开二维码界面
        const val GET_SIM_COUNTRYCODE = "getSIMCountryCode"//获取SIM卡IO替换成区号
        const val WEB_LOGIN = "webLogin"//H5登录成功返回首页
        const val SET_ALARM_CLOCK = "setAlarmClock"//设置闹钟事件
        const val WEBVIEW_CLOSED = "webviewClosed"//关闭H5
        const val OPEN_H5_VC = "openH5Vc"
        const val SYSTEM_SHARE = "systemShare"//分享
        const val SYSTEM_SHARE_MINIPROGRAM = "shareMiniProgram"//分享小程序
        const val OPEN_APP = "openApp"//打开应用市场

        const val SET_BADG_ENUM = "setBadgeNum"//设置角标数字
        const val SAVE_URL_CACHE = "saveCache"//保存URL的cache
        const val OPEN_THIRD_PARTY_APP = "openThirdPartyApp"//打开第三方app
        const val NOT_NETWORK = "noNetwork"//打开无网络界面方法
        const val GO_TO_SETTING = "goToSetting"//打开设置界面
        const val GO_TO_WIFI = "goToWifi"//跳转到wifi设置页面


        /**
         * These two, OPEN_GAOD_MAP and CHANG_NAV_BAR_HIDDEN have no branch in workWebModel, so
         * messages using them get the "no_func" answer.
         */
        const val SET_MSG_BADGE_NUM = "setMsgBadgeNum"//设置消息角标
        const val GET_H5_MSG_BADGE_NUM = "getH5MsgBadgeNum"//获取H5消息角标数量
        const val CONTROL_VIBRATION = "vibrate"//控制手机震动
        const val CLS_CEK_PASS = "MPMCCheckPasswordViewController"//切换密码
        const val OPEN_GAOD_MAP = "openGaodMap"//打开高德地图导航
        const val REFRESH_TOKEN = "refreshToken"//刷新Token的方法
        const val OPEN_CAMERRA = "openCamera"//打开相机拍照
        const val GET_WIFI = "getWiFi"//检测网络
        const val CLS_FIX_PASS = "MPMCFixPasswordViewController"//修改新密码
        const val GET_CACHE = "getCache"//获取H5缓存
        const val HANDLE_MEMORY = "handleMemory"//存取本地缓存信息
        const val CLEAN_CACHES = "cleanCaches"//清除缓存
        const val GET_CACHE_SIZE = "getCacheSize"//获取缓存大小
        const val GET_VERSION = "getVersion"//获取版本号
        const val GET_FONT_SIZE = "getFontSize"//获取系统字体大小
        const val CHANG_NAV_BAR_HIDDEN = "changeNavBarHidden"//改变导航的显示隐藏
        const val CHANGE_WEB_URL = "changeWebURL"//直接改变URL
        const val WEB_GUIDANCE_SHOW = "webGuidanceShow"//指引页显示隐藏
        const val SET_STATUS_BAR_COLOR = "setStatusBarColor"//修改状态栏颜色
        const val OPEN_NAV_CONTROLLER = "openNavController"//修改密码之类切换页面
        const val OPEN_NATIVE_H5_VIEW = "openNativeH5View"//打开本地H5链接地址
        const val GET_TIME_ZONE = "getTimeZone"//获取时区
        const val GET_POSITION_MAP = "getPositionMap"//获取用户当前位置经纬度
        const val GET_NOTIFICATION_OPENSTATE = "getNotificationOpenState"//获取通知是否允许打开
        const val SET_NAV_TITLE = "setNavTitle"//设置标题
        const val SET_NAV_RIGHT_BTN = "setNavRightBtn"//设置右上按钮
        const val REQUEST_FAIL = "requestFail"//打开无网界面
        const val CHECK_TOKEN = "checkToken"//校验token时效性
        /**
         * Funcs that read or write tokens or stored caches; workWebModel handles them only for
         * pages isOwnPage accepts and drops them otherwise.
         */
        private val OWN_PAGE_FUNCS = setOf(GET_TOKEN, SAVE_URL_CACHE, GET_CACHE, HANDLE_MEMORY, REFRESH_TOKEN, CHECK_TOKEN)

    }

}
