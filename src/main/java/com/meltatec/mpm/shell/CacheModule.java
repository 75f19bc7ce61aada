package com.meltatec.mpm.shell;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native plugin that calculates and clears the app's private cache.
 *
 * <p>Covers the WebView/Glide/Fresco caches and two directories
 * (cachedir = internal cache dir, tempdir = external cache dir).
 *
 * <p>calculate() returns total bytes.
 * clean() clears the library caches and both directories, returns before/after/freed sizes.
 */
public class CacheModule extends UniModule {
    private static final String TAG = "CacheModule";

    /** Bucket keys. */
    private static final String KEY_CACHEDIR = "cachedir";
    private static final String KEY_TEMPDIR = "tempdir";
    /** Bounded main-thread wait for WebView.clearCache(). */
    private static final long MAIN_THREAD_WAIT_MS = 5000L;

    private static final String OK = "OK";
    private static final String IO_EXCEPTION = "IO_EXCEPTION";
    /** Max recursion depth for directory walk. */
    private static final int MAX_SCAN_DEPTH = 32;
    /** Max files visited per scan. */
    private static final int MAX_SCAN_FILES = 100_000;

    /** Re-entrancy gate: only one calculate/clean runs at a time. */
    private final AtomicBoolean inProgress = new AtomicBoolean(false);
    /**
     * One worker thread, so the calculate and clean work never overlaps on the executor.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * JSON: { success, sizeBytes, errorCode, byCategory: { cachedir, tempdir } }
     */
    @UniJSMethod(uiThread = false)
    public void calculate(final UniJSCallback callback) {
        Log.i(TAG, "calculate: enter");
        // A second request while one is running is rejected at once, not queued. The caller gets
        // the same IO_EXCEPTION as a real failure.
        if (!inProgress.compareAndSet(false, true)) {
            Log.w(TAG, "calculate: busy, returning IO_EXCEPTION");
            invokeOnMain(callback, calculateError(IO_EXCEPTION));
            return;
        }
        executor.execute(() -> {
            JSONObject result;
            try {
                Log.i(TAG, "calculate: runCalculate start");
                result = runCalculate();
                Log.i(TAG, "calculate: runCalculate done, sizeBytes="
                    + result.get("sizeBytes"));
            } catch (Throwable t) {
                Log.e(TAG, "calculate: runCalculate threw", t);
                result = calculateError(IO_EXCEPTION);
            } finally {
                // Cleared in finally, even after a Throwable, so a thrown error never leaves the
                // gate locked. A new request can start before this result's callback has run.
                inProgress.set(false);
            }
            invokeOnMain(callback, result);
        });
    }

    /**
     * JSON: { success, beforeBytes, afterBytes, freedBytes, durationMs, errorCode, byCategory: { cachedir, tempdir } }
     */
    @UniJSMethod(uiThread = false)
    public void clean(final UniJSCallback callback) {
        Log.i(TAG, "clean: enter");
        if (!inProgress.compareAndSet(false, true)) {
            Log.w(TAG, "clean: busy, returning IO_EXCEPTION");
            invokeOnMain(callback, cleanError(IO_EXCEPTION));
            return;
        }
        executor.execute(() -> {
            JSONObject result;
            try {
                Log.i(TAG, "clean: runClean start");
                result = runClean();
                Log.i(TAG, "clean: runClean done, freedBytes="
                    + result.get("freedBytes"));
            } catch (Throwable t) {
                Log.e(TAG, "clean: runClean threw", t);
                result = cleanError(IO_EXCEPTION);
            } finally {
                inProgress.set(false);
            }
            invokeOnMain(callback, result);
        });
    }

    // ----- Calculate -----

    /**
     * Walk both cache directories and compute their sizes.
     */
    private JSONObject runCalculate() {
        Context ctx = getContext();
        JSONObject byCategory = new JSONObject();
        if (ctx == null) {
            return calculateError(IO_EXCEPTION);
        }

        long cache = sizeOfDirectory(ctx.getCacheDir());
        byCategory.put(KEY_CACHEDIR, cache);
        // A null external cache dir, for example with storage unmounted, counts as 0.
        long temp = sizeOfDirectory(ctx.getExternalCacheDir());
        byCategory.put(KEY_TEMPDIR, temp);

        JSONObject r = new JSONObject();
        r.put("success", true);
        r.put("sizeBytes", cache + temp);
        r.put("errorCode", OK);
        r.put("byCategory", byCategory);
        return r;
    }

    // ----- Clean -----

