/*
 * Hosts one web page in an X5WebView and serves as the native end of that page's JavaScript
 * bridge. Intent extras pick the URL, title and toolbar colours. After a scan, the page is loaded
 * with a bearer header or rendered as inline HTML. Pages reach native features through
 * AppWebJavascript and NativeApis. Answers go back as evaluateJavascript calls naming a page
 * callback, from share dialogs, task-reward requests, AMap location fixes, activity results and
 * image compression. State is shared through HttpsManager statics (qrcode, authMode, JSmethod,
 * IS_REFRESH_JS, lastjs, callbackValue, finalValue) and CrowView.rbg, which is cleared on entry
 * and restored when the back arrow closes the page. onDestroy tears down the web view, timers and
 * location client.
 */
package com.meltatec.children.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import cn.jake.share.frdialog.dialog.FRDialog
import cn.jake.share.frdialog.interfaces.FRDialogClickListener

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.meltatec.android.view.ProgressView
import com.meltatec.children.QunYiApplication
import com.meltatec.children.R
import com.meltatec.children.adapter.ShareAdapter
import com.meltatec.children.add.QRLoginActivity
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.jswebview.AppWebJavascript
import com.meltatec.children.jswebview.NativeApis
import com.meltatec.children.jswebview.WorkWebModelCameraAction
import com.meltatec.children.jswebview.WorkWebModelFaceCameraAction
import com.meltatec.children.jswebview.WorkWebModelAlbumAction
import com.meltatec.children.model.GlideEngineModel
import com.meltatec.children.model.LocationModel
import com.meltatec.children.model.RightCornerModel
import com.meltatec.children.model.RightItemModel
import com.meltatec.children.model.WebModel
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.GsonUtils
import com.meltatec.children.utils.I18NUtils
import com.meltatec.children.utils.InitData
import com.meltatec.children.utils.IntentUtils
import com.meltatec.children.utils.NetworkUtils
import com.meltatec.children.utils.NoticePermissionUtils
import com.meltatec.children.utils.RegexUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.SizeUtils
import com.meltatec.children.utils.StatusBarUtil
import com.meltatec.children.utils.StringUtils
import com.meltatec.children.utils.TimeUtils
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.utils.UpgradeUtils
import com.meltatec.children.utils.WxShareUtils
import com.meltatec.children.utils.dialog.LoadingDialogUtil
import com.meltatec.children.view.CrowView
import com.meltatec.children.view.RightCornerView
import com.meltatec.children.view.StateButton
import com.meltatec.children.view.X5WebView
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.smtt.sdk.ValueCallback
import com.yalantis.ucrop.UCrop

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.io.File
import java.util.Date
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import top.zibin.luban.Luban

/**
 * The isShow callback from X5WebView.TitleShowCallBack is a no-op here. onInit belongs to the
 * TextToSpeech engine built in initData, and onLocationChanged receives the fixes started by
 * getLocation.
 */
class WebViewActivity : BaseActivity(), X5WebView.TitleShowCallBack, TextToSpeech.OnInitListener, AMapLocationListener {

    /**
     * Read in initView from the "needExitBtn" extra, which must be a decimal integer string,
     * because it goes through toInt().
     */
    var needExitBtn = 0

    var gestureDetector: GestureDetector? = null//手势监听器
    var crowViewRGB = ""//进入时的CrowView.rbg，返回时还原
    private var isShowWindow = false
    /**
     * Set true only on the path where the webUrl extra is rendered as inline HTML instead of being
     * fetched.
     */
    var loaddataTitle = false
    var titleRGB = ""
    var bgRGB = ""
    var webUrl = ""
    var myTitle = ""
    /**
     * Used once by refreshWebview: it is passed to homePageNeedRefresh and then cleared, so the
     * next resume calls the function without an argument.
     */
    var refreshIdentifier = ""
    var rightItemModelList: MutableList<RightItemModel> = ArrayList()
    /**
     * These three lists run in parallel. RightItemSum holds the menu titles, and RightImageSum
     * holds their drawable names at the same indices, so it must be at least as long.
     * RightItemSumFun holds page messages offset by two, because the first two grid cells are
     * handled natively. The getters below expose the lists to Java callers.
     */
    @JvmField var RightItemSum: MutableList<String> = ArrayList()
    @JvmField var RightItemSumFun: MutableList<String> = ArrayList()
    @JvmField var RightImageSum: MutableList<String> = ArrayList()
    fun getRightItemSum() = RightItemSum
    fun getRightItemSumFun() = RightItemSumFun
    fun getRightImageSum() = RightImageSum
    var gridview: GridView? = null// 弹框
    var mrightItemAdapter: ShareAdapter? = null

    /**
     * A 1 dp bar placed inside the web view by initProgress, so it sits over the top edge of the
     * page.
     */
    var progressView: ProgressView? = null
    var fromPageStartWithNoErrorFlag = true
    override fun setLayoutId(): Int {
        return R.layout.activity_webview
    }


