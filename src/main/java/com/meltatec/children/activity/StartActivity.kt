/*
 * Decides where the app goes at launch. A first run goes to GuideActivity and a user not logged in
 * goes to LoginActivity; otherwise the stored access token is checked with the server. If the
 * token is close to expiry or the check fails, refreshToken first tries a refresh-token grant and
 * then a single password grant with the saved credentials; a second failure sends the user to
 * LoginActivity. On success the new tokens are stored, a web URL is built, and the login type and
 * cached URL value choose MainActivity, HomeActivity or SelectFamilyActivity. All subscriptions
 * share compositeDisposable, which onDestroy clears.
 */
package com.meltatec.children.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout

import com.meltatec.children.MainActivity
import com.meltatec.children.R
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.model.CheckTokenModel
import com.meltatec.children.model.LoginModel
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HashMapNull
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.InitData
import com.meltatec.children.utils.IntentUtils
import com.meltatec.children.utils.NetworkUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.TimeUtils
import com.meltatec.children.view.StateButton

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class StartActivity : BaseActivity() {
    /**
     * Holds the START_ISFIRST preference once initData has run; a missing key counts as a first
     * run.
     */
    var isFirst: Boolean = true
    /**
     * False means refreshToken uses the refresh_token grant; the first refresh failure sets it to
     * true to switch to the password grant.
     */
    var isLoginType = false;
    /**
     * Set to true when the password grant is sent, so that the next error is known to be the
     * second failed attempt; it is reset before going to LoginActivity.
     */
    var isMatchName = false;//已改用账号密码登录


    /**
     * 初始化数据
     */
    override fun initData() {
        isFirst = SPStaticUtils.getBoolean(CommonVar.START_ISFIRST, true)
    }

    override fun initView() {
        if (isFirst) {
            val intent = Intent(this, GuideActivity::class.java)
            startActivity(intent)
            finish()
        } else if (!SPStaticUtils.getBoolean(CommonVar.IS_LOGIN, false)) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            checkToken()
        }
        // The retry listener is registered in every branch and does nothing while offline; once
        // connected, it hides the offline panel and runs the token check again.
        findViewById<StateButton>(R.id.stb_retry).setOnClickListener {
            if (NetworkUtils.isConnected()) {
                val ll_not_network = findViewById<LinearLayout>(R.id.ll_not_network)
                ll_not_network.visibility = View.GONE
                checkToken()
            }
        }
    }

    /**
     * 判断令牌是否在有效期
     */
    private fun checkToken() {
        InitData.init(this)
        // The stored token is wrapped and concatMapped into the checkToken request, so a single
        // request is made per subscription.
        Observable.just(SPStaticUtils.getString(CommonVar.ACCESS_TOKEN))
                .concatMap { accessToken -> HttpsManager.getInstance().apiService.checkToken(accessToken) }
                .compose(RxHelper.observableIO2Main(this))
                .subscribe(object : BaseObserver<CheckTokenModel>(compositeDisposable) {
                    // Shows the offline panel when there is no connection at subscribe time; the
                    // retry button above is the way to hide it again.
                    override fun onSubscribe(d: Disposable) {
                        if (!NetworkUtils.isConnected()) {
                            val ll_not_network = findViewById<LinearLayout>(R.id.ll_not_network)
                            ll_not_network.visibility = View.VISIBLE
                        }
                    }

                    override fun onBaseNext(data: CheckTokenModel) {
                        // exp is in seconds and is multiplied to milliseconds before formatting,
                        // e.g. exp 3600 becomes 3600000. The hour count between that time and now
                        // is compared with REFRESH_HOURS to decide whether to refresh.
                        val distanceTime = TimeUtils.getHourNumber(TimeUtils.millis2String(data.exp * 1000), TimeUtils.getNowString())
                        if (distanceTime < TimeUtils.REFRESH_HOURS) {
                            //刷新令牌
                            refreshToken()
                        } else {
                            // Non-local logins go to MainActivity; a local login goes to
                            // HomeActivity when a cached URL value exists, or else to
                            // SelectFamilyActivity with the stored WEB_URL.
                            if (SPStaticUtils.getString(CommonVar.LOGIN_TYPE) != "local") {
                                IntentUtils.skipActivity(this@StartActivity, MainActivity::class.java)
                            } else {
                                if (!TextUtils.isEmpty(SPStaticUtils.getString(CommonVar.SAVE_URL_CACHE_VALUE))) {
                                    IntentUtils.skipActivity(this@StartActivity, HomeActivity::class.java)
                                } else {
                                    val bundle = Bundle()
                                    bundle.putString("webUrl", SPStaticUtils.getString(CommonVar.WEB_URL))
                                    IntentUtils.skipBundleActivity(this@StartActivity, SelectFamilyActivity::class.java, bundle)
                                }
                            }
                            // Only this branch finishes here; the refresh branch finishes inside
                            // refreshToken's callbacks.
                            finish()
                        }
                    }

                    override fun onBaseError(message: String) {
                        // Any check error, including a network failure, is handled by trying a
                        // token refresh instead of going to login.
                        refreshToken()
                    }
                })
    }

    private fun refreshToken() {
        // The form map is filled inside concatMap, so the grant type is chosen from isLoginType
        // when each call subscribes and not when the chain is built.
        Observable.just(object : HashMapNull() {})
                .concatMap { s ->
                    if (isLoginType) {
                        isMatchName = true
                        s["grant_type"] = "password"
                        if (SPStaticUtils.getString(CommonVar.LOGIN_TYPE) == "local") {
                            s["password"] = SPStaticUtils.getString(CommonVar.USER_PASSWORD)
                            // Usernames carry a type prefix: "local:" plus the name, or for
                            // enterprise "enterprise:code:name", e.g. code A1 and name b give
                            // "enterprise:A1:b".
                            s["username"] = "local:" + SPStaticUtils.getString(CommonVar.USER_NAME)
                        } else {
                            s["password"] = SPStaticUtils.getString(CommonVar.FIRM_USER_PASSWORD)
                            s["username"] = "enterprise:" + SPStaticUtils.getString(CommonVar.FIRM_USER_CODE) + ":" + SPStaticUtils.getString(CommonVar.FIRM_USER_NAME)
                        }
                    } else {
                        s["grant_type"] = "refresh_token"
                        s["refresh_token"] = SPStaticUtils.getString(CommonVar.REFRESH_TOKEN)
                    }
                    HttpsManager.getInstance().apiService.oauthLogin(s)
                }
                .compose(RxHelper.observableIO2Main(this))
                .subscribe(object : BaseObserver<LoginModel>(compositeDisposable) {
                    override fun onBaseNext(data: LoginModel) {
                        SPStaticUtils.put(CommonVar.ACCESS_TOKEN, data.access_token)
                        SPStaticUtils.put(CommonVar.REFRESH_TOKEN, data.refresh_token)
                        // Builds the query string by hand; only name is URI-encoded, e.g. "a b"
                        // becomes "a%20b", and an empty name leaves "&name=" with no value.
                        val url = SpannableStringBuilder()
                        url.append(HttpsManager.HOME_HOST_URL)
                        url.append("?access_token=")
                        url.append(data.access_token)
                        url.append("&refresh_token=")
                        url.append(data.refresh_token)
                        url.append("&login_name=")
                        url.append(data.login_name)
                        url.append("&login_type=")
                        url.append(data.login_type)
                        url.append("&name=")
                        if (!TextUtils.isEmpty(data.name)) {
                            url.append(Uri.encode(data.name))
                        }
                        url.append("&user_id=")
                        url.append(data.user_id)
                        url.append("&app_id=app_mpm_android")
                        url.append("&hideHeader=1")

                        // Non-local logins add company_code and save the URL as WEB_URL. A local
                        // login with a cached value saves it under SAVE_URL_CACHE instead.
                        // Otherwise every occurrence of HOME_HOST_URL is replaced with
                        // ORG_HOST_URL, and the result is both stored and passed on.
                        if (data.login_type != "local") {
                            url.append("&company_code=")
                            url.append(data.company_code)
                            SPStaticUtils.put(CommonVar.WEB_URL, url.toString())
                            IntentUtils.skipActivity(this@StartActivity, MainActivity::class.java)
                        } else {
                            if (!TextUtils.isEmpty(SPStaticUtils.getString(CommonVar.SAVE_URL_CACHE_VALUE))) {
                                SPStaticUtils.put(CommonVar.SAVE_URL_CACHE, url.toString())
                                IntentUtils.skipActivity(this@StartActivity, HomeActivity::class.java)
                            } else {
                                val bundle = Bundle()
                                val newUrl = url.toString().replace(HttpsManager.HOME_HOST_URL, HttpsManager.ORG_HOST_URL)
                                bundle.putString("webUrl", newUrl)
                                SPStaticUtils.put(CommonVar.WEB_URL, newUrl)
                                IntentUtils.skipBundleActivity(this@StartActivity, SelectFamilyActivity::class.java, bundle)
                            }
                        }
                        finish()
                    }

                    // The first failure comes from the refresh grant and triggers one
                    // password-grant retry; a failure after that, with isMatchName true, ends at
                    // LoginActivity.
                    override fun onBaseError(message: String?) {
                        if (isMatchName) {
                            isMatchName = false
                            IntentUtils.skipActivity(this@StartActivity, LoginActivity::class.java)
                            finish()
                        } else {
                            isLoginType = true
                            // The recursion stops after this call: it runs with isLoginType true,
                            // so it sets isMatchName and its own failure takes the login branch.
                            refreshToken()
                        }
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes every pending check or refresh, so their callbacks cannot start
        // activities or touch views after destruction.
        compositeDisposable.clear()
    }


    /**
     * This layout must contain stb_retry and ll_not_network, which initView and checkToken look up
     * by id.
     */
    override fun setLayoutId(): Int {
        return R.layout.activity_start
    }
}