    /**
     * Clear the library caches and both directories. Returns before/after/freed sizes.
     */
    private JSONObject runClean() {
        Context ctx = getContext();
        if (ctx == null) {
            return cleanError(IO_EXCEPTION);
        }
        long t0 = System.currentTimeMillis();

        // Sizes are taken before the library clears, so bytes those clears remove from these
        // directories count as freed.
        long cacheBefore = sizeOfDirectory(ctx.getCacheDir());
        long tempBefore = sizeOfDirectory(ctx.getExternalCacheDir());
        long beforeBytes = cacheBefore + tempBefore;

        // Library caches: each is attempted even if another fails.
        boolean libraryCachesOk = true;
        // &= does not short-circuit, so every clear runs even after one fails.
        libraryCachesOk &= clearWebViewOnMain(ctx);
        try {
            Glide.get(ctx).clearDiskCache();
        } catch (Throwable t) {
            Log.w(TAG, "Glide.clearDiskCache failed", t);
            libraryCachesOk = false;
        }
        try {
            Fresco.getImagePipeline().clearDiskCaches();
        } catch (Throwable t) {
            Log.w(TAG, "Fresco.clearDiskCaches failed", t);
            libraryCachesOk = false;
        }

        // Directories: clear both; a failure is tracked but does not stop the other.
        boolean storageOk = true;
        storageOk &= removeContents(ctx.getCacheDir());
        storageOk &= removeContents(ctx.getExternalCacheDir());

        long cacheAfter = sizeOfDirectory(ctx.getCacheDir());
        long tempAfter = sizeOfDirectory(ctx.getExternalCacheDir());
        long afterBytes = cacheAfter + tempAfter;

        // Clamped because the directories can grow between the two scans: 10 MB before and 12 MB
        // after reports 0, not -2 MB.
        long freed = Math.max(0, beforeBytes - afterBytes);
        long duration = System.currentTimeMillis() - t0;

        JSONObject byCategory = new JSONObject();
        // Each category is clamped on its own, so the sum can exceed freedBytes. If cachedir frees
        // 5 MB and tempdir grows 3 MB, freedBytes is 2 MB while the categories sum to 5 MB.
        byCategory.put(KEY_CACHEDIR, Math.max(0, cacheBefore - cacheAfter));
        byCategory.put(KEY_TEMPDIR, Math.max(0, tempBefore - tempAfter));

        // Success only if every cache clear and directory removal succeeded.
        boolean success = libraryCachesOk && storageOk;

        JSONObject r = new JSONObject();
        r.put("success", success);
        r.put("beforeBytes", beforeBytes);
        r.put("afterBytes", afterBytes);
        r.put("freedBytes", freed);
        r.put("durationMs", duration);
        r.put("errorCode", success ? OK : IO_EXCEPTION);
        r.put("byCategory", byCategory);
        return r;
    }

    // ----- File helpers -----

    /**
     * Sum bytes of all regular files under dir. Symlinks NOT followed.
     * Unreadable directories are skipped; the walk stops early at the scan limits.
     */
    static long sizeOfDirectory(File dir) {
        long total = 0L;
        // A null, missing, non-directory or symlinked root gives 0.
        if (dir == null || !dir.exists() || !dir.isDirectory() || isSymlink(dir)) {
            return 0L;
        }
        // Iterative DFS with depth cap.
        ArrayDeque<Frame> stack = new ArrayDeque<>();
        stack.push(new Frame(dir, 0));
        int visited = 0;
        while (!stack.isEmpty()) {
            // visited counts directories as well as files. When the cap is hit the total is a
            // lower bound.
            if (visited >= MAX_SCAN_FILES) {
                Log.w(TAG, "sizeOfDirectory: hit MAX_SCAN_FILES (" + MAX_SCAN_FILES
                    + ") at " + dir.getAbsolutePath() + ", size 取近似值");
                break;
            }
            Frame f = stack.pop();
            // The root is depth 0. Directories at depth 32 are never listed, so files up to 32
            // levels below the root are counted.
            if (f.depth >= MAX_SCAN_DEPTH) continue;
            File[] children = f.dir.listFiles();
            if (children == null) continue;
            for (File c : children) {
                if (c == null) continue;
                // Symlinks are neither followed nor counted toward visited.
                if (isSymlink(c)) continue;
                visited++;
                // The entry that reaches the cap is not added. The check at the top of the loop
                // then ends the walk.
                if (visited >= MAX_SCAN_FILES) break;
                if (c.isDirectory()) {
                    stack.push(new Frame(c, f.depth + 1));
                } else if (c.isFile()) {
                    total += c.length();
                }
            }
        }
        return total;
    }