    /**
     * Builds the bar full width and 1 dp high, coloured part_text_color, starting at 0. It is
     * added as a child of the X5WebView itself, not of the outer layout.
     */
    private fun initProgress() {
        progressView = ProgressView(this)
        progressView!!.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            SizeUtils.dp2px(1F)
        )
        progressView!!.setColor(ContextCompat.getColor(this, R.color.part_text_color))
        progressView!!.setProgress(0)
        val cont = findViewById<X5WebView>(R.id.webView)
        cont.addView(progressView)
    }


    override fun initView() {

        // The static CrowView.rbg is saved and then cleared for the life of this page. It is
        // written back only when the back arrow finishes the activity. The close button, the menu
        // and the hardware back key leave it cleared.
        crowViewRGB = CrowView.rbg
        CrowView.rbg = ""
        // The loading dialog opens at once. If the network check finds no connection,
        // determineNetwork hides it again.
        LoadingDialogUtil.getInstance().show(this@WebViewActivity)
        initProgress()

        mConsLayout = findViewById(R.id.webview_container)


        // Every extra is read as a String, and the !! requires it to be non-null. Unknown keys
        // fall through the when, and a null key skips to the next entry.
        if (intent != null && intent.extras != null) {
            val bundle = intent.extras!!
            for (key in bundle.keySet()) {
                when (key ?: continue) {
                    "webUrl" -> webUrl = bundle.getString("webUrl")!!
                    "bgRGB" -> bgRGB = bundle.getString("bgRGB")!!
                    "title" -> myTitle = bundle.getString("title")!!
                    "needExitBtn" -> needExitBtn = bundle.getString("needExitBtn")!!.toInt()
                    "titleRGB" -> titleRGB = bundle.getString("titleRGB")!!
                }
            }
        }

        findViewById<X5WebView>(R.id.webView).setCallBack(this)
        findViewById<X5WebView>(R.id.webView).setTvTitle(findViewById(R.id.tv_title))

        // The scan handler in onActivityResult sets qrcode to 1 just before it starts a new
        // WebViewActivity. Resetting it here means only that one launch takes this branch. A URL
        // is fetched with an Authorization header built from the stored access token. Any other
        // string is shown as HTML markup through loadData.
        if (HttpsManager.qrcode == 1) {
            HttpsManager.qrcode = 0
            if (RegexUtils.isURL(webUrl)) {
                val map = HashMap<String, String>()
                map["Authorization"] = "Bearer " + SPStaticUtils.getString(CommonVar.ACCESS_TOKEN)
                if (determineNetwork()) findViewById<X5WebView>(R.id.webView).loadUrl(
                    webUrl,
                    map
                )
            } else {
                findViewById<X5WebView>(R.id.webView).settings.setDefaultTextEncodingName("UTF -8")
                loaddataTitle = true
                findViewById<X5WebView>(R.id.webView).loadData(
                    webUrl,
                    "text/html; charset=UTF-8",
                    null
                )
            }
        } else {
            // Ordinary launches fetch with no extra headers, and only while connected. Otherwise
            // determineNetwork shows the no-network panel and nothing loads.
            if (determineNetwork()) findViewById<X5WebView>(R.id.webView).loadUrl(webUrl)
        }
        isTitleShow(View.VISIBLE)


        StatusBarUtil.setStatusBarColor(this@WebViewActivity, R.color.status_text)
        StatusBarUtil.setLightStatusBar(this@WebViewActivity, true, false)
        // Colours apply only when both extras are set. Each value is split on commas, stripped of
        // whitespace and parsed, so "255, 128, 0" becomes Color.rgb(255, 128, 0). A value with
        // fewer than three parts or a non-number throws. The background colour goes to the status
        // bar, title, back arrow, right corner and view3, and the light-status-bar flag set just
        // above is turned off again.
        if (titleRGB != "" && bgRGB != "") {
            val rgbStrArray: List<String> = titleRGB.split(",")
            val red = Regex("\\s").replace(rgbStrArray[0], "").toInt()
            val green = Regex("\\s").replace(rgbStrArray[1], "").toInt()
            val blue = Regex("\\s").replace(rgbStrArray[2], "").toInt()
            findViewById<TextView>(R.id.tv_title).setTextColor(Color.rgb(red, green, blue))
            val bgrgbStrArray: List<String> = bgRGB.split(",")
            val bg_red = Regex("\\s").replace(bgrgbStrArray[0], "").toInt()
            val bg_green = Regex("\\s").replace(bgrgbStrArray[1], "").toInt()
            val bg_blue = Regex("\\s").replace(bgrgbStrArray[2], "").toInt()
            this@WebViewActivity.window.statusBarColor = Color.rgb(bg_red, bg_green, bg_blue)
            findViewById<TextView>(R.id.tv_title).setBackgroundColor(
                Color.rgb(
                    bg_red,
                    bg_green,
                    bg_blue
                )
            )
            findViewById<CrowView>(R.id.iv_back)
                .setBackgroundColor(Color.rgb(bg_red, bg_green, bg_blue))
            findViewById<RightCornerView>(R.id.aw_tv_right)
                .setBackgroundColor(Color.rgb(bg_red, bg_green, bg_blue))
            findViewById<View>(R.id.view3)
                .setBackgroundColor(Color.rgb(bg_red, bg_green, bg_blue))
            StatusBarUtil.setLightStatusBar(this@WebViewActivity, false, false)

        }
        // The back arrow steps back through the page history first. Only when there is no history
        // does it restore CrowView.rbg and close.
        findViewById<CrowView>(R.id.iv_back).setOnItemSelectListener(object :
            CrowView.OnItemSelectListener {
            override fun onItemSelect() {
                if (findViewById<X5WebView>(R.id.webView).canGoBack())
                    findViewById<X5WebView>(R.id.webView).goBack()
                else {
                    CrowView.rbg = crowViewRGB
                    finish()
                }
            }
        })
        findViewById<TextView>(R.id.btn_back).setOnClickListener {
            finish()
        }
        // Runs whatever script is currently in HttpsManager.JSmethod as a javascript: URL, and
        // only while connected.
        findViewById<TextView>(R.id.tv_title_right).setOnClickListener {
            if (determineNetwork()) {
                findViewById<X5WebView>(R.id.webView).loadUrl("javascript:" + HttpsManager.JSmethod)
            }
        }
        // When offline, it shows a toast and does nothing else. If the web view never got a URL,
        // it jumps to HomeActivity. Otherwise it reloads the current page.
        findViewById<StateButton>(R.id.stb_retry).setOnClickListener {
            if (!NetworkUtils.isConnected()) {
                ToastUtils.showShort(R.string.please_open_the_network, "～～")
                return@setOnClickListener
            }
            if (StringUtils.isEmpty(findViewById<X5WebView>(R.id.webView).url)) {
                IntentUtils.skipActivity(
                    this@WebViewActivity,
                    HomeActivity::class.java
                )
            } else {
                findViewById<X5WebView>(R.id.webView).reload()
            }
        }
        findViewById<X5WebView>(R.id.webView).setOnLongClickListener(ImageLongClickListener(this@WebViewActivity))
        if (webUrl.startsWith("https://kq")) {
            RxPermissions(this@WebViewActivity).requestEach(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
                .subscribe(Consumer<Permission> { permission ->
                    if (!permission.granted) {
                        if (permission.shouldShowRequestPermissionRationale) {
                            ToastUtils.showShort(resources.getString(R.string.text_rejectApply))
                        } else {
                            NoticePermissionUtils.skipPermissionSetting(this@WebViewActivity)
                        }
                    }
                })
        }

        /**
         * 供H5调用的AppJavascript接口
         * */
        findViewById<X5WebView>(R.id.webView).addJavascriptInterface(
            AppWebJavascript(this),
            "app"
        )

        /**
         * 创建WebViewClient和WebChromeClient
         * */
        findViewById<X5WebView>(R.id.webView).webViewClient = WebViewActivityWebViewClient(this@WebViewActivity)
        findViewById<X5WebView>(R.id.webView).webChromeClient =
            WebViewActivityChromeClient(this@WebViewActivity)

        // Tapping the right-corner view opens the bottom grid menu built by showRightItemsDialog.
        findViewById<RightCornerView>(R.id.aw_tv_right).setOnItemSelectListener(object :
            RightCornerView.OnItemSelectListener {
            override fun onItemSelect() {
                showRightItemsDialog()
            }

        })

        // Uses webModel.params.webString1 as JSON and calls its "callback" field with no
        // arguments. For example, {"callback":"onRight"} runs javascript:onRight(). Nothing
        // happens when webModel is null or webString1 is empty.
        findViewById<Button>(R.id.btn_image_right).setOnClickListener {
            if (webModel != null) {
                var callback: String? = webModel!!.params.webString1
                if (!StringUtils.isEmpty(callback)) {
                    val json = GsonUtils.toJsonObject(callback)
                    callback = json.getString("callback")
                    val js = "javascript:$callback()"
                    findViewById<X5WebView>(R.id.webView).evaluateJavascript(
                        js,
                        EmptyValueCallback
                    )
                }
            }
        }
    }

    /**
     * This is lateinit, so reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mUploadCallbackAboveL: ValueCallback<Array<Uri>>
    /**
     * Must be set before a request-99 result arrives, because onActivityResult dereferences it
     * with !!.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Filled from the serializable "webModel" extra in initData, or replaced through setWebModel.
     * The right image button reads its callback from here.
     */
    @JvmField var webModel: WebModel? = null
    fun setWebModel(webModel: WebModel?) { this.webModel = webModel }

    /**
     * Posts a completion record for the task named by businessId and assessmentIndexCode.
     * completeValue is fixed at "1", recordDate is the current time formatted by TimeUtils, and
     * org, member and user ids come from stored preferences. As with every request in this class,
     * HttpsManager.authMode is set to 1 first. CompleteCountObserver handles the reply and gets
     * webModel and the activity's compositeDisposable.
     */
    internal fun completeCount(webModel: WebModel) {
        val orgId = SPStaticUtils.getString(CommonVar.ORG_ID)
        val memberId = SPStaticUtils.getString(CommonVar.MEMBER_ID)
        val userId = SPStaticUtils.getString(CommonVar.USER_ID)
        val url = HttpsManager.API_HOST + "/taskmanagement/api/systemtasklog/charge"
        val lastExecuteTime = Date(System.currentTimeMillis())
        HttpsManager.authMode = 1
        val jsonObject = GsonUtils.toJson(
            mapOf(
                "businessId" to webModel.params.businessId,
                "recordDate" to TimeUtils.date2String(lastExecuteTime),
                "orgId" to orgId,
                "memberId" to memberId,
                "userId" to userId,
                "assessmentIndexCode" to webModel.params.assessmentIndexCode,
                "completeValue" to "1"
            )
        )

        val requestBody =
            jsonObject.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        HttpsManager.getInstance().apiService.completeTask(
            HttpsManager.lang,
            url,
            requestBody
        ).compose(RxHelper.observableIO2Main(this))
            .subscribe(CompleteCountObserver(this, webModel, compositeDisposable))

    }

    var isCountingTime = false
    /**
     * Drives the timed hiding of the points overlay in showPointView. It is non-null only while
     * that overlay is counting down.
     */
    var completeTimer: CountDownTimer? = null

    var retryTimer: CountDownTimer? = null//领赏重试定时器
    //领取奖励，retryCount大于1时停止
    internal fun receiveAward(webModel: WebModel, retryCount: Int) {
        // retryCount 2 or higher ends the reward flow and only hides the progress bar. Any lower
        // count shows the bar and sends a request.
        if (retryCount > 1) {
            findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
            return
        }
        findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.VISIBLE
        val url = HttpsManager.API_HOST + "/taskmanagement/api/systemtask/receiveAward"
        val jsonObject = GsonUtils.toJson(
            mapOf(
                "systemTaskId" to webModel.params.businessId,
                "orgId" to SPStaticUtils.getString(CommonVar.ORG_ID),
                "memberId" to SPStaticUtils.getString(CommonVar.MEMBER_ID)
            )
        )
        val requestBody =
            jsonObject.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        // Count 1 goes through retryTimer. The duration equals the 2000 ms interval, so the timer
        // ticks once at start, sends one request, and clears itself about 2 s later. While it is
        // alive, further count-1 calls are ignored. Every other count below 2 sends one request at
        // once. Both paths give the reply to ReceiveAwardObserver.
        when (retryCount) {
            1 -> {
                if (retryTimer == null) {
                    //启动重试计时器
                    val intervalTime = 2000L
                    val totalTime = intervalTime * 1L
                    retryTimer = object : CountDownTimer(totalTime, intervalTime) {
                        override fun onTick(millisUntilFinished: Long) {
                            //请求领赏
                            HttpsManager.authMode = 1
                            HttpsManager.getInstance().apiService
                                .receiveAward(HttpsManager.lang, url, requestBody)
                                .compose(RxHelper.observableIO2Main(this@WebViewActivity))
                                .subscribe(
                                    ReceiveAwardObserver(
                                        this@WebViewActivity,
                                        webModel,
                                        compositeDisposable
                                    )
                                )
                        }

                        override fun onFinish() {
                            retryTimer?.cancel()
                            retryTimer = null
                        }
                    }.start()
                }
            }
            //只请求一次
            else -> {
                HttpsManager.authMode = 1
                HttpsManager.getInstance().apiService
                    .receiveAward(HttpsManager.lang, url, requestBody)
                    .compose(RxHelper.observableIO2Main(this@WebViewActivity))
                    .subscribe(
                        ReceiveAwardObserver(
                            this@WebViewActivity,
                            webModel,
                            compositeDisposable
                        )
                    )

            }
        }
    }

    /**
     * The text is cleared first. A non-empty imageBtn is lowercased and looked up as a drawable,
     * so "Nav_Share" resolves "nav_share". If no drawable has that name, the identifier is 0 and
     * the button keeps its old background with empty text. Failing that, param.text is used as the
     * label.
     */
    fun setBtnimage(param: WebModel.ParamsBean) {
        findViewById<Button>(R.id.btn_image_right).text = ""
        if (!StringUtils.isEmpty(param.imageBtn)) {
            val dw =
                param.imageBtn.lowercase()
            val identifier = resources.getIdentifier(
                dw,
                "drawable",
                packageName
            )
            if (identifier != 0) {
                findViewById<Button>(R.id.btn_image_right).background =
                    resources.getDrawable(identifier, theme)
            }
        } else if (!StringUtils.isEmpty(param.text)) {
            findViewById<Button>(R.id.btn_image_right).text = param.text
        } else {
            findViewById<Button>(R.id.btn_image_right).text = ""
        }
    }


    var mConsLayout: ConstraintLayout? = null
    /**
     * Rebuilds the menu each time it opens. Titles come from RightItemSum, and icons from
     * RightImageSum, with an empty name meaning the nav_rule drawable. Every non-empty name must
     * match a drawable for getDrawable to succeed. Bounds are set to each drawable's minimum size
     * before it goes to ShareAdapter.
     */
    private fun showRightItemsDialog() {
        val dialogView =
            LayoutInflater.from(this@WebViewActivity).inflate(R.layout.dialog, null)
        val dialogTwo = Dialog(this@WebViewActivity, R.style.DialogTheme)
        dialogTwo.setContentView(dialogView)
        gridview = dialogView.findViewById<GridView>(R.id.gridview)
        val cancel = dialogView.findViewById<TextView>(R.id.cancel)
        rightItemModelList.clear()
        for (i in RightItemSum.indices) {
            val imageDrawable = resources.getDrawable(
                if (RightImageSum[i] == "") {
                    resources.getIdentifier(
                        "nav_rule",
                        "drawable",
                        packageName
                    )
                } else {
                    resources.getIdentifier(
                        RightImageSum[i],
                        "drawable",
                        packageName
                    )
                }
            )
            imageDrawable.setBounds(
                0,
                0,
                imageDrawable.minimumWidth,
                imageDrawable.minimumHeight
            )
            rightItemModelList.add(RightItemModel(RightItemSum[i], imageDrawable))
        }
        mrightItemAdapter = ShareAdapter(this@WebViewActivity, rightItemModelList)
        gridview!!.adapter = mrightItemAdapter
        cancel.setOnClickListener(DialogDismissListener(dialogTwo))
        // Position 0 closes the page and position 1 reloads it. Any later position sends
        // RightItemSumFun[position - 2] through NativeApis, but only if that text contains "func".
        // For example, position 3 posts RightItemSumFun[1]. Every tap dismisses the dialog.
        gridview!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                when (position) {
                    0 -> {
                        finish()
                    }
                    1 -> {
                        findViewById<X5WebView>(R.id.webView).reload()
                    }
                    else -> {
                        if (RightItemSumFun[position - 2].contains("func")) {
                            NativeApis(findViewById<X5WebView>(R.id.webView)).postMessage(
                                RightItemSumFun[position - 2])
                        }
                    }
                }
                dialogTwo.dismiss()
            }
        // The window is stretched to full width, pinned to the bottom with no decor padding, and
        // animated. The dialog is shown only when it has a window.
        val win = dialogTwo.window
        if (null != win) {
            val lay = win.decorView
            lay.setPadding(0, 0, 0, 0)
            val lp = win.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.BOTTOM
            win.setWindowAnimations(R.style.main_menu_animStyle)
            win.attributes = lp
            dialogTwo.show()
        }
    }

    /**
     * Shows the points overlay, so a value of 5 reads "B+5". The overlay hides 2 s after the first
     * call. A call made while the timer is running updates the text but does not extend the
     * display.
     */
    internal fun showPointView(completeValue: Int) {
        findViewById<ConstraintLayout>(R.id.point_view).visibility = View.VISIBLE
        findViewById<TextView>(R.id.point_title).text = "B+$completeValue"
        if (completeTimer == null) {
            completeTimer = object : CountDownTimer(2000, 2000) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    findViewById<ConstraintLayout>(R.id.point_view).visibility = View.GONE
                    this.cancel()
                    completeTimer = null
                }
            }
            completeTimer?.start()
        }
    }

    /**
     * One dialog is shared by both share methods and created only on first use, so the theme
     * picked then stays for the activity's life. The image and title lists are filled in parallel
     * by initData with four entries at indices 0 to 3.
     */
    var shareDialog: Dialog? = null
    var shareGridView: GridView? = null
    var shareAdapter: ShareAdapter? = null
    var shareItemModelList: MutableList<RightItemModel> = ArrayList()
    var shareItemImageSum: MutableList<String> = ArrayList()
    var shareItemTitleSum: MutableList<String> = ArrayList()

    /**
     * 系统小程序分享
     */
    fun systemShareMiniProgram(
        title: String?,
        desc: String?,
        url: String?,
        icon: String?,
        userName: String?,
        path: String?,
        callback: String?
    ) {
        // The layout is inflated before the showing check, and the method returns early if the
        // shared dialog is already open.
        val dialogView =
            LayoutInflater.from(this@WebViewActivity).inflate(R.layout.gl_share, null)
        if (shareDialog == null) {
            shareDialog = Dialog(this@WebViewActivity, R.style.DialogTheme1)
        }
        if (shareDialog!!.isShowing) {
            return
        }

        shareDialog!!.setContentView(dialogView)
        // With no URL, back and outside taps cannot close the dialog, so it ends only through
        // cancel or an item. Both of those run the page callback.
        if (url == null) {
            shareDialog!!.setCancelable(false)
        }
        shareGridView = dialogView.findViewById<GridView>(R.id.share_gride)
        val cancel = dialogView.findViewById<TextView>(R.id.share_cancel)
        shareItemModelList.clear()

        for (i in shareItemImageSum.indices) {
            val imageDrawable = resources.getDrawable(
                resources.getIdentifier(
                    shareItemImageSum[i],
                    "drawable",
                    packageName
                )
            )
            imageDrawable.setBounds(
                0,
                0,
                imageDrawable.minimumWidth,
                imageDrawable.minimumHeight
            )
            val rightItemModel = RightItemModel(
                shareItemTitleSum[i], imageDrawable
            )
            // Only index 2 (share_wx) is kept, so the grid holds one cell at position 0.
            when (i) {
                2 -> {
                    //分享到微信
                    shareItemModelList.add(rightItemModel)

                }
            }
        }
        shareAdapter = ShareAdapter(this@WebViewActivity, shareItemModelList)
        shareGridView!!.adapter = shareAdapter
        cancel.setOnClickListener {
            findViewById<X5WebView>(R.id.webView).evaluateJavascript(
                "$callback(\"true\")",
                EmptyValueCallback
            )
            shareDialog!!.dismiss()
        }
        // Position 0 calls WxShareUtils.shareMiniProgram with the page's fields. Any tap then
        // answers the page with callback("true"), so a callback named onShared receives
        // onShared("true"), and closes the dialog.
        shareGridView!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                when (position) {
                    0 -> {
                        WxShareUtils.shareMiniProgram(
                            this@WebViewActivity,
                            "YOUR_WX_APP_ID", url, title, desc, icon, userName, path
                        )
                    }
                }
                findViewById<X5WebView>(R.id.webView).evaluateJavascript(
                    "$callback(\"true\")",
                    EmptyValueCallback
                )
                shareDialog!!.dismiss()
            }
        val win = shareDialog!!.window
        if (null != win) {
            val lay = win.decorView
            lay.setPadding(0, 0, 0, 0)
            val lp = win.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.BOTTOM
            win.setWindowAnimations(R.style.main_menu_animStyle)
            win.attributes = lp
            shareDialog!!.show()
        }
    }

    /**
     * 系统分享
     */
    fun systemShare(title: String?, desc: String?, url: String?, icon: String?, callback:String?) {
        val dialogView =
            LayoutInflater.from(this@WebViewActivity).inflate(R.layout.gl_share, null)
        if (shareDialog == null) {
            // The theme depends on whether a URL was given, but only when the dialog is first
            // created. Later calls reuse whichever theme was picked then.
            shareDialog = if (url == null) {
                Dialog(this@WebViewActivity, R.style.DialogTheme0)
            } else {
                Dialog(this@WebViewActivity, R.style.DialogTheme)
            }
        }
        if (shareDialog!!.isShowing) {
            return
        }

        shareDialog!!.setContentView(dialogView)
        if (url == null) {
            shareDialog!!.setCancelable(false)
        }
        shareGridView = dialogView.findViewById<GridView>(R.id.share_gride)
        val cancel = dialogView.findViewById<TextView>(R.id.share_cancel)
        shareItemModelList.clear()
        for (i in shareItemImageSum.indices) {
            val imageDrawable = resources.getDrawable(
                resources.getIdentifier(
                    shareItemImageSum[i],
                    "drawable",
                    packageName
                )
            )
            imageDrawable.setBounds(
                0,
                0,
                imageDrawable.minimumWidth,
                imageDrawable.minimumHeight
            )
            val rightItemModel = RightItemModel(
                shareItemTitleSum[i], imageDrawable
            )
            // With no URL only indices 0 and 2 are shown, which gives a two-cell grid. With a URL,
            // all four are shown.
            if (url == null) {
                if (i == 0 || i == 2) {
                    shareItemModelList.add(rightItemModel)
                }
            } else {
                shareItemModelList.add(rightItemModel)
            }
        }
        shareAdapter = ShareAdapter(this@WebViewActivity, shareItemModelList)
        shareGridView!!.adapter = shareAdapter
        cancel.setOnClickListener {
            findViewById<X5WebView>(R.id.webView).evaluateJavascript(
                "$callback(\"true\")",
                EmptyValueCallback
            )
            shareDialog!!.dismiss()
        }
        // SystemShareItemListener handles the item taps. It receives the share fields and the page
        // callback, and the cancel button above answers with callback("true").
        shareGridView!!.onItemClickListener = SystemShareItemListener(this@WebViewActivity,
            url,
            title,
            desc,
            icon,
            callback)
            
        val win = shareDialog!!.window
        if (null != win) {
            val lay = win.decorView
            lay.setPadding(0, 0, 0, 0)
            val lp = win.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.BOTTOM
            win.setWindowAnimations(R.style.main_menu_animStyle)
            win.attributes = lp
            shareDialog!!.show()
        }
    }

    /**
     * Builds a bottom sheet with exit, refresh, rule and cancel actions. Minimise flips
     * isShowWindow. Cancel posts a goToSetting message whose callback is get_version. Rule runs
     * HttpsManager.JSmethod. The rule text comes from RightCornerModel.Attendancerules.
     */
    private fun showArticleDialog() {
        val dialog = FRDialog.CommonBuilder(this@WebViewActivity)
            .setContentView(R.layout.article_bottom_dialog)
            .setFullWidth()
            .setFromBottom()
            .show()
        dialog.setImageDrawable(R.id.common_rule,resources.getDrawable(R.drawable.logo))
        val refresh = resources.getString(R.string.button_refresh)
        val close = resources.getString(R.string.button_close)
        dialog.setText(R.id.commom_exit, close)
        dialog.setText(R.id.commom_refresh, refresh)
        dialog.setText(R.id.common_rule, RightCornerModel.Attendancerules)
        dialog.setOnClickListener(R.id.common_minisize, FRDialogClickListener {
            isShowWindow = !isShowWindow
            true
        })
        dialog.setOnClickListener(R.id.dialog_cancel, FRDialogClickListener {
            NativeApis(findViewById<X5WebView>(R.id.webView)).postMessage("{\"func\":\"goToSetting\",\"params\":{" +
                "\"msg\":\"goToSetting\"},\"callback\":\"get_version\"}")
            true
        })
        dialog.setOnClickListener(R.id.commom_exit, FRDialogClickListener {
            finish()
            true
        })
        dialog.setOnClickListener(R.id.common_rule, FRDialogClickListener {
            findViewById<X5WebView>(R.id.webView).loadUrl("javascript:" + HttpsManager.JSmethod)
            true
        })

        dialog.setOnClickListener(R.id.commom_refresh, FRDialogClickListener {
            findViewById<X5WebView>(R.id.webView).reload()
            true
        })
    }

    /**
     * Maps WebViewClient error constants to a long toast that shows the code and its meaning. Any
     * other code is shown as the bare number.
     */
    private fun ToastErrCode(errorCode: Int) {
        when (errorCode) {
            WebViewClient.ERROR_FILE -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_FILE 通用文件错误")
            WebViewClient.ERROR_AUTHENTICATION -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_AUTHENTICATION 服务器上的用户身份验证失败")
            WebViewClient.ERROR_BAD_URL -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_BAD_URL URL格式不正确")
            WebViewClient.ERROR_CONNECT -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_CONNECT 无法连接到服务器")
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_FAILED_SSL_HANDSHAKE 无法执行SSL握手")
            WebViewClient.ERROR_FILE_NOT_FOUND -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_FILE_NOT_FOUND 找不到文件")
            WebViewClient.ERROR_IO -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_IO 服务器读取失败")
            WebViewClient.ERROR_HOST_LOOKUP -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_HOST_LOOKUP 服务器或代理主机名查找失败")
            WebViewClient.ERROR_PROXY_AUTHENTICATION -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_PROXY_AUTHENTICATION 代理上的用户身份验证失败")
            WebViewClient.ERROR_REDIRECT_LOOP -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_REDIRECT_LOOP 重定向过多")
            WebViewClient.ERROR_TIMEOUT -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_TIMEOUT 连接超时")
            WebViewClient.ERROR_TOO_MANY_REQUESTS -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_TOO_MANY_REQUESTS 在此加载过程中请求太多")
            WebViewClient.ERROR_UNKNOWN -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_UNKNOWN 一般错误")
            WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_UNSUPPORTED_AUTH_SCHEME 不支持的身份验证方案（不是基本或摘要）")
            WebViewClient.ERROR_UNSUPPORTED_SCHEME -> ToastUtils.showLong("webview加载接收的错误码：$errorCode=ERROR_UNSUPPORTED_SCHEME 不支持的URI方案")
            else -> {
                ToastUtils.showLong("webview加载接收的错误码：$errorCode")
            }
        }
    }

    /**
     * The page's refresh hook runs on every resume. When another screen has set
     * HttpsManager.IS_REFRESH_JS to 1, lastjs is replayed once and the flag is reset so it does
     * not repeat. An upgrade check follows.
     */
    override fun onResume() {
        super.onResume()
        refreshWebview()
    if(HttpsManager.IS_REFRESH_JS==1){
        findViewById<X5WebView>(R.id.webView).evaluateJavascript(HttpsManager.lastjs,EmptyValueCallback)
        HttpsManager.IS_REFRESH_JS = 0
    }
        UpgradeUtils.checkUpgrade(this)

    }

    /**
     * Restores webModel from the serialised extra. It builds the speech engine on the application
     * context, and onInit is called back later. It then fills the two share lists in step: index 0
     * share_qq, 1 share_qqz, 2 share_wx, 3 share_wxf. The share dialogs filter on these positions.
     */
    override fun initData() {
        val bundle = intent.extras
        if (bundle != null) {
            webModel = bundle.getSerializable("webModel") as WebModel?
        }
        //文本转语音
        tts = TextToSpeech(QunYiApplication.appContext, this)
        tts!!.setPitch(1.0f) // 设置音调，值越大声音越尖（女生），值越小则变成男声,1.0是常规
        tts!!.setSpeechRate(0.8f) //设置语速

        shareItemImageSum.add(0, "share_qq")
        shareItemImageSum.add(1, "share_qqz")
        shareItemImageSum.add(2, "share_wx")
        shareItemImageSum.add(3, "share_wxf")

        shareItemTitleSum.add(0, "QQ好友")
        shareItemTitleSum.add(1, "QQ空间")
        shareItemTitleSum.add(2, "微信好友")
        shareItemTitleSum.add(3, "微信朋友圈")
    }

    /**
     * The hardware back key walks the page history first. Only on the first page does the default
     * handling close the activity. Unlike the back arrow, this path does not restore CrowView.rbg.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById<X5WebView>(R.id.webView).canGoBack()) {
                findViewById<X5WebView>(R.id.webView).goBack() //goBack()表示返回WebView的上一页面
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The web view is detached from its parent and emptied before destroy. The three timers and
     * the location client are then cancelled and released, and EventBus is unregistered before
     * super.onDestroy runs.
     */
    override fun onDestroy() {
        val webView = findViewById<X5WebView>(R.id.webView)
        if (webView != null) {
            (webView.parent as ViewGroup).removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        if (completeTimer != null) {
            completeTimer!!.cancel()
            completeTimer = null
        }
        if (retryTimer != null) {
            retryTimer!!.cancel()
            retryTimer = null
        }
        if (mAmapLocationClient != null) {
            mAmapLocationClient!!.onDestroy()
            mAmapLocationClient = null
        }
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun isShow(isShow: Boolean) {
    }

    /**
     * Shows or hides the divider, title and back arrow together. The right-corner controls are not
     * affected.
     */
    fun isTitleShow(visible: Int) {
        findViewById<View>(R.id.view3).visibility = visible
        findViewById<TextView>(R.id.tv_title).visibility = visible
        findViewById<CrowView>(R.id.iv_back).visibility = visible
    }

    /**
     * Each request code is checked in its own if, so one result can match only the block for its
     * code. A successful crop is turned into a file path and compressed through lunban with the
     * current language. A crop error shows its throwable in a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            val resultUri: Uri? = if (data != null) UCrop.getOutput(data) else null
            val realFilePath = GlideEngineModel.getRealFilePath(this, resultUri)
            lunban(language(), realFilePath)
        } else if (resultCode == UCrop.RESULT_ERROR) {
            val cropError: Throwable? = if (data != null) UCrop.getError(data) else null
            ToastUtils.showShort("剪切错误码：" + cropError)
        }

        // Request 99 is the page's file chooser. A picked Uri goes back as a one-element array. A
        // cancel or missing data answers with an empty array, which still completes the pending
        // request.
        if (requestCode == 99) {
            if (resultCode == RESULT_OK && data != null) {
                val uri = data.data
                filePathCallback!!.onReceiveValue(arrayOf(uri!!))
            } else {
                filePathCallback!!.onReceiveValue(arrayOf())
            }
        }

        // Request 666 returns a ready-made script in the "callback" extra, which is evaluated
        // exactly as given.
        if (666 == requestCode && resultCode == RESULT_OK) {
            val value = data?.getStringExtra("callback")
            findViewById<X5WebView>(R.id.webView).evaluateJavascript(value,EmptyValueCallback)
        }
        // Request 1 routes a scan result. Text containing "loginType=" opens QRLoginActivity.
        // joinOrg text goes to QRJoinOrg as a JSON-quoted string, so abc"d becomes
        // QRJoinOrg("abc\"d"). A QR centre URL opens a new page with "?" and the stored postfix
        // added. An IOT URL is sent to scanIOTPay. Anything else is converted by transToQrContent.
        // Both new-page branches set qrcode to 1.
        if (requestCode == 1) {
            if (data != null) {
                val result = data.getStringExtra("result")
                val b = Bundle()
                result?.run {
                    if (this.contains("loginType=")) {
                        //启动登录
                        val i = Intent(this@WebViewActivity, QRLoginActivity::class.java)
                        i.putExtra(CommonVar.QR_CODE_RESULT, this)
                        startActivity(i)
                    } else if (this.contains("joinOrgInfo") || this.contains("joinOrg")) {
                        val value =
                            "QRJoinOrg(${JSONObject.quote(this)})"

                        findViewById<X5WebView>(R.id.webView).evaluateJavascript(value,
                            EmptyValueCallback)
                    } else {
                        if (StringUtils.isQrCenterUrl(this)) {
                            b.putString("webUrl",
                                this + "?" + SPStaticUtils.getString(CommonVar.QRCODE_PODTFIX))
                            HttpsManager.qrcode = 1
                            IntentUtils.skipBundleActivity(
                                this@WebViewActivity,
                                WebViewActivity::class.java,
                                b
                            )

                        } else if (StringUtils.isIOTUrl(this)) {
                            HttpsManager.authMode = 1
                            HttpsManager.getInstance().apiService.scanIOTPay(SPStaticUtils.getString(CommonVar.ORG_ID),this).compose(RxHelper.observableIO2Main(this@WebViewActivity)).subscribe(
                                ResultObserver(this@WebViewActivity,b,compositeDisposable))
                        } else {
                            b.putString("webUrl", StringUtils.transToQrContent(this))
                            HttpsManager.qrcode = 1
                            IntentUtils.skipBundleActivity(
                                this@WebViewActivity,
                                WebViewActivity::class.java,
                                b
                            )
                        }
                    }
                }
            }
        }
        // Request 777 answers only when HttpsManager.finalValue is non-empty, by calling
        // callbackValue with that value wrapped in an array. A callbackValue of done with
        // finalValue "a" quoted gives done(["a"]). trimIndent on this one-line string only trims
        // the outer whitespace.
        if (777 == requestCode && HttpsManager.finalValue!=""){
            val value = "${HttpsManager.callbackValue}([${HttpsManager.finalValue}])".trimIndent()
            findViewById<X5WebView>(R.id.webView).evaluateJavascript(value,ResultLogCallback)
        }
    }


    /** The page's openCamera: a picture from the camera or the album, as the person picks, uploaded for [callback]. */
    fun cameraChoices(callback: String) {
        // Choice 0 starts the camera action and any other choice starts the album action. Both get
        // the same rebuilt model, so the upload answers this callback.
        val webModel = pageModel(callback)
        val apis = NativeApis(findViewById(R.id.webView))
        AlertDialog.Builder(this).setItems(arrayOf(getString(R.string.photo_camera), getString(R.string.photo_album))) { _, which ->
            if (which == 0) WorkWebModelCameraAction(apis, webModel)(true) else WorkWebModelAlbumAction(apis, webModel)(true)
        }.show()
    }

    /** The page's recgFaceCamera: the face photo screen, whose upload comes back as request 777. */
    fun openFaceCamera(callback: String) {
        // Runs the face camera action straight away, with no chooser.
        WorkWebModelFaceCameraAction(NativeApis(findViewById(R.id.webView)), pageModel(callback))(true)
    }

    /** The page's message being answered (WebModel.paramsString), with its upload settings. */
    private fun pageModel(callback: String): WebModel {
        // The stored WebModel.paramsString is parsed into a new object on each call, and a failed
        // parse falls back to an empty WebModel. Only the copy's callback is overwritten.
        val webModel = GsonUtils.fromJson(WebModel.paramsString, WebModel::class.java) ?: WebModel()
        webModel.callback = callback
        return webModel
    }

    /**
     * Resolves the upload language from the stored "morelang" preference through I18NUtils.
     */
    private fun language(): String {
        return I18NUtils.parseToLangWithMoreLang(
            this,
            SPStaticUtils.getString("morelang")
        )
    }

    /**
     * 图片压缩器
     */
    fun lunban(lang: String, imagePath: String?) {
        // Luban leaves images under 100 KB uncompressed. LubanCompressListener receives the result
        // along with the language, for the upload that follows.
        Luban.with(this)
            .load(imagePath) // 传人要压缩的图片路径
            .ignoreBy(100)
            .setCompressListener(LubanCompressListener(this, lang)).launch()
    }

    /**
     * faceupload uploads a face image only when connected. Otherwise it hides the progress bar and
     * shows a failure toast. The file goes as an image/png multipart field named "multipartFile"
     * and is sent through FaceUploadFunction via concatMap. Each call creates its own
     * CompositeDisposable, separate from the activity's.
     */
    class Static {
        companion object {
            fun faceupload(
                lang: String,
                file: File,
                context: Activity,
                uploadProgressBar: ProgressBar
            ) {
                if (NetworkUtils.isConnected()) {

                    val body = file.asRequestBody("image/png".toMediaTypeOrNull())
                    val part = MultipartBody.Part.createFormData("multipartFile", file.name, body)
                    val disposable = CompositeDisposable()
                    HttpsManager.authMode = 1
                    Observable.just(
                        FaceUploadMap()
                    ).concatMap(FaceUploadFunction(lang, part))
                        .compose(RxHelper.observableIO2Main(context))
                        .subscribe(
                            FaceUploadObserver(
                                context,
                                uploadProgressBar,
                                disposable,
                                disposable
                            )
                        )
                } else {
                    uploadProgressBar.visibility = View.GONE
                    ToastUtils.showLong("网路状况太差，请检查网络后重试\n上传失败")
                }
            }
        }
    }

    var tts: TextToSpeech? = null

    /**
     * A gender of "male" sets pitch 0.01. Any other value, null included, sets 0.1. QUEUE_FLUSH
     * drops speech that is still queued. Each call installs a new progress listener whose onDone
     * speaks the text again while its own counter is below 2, so the text is heard up to three
     * times.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun speak(gender: String?, text: String?) {
        if ("male" == gender) {
            tts!!.setPitch(0.01f)
        } else {
            tts!!.setPitch(0.1f)
        }
        tts!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utterance")
        tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            var i = 0
            override fun onStart(utteranceId0: String) {
                Log.i("", utteranceId0)
            }

            override fun onDone(utteranceId: String) {
                Log.i("", utteranceId)
                if (i < 2) {
                    tts!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utterance")
                    i++
                }

            }

            override fun onError(utteranceId: String) {
                Log.i("", utteranceId)
            }
        })
    }

    /**
     * Only runs when the engine started. Chinese is tried first, and Locale.US is used when
     * Chinese data is missing or unsupported.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val result = tts!!.setLanguage(Locale.CHINESE)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts!!.setLanguage(Locale.US)
            } else {
                Log.i("文本转语音", "没成功")
            }
        }
    }

    /**
     * Cancelled and cleared in onDestroy together with the other two timers.
     */
    var countDownTimer: CountDownTimer? = null

    /**
     * Callers use the result to decide whether to load. When offline, it also hides the loading
     * dialog and shows the no-network panel that holds the retry button.
     */
    fun determineNetwork(): Boolean {
        if (NetworkUtils.isConnected()) {
            findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.GONE
            return true
        }
        LoadingDialogUtil.getInstance().hide()
        findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
        return false
    }

    /**
     * Calls the page's homePageNeedRefresh hook. A pending identifier is passed once and then
     * cleared, so "news" gives homePageNeedRefresh('news') and the next call has no argument.
     */
    fun refreshWebview() {
        if (findViewById<X5WebView>(R.id.webView) != null) {
            if (refreshIdentifier != "") {
                findViewById<X5WebView>(R.id.webView).evaluateJavascript(
                    "javascript:homePageNeedRefresh('$refreshIdentifier')",
                    EmptyValueCallback
                )
                refreshIdentifier = ""
            } else {
                findViewById<X5WebView>(R.id.webView).evaluateJavascript(
                    "javascript:homePageNeedRefresh()",
                    EmptyValueCallback

                )
            }
        }

    }

    fun setNavTitle(title: String?) {
        findViewById<TextView>(R.id.tv_title).text = title
    }




    var mAmapLocationClient: AMapLocationClient? = null
    var mAmapLocationOption: AMapLocationClientOption? = null
    /**
     * The name of the page function that receives each location fix. It is set through
     * setLocationCallBack before getLocation runs.
     */
    @JvmField var locationCallBack = ""
    fun setLocationCallBack(callback: String) { locationCallBack = callback }
    /**
     * Gaode setup through InitData runs before the client is built. Options ask for sign-in
     * purpose, high accuracy, the latest fix, a 1000 ms interval, mock locations allowed, and
     * address data. Stopping before starting gives each request a fresh location run.
     */
    private fun initMap() {
        InitData().configGaodeMap(this)
        try {
            mAmapLocationClient = AMapLocationClient(applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mAmapLocationClient!!.setLocationListener(this)
        mAmapLocationOption = AMapLocationClientOption()

        mAmapLocationOption!!.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn)
        //设置定位模式
        mAmapLocationOption!!.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        mAmapLocationOption!!.isOnceLocationLatest = true
        mAmapLocationOption!!.setInterval(1000L)
        //设置是否允许模拟位置
        mAmapLocationOption!!.setMockEnable(true)
        //设置是否返回地址信息
        mAmapLocationOption!!.setNeedAddress(true)

        //给定位客户端对象设置定位参数
        if (mAmapLocationClient != null) {
            mAmapLocationClient!!.setLocationOption(mAmapLocationOption)
            //启动定位
            mAmapLocationClient!!.stopLocation()
            mAmapLocationClient!!.startLocation()
        }
    }

    /**
     * A null fix is ignored. errorCode 0 sends the address, latitude and longitude as
     * LocationModel JSON to locationCallBack, for example onLoc({...}). Any other code shows a
     * toast and logs errorInfo.
     */
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        if (aMapLocation != null) {
            if (aMapLocation.errorCode == 0) {
                //定位成功回调信息，设置相关消息
                val model = LocationModel()

                model.locationName = aMapLocation.address
                model.latitude = aMapLocation.latitude
                model.longitude = aMapLocation.longitude
                val json = GsonUtils.toJson(model)
               var js = "$locationCallBack($json)"
                findViewById<X5WebView>(R.id.webView).evaluateJavascript(js,EmptyValueCallback)

            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                ToastUtils.showShort("定位失败！")
                Log.e("高德定位", aMapLocation.errorInfo)
            }
        }
    }

    /**
     * The first call builds and starts the client through initMap. Later calls restart the
     * existing client.
     */
    fun getLocation() {
        if (mAmapLocationClient == null) initMap() else {
            mAmapLocationClient!!.stopLocation()
            mAmapLocationClient!!.startLocation()
        }
    }
}
