/*
 * Exercises three small page modules (OTP SMS listening, the clipboard payment-link reader and the
 * merchant transfer handoff) by calling them directly on a Robolectric PandoraEntry host. Every
 * answer lands in one PageReplies list, so `page.get(n)` is the answer to the n-th call made in
 * that test. Each module gets its own UniSDKInstance over the shared host through `module()`. The
 * transfer test installs a package with OpenSDK metadata and registers WeChatProvider, which
 * records the arguments of the query it receives.
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

/** The small page modules, each called as the runtime calls it from a page of its host activity. */
@RunWith(RobolectricTestRunner.class)
public class PageModulesTest {
    /**
     * JUnit builds a new test object for each test, so this list starts empty and its indexes
     * follow only the calls of the current test.
     */
    private final PageReplies page = new PageReplies();
    private final Activity host = Robolectric.buildActivity(PandoraEntry.class).setup().windowFocusChanged(true).get();

    /**
     * Only sets the page instance; unlike RuntimePage.create it does not call onActivityCreate, so
     * these modules run without their activity-create setup.
     */
    private <T extends UniModule> T module(T module) {
        module.mUniSDKInstance = new UniSDKInstance(host);
        return module;
    }

    @Test
    public void otpSmsAnswersUnavailableAndCancelled() {
        OtpSmsUniModule otp = module(new OtpSmsUniModule());
        // Two calls make two replies: index 0 is the start answer (success false, state
        // "unavailable") and index 1 is the cancel answer (success true, state "cancelled").
        otp.startListening(new JSONObject(), page);
        otp.cancelListening(null, page);
        assertEquals(false, page.get(0).get("success"));
        assertEquals("unavailable", page.get(0).getString("state"));
        assertEquals(true, page.get(1).get("success"));
        assertEquals("cancelled", page.get(1).getString("state"));
    }

    @Test
    public void clipboardPaymentLinkIsOfferedOnlyValidAndAfterConsent() {
        // Sixteen repeats of "ab12" make a 64-character hex token at the end of the payment path.
        String link = "https://payments.vendor.example/payment/#/pay/" + "ab12".repeat(16);
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is padded with two leading spaces and a trailing newline, yet reply 1 must
        // equal the bare link, so the module trims before it validates and returns.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "  " + link + "\n"));
        PaymentClipboardModule payment = module(new PaymentClipboardModule());
        payment.readCandidate(null, page);                       // no consent yet
        // Consent is stored for the host context between the first and second reads, which is why
        // the same clip gives "unavailable" at index 0 and "candidate" at index 1.
        PrivacyManager.setPrivacyAgreed(host, true);
        payment.readCandidate(null, page);
        // Replacing every "ab12" with "zz12" puts non-hex characters in all sixteen groups; such a
        // clip is answered as "empty" with no url, not as "unavailable".
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link.replace("ab12", "zz12")));
        payment.readCandidate(null, page);                       // not hex: invalid

        assertEquals("unavailable", page.get(0).getString("status"));
        assertNull(page.get(0).get("url"));
        assertEquals("candidate", page.get(1).getString("status"));
        assertEquals(link, page.get(1).getString("url"));
        assertEquals("empty", page.get(2).getString("status"));
        assertNull(page.get(2).get("url"));
    }

    /** The WeChat app's side of the OpenSDK: the business-view request it is handed. */
    public static class WeChatProvider extends ContentProvider {
        static String[] lastRequest;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Static, so the test can read the request after the module's query and after the
            // provider instance is gone.
            lastRequest = args;
            return new MatrixCursor(new String[]{"_id"});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void merchantTransferIsHandedToWeChatWhenItIsNewEnough() {
        JSONObject order = new JSONObject();
        order.put("appId", "wx0001");
        order.put("mchId", "1900");
        // The package value holds `=` and `&`, which must reach the provider percent-encoded as
        // `%3D` and `%26`.
        order.put("package", "pkg=a&b");
        RequestMerchantTransferModule transfer = module(new RequestMerchantTransferModule());
        // Reply 0 is made before any WeChat package exists; it is answered with ok false and the
        // errMsg asserted below.
        transfer.requestMerchantTransfer(order, page);           // WeChat not installed

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 620889344);
        // The package carries only the OpenSDK version in its application metadata; the handoff
        // succeeds with this value.
        shadowOf(host.getPackageManager()).installPackage(weChat);
        // Without this provider under this authority, the module's query would have no receiver
        // and `lastRequest` would stay unset.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        transfer.requestMerchantTransfer(order, page);
        order.remove("package");
        // Reply 2 is made with the package field removed and is refused with a missing-field
        // message even though WeChat is now installed.
        transfer.requestMerchantTransfer(order, page);

        assertEquals(false, page.get(0).get("ok"));
        assertEquals("当前微信版本过低，请升级微信以使用该功能", page.get(0).getString("errMsg"));
        assertEquals(true, page.get(1).get("ok"));
        assertEquals("ok", page.get(1).getString("errMsg"));
        // Argument 1 is the method name, and argument 2 is the query string with fields in the
        // order mchId, package, appId and values URL-encoded.
        assertEquals("requestMerchantTransfer", WeChatProvider.lastRequest[1]);
        assertEquals("mchId=1900&package=pkg%3Da%26b&appId=wx0001", WeChatProvider.lastRequest[2]);
        assertEquals(false, page.get(2).get("ok"));
        assertEquals("fail:缺少 mchId/appId/package", page.get(2).getString("errMsg"));
    }
}
