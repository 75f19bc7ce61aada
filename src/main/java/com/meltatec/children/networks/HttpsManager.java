/*
 * setHost derives every URL from one base address and drops the cached instance. getInstance then
 * lazily builds a new client, so later callers get an ApiService bound to the new host, while
 * ApiService objects already handed out keep the old one. The interceptor reads authMode and the
 * saved token when each request runs, not when the client is built. The other mutable statics
 * carry values between screens; the face camera flow, for example, stores the page's JS callback
 * in callbackValue before startActivityForResult.
 */
package com.meltatec.children.networks;

import com.meltatec.android.networks.ApiService;
import com.meltatec.children.utils.CommonVar;
import com.meltatec.children.utils.SPStaticUtils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import android.util.Base64;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the app's ApiService (Retrofit + RxJava2 + OkHttp) and holds the hosts and the state
 * the screens share between requests.
 * <p>
 * Every host comes from one setting, the base address of the app's server: the system property
 * {@value #HOST_PROPERTY}, or {@link #setHost(String)}.
 */
public class HttpsManager {

    /**
     * The static initializer reads this property once; when it is unset, the local default address
     * is used.
     */
    public static final String HOST_PROPERTY = "children.api.url";

    public static String API_HOST;
    public static String UPGRADE_HOST;
    public static String WAP_URL;
    public static String USER_WAP_URL;
    public static String HOME_HOST_URL;
    public static String ORG_HOST_URL;
    public static String AGREEMENT_URL;
    public static String PRIVACY_URL;
    public static String BIND_PHONE_URL;
    public static String FIRST_LOGIN_URL;
    public static String COUNTRY_CODE;
    /** Upload address; a page may set its own. */
    public static String uploadUrl;

    /**
     * Kind of the next requests: 1 sends the user's token (Bearer), 2 sends no authorization,
     * 0 (the default) sends the app's client authorization (Basic).
     */
    public static int authMode = 0;
    public static String lang = "";
    public static int qrcode = 0;
    public static int IS_REFRESH_JS = 0;
    public static int SELECT_ORGANIZATION_STATE = 0;
    public static String IS_REFRESH_MESSAGE = "";
    public static String lastjs = "";
    public static String JSmethod = "";
    public static String packageName = "";
    public static String finalValue = "";
    /**
     * Holds the page's JS callback name across startActivityForResult, so the result for request
     * code 777 can reach it.
     */
    public static String callbackValue = "";
    public static String imageCallback = "";
    /**
     * The album callback compares this to "1" to choose between cropping the single photo and
     * uploading every selected path.
     */
    public static String imgcount = "";
    public static String pictureUri = "";
    public static String loginmodel = "";
    public static boolean isface = false;

    /**
     * This is computed once at class load as "Basic " plus the UTF-8 client pair in Base64.
     * NO_WRAP keeps the value on one line, because a line break is not allowed in a header value.
     */
    private static final String CLIENT_AUTHORIZATION = "Basic "
            + Base64.encodeToString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

    private static HttpsManager instance;

    static {
        // This runs on the first use of the class, so every host field is set before any other
        // code reads it.
        setHost(System.getProperty(HOST_PROPERTY, "http://127.0.0.1:8080/"));
    }

    /**
     * Points every host at the given server address, e.g. http://127.0.0.1:8080/.
     */
    public static synchronized void setHost(String baseUrl) {
        API_HOST = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        UPGRADE_HOST = API_HOST;
        WAP_URL = API_HOST + "/wap/index.html";
        USER_WAP_URL = API_HOST + "/wap";
        HOME_HOST_URL = API_HOST + "/wap/home.html";
        ORG_HOST_URL = API_HOST + "/wap/org.html";
        AGREEMENT_URL = USER_WAP_URL + "/agreement.html";
        PRIVACY_URL = USER_WAP_URL + "/privacyPolicy.html";
        BIND_PHONE_URL = API_HOST + "/wap/bindPhone.html";
        FIRST_LOGIN_URL = API_HOST + "/wap/firstLogin.html";
        COUNTRY_CODE = API_HOST + "/odms/common/countrycode/list";
        // This also overwrites any upload address a page set earlier.
        uploadUrl = API_HOST + "/" + ApiService.UPLOAD;
        // With instance cleared, the next getInstance rebuilds Retrofit on the new base; the
        // constructor adds back the trailing '/' that Retrofit's baseUrl requires.
        instance = null;
    }

    /**
     * This shares the class lock with setHost, so a rebuild never sees hosts that are only half
     * updated.
     */
    public static synchronized HttpsManager getInstance() {
        if (instance == null) {
            instance = new HttpsManager();
        }
        return instance;
    }

    private final ApiService apiService;

    private HttpsManager() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    // An Authorization header already on the request wins. Otherwise authMode 1
                    // reads the saved token on each request, so a refreshed token applies without
                    // a rebuild, and any value other than 0 or 1 adds no header.
                    if (chain.request().header("Authorization") == null) {
                        if (authMode == 1) {
                            request.header("Authorization", "Bearer " + SPStaticUtils.getString(CommonVar.ACCESS_TOKEN));
                        } else if (authMode == 0) {
                            request.header("Authorization", CLIENT_AUTHORIZATION);
                        }
                    }
                    return chain.proceed(request.build());
                })
                .build();
        apiService = new Retrofit.Builder()
                .baseUrl(API_HOST + "/")
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }
}
