/*
 * Robolectric tests for the device jobs a page asks for through its bridge, run against a
 * WebViewActivity whose page URL is on a local ApiServer. setUp swaps RxJava's IO scheduler for
 * trampoline so requests run inline on the subscribing thread, and tearDown resets it. post feeds
 * a JSON message to a NativeApis wrapping the page's WebView, and js polls the inner WebView's
 * last evaluated script until it calls the expected callback. answer and reply stand in for the
 * user by replaying the last permission request and handing started screens their results. The
 * tests cover location and place names, map picking and search, sharing, camera, album and face
 * uploads, QR scanning, and saving long-pressed images to the album.
 */
package com.meltatec.children.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.meltatec.children.R;
import com.meltatec.children.add.MapViewActivity;
import com.meltatec.children.jswebview.NativeApis;
import com.meltatec.children.networks.HttpsManager;
import com.meltatec.children.view.X5WebView;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meltatec.children.FaceCertification.FaceCertificateActivity;
import com.meltatec.children.add.QRLoginActivity;
import com.meltatec.children.add.zxing.CaptureActivity;
import com.meltatec.children.utils.CommonVar;
import com.meltatec.children.utils.SPStaticUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;

import apiserver.ApiServer;
import com.blankj.utilcode.util.Utils;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The page's device jobs (N16-N21, N24): a bridge message or a long-press on WebViewActivity, to the page's callback or the file. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Both location permissions, so they can be granted or denied together.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private ApiServer server;
    private Application app;
    private WebViewActivity page;

    @Before
    public void setUp() {
        // With trampoline, work scheduled on Schedulers.io() runs at once on the calling thread,
        // so server replies arrive while the test is still in the call.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        server = ApiServer.start(0);
        HttpsManager.setHost(server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        Utils.init(app); // AndroidUtilCode keeps the first test's application
        // The page URL points at the local server, so the activity's requests and uploads reach
        // it.
        page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("webUrl", server.baseUrl() + "/wap/index.html")).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        RxJavaPlugins.reset();
    }

    /** Sends a message as the page does. */
    private void post(String func, String params, String callback) {
        // params must already be JSON object text; it is inserted as-is, while func and callback
        // are wrapped in quotes.
        new NativeApis(page.findViewById(R.id.webView)).postMessage(
                "{\"func\":\"" + func + "\",\"params\":" + params + ",\"callback\":\"" + callback + "\"}");
        // Draining the main looper lets the work the message posted to the main thread run before
        // the test checks anything.
        idle();
    }

    /** The JS the page was last given once it calls [callback], or null when none came in time. */
    private String js(String callback) throws InterruptedException {
        // X5WebView wraps a platform WebView, and only the shadow of that inner view records
        // evaluated scripts.
        android.webkit.WebView inner = (android.webkit.WebView) ((X5WebView) page.findViewById(R.id.webView)).getView();
        // Polls for up to 5 seconds in 20 ms steps; only the last evaluated script is visible, so
        // a callback replaced by a later script is not seen.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            String last = shadowOf(inner).getLastEvaluatedJavascript();
            // Matching on the name plus an opening parenthesis keeps onPick from matching a script
            // for onPick2.
            if (last != null && last.startsWith(callback + "(")) return last;
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void at(double lat, double lng) {
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        // The GPS provider is enabled before the location is pushed, with the current time as its
        // timestamp.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** Answers the permission request the screen made. */
    private static void answer(Activity screen, boolean grant) {
        // The request Robolectric recorded last is answered, so it must be the one the screen just
        // made.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        // Granting in the application shadow too keeps later permission checks in step with the
        // result passed back.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
        java.util.Arrays.fill(results, grant ? 0 : -1);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
    }

    @Test
    public void locationReachesThePageWithThePlaceNameAndNotWhenRefused() throws Exception {
        at(39.903740, 116.397827);
        post("getLocation", "{}", "onFix");
        answer(page, true);
        // 39.903740 is written by the app as 39.90374, the shortest form of the double.
        assertEquals("onFix('{\"latitude\":39.90374,\"longitude\":116.397827}')", js("onFix"));
        // getPositionMap answers with the place name and unquoted numbers inside an object, not a
        // quoted string like getLocation.
        post("getPositionMap", "{}", "onPlace");
        assertEquals("onPlace({\"locationName\":\"北京市东城区东长安街天安门广场\",\"latitude\":39.90374,\"longitude\":116.397827})",
                js("onPlace"));

        // Denying both location permissions makes the next request come back refused.
        shadowOf(app).denyPermissions(LOCATION);
        post("getPositionMap", "{}", "onRefused");
        answer(page, false);
        // A refusal opens the app's settings page exactly once, although two location permissions
        // were refused.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(page).getNextStartedActivity().getAction());
        assertNotEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(page).getNextStartedActivity().getAction()); // once, not once per location permission
        post("getLocation", "{}", "onRefused");
        answer(page, false);
        // A refused getLocation never calls the page back, so js gives up after its 5 seconds and
        // returns null.
        assertNull(js("onRefused"));
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void mapPickSearchedPlaceReachesThePageAndCancelSendsNothing() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        at(39.903740, 116.397827);
        post("openSystemMap", "{}", "onPick");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // The map screen is started for result with request code 666.
        assertEquals(666, started.requestCode);
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, started.intent).setup().get();
        map.findViewById(R.id.tv_search).performClick();
        idle();
        ((EditText) map.findViewById(R.id.et_seach_fragment)).setText("故宫");
        idle();
        RecyclerView list = map.findViewById(R.id.recycleView);
        // The search results exist as child rows only after this layout pass, which the first-row
        // click needs.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        map.findViewById(R.id.tv_submit).performClick();
        idle();
        assertTrue(map.isFinishing());
        // Robolectric does not link the two activities, so the map's result is handed back to the
        // page by hand.
        shadowOf(page).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        String picked = js("onPick");
        assertNotNull(picked);
        // The picked place is sent with single quotes and the latitude as a quoted string, unlike
        // the getPositionMap answer.
        assertTrue(picked, picked.startsWith("onPick({'locationName':'北京市东城区景山前街4号','latitude':'39.916"));

        post("openSystemMap", "{}", "onPick2");
        started = shadowOf(page).getNextStartedActivityForResult();
        map = Robolectric.buildActivity(MapViewActivity.class, started.intent).setup().get();
        // Leaving the map with back must not call the page back.
        map.onBackPressed();
        shadowOf(page).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertNull(js("onPick2"));
    }

    @Test
    public void mapWithoutAFixLeavesNoLocatingBehind() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MapViewActivity> screen = Robolectric.buildActivity(MapViewActivity.class).setup();
        // Two taps on the locate button before any location exists; after the screen is destroyed
        // no location listener may remain registered.
        screen.get().findViewById(R.id.fl_location).performClick();
        screen.get().findViewById(R.id.fl_location).performClick();
        idle();
        screen.pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void searchPanelDropsPickedRowsHidesOnBackAndSearchesAfterARecreation() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        at(39.903740, 116.397827);
        ActivityController<MapViewActivity> screen = Robolectric.buildActivity(MapViewActivity.class).setup();
        // Picking the first row and reopening search must leave the result list with no rows.
        search(screen.get(), "故宫").findViewHolderForAdapterPosition(0).itemView.performClick();
        screen.get().findViewById(R.id.tv_search).performClick();
        idle();
        RecyclerView list = screen.get().findViewById(R.id.recycleView);
        list.layout(0, 0, 1000, 2000);
        assertEquals(0, list.getChildCount());
        // Back first hides the search panel instead of leaving the screen.
        screen.get().onBackPressed();
        idle();
        assertTrue(screen.get().getMapSearchFragment().isHidden());
        search(screen.get(), "故宫");
        // After the activity is recreated, a new search must still produce results.
        screen.recreate();
        idle();
        assertTrue(search(screen.get(), "景山").getAdapter().getItemCount() > 0);
    }

    /** Opens the search panel, types the text and lays out the results. */
    private static RecyclerView search(MapViewActivity map, String text) {
        map.findViewById(R.id.tv_search).performClick();
        idle();
        ((EditText) map.findViewById(R.id.et_seach_fragment)).setText(text);
        idle();
        RecyclerView list = map.findViewById(R.id.recycleView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private String loggedIn() {
        // Signs in so the stored tokens are in place, and returns the params object without its
        // closing brace so callers can append fields.
        com.meltatec.children.Pages.signIn(server);
        return "{\"orgId\":\"o1\",\"memberId\":\"m1\",\"appCode\":\"a1\",\"uploadImgUrl\":\"" + server.baseUrl() + "/common/upload\"";
    }

    /** A picture file made here, as the camera or the album would give it. */
    private File picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 64 by 48 bitmap filled with one colour, saved as a quality-90 JPEG.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Hands the screen's started activity the result it asked for. */
    private static void reply(Activity from, ShadowActivity.IntentForResult asked, int code, Intent data) {
        // receiveResult needs the same intent the screen started with, so the result reaches the
        // matching request code.
        shadowOf(from).receiveResult(asked.intent, code, data);
        idle();
    }

    /** The face screen, created and started (Robolectric's surface holder has no surface for its preview to resume on). */
    private static FaceCertificateActivity face(Intent intent) {
        return Robolectric.buildActivity(FaceCertificateActivity.class, intent).create().start().get();
    }

    /** The camera-or-album choice on screen. */
    private static AlertDialog choice() {
        // Returns the first AlertDialog still showing among all dialogs shown, or null.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof AlertDialog && shown.isShowing()) return (AlertDialog) shown;
        return null;
    }

    private static String toast() {
        android.widget.Toast shown = ShadowToast.getLatestToast();
        // A toast with a custom view keeps its text in android.R.id.message; otherwise the plain
        // toast text is read.
        if (shown == null || shown.getView() == null) return ShadowToast.getTextOfLatestToast();
        return ((android.widget.TextView) shown.getView().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void shareAnswersThePageAfterQqWechatMiniProgramAndCancel() throws Exception {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Installing this package gives the first share-grid entry an app to target, checked by
        // the intent's package below.
        shadowOf(app.getPackageManager()).installPackage(qq);
        post("systemShare", "{\"title\":\"Points\",\"desc\":\"My week\",\"icon\":\"\",\"url\":\"http://example.org/p\"}", "onShared");
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.share_gride);
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        // Title, description and link are joined with newlines into the shared text.
        assertEquals("Points\nMy week\nhttp://example.org/p", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("onShared(\"true\")", js("onShared"));

        post("shareMiniProgram", "{\"title\":\"Points\",\"url\":\"http://example.org/p\",\"userName\":\"gh_1\",\"path\":\"/p\"}", "onMini");
        grid = ShadowDialog.getLatestDialog().findViewById(R.id.share_gride);
        // The mini-program share offers a single grid entry.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals("onMini(\"true\")", js("onMini"));

        post("systemShare", "{\"title\":\"Points\"}", "onClosed");
        // Cancelling the share sheet still answers the page with "true".
        ShadowDialog.getLatestDialog().findViewById(R.id.share_cancel).performClick();
        assertEquals("onClosed(\"true\")", js("onClosed"));

        // no link: the QQ share is tried once, though both storage permissions come back granted
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The toast count is taken before the share so exactly one new toast can be required.
        int toasts = ShadowToast.shownToastCount();
        post("systemShare", "{\"title\":\"Points\"}", "onNoLink");
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.share_gride)).performItemClick(null, 0, 0);
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void cameraPictureIsCroppedUploadedAndAlbumPicturesAllReachThePage() throws Exception {
        String params = loggedIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Adds imgCount and closes the object opened by loggedIn.
        post("openCamera", params + ",\"imgCount\":\"1\"}", "onPhoto");
        // Item 0 of the choice is the camera; item 1, used later, is the album.
        choice().getListView().performItemClick(null, 0, 0);
        idle();
        ShadowActivity.IntentForResult shot = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri into = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written where the capture intent asked for it, under the app's external
        // pictures folder with the URI's last segment as the file name.
        picture(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), into.getLastPathSegment()));
        reply(page, shot, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MyUCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        MyUCropActivity cropper = Robolectric.buildActivity(MyUCropActivity.class, crop.intent).setup().get();
        // The toolbar is reached through the content view's first child and its first child; its
        // third child is the control that ends cropping with a result.
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        toolbar.getChildAt(2).performClick();
        idle();
        reply(page, crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        String photo = js("onPhoto");
        assertNotNull(photo);
        // Expects one uploaded item with an ossKey, an ossUrl on the local server and an id.
        assertTrue(photo, photo.matches("onPhoto\\(\\[\\{\"ossKey\":\"[^\"]+\",\"ossUrl\":\"http://127\\.0\\.0\\.1:\\d+/.+\",\"id\":\"[^\"]+\"}]\\)"));

        post("openCamera", params + ",\"imgCount\":\"2\"}", "onPhotos");
        choice().getListView().performItemClick(null, 1, 1);
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        Intent picked = new Intent();
        // Two album pictures go back as ClipData, one URI per item.
        picked.setClipData(android.content.ClipData.newRawUri("", Uri.fromFile(picture(new File(app.getCacheDir(), "a.jpg")))));
        picked.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(picture(new File(app.getCacheDir(), "b.jpg")))));
        reply(page, pick, Activity.RESULT_OK, picked);
        String photos = js("onPhotos");
        assertNotNull(photos);
        // Counts uploads by splitting on ossKey: text with two occurrences splits into 3 parts,
        // giving 2.
        assertEquals(photos, 2, photos.split("ossKey").length - 1);
    }

    @Test
    public void aPictureThatCannotBeCompressedEndsTheUploadWithAMessage() throws Exception {
        // Compressing a file that does not exist must end with the failure toast and the upload
        // progress bar gone.
        page.lunban("zh", new File(app.getCacheDir(), "missing.jpg").getPath());
        for (long end = System.currentTimeMillis() + 5000; !"图片上传失败".equals(toast()) && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        assertEquals("图片上传失败", toast());
        assertEquals(android.view.View.GONE, page.findViewById(R.id.uploadProgressBar).getVisibility());
    }

    @Test
    public void aFixAfterThePageClosedReachesNoPage() {
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        org.robolectric.android.controller.ActivityController<WebViewActivity> closing = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("webUrl", server.baseUrl() + "/wap/index.html")).setup();
        page = closing.get();
        post("getPositionMap", "{}", "onPlace");
        closing.pause().stop().destroy();
        at(39.903740, 116.397827);
        idle();
    }

    @Test
    public void facePhotoUploadReachesThePageAndCancelSendsNothing() throws Exception {
        String params = loggedIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        post("recgFaceCamera", params + "}", "onFace");
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        // The face screen is started for result with request code 777.
        assertEquals(777, asked.requestCode);
        FaceCertificateActivity face = face(asked.intent);
        File shot = picture(new File(app.getCacheDir(), "face.jpg"));
        // Appends 5000 zero bytes after the JPEG data to make the file larger.
        try (OutputStream out = new FileOutputStream(shot, true)) {
            out.write(new byte[5000]);
        }
        // The face screen uploads the file named by this static HttpsManager field.
        HttpsManager.pictureUri = shot.getPath();
        face.findViewById(R.id.upload).performClick();
        for (long end = System.currentTimeMillis() + 5000; !face.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        reply(page, asked, shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
        String uploaded = js("onFace");
        assertNotNull(uploaded);
        assertTrue(uploaded, uploaded.startsWith("onFace([{\"ossKey\":\""));

        post("recgFaceCamera", params + "}", "onFace2");
        asked = shadowOf(page).getNextStartedActivityForResult();
        face = face(asked.intent);
        // Cancelling on the face screen must not call the page back.
        face.findViewById(R.id.cancle_button).performClick();
        reply(page, asked, shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
        assertNull(js("onFace2"));
    }

    @Test
    public void faceScreenIgnoresTapsBeforeThePermissionShowsOnePreviewAndReportsCompressionAndCommaLocales() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        post("recgFaceCamera", loggedIn() + "}", "onFace");
        FaceCertificateActivity face = face(shadowOf(page).getNextStartedActivityForResult().intent);
        // Taps on the photo, switch and flash buttons before the permission answer must not add a
        // preview, so exactly one preview view exists afterwards.
        for (int id : new int[]{R.id.take_photo_button, R.id.switch_button, R.id.flash_button}) face.findViewById(id).performClick();
        answer(face, true);
        assertEquals(1, ((ViewGroup) face.findViewById(R.id.camera_preview_layout)).getChildCount());
        // A missing file makes the upload fail with the toast and hides the progress bar.
        HttpsManager.pictureUri = new File(app.getCacheDir(), "none.jpg").getPath();
        face.findViewById(R.id.upload).performClick();
        View bar = face.findViewById(R.id.progressbar);
        for (long end = System.currentTimeMillis() + 5000; bar.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("图片上传失败", toast());
        Locale before = Locale.getDefault();
        // Under a locale whose decimal separator is a comma, the upload must still finish and
        // close the screen.
        Locale.setDefault(Locale.GERMANY);
        try {
            File shot = picture(new File(app.getCacheDir(), "face.jpg"));
            try (OutputStream out = new FileOutputStream(shot, true)) {
                out.write(new byte[2000]); // over 1 KB: smaller sizes are given in bytes
            }
            HttpsManager.pictureUri = shot.getPath();
            face.findViewById(R.id.upload).performClick();
            for (long end = System.currentTimeMillis() + 5000; !face.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
            assertTrue(face.isFinishing());
        } finally {
            // The default locale is restored so later tests format numbers as before.
            Locale.setDefault(before);
        }
    }

    @Test
    public void scannedQrCodesLogInJoinPayOrOpen() throws Exception {
        loggedIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        post("QRCode", "{\"from\":\"home\"}", "");
        // The QRCode params are stored as a query string used later as a suffix for scanned links.
        assertEquals("from=home", SPStaticUtils.getString(CommonVar.QRCODE_PODTFIX));
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1, scan.requestCode);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // surfaceCreated is called by hand because Robolectric never creates the surface; it opens
        // the camera and sets frameSize.
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.sv_capture)).getHolder());
        Camera.Size size = org.robolectric.util.ReflectionHelpers.getField(capture, "frameSize");
        String qr = server.newQrLogin();
        BitMatrix code = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, Math.min(size.width, size.height), Math.min(size.width, size.height));
        // A YUV frame with a full luminance plane and half as much chroma; a 640 by 480 preview
        // needs 640 × 480 × 3 / 2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Everything starts white (255), and only the luminance bytes of dark QR modules are set
        // to 0 in a square at the top left.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[y * size.width + x] = 0;
        // One frame must be decoded synchronously, since the screen has to be finishing straight
        // after.
        capture.onPreviewFrame(frame, null);
        assertTrue(capture.isFinishing());
        reply(page, scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        Intent confirm = shadowOf(page).getNextStartedActivity();
        QRLoginActivity login = Robolectric.buildActivity(QRLoginActivity.class, confirm).setup().get();
        login.findViewById(R.id.qr_login_confirm).performClick();
        idle();
        // Confirming the QR login makes the server record the signed-in account's id against that
        // QR token.
        assertEquals(server.account("alice").id, server.qrLoginUser(qr));
        assertEquals(app.getString(R.string.login_success), toast());

        // A join code is passed to QRJoinOrg as a quoted string with its inner quotes escaped.
        reply(page, scan, Activity.RESULT_OK, new Intent().putExtra("result", "joinOrg=\"42\""));
        assertEquals("QRJoinOrg(\"joinOrg=\\\"42\\\"\")", js("QRJoinOrg"));
        SPStaticUtils.put(CommonVar.ORG_ID, "o1");
        // With an org id stored, a device payment link is turned into a ticketMachineFun call
        // instead of a page.
        reply(page, scan, Activity.RESULT_OK, new Intent().putExtra("result", server.baseUrl() + "/iot/pay?deviceNo=D1&type=sell"));
        assertTrue(js("ticketMachineFun").startsWith("ticketMachineFun(\"mpmsell#200#IOT"));
        reply(page, scan, Activity.RESULT_OK, new Intent().putExtra("result", server.baseUrl() + "/qrcenter/x"));
        // A link to the QR center opens in a web page with the stored suffix appended after a
        // question mark.
        assertEquals(server.baseUrl() + "/qrcenter/x?from=home", shadowOf(page).getNextStartedActivity().getStringExtra("webUrl"));
        reply(page, scan, Activity.RESULT_OK, new Intent().putExtra("result", "<b>hi</b>"));
        // Any other text is HTML-escaped and opened as the page's webUrl.
        assertEquals("&lt;b&gt;hi&lt;/b&gt;", shadowOf(page).getNextStartedActivity().getStringExtra("webUrl"));
        post("QRCode", "{\"from\":\"home\",\"back\":\"http://x.test/a,b\"}", "");
        // A comma inside a param value is kept rather than treated as a separator.
        assertEquals("from=home&back=http://x.test/a,b", SPStaticUtils.getString(CommonVar.QRCODE_PODTFIX));
    }

    @Test
    public void longPressedImageIsSavedToTheAlbumAndNotWhenRefused() throws Exception {
        android.webkit.WebView inner = (android.webkit.WebView) ((X5WebView) page.findViewById(R.id.webView)).getView();
        // A PNG signature followed by arbitrary bytes; the saved file must equal them byte for
        // byte, so a data URL is written without re-encoding.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        shadowOf(inner).setHitTestResult(ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.IMAGE_TYPE,
                "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)));
        // The long press must be consumed and raise a confirm dialog, whose positive button starts
        // the save.
        assertTrue(shadowOf(inner).getOnLongClickListener().onLongClick(inner));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answer(page, true);
        File album = new File(Environment.getExternalStorageDirectory(), "示例应用");
        // Fails if nothing appears in the album folder within 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; album.list() == null || album.list().length == 0; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertTrue(Arrays.equals(png, java.nio.file.Files.readAllBytes(album.listFiles()[0].toPath())));
        // a downloaded image is kept in the format its .png name says
        java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
        // A real 4 by 4 PNG is uploaded to the local server so the page can offer its returned
        // ossUrl for saving.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
        okhttp3.RequestBody file = okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/png"), image.toByteArray());
        String stored = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(server.baseUrl() + "/upload").post(new okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MultipartBody.FORM).addFormDataPart("file", "a.png", file).build()).build()).execute().body().string();
        shadowOf(inner).setHitTestResult(ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.IMAGE_TYPE,
                new org.json.JSONObject(stored).getJSONObject("datas").getString("ossUrl")));
        assertTrue(shadowOf(inner).getOnLongClickListener().onLongClick(inner));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Waits for two media-scanner broadcasts, one for each saved image.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).count() < 2; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // Byte 1 of a PNG signature is P, so both saved files must be PNG data.
        for (File saved : album.listFiles()) assertEquals('P', java.nio.file.Files.readAllBytes(saved.toPath())[1]);

        // With storage refused, the save must open the app's settings page and leave the album at
        // its two files.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(shadowOf(inner).getOnLongClickListener().onLongClick(inner));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answer(page, false);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        assertEquals(2, album.list().length);
    }
}
