package com.meltatec.children.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amap.api.location.AMapLocationClient;
import com.blankj.utilcode.util.Utils;
import com.meltatec.children.networks.HttpsManager;

/**
 * What starts once the user has agreed to the privacy policy, and the moves between signed in
 * and signed out.
 */
public class InitData {

    private static final String LOGIN = "com.meltatec.children.activity.LoginActivity";
    private static final String SELECT_FAMILY = "com.meltatec.children.activity.SelectFamilyActivity";

    public static void init(Context context) {
        Utils.init((Application) context.getApplicationContext());
        new InitData().configGaodeMap(context);
    }

    /** Tells the location SDK that the user has seen and agreed to the privacy policy. */
    public void configGaodeMap(Context context) {
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
    }

    /** Signed out: every screen closes and the sign-in screen opens. */
    public static void logout(Context context) {
        ActivityManages.Companion.getAppManager().finishAllActivity();
        context.startActivity(new Intent().setClassName(context, LOGIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** Signed in with a new account: the organisation page opens with the account's tokens. */
    public static void loginToOrg(Context context, String accessToken, String refreshToken, String userId,
                                  String loginName, String loginType, String name, String lang) {
        String url = HttpsManager.ORG_HOST_URL + "?access_token=" + accessToken + "&refresh_token=" + refreshToken
                + "&login_name=" + loginName + "&login_type=" + loginType
                + "&name=" + (name == null ? "" : Uri.encode(name)) + "&user_id=" + userId
                + "&app_id=app_mpm_android&hideHeader=1";
        SPStaticUtils.put(CommonVar.WEB_URL, url);
        context.startActivity(new Intent().setClassName(context, SELECT_FAMILY).putExtra("webUrl", url));
    }
}
