/*
 * Shares one local file through the Android share sheet when JavaScript calls shareFile, and
 * reports the outcome to the JS callback as a map. shareFile reads filePath, fileName and mimeType
 * from the params map, and resolveFilePath turns the path into a File.
 * ensureFileInShareableDirectory then copies that file under the app's external files directory
 * whenever it lies outside it, using copyFile. FileProvider turns the resulting file into a
 * content URI, which is sent in an ACTION_SEND chooser. Failures answer success false with an
 * error map holding code and message.
 */
package com.meltatec.mpm.shell;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Android 文件分享模块
 */
public class ShareBridge extends UniModule {
    private static final String TAG = "ShareBridge";

    /**
     * 分享文件接口
     * 前端调用: shareFile({ filePath: path, fileName: name, mimeType: type })
     */
    @UniJSMethod(uiThread = true)
    public void shareFile(Object params, UniJSCallback callback) {
        Log.i(TAG, "[ShareBridge] 📥 参数类型: " + (params != null ? params.getClass().getName() : "null"));
        Log.i(TAG, "[ShareBridge] 收到文件分享请求: " + (params != null ? params.toString() : "null"));

        // Anything thrown below and not caught by an inner handler reaches the final catch and is
        // reported as SHARE_FAILED.
        try {
            String filePath;
            String fileName = "文件";
            String mimeType = "*/*";

            // 安全地解析参数
            if (params != null) {
                try {
                    // A params value that is not a Map throws ClassCastException at this cast, so
                    // it is answered with INVALID_PARAMS before any file work starts.
                    @SuppressWarnings("unchecked")
                    Map<String, Object> paramsMap = (Map<String, Object>) params;
                    Object pathObj = paramsMap.get("filePath");
                    // Values are read with toString, so a non-string value such as a number is
                    // still accepted. A missing filePath becomes empty and later ends as
                    // FILE_NOT_FOUND.
                    filePath = pathObj != null ? pathObj.toString() : "";
                    Object nameObj = paramsMap.get("fileName");
                    fileName = nameObj != null ? nameObj.toString() : "文件";
                    Object mimeObj = paramsMap.get("mimeType");
                    mimeType = mimeObj != null ? mimeObj.toString() : "*/*";

                    Log.i(TAG, "[ShareBridge] 参数解析成功: filePath=" + filePath + ", fileName=" + fileName + ", mimeType=" + mimeType);
                } catch (ClassCastException e) {
                    Log.w(TAG, "[ShareBridge] ⚠️ 参数类型转换失败: " + e.getMessage());
                    Map<String, Object> result = new HashMap<>();
                    result.put("success", false);
                    Map<String, String> error = new HashMap<>();
                    error.put("code", "INVALID_PARAMS");
                    error.put("message", "参数格式错误");
                    result.put("error", error);
                    callback.invoke(result);
                    return;
                }
            } else {
                // Null params continue with an empty path, so the request is reported as
                // FILE_NOT_FOUND rather than INVALID_PARAMS.
                Log.w(TAG, "[ShareBridge] ⚠️ 参数为null，使用默认值");
                fileName = "文件";
                mimeType = "*/*";
                filePath = "";
            }

            // 解析文件路径 - 支持绝对路径和 file:// URL 格式
            File file = resolveFilePath(filePath);

            // resolveFilePath returns null for empty or unsupported paths, so those cases get the
            // same FILE_NOT_FOUND reply as a path that does not exist.
            if (file != null && file.exists()) {
                Log.i(TAG, "[ShareBridge] ✅ 文件存在，准备分享: " + file.getAbsolutePath());

                // The context from the uni-app instance is used both to find the storage
                // directories and to start the chooser.
                Context context = mUniSDKInstance.getContext();

                // 确保文件在 FileProvider 覆盖目录下（getExternalFilesDir(null) 及其子目录）
                File shareableFile = ensureFileInShareableDirectory(context, file);
                // Null here means the external directory was unavailable, the share directory
                // could not be created, or the copy threw.
                if (shareableFile == null) {
                    Log.e(TAG, "[ShareBridge] ❌ 文件复制到分享目录失败");
                    Map<String, Object> result = new HashMap<>();
                    result.put("success", false);
                    Map<String, String> error = new HashMap<>();
                    error.put("code", "COPY_FAILED");
                    error.put("message", "文件准备失败");
                    result.put("error", error);
                    callback.invoke(result);
                    return;
                }

                // 使用 FileProvider 生成 Content URI
                Uri uri;
                try {
                    // The authority is the package name plus .fileprovider. getUriForFile throws
                    // IllegalArgumentException when the file is outside the provider's configured
                    // roots, and that case is answered as FILEPROVIDER_ERROR.
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", shareableFile);
                    Log.i(TAG, "[ShareBridge] FileProvider URI: " + uri.toString());
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "[ShareBridge] ❌ FileProvider 配置错误: " + e.getMessage());
                    Map<String, Object> result = new HashMap<>();
                    result.put("success", false);
                    Map<String, String> error = new HashMap<>();
                    error.put("code", "FILEPROVIDER_ERROR");
                    error.put("message", "文件分享配置错误: " + e.getMessage());
                    result.put("error", error);
                    callback.invoke(result);
                    return;
                }

                // 创建分享 Intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The caller's MIME type is passed through unchecked, so it decides which apps the
                // chooser lists.
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The URI is placed in ClipData as well as in EXTRA_STREAM because the read-grant
                // flag covers the intent's data and clip data. fileName only labels the clip.
                intent.setClipData(ClipData.newRawUri(fileName, uri));
                // NEW_TASK is needed because an activity started from a context that is not an
                // Activity throws without this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // 创建 Chooser
                Intent chooserIntent = Intent.createChooser(intent, "分享到");
                // The chooser itself is the intent that gets started, so it carries the task and
                // read-grant flags too.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Log.i(TAG, "[ShareBridge] 启动分享选择器...");
                context.startActivity(chooserIntent);

                // Android 系统的 Intent Chooser 无法判断用户是否最终完成了分享操作
                // startActivity() 返回后只是分享面板打开了，不代表用户选择了目标应用并成功分享
                // 因此告诉前端"分享面板已打开"而非"分享已成功"
                Log.i(TAG, "[ShareBridge] ✅ 分享面板已打开（Android无法判断最终结果）");

                // success true only means the chooser was started. cancelled is also false,
                // because the user's choice is never observed.
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("completed", false);  // 明确告诉前端分享未完成（Android无法判断）
                result.put("cancelled", false);
                result.put("platform", "android");
                callback.invoke(result);
            } else {
                Log.e(TAG, "[ShareBridge] ❌ 文件不存在: " + filePath);
                Map<String, Object> result = new HashMap<>();
                result.put("success", false);
                Map<String, String> error = new HashMap<>();
                error.put("code", "FILE_NOT_FOUND");
                error.put("message", "文件不存在");
                result.put("error", error);
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "[ShareBridge] ❌ 分享异常: " + e.getMessage(), e);
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            Map<String, String> error = new HashMap<>();
            error.put("code", "SHARE_FAILED");
            // getMessage can be null, so the error message in the reply may be null.
            error.put("message", e.getMessage());
            result.put("error", error);
            callback.invoke(result);
        }
    }

    /**
     * 解析文件路径，支持 file:// URL 格式和绝对路径
     */
    private File resolveFilePath(String filePath) {
        // Null or empty input yields null, which the caller treats like a missing file.
        if (filePath == null || filePath.isEmpty()) {
            Log.w(TAG, "[ShareBridge] ⚠️ 文件路径为空");
            return null;
        }

        String resolvedPath;
        if (filePath.startsWith("/")) {
            // 绝对路径
            resolvedPath = filePath;
            Log.i(TAG, "[ShareBridge] 📂 绝对路径: " + filePath);
        } else if (filePath.startsWith("file://")) {
            // file:// URL 格式
            resolvedPath = filePath.substring(7);
            Log.i(TAG, "[ShareBridge] 📂 file:// URL: " + filePath + " -> " + resolvedPath);
        } else {
            // 非预期格式，返回 null
            Log.w(TAG, "[ShareBridge] ⚠️ 非预期路径格式（应为绝对路径）: " + filePath);
            return null;
        }

        // The file is not checked for existence here; shareFile checks it.
        return new File(resolvedPath);
    }

    /**
     * 确保文件在 FileProvider 可覆盖的目录下
     * 如果文件不在覆盖范围内，复制到 getExternalFilesDir(null) 的子目录
     * @return 可用于分享的文件，失败返回 null
     */
    private File ensureFileInShareableDirectory(Context context, File sourceFile) {
        try {
            // The absolute path is compared as a plain string prefix against the external files
            // path.
            String filePath = sourceFile.getAbsolutePath();

            // 检查文件是否已经在 external-files-path 覆盖的目录下
            File externalFilesDir = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, and then
            // nothing can be shared.
            if (externalFilesDir == null) {
                Log.e(TAG, "[ShareBridge] ❌ getExternalFilesDir 返回 null");
                return null;
            }

            String externalFilesPath = externalFilesDir.getAbsolutePath();
            // A file already under this directory is shared in place without copying. For example,
            // a source at <externalFiles>/export/a.pdf is returned unchanged.
            if (filePath.startsWith(externalFilesPath)) {
                Log.i(TAG, "[ShareBridge] ✅ 文件已在 external-files-path 目录下，无需复制");
                return sourceFile;
            }

            Log.i(TAG, "[ShareBridge] 📋 文件不在 FileProvider 覆盖范围，需要复制");
            Log.i(TAG, "[ShareBridge] 📋 源路径: " + filePath);
            Log.i(TAG, "[ShareBridge] 📋 覆盖范围: " + externalFilesPath);

            // 创建 share 子目录（在 external-files-path 覆盖范围内）
            File shareDir = context.getExternalFilesDir("share");
            if (shareDir == null) {
                Log.e(TAG, "[ShareBridge] ❌ getExternalFilesDir(\"share\") 返回 null");
                return null;
            }

            // getExternalFilesDir normally creates the directory itself, so mkdirs only runs if it
            // still does not exist.
            if (!shareDir.exists()) {
                if (!shareDir.mkdirs()) {
                    Log.e(TAG, "[ShareBridge] ❌ 创建 share 目录失败: " + shareDir.getAbsolutePath());
                    return null;
                }
            }

            // 复制文件到 share 目录
            File targetFile = new File(shareDir, sourceFile.getName());

            // 如果目标文件已存在、大小相等且修改时间与源文件相同（复制时带上了源文件的时间），直接返回
            if (targetFile.exists() && targetFile.length() == sourceFile.length()
                    && targetFile.lastModified() == sourceFile.lastModified()) {
                // The target keeps only the source's file name. For example, a 2048-byte source
                // with time T and an existing share copy of 2048 bytes with time T reuses that
                // copy. Any difference in size or time falls through to a fresh copy that
                // overwrites it.
                Log.i(TAG, "[ShareBridge] ✅ 目标文件已是最新，跳过复制: " + targetFile.getAbsolutePath());
                return targetFile;
            }

            // 执行文件复制
            Log.i(TAG, "[ShareBridge] 📋 开始复制文件到: " + targetFile.getAbsolutePath());
            // copyFile overwrites the target. Its IOException is caught below and turned into
            // null.
            copyFile(sourceFile, targetFile);
            // The copy carries the source's time, so only a copy of this very file is reused later.
            targetFile.setLastModified(sourceFile.lastModified());
            // The boolean result of setLastModified is ignored. If the time was not set, the next
            // share of the same file copies again because the times differ.
            Log.i(TAG, "[ShareBridge] ✅ 文件复制完成: " + targetFile.getAbsolutePath());

            return targetFile;
        } catch (Exception e) {
            Log.e(TAG, "[ShareBridge] ❌ 文件复制异常: " + e.getMessage(), e);
            // Every exception becomes null, which shareFile reports as COPY_FAILED.
            return null;
        }
    }

    /**
     * 复制文件
     */
    private void copyFile(File source, File target) throws IOException {
        // Both channels start as null so that the finally block closes only what was actually
        // opened. If opening the target fails, the already open source channel is still closed.
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        try {
            srcChannel = new FileInputStream(source).getChannel();
            dstChannel = new FileOutputStream(target).getChannel();
            // The copy transfers srcChannel.size() bytes starting at target position 0.
            // FileOutputStream truncates the target first, so a longer old copy leaves no trailing
            // bytes.
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        } finally {
            // Close errors are swallowed so they never replace an exception thrown by the copy.
            if (srcChannel != null) try { srcChannel.close(); } catch (IOException ignored) {}
            if (dstChannel != null) try { dstChannel.close(); } catch (IOException ignored) {}
        }
    }
}