    /** Remove all children of dir; false if partial failure. Keeps dir itself. */
    static boolean removeContents(File dir) {
        boolean ok = true;
        // A missing root counts as success because there is nothing to remove.
        if (dir == null || !dir.exists() || !dir.isDirectory() || isSymlink(dir)) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children == null) return true;
        for (File c : children) {
            ok &= deleteRecursive(c);
        }
        return ok;
    }

    /** Delete dir + contents. Symlinks unlinked not followed. */
    static boolean deleteRecursive(File f) {
        if (f == null) return true;
        // Checked before exists(), which follows links. Otherwise a dangling link would look
        // absent and be left in place.
        if (isSymlink(f)) {
            if (f.delete()) return true;
            Log.w(TAG, "symlink delete failed: " + f.getAbsolutePath());
            return false;
        }
        if (!f.exists()) return true;
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                boolean inner = true;
                for (File c : children) inner &= deleteRecursive(c);
                // If any child failed, the directory itself is kept, since deleting a non-empty
                // directory fails.
                if (!inner) return false;
            }
        }
        if (f.delete()) return true;
        Log.w(TAG, "delete failed: " + f.getAbsolutePath());
        return false;
    }

    /** Symlink check; canonical-vs-absolute path comparison where java.nio.file is unavailable. */
    static boolean isSymlink(File f) {
        if (f == null) return false;
        // java.nio.file.Files is available from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Files.isSymbolicLink(f.toPath());
        }
        // Pre-26: canonical path differs => symlink.
        try {
            // The parent is resolved first, so a link among the parent directories (such as a
            // linked user data directory) does not count. An IOException is treated as not a link.
            File parent = f.getAbsoluteFile().getParentFile();
            File inCanonicalParent = parent == null
                ? f.getAbsoluteFile() : new File(parent.getCanonicalFile(), f.getName());
            return !inCanonicalParent.getCanonicalFile().equals(inCanonicalParent);
        } catch (IOException ignored) {
            return false;
        }
    }

    private static final class Frame {
        final File dir;
        final int depth;
        Frame(File dir, int depth) {
            this.dir = dir;
            this.depth = depth;
        }
    }

    // ----- WebView -----

    /** Clear WebView file-disk cache on main thread with bounded wait. */
    private boolean clearWebViewOnMain(final Context ctx) {
        // Already on the main thread: run inline. Posting here and then waiting would block the
        // main thread until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return doClearWebView(ctx);
        }
        // An array so the lambda can write the result back.
        final boolean[] ok = {false};
        CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(() -> {
            try {
                ok[0] = doClearWebView(ctx);
            } finally {
                latch.countDown();
            }
        });
        try {
            // On timeout the posted task still runs later, and its result is discarded.
            if (!latch.await(MAIN_THREAD_WAIT_MS, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "WebView.clearCache timed out");
                return false;
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag for the executor thread.
            Thread.currentThread().interrupt();
            return false;
        }
        return ok[0];
    }

    /** Create a WebView on main thread, call clearCache(true). */
    private boolean doClearWebView(Context ctx) {
        try {
            // A WebView must be created on the main thread. clearCache(true) also removes disk
            // files, and the cache is shared by every WebView in the app.
            WebView wv = new WebView(ctx);
            wv.clearCache(true);
            // Only made for clearCache: released at once, so its native resources and ctx go too.
            wv.destroy();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "WebView.clearCache failed", t);
            return false;
        }
    }

    // ----- Plumbing -----

    private Context getContext() {
        // Null when the module has no SDK instance. Callers map this to IO_EXCEPTION.
        return mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
    }

    /**
     * Post the callback to the main thread; any error thrown by it is logged and swallowed.
     */
    private void invokeOnMain(final UniJSCallback callback, final JSONObject result) {
        mainHandler.post(() -> {
            try {
                // The callback's errors are caught so a throwing JS callback cannot crash the main
                // thread.
                callback.invoke(result);
            } catch (Throwable t) {
                Log.e(TAG, "invokeOnMain: callback.invoke threw on main thread", t);
            }
        });
    }

    private JSONObject calculateError(String errorCode) {
        JSONObject r = new JSONObject();
        r.put("success", false);
        // Error results carry the same keys as success, with zeros, so JS can read every field the
        // same way.
        r.put("sizeBytes", 0L);
        r.put("errorCode", errorCode);
        r.put("byCategory", new JSONObject());
        return r;
    }

    private JSONObject cleanError(String errorCode) {
        JSONObject r = new JSONObject();
        r.put("success", false);
        r.put("beforeBytes", 0L);
        r.put("afterBytes", 0L);
        r.put("freedBytes", 0L);
        r.put("durationMs", 0L);
        r.put("errorCode", errorCode);
        r.put("byCategory", new JSONObject());
        return r;
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // shutdown() lets an already-queued task finish rather than dropping it.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }
}
