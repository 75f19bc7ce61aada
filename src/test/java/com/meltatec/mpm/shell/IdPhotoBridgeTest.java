/*
 * Exercises the ID photo bridge end to end against a local ApiServer. takePhoto runs the whole
 * flow: the bridge starts IdPhotoActivity for result, that activity starts the camera, and the
 * test writes PHOTO to the file the camera was given. Once the activity finishes, its result is
 * handed back to the bridge as the runtime would. Each page reply is a JSON string appended to
 * PageReplies, so the last one answers the latest call. The failure test checks the error codes
 * for a blank token, a refused token, a cancelled camera and a capture screen left open too long.
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import apiserver.ApiServer;
import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class IdPhotoBridgeTest {
    /**
     * Seven bytes written as the photo; a successful reply's fileSize must equal this length.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private final PageReplies page = new PageReplies();
    private ApiServer server;
    private Activity host;
    private IdPhotoBridge bridge;

    @Before
    public void setUp() throws Exception {
        PageReplies.forgetFileProviderRoots();
        // Port 0 lets the server pick a free port; baseUrl() then gives the address used for
        // sign-in and upload.
        server = ApiServer.start(0);
        host = Robolectric.setupActivity(Activity.class);
        // Camera permission is granted up front, so takePhoto can expect the camera intent
        // straight away.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge = new IdPhotoBridge();
        bridge.mUniSDKInstance = new UniSDKInstance(host);
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp so each test gets its own.
        server.stop();
    }

    @Test
    public void photoIsTakenUploadedAndReturnedToThePage() throws Exception {
        server.addAccount("alice", "secret", "13800000000");
        // A real token from the server's password grant; the upload must succeed and the returned
        // URL must lie under the server's /files/.
        JSONObject reply = takePhoto(signIn("alice", "secret"), true);

        assertTrue(reply.getBoolean("success"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals(PHOTO.length, data.getInt("fileSize"));
        assertTrue(data.getString("ossUrl").startsWith(server.baseUrl() + "/files/"));
    }

    @Test
    public void failuresReachThePage() throws Exception {
        // An empty token fails at once with AUTH_FAILED, and no activity is started.
        bridge.openIdPhoto(params("", server.baseUrl()), page);
        assertEquals("ERROR.IDPHOTO.AUTH_FAILED", new JSONObject((String) page.all.get(0)).getJSONObject("error").get("code"));
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        // A token the server does not accept still reaches the upload step, which fails with
        // UPLOAD_FAILED.
        JSONObject refused = takePhoto("not-a-token", true);
        assertEquals("ERROR.IDPHOTO.UPLOAD_FAILED", refused.getJSONObject("error").get("code"));

        JSONObject canceled = takePhoto("not-a-token", false);
        assertEquals("ERROR.IDPHOTO.USER_CANCELED", canceled.getJSONObject("error").get("code"));

        bridge.openIdPhoto(params("not-a-token", server.baseUrl()), page); // the user stays in the capture screen
        // The clock moves 28 seconds with no result, so the bridge answers TIMEOUT; the later
        // cancel adds nothing, keeping four replies: auth, upload, cancel, timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        bridge.onActivityResult(IdPhotoBridge.REQUEST_CODE_IDPHOTO, Activity.RESULT_CANCELED, null);
        assertEquals(4, page.all.size());
        assertEquals("ERROR.IDPHOTO.TIMEOUT", new JSONObject((String) page.all.get(3)).getJSONObject("error").get("code"));
    }

    /** Page call → IdPhotoActivity → camera (the host's) → upload → result forwarded by the runtime → page. */
    private JSONObject takePhoto(String token, boolean shoot) throws Exception {
        bridge.openIdPhoto(params(token, server.baseUrl()), page);
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        IdPhotoActivity activity = Robolectric.buildActivity(IdPhotoActivity.class, started).setup().get();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (shoot) {
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera's output file lives in the activity's cache under idphoto, named by the
            // URI's last path segment.
            File photo = new File(new File(activity.getCacheDir(), "idphoto"), output.getLastPathSegment());
            try (OutputStream out = new FileOutputStream(photo)) {
                out.write(PHOTO);
            }
        }
        shadowOf(activity).receiveResult(camera, shoot ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // The upload finishes off the main thread, so this polls up to 100 times, 50 ms apart
        // (about 5 s), idling the main looper so the finish posted back can run.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Hands the activity's result code and intent to the bridge, as the runtime forwards
        // results.
        bridge.onActivityResult(IdPhotoBridge.REQUEST_CODE_IDPHOTO, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        return new JSONObject((String) page.all.get(page.all.size() - 1));
    }

    private static Map<String, Object> params(String token, String baseUrl) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("baseUrl", baseUrl);
        params.put("memberId", "m1");
        params.put("orgId", "o1");
        return params;
    }

    /**
     * Password grant against /oauth/token with the username prefixed "local:"; the whole body is
     * read with the \A delimiter, and access_token is returned.
     */
    private String signIn(String user, String password) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/oauth/token").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.getOutputStream().write(("grant_type=password&username=local:" + user + "&password=" + password)
                .getBytes(StandardCharsets.UTF_8));
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).getString("access_token");
        }
    }
}
