/*
 * Exposes one JS method to uni-app pages that opens WeChat's merchant-transfer confirmation view.
 * requestMerchantTransfer reads parameters from the options map and requires three of them. It
 * checks that the installed WeChat supports open business views, URL-encodes the parameters into a
 * query string and sends a WXOpenBusinessView request. Outcomes, including caught exceptions, are
 * reported through invoke as an object with ok and errMsg.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 商家转账到零钱 - 唤起微信收款确认页
 *
 * 参数：
 *   appId     商户服务号 AppId
 *   mchId     商户号
 *   package   后端返回的 package
 *   openId    非必填，OpenID
 *   subAppId  非必填，子商户 AppId
 *   subMchId  非必填，子商户号
 * 回调：{ ok: boolean, errMsg: string }
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class RequestMerchantTransferModule extends UniModule {

    private static final String TAG = "ReqMerchantTransfer";

    // uiThread = true asks the uni-app bridge to run this method on the main thread, where the
    // WeChat request is created and sent.
    @UniJSMethod(uiThread = true)
    public void requestMerchantTransfer(Object options, UniJSCallback cb) {
        try {
            // Anything other than a Map, including null, is rejected before any field is read.
            if (!(options instanceof Map)) {
                invoke(cb, false, "fail:INVALID_PARAMS");
                return;
            }
            Map map = (Map) options;

            // getParam turns any value into its toString form, so a number passed from JS arrives
            // as its text; absent keys give null.
            String appId = getParam(map, "appId");
            String mchId = getParam(map, "mchId");
            String pkg = getParam(map, "package");
            String openId = getParam(map, "openId");
            String subAppId = getParam(map, "subAppId");
            String subMchId = getParam(map, "subMchId");

            if (TextUtils.isEmpty(appId) ||
                    TextUtils.isEmpty(mchId) ||
                    TextUtils.isEmpty(pkg)) {
                invoke(cb, false, "fail:缺少 mchId/appId/package");
                return;
            }

            // The context comes from the hosting uni-app instance; without one no WeChat API
            // object can be created.
            Context ctx = (mUniSDKInstance != null)
                    ? mUniSDKInstance.getContext()
                    : null;
            if (ctx == null) {
                invoke(cb, false, "fail:context 为空");
                return;
            }

            // The API object is created with the caller's appId and with signature checking off;
            // getWXAppSupportAPI reports the API level of the installed WeChat for the comparison
            // below.
            IWXAPI api = WXAPIFactory.createWXAPI(ctx, appId, false);
            int supportApi = api.getWXAppSupportAPI();
            // 620889344（0x25020500）为该功能要求的最低微信 API 版本
            if (supportApi < Build.OPEN_BUSINESS_VIEW_SDK_INT) {
                // Unlike the other failures, this errMsg has no fail: prefix, so ok is the
                // consistent signal.
                invoke(cb, false, "当前微信版本过低，请升级微信以使用该功能");
                return;
            }

            // 参数以 query 形式拼接
            StringBuilder q = new StringBuilder();
            // Values are form-encoded, so a package of "a b" becomes "a+b". With mchId "1",
            // package "p", appId "wx1" and no optional fields, the query is
            // mchId=1&package=p&appId=wx1.
            q.append("mchId=").append(urlEncode(mchId)).append("&");
            q.append("package=").append(urlEncode(pkg)).append("&");
            q.append("appId=").append(urlEncode(appId)).append("&");
            if (!TextUtils.isEmpty(openId)) q.append("openId=").append(urlEncode(openId)).append("&");
            if (!TextUtils.isEmpty(subAppId)) q.append("subAppId=").append(urlEncode(subAppId)).append("&");
            if (!TextUtils.isEmpty(subMchId)) q.append("subMchId=").append(urlEncode(subMchId)).append("&");
            // The three required pairs always add text, so this check always passes and exactly
            // one trailing & is removed.
            if (q.length() > 0) q.setLength(q.length() - 1); // 去掉末尾 &

            WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
            req.businessType = "requestMerchantTransfer";
            req.query = q.toString();

            // ok is only sendReq's return value, telling whether the request was handed to WeChat;
            // the user's confirmation is not reported through this callback.
            boolean ok = api.sendReq(req);
            Log.i(TAG, "sendReq ret=" + ok + ", mchId=" + mchId);

            invoke(cb, ok, ok ? "ok" : "fail");
        } catch (Exception e) {
            Log.e(TAG, "requestMerchantTransfer error", e);
            invoke(cb, false, "fail:" + e.getMessage());
        }
    }

    private static String getParam(Map map, String key) {
        Object v = (map == null) ? null : map.get(key);
        return v == null ? null : v.toString();
    }

    // An encoding failure yields an empty string, which leaves a key with no value, such as
    // mchId=, in the query.
    private static String urlEncode(String v) {
        if (v == null) return "";
        try {
            return URLEncoder.encode(v, StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            return "";
        }
    }

    // A null callback makes this a no-op; otherwise the page receives a fastjson object with ok
    // and errMsg.
    private void invoke(UniJSCallback cb, boolean ok, String errMsg) {
        if (cb == null) return;
        JSONObject ret = new JSONObject();
        ret.put("ok", ok);
        ret.put("errMsg", errMsg);
        cb.invoke(ret);
    }
}
