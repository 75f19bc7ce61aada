/*
 * Checks that CacheModule sizes and empties both the internal and the external cache folders,
 * replying once per call through a PageReplies collector. Writing zero-filled files gives exact
 * byte counts. It also checks that a cache path reached through a symbolic link is still sized and
 * cleaned when SDK_INT is forced to 25.
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class CacheModuleTest {
    /**
     * Collects the module's replies in arrival order, so index 0 is calculate's reply and index 1
     * is clean's.
     */
    private final PageReplies page = new PageReplies();

    /**
     * Writes a file of the given number of zero bytes, creating its parent folders first.
     */
    private static void write(File dir, String name, int bytes) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[bytes]); }
    }

    /**
     * Polls for up to 500 rounds of 10 ms, idling the main looper so posted replies are delivered,
     * then requires exactly count replies.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && page.all.size() < count; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        assertEquals(count, page.all.size());
    }

    @Test
    public void calculateAndCleanCoverBothCacheFolders() throws Exception {
        Activity host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        // Clearing the static flag makes onPrivacyAgreed run the full start-up again in this test.
        ReflectionHelpers.setStaticField(MPMApplication.class, "isFullyInitialized", false); // a new process
        PrivacyManager.setPrivacyAgreed(host, true);
        ((MPMApplication) host.getApplication()).onPrivacyAgreed(); // the runtime's start-up sets up Fresco
        // Pages that have shown images have Fresco's disk cache in place; else clean's own Fresco clear creates
        // it in the background while the cache folder is being emptied.
        Fresco.getImagePipeline().clearDiskCaches();
        // Waits for up to about five seconds until Fresco's image_cache folder exists.
        for (int i = 0; i < 500 && !new File(host.getCacheDir(), "image_cache").exists(); i++) Thread.sleep(10);
        // 1000 bytes in the cache folder and 24 in the external cache folder make 1024 in total.
        write(host.getCacheDir(), "img/a.bin", 1000);
        write(host.getExternalCacheDir(), "tmp/b.bin", 24);
        CacheModule module = new CacheModule();
        // The module reaches the host activity through this instance.
        module.mUniSDKInstance = new UniSDKInstance(host);

        // clean starts only after calculate has replied, so beforeBytes and freedBytes are
        // measured on the same 1024 bytes.
        module.calculate(page);
        await(1);
        module.clean(page);
        await(2);

        JSONObject size = page.get(0), clean = page.get(1);
        assertEquals(1024L, size.getLongValue("sizeBytes"));
        assertEquals(1000L, size.getJSONObject("byCategory").getLongValue("cachedir"));
        assertEquals(24L, size.getJSONObject("byCategory").getLongValue("tempdir"));
        assertEquals("OK", clean.getString("errorCode"));
        assertEquals(true, clean.get("success"));
        assertEquals(1024L, clean.getLongValue("beforeBytes"));
        assertEquals(1024L, clean.getLongValue("freedBytes"));
        assertFalse(new File(host.getCacheDir(), "img").exists());
        assertFalse(new File(host.getExternalCacheDir(), "tmp").exists());
    }

    @Test
    public void beforeApi26ALinkedDataPathIsStillSizedAndCleaned() throws Exception {
        // A temporary data folder plus a sibling folder named with "-user" that will be a link to
        // it.
        File data = Files.createTempDirectory("data").toFile(), user = new File(data.getParentFile(), data.getName() + "-user");
        Files.createSymbolicLink(user.toPath(), data.toPath()); // /data/user/0 -> /data/data, as on devices
        File cache = new File(user, "cache");
        write(cache, "img/a.bin", 100);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that stays changed, so it is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            // Sizing follows the link to the 100-byte file, and removing the contents deletes the
            // folder behind it.
            assertEquals(100L, CacheModule.sizeOfDirectory(cache));
            assertTrue(CacheModule.removeContents(cache));
            assertFalse(new File(cache, "img").exists());
            assertTrue(CacheModule.isSymlink(user));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
