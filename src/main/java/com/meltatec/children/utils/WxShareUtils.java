/*
 * Wraps a web page or a mini-program in a WXMediaMessage with a title and a description, and sends
 * it through the WeChat OpenSDK. Both share methods build a media object, pass it to message, and
 * end in send. send creates and registers an IWXAPI for appId on every call, and returns whether
 * the SDK accepted the request.
 */
package com.meltatec.children.utils;

import android.app.Activity;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares a page or a mini-program to WeChat (WeChat OpenSDK).
 */
public class WxShareUtils {

    /**
     * scene 0: a chat, 1: Moments.
     */
    public static boolean shareWeb(Activity activity, String appId, String url, String title, String desc,
                                   String icon, int scene) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage message = message(page, title, desc);
        // Only 1 selects Moments; any other value, such as 0 or 2, goes to a chat.
        return send(activity, appId, "webpage", message,
                scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);
    }

    public static boolean shareMiniProgram(Activity activity, String appId, String url, String title, String desc,
                                           String icon, String userName, String path) {
        WXMiniProgramObject program = new WXMiniProgramObject();
        program.webpageUrl = url;
        program.userName = userName;
        program.path = path;
        // The release build of the mini-program is always the one shared.
        program.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        // A mini-program can be sent only to a chat, because no scene can be passed in.
        return send(activity, appId, "miniProgram", message(program, title, desc), SendMessageToWX.Req.WXSceneSession);
    }

    private static WXMediaMessage message(WXMediaMessage.IMediaObject object, String title, String desc) {
        WXMediaMessage message = new WXMediaMessage(object);
        message.title = title;
        message.description = desc;
        return message;
    }

    private static boolean send(Activity activity, String appId, String type, WXMediaMessage message, int scene) {
        // The third argument, true, asks the SDK to check the app's signature.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the kind of share followed by the current millisecond count, so each
        // request carries a distinct tag.
        req.transaction = type + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        // The result says only whether the request was handed to WeChat, not whether the user
        // completed the share.
        return api.sendReq(req);
    }
}
