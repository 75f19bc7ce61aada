/*
 * Checks ShareBridge.shareFile. A file outside the shared folder is copied into the external
 * `share` directory and offered through a chooser wrapping ACTION_SEND with a FileProvider content
 * URI. A later file of the same name and size replaces that copy, and a path that does not exist
 * is answered with success false and code FILE_NOT_FOUND. `setUp` clears FileProvider's cached
 * roots before building the host, since each test gets its own data folder.
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class ShareBridgeTest {
    private final PageReplies page = new PageReplies();
    private Activity host;
    private ShareBridge bridge;

    @Before
    public void setUp() throws Exception {
        // This must happen before any URI is built in this test; otherwise the roots cached for an
        // earlier test's folders would be used.
        PageReplies.forgetFileProviderRoots();
        host = Robolectric.setupActivity(Activity.class);
        bridge = new ShareBridge();
        bridge.mUniSDKInstance = new UniSDKInstance(host);
    }

    @Test
    public void outsideFileIsCopiedAndSentThroughTheFileProvider() throws Exception {
        File report = new File(host.getFilesDir(), "report.pdf");
        Files.write(report.toPath(), new byte[]{1, 2, 3});

        bridge.shareFile(params("file://" + report.getPath()), page);

        assertEquals(true, page.last().get("success"));
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is `com.meltatec.children.fileprovider`, and the copy in
        // `getExternalFilesDir("share")` maps to the `external_files` root plus
        // `share/report.pdf`.
        assertEquals("content://com.meltatec.children.fileprovider/external_files/share/report.pdf", uri.toString());
        assertArrayEquals(new byte[]{1, 2, 3},
                Files.readAllBytes(new File(host.getExternalFilesDir("share"), "report.pdf").toPath()));

        // Same name and the same 3-byte size as the first file but different bytes, and older by
        // 60 000 ms.
        File other = new File(host.getCacheDir(), "report.pdf"); // another file of that name and size, downloaded earlier
        Files.write(other.toPath(), new byte[]{4, 5, 6});
        other.setLastModified(report.lastModified() - 60_000);
        bridge.shareFile(params(other.getPath()), page);
        // The copy now holds 4, 5, 6, so an existing copy with a matching name and size is
        // replaced rather than reused.
        assertArrayEquals(new byte[]{4, 5, 6},
                Files.readAllBytes(new File(host.getExternalFilesDir("share"), "report.pdf").toPath()));
    }

    @Test
    public void missingFileIsReported() {
        bridge.shareFile(params("/no/such/file.pdf"), page);

        assertEquals(false, page.last().get("success"));
        assertEquals("FILE_NOT_FOUND", PageReplies.map(page.last().get("error")).get("code"));
    }

    /**
     * Every call shares the same file name and MIME type; only the path varies between tests.
     */
    private static Map<String, Object> params(String path) {
        Map<String, Object> params = new HashMap<>();
        params.put("filePath", path);
        params.put("fileName", "report.pdf");
        params.put("mimeType", "application/pdf");
        return params;
    }
}
