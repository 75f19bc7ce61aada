/*
 * Walks the whole app start in a single `@Test` method and prints each screen's texts instead of
 * asserting. The walk goes through the launcher splash, a consent dialog if one shows, and the
 * runtime host built from the activity the splash started. After that, one call per module runs
 * through `call()`. Every module handed out by `module()` shares the single UniSDKInstance in
 * `page`, whose global events are printed as they arrive. `page` must therefore be set before the
 * first `module()` call. `call()` keeps idling the main looper until the callback prints or 3 s
 * pass, and `show()` walks the view tree for visible text.
 */
package com.meltatec.mpm.shell;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.push.HmsMessageService;
import com.igexin.sdk.PushManager;

import io.dcloud.PandoraEntry;
import io.dcloud.common.adapter.ui.AdaWebview;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the shell app under Robolectric and prints what it shows (README, "Start the shell app"):
 * MPMApplication and the launcher SplashActivity with its consent dialog, agree, the uni-app runtime's screen,
 * then the runtime's part: the shell's modules created as the runtime creates them and called as a page calls
 * them. Not a test (the name does not end in Test), so normal runs skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellStart {
    /**
     * Set once in `start()` after the host exists and read by `module()`, so all modules see the
     * same page and its event listener.
     */
    private UniSDKInstance page;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== " + app.getClass().getSimpleName() + " started, consent given: "
            + PrivacyManager.isPrivacyAgreed(app));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        show(splash.getClass().getSimpleName(), splash.getWindow().getDecorView());
        // A dialog shows only while consent is still missing; tapping its agree button lets the
        // splash continue to the runtime.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            show("dialog", dialog.getWindow().getDecorView());
            TextView agree = dialog.findViewById(R.id.btn_agree);
            System.out.println("-> tap \"" + agree.getText() + "\"");
            agree.performClick();
        }
        // Runs the posted work after agreeing, so the splash has started the runtime activity
        // before its intent is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Activity host = Robolectric.buildActivity(PandoraEntry.class, shadowOf(app).getNextStartedActivity())
            .setup().windowFocusChanged(true).get();
        show(host.getClass().getSimpleName(), host.getWindow().getDecorView());

        System.out.println("== uni-app runtime: the shell's modules, called as a page calls them");
        page = new UniSDKInstance(host);
        page.addGlobalEventListener((name, params) ->
            System.out.println("   global event " + name + ": " + JSON.toJSONString(params)));

        // One line per call: call("Module.method(args)", cb -> module.method(args, cb));
        GetuiUniModule getui = module(new GetuiUniModule());
        call("GetuiUniModule.initialize({})", cb -> getui.initialize(new JSONObject(), cb));

        // the user allows location and the camera when asked
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        MapBridge map = module(new MapBridge());
        // Inside the call lambda, `openSystemMap` starts the picker for a result; the picker is
        // then built from that intent, shown and confirmed. `call()` keeps idling afterwards until
        // the result reaches the callback.
        call("MapBridge.openSystemMap({center:{lat:31.2397,lng:121.4998}}), confirm", cb -> {
            map.openSystemMap(new org.json.JSONObject(Map.of("center", Map.of("lat", 31.2397, "lng", 121.4998))), cb);
            Activity picker = Robolectric.buildActivity(MapPickerActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            show("MapPickerActivity", picker.getWindow().getDecorView());
            picker.findViewById(R.id.tv_submit).performClick();
        });
        NavigationBridge nav = module(new NavigationBridge());
        call("NavigationBridge.openlink({url:'/pages/notice/index'})",
            cb -> nav.openlink(JSONObject.parseObject("{\"url\":\"/pages/notice/index\"}"), cb));
        call("NavigationBridge.getPendingLinkEvent({})", cb -> nav.getPendingLinkEvent(new JSONObject(), cb));
        ShareBridge share = module(new ShareBridge());
        File report = new File(app.getCacheDir(), "report.txt");
        Files.write(report.toPath(), "report".getBytes(StandardCharsets.UTF_8));
        // The params carry no file name, only the path and MIME type.
        call("ShareBridge.shareFile({filePath:'" + report + "', mimeType:'text/plain'})",
            cb -> share.shareFile(Map.of("filePath", report.getPath(), "mimeType", "text/plain"), cb));
        IdPhotoBridge idPhoto = module(new IdPhotoBridge());
        call("IdPhotoBridge.openIdPhoto({}) (the page sent no token)", cb -> idPhoto.openIdPhoto(Map.of(), cb));
        WiFiBridge wifi = module(new WiFiBridge());
        call("WiFiBridge.getWiFiInfo({})", cb -> wifi.getWiFiInfo(new org.json.JSONObject(), cb));
        call("CacheModule.calculate()", cb -> module(new CacheModule()).calculate(cb));
        call("HandheldScannerModule.getStatus()", cb -> module(new HandheldScannerModule()).getStatus(cb));
        call("OtpSmsUniModule.startListening({})", cb -> module(new OtpSmsUniModule()).startListening(new JSONObject(), cb));
        // Four repeats of a 16-character hex string give a 64-character token, the same length as
        // in PageModulesTest but under a path without `/payment`.
        String payLink = "https://payments.vendor.example/#/pay/" + "0123456789abcdef".repeat(4);
        ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", payLink));
        call("PaymentClipboardModule.readCandidate({}) with a payment link copied",
            cb -> module(new PaymentClipboardModule()).readCandidate(new JSONObject(), cb));
        call("RequestMerchantTransferModule.requestMerchantTransfer({appId, mchId, package})", cb -> module(new RequestMerchantTransferModule())
            .requestMerchantTransfer(JSON.parseObject("{\"appId\":\"wx0001\",\"mchId\":\"1900\",\"package\":\"p1\"}"), cb));
        call("LoginInterceptorModule.handleLoginWithPrivacy({isAgreed: true})", cb -> module(new LoginInterceptorModule())
            .handleLoginWithPrivacy(JSON.parseObject("{\"isAgreed\":true}"), cb));
        // Granted just before the speech call, so the recognition attempt is not held at a
        // permission check.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("SparkChainModule.startRecognition({sessionId:'v1'}) (no speech account in this build)",
            cb -> module(new SparkChainModule()).startRecognition(JSON.parseObject("{\"sessionId\":\"v1\"}"), cb));
        // The sign-in step runs inside the lambda after `larkLogin`, so the login answer can
        // arrive while `call()` waits.
        call("LarkSSOUniModule.larkLogin({appId}), then Authorize on the sign-in page", cb -> {
            module(new LarkSSOUniModule()).larkLogin(JSON.parseObject("{\"appId\":\"cli_a1b2\"}"), cb);
            larkSignIn(host);
        });
        // fastjson parses this loose text with an unquoted key and single quotes.
        call("GetuiUniModule.bindAliasById({memberId:'m42'})", cb -> getui.bindAliasById(json("{memberId:'m42'}"), cb));
        call("GetuiUniModule.getAliasOperationResult({})", cb -> getui.getAliasOperationResult(null, cb));
        call("GetuiUniModule.getPendingGlobalEvent({})", cb -> getui.getPendingGlobalEvent(null, cb));
        System.out.println("-> Getui server: a notification with badge 3, tapped");
        PushManager push = PushManager.getInstance();
        // The notification is sent and tapped on the server side; its payload badge is 3 and its
        // jump URL points at notice 9.
        push.clickNotification(app, push.sendNotification(app, "通知", "新公告",
            "{jumpUrl:'https://academy.portal.example/#/notice-detail/9',badge:3}"));
        shadowOf(Looper.getMainLooper()).idle();
        call("GetuiUniModule.getStatus({})", cb -> getui.getStatus(null, cb));
        // Handed to SplashActivity as a VIEW intent; anything it passes to the page shows up as a
        // printed global event.
        String link = "unimpm://open?fromDeepLink=true&attribute=joinOrg&targetOrgId=org7&goalKey=g1";
        System.out.println("-> deep link " + link);
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        System.out.println("-> HMS token, then a vivo notification tapped (SplashActivity with its extras)");
        HmsMessageService.deliverToken(app, "hw-token-1");
        shadowOf(Looper.getMainLooper()).idle();
        // Prints everything stored under `push_config` after the HMS token was delivered.
        System.out.println("   stored: " + app.getSharedPreferences("push_config", 0).getAll());
        // A notification tap arriving as `notifyId` and `payload` extras on a direct
        // SplashActivity start.
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("notifyId", "88")
            .putExtra("payload", "{jumpUrl:'https://academy.portal.example/#/notice-detail/5'}")).setup();
        System.out.println("-> the page's file chooser is denied storage: FileChooserPermissionCompat.onPermissionDenied");
        // Both callbacks are null; only the dialog it shows is printed.
        FileChooserPermissionCompat.onPermissionDenied(new AdaWebview(host), null, null);
        show("dialog", ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    /**
     * Lenient fastjson parsing, so call strings can use single quotes and bare keys.
     */
    private static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    /** Creates a module the way the runtime does: new, then its page instance set. */
    private <T extends UniModule> T module(T module) {
        module.mUniSDKInstance = page;
        return module;
    }

    /** The Lark sign-in page is answered with Authorize; its redirect comes back to the entry activity. */
    private static void larkSignIn(Activity host) {
        // Skips every started activity, such as a sign-in page, until it finds one aimed at
        // LarkSSOEntryActivity.
        Intent entry;
        do entry = shadowOf(host).getNextStartedActivity();
        while (entry.getComponent() == null || !entry.getComponent().getClassName().equals(LarkSSOEntryActivity.class.getName()));
        // The entry activity shows the sign-in dialog. Tapping its positive button starts the
        // redirect, which is handed back to the same entry activity through `newIntent`.
        ActivityController<LarkSSOEntryActivity> lark = Robolectric.buildActivity(LarkSSOEntryActivity.class, entry).setup();
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        show("sign-in page", signIn.getWindow().getDecorView());
        signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        lark.newIntent(shadowOf(lark.get()).getNextStartedActivity());
    }

    /** Makes one call as a page does and prints what comes back (waits up to 3 s for a late answer). */
    private static void call(String what, Consumer<UniJSCallback> call) {
        System.out.println("-> " + what);
        // A one-element array, so the anonymous callback can set the flag that the wait loop
        // reads.
        boolean[] answered = {false};
        call.accept(new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                answered[0] = true;
                System.out.println("   callback: " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        });
        // Deadline of 3 × 10⁹ ns from now, measured on the monotonic clock.
        long until = System.nanoTime() + 3_000_000_000L;
        // Each round idles first, so answers posted to the main thread run before the flag is
        // checked. On timeout the method returns quietly, and a missing answer shows only as no
        // callback line.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (answered[0]) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.nanoTime() < until);
    }

    /** Prints the visible texts of a screen, in layout order. */
    private static void show(String screen, View root) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        // Screens with no visible text print " (no text)" instead of an empty list.
        System.out.println("== " + screen + " shows:" + (texts.length() > 0 ? texts : " (no text)"));
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each text goes on its own indented line, and line breaks inside a text keep the same
            // indent.
            texts.append("\n   ").append(((TextView) view).getText().toString().replace("\n", "\n   "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first, children in index order, which is the order in which the screen's texts
            // are printed.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
