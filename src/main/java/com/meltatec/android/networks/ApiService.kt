/*
 * Declares the app's HTTP endpoints as a Retrofit interface whose calls each return an RxJava
 * Observable, so nothing is sent until a caller subscribes. Some methods fix their path in the
 * annotation, while others take the whole target at runtime through @Url. Most calls carry a
 * "lang" header. HashMapNull arguments expand entry by entry into form fields (@FieldMap) or query
 * parameters (@QueryMap). The companion holds path strings, several of them equal to the fixed
 * paths annotated here.
 */
package com.meltatec.android.networks

import com.meltatec.children.model.BaseModels
import com.meltatec.children.model.CheckTokenModel
import com.meltatec.children.model.IsLoginModel
import com.meltatec.children.model.LoginModel
import com.meltatec.children.model.PictureModel
import com.meltatec.children.networks.HashMapNull

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ApiService {

    /**
     * The multipart body holds the single given part, and the map entries are added as query
     * parameters even though this is a POST.
     */
    @POST
    @Multipart
    fun uploadImage(@Header("lang") lang: String?, @Url url: String?, @Part part: MultipartBody.Part?, @QueryMap map: HashMapNull?): Observable<BaseModels<PictureModel>>

    /**
     * Each map entry becomes one form field of the token request.
     */
    @POST("oauth/token")
    @FormUrlEncoded
    fun oauthLogin(@FieldMap header: HashMapNull?): Observable<LoginModel>

    /**
     * Kotlin tells this overload apart from the one above by its extra header parameter; it sends
     * the same form.
     */
    @POST("oauth/token")
    @FormUrlEncoded
    fun oauthLogin(@Header("lang") header: String?, @FieldMap header2: HashMapNull?): Observable<LoginModel>

    /**
     * The token travels in the query string, so it appears in the request URL.
     */
    @GET("oauth/check_token")
    fun checkToken(@Query("token") token: String?): Observable<CheckTokenModel>

    /**
     * Same endpoint as the first checkToken, with an added "lang" header.
     */
    @GET("oauth/check_token")
    fun checkToken(@Header("lang") header: String?, @Query("token") token: String?): Observable<CheckTokenModel>

    /**
     * Because this path starts with "/", Retrofit resolves it from the host root and drops any
     * path on the base URL.
     */
    @GET("/usercenter/authenticate/phonecodeNew")
    fun getSendCode(@Header("lang") lang: String?, @Query("phone") token: String?): Observable<BaseModels<Any>>

    /**
     * The caller supplies the whole URL, including any query string.
     */
    @GET
    fun sendCaptchaCode(@Url token: String?): Observable<BaseModels<Any>>

    /*
    修改密码接口
     */
    @POST
    fun postForgotPassword(
        @Url token: String,
        @Header("lang") lang: String,
        @QueryMap body: HashMapNull
    ): Observable<BaseModels<Any>>

    /*
    密码重置接口
     */
    @GET
    fun resetMessageCode(@Url token: String, @Header("lang") lang: String, @QueryMap header: HashMapNull): Observable<BaseModels<Any>>


    /**
     * This relative path equals SET_NEW_PASSWORD_URL and resolves under the base URL's path.
     */
    @POST("usercenter/authenticate/forgotPassword")
    @FormUrlEncoded
    fun setNewPassword(@Header("lang") lang: String?, @FieldMap header: HashMapNull?): Observable<BaseModels<Any>>

    /**
     * A String result needs a converter on the Retrofit instance that can produce plain strings.
     */
    @GET
    fun getCountryCodeInfo(@Url token: String?): Observable<String>

    // 扫码登录确认接口
    @GET
    fun qrLoginConfirm(@Url token: String): Observable<BaseModels<Any>>


    /**
     * The "comomorgid" header name is sent exactly as written.
     */
    @GET
    fun scanIOTPay(@Header("comomorgid") comomorgid: String?, @Url token: String): Observable<String>

    @GET
    fun checkPhoneForRegister(@Url token: String): Observable<BaseModels<Any>>

    @GET
    fun checkUpgrade(@Url url: String?): Observable<BaseModels<Any>>

    /**
     * The RequestBody is sent unchanged, with the content type it carries.
     */
    @POST
    fun postUrl(@Header("lang") lang: String, @Url url: String, @Body body: RequestBody): Observable<BaseModels<Any>>

    @POST
    fun completeTask(@Header("lang") lang: String, @Url url: String, @Body body: RequestBody): Observable<BaseModels<Any>>

    @POST
    fun receiveAward(@Header("lang") lang: String, @Url url: String, @Body body: RequestBody): Observable<BaseModels<Any>>

    /**
     * This path equals IS_STANDARDLOGIN_URL and resolves from the host root.
     */
    @FormUrlEncoded
    @POST("/valid/standardlogin")
    fun isLogin(@FieldMap header: HashMapNull?): Observable<BaseModels<IsLoginModel>>

    @GET
    fun getUrl(@Url url: String?): Observable<BaseModels<Any>>

    /**
     * A path without a leading "/" is resolved against the base URL's path, while one with it is
     * resolved from the host root.
     */
    companion object {
        const val UPLOAD: String = "common/upload"
        const val LOGIN_URL = "oauth/token"
        const val SEND_CODE_URL = "usercenter/authenticate/phonecode"
        const val SET_NEW_PASSWORD_URL = "usercenter/authenticate/forgotPassword"
        const val CHECK_TOKEN_URL = "oauth/check_token"
        const val TO_RIGIST_PHONE = "/odms/common/member/activate/saveNew"
        const val CHECK_PHONE_FOR_REGISTER = "/odms/common/member/activate/verify"
        const val SEND_CAPTCHA_CODE = "/odms/common/member/phonecodeNew"
        // An absolute URL given to @Url replaces the base URL entirely.
        const val WEIXIN_ACCESSTOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token"
        const val CHECK_PASSWORD = "/odms/api/account/checkpassword"
        const val UPDATA_CHANGEPHONE = "/odms/api/account/updatephoneNew"
        const val GET_MESSAGE_CODE_CHANGE_PHONE = "/odms/common/updatephone/phonecodeNew"
        const val CHANGE_PASSWORD = "/usercenter/api/authenticate/modifypwdNew"
        const val RESET_PASSWORD = "/usercenter/authenticate/forgotPasswordNew"
        const val GET_RESET_MESSAGE_CODE = "/usercenter/authenticate/phonecodeNew"
        const val OTHER_LOGIN = "/mpm-open-sub/oauth/autoLogin"
        const val OTHER_LOGIN_BIND_PHONE = "/mpm-open-sub/oauth/oauthLoginBindPhone"
        const val IS_STANDARDLOGIN_URL = "/valid/standardlogin"
    }
}
