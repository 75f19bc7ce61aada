/*
 * Runs as the launch screen in front of the PandoraEntry host: it asks for privacy consent, then
 * reads push, deep link and launcher extras from the incoming intent, forwards to PandoraEntry and
 * finishes. onCreate leads to checkPrivacyStatus, which either shows the consent dialog or at once
 * runs handlePushIntent, PushBridge replay, a background thread of preference checks and
 * checkAndProceed. onUserAgree repeats that same sequence after the user accepts. Entry is guarded
 * by hasEnteredMainApp, so the immediate call, the background thread's callback and the push
 * branch that calls enterMainApp itself lead to a single launch. Push and deep link events that
 * cannot be delivered at once are kept in SharedPreferences files that transferPushDataToIntent
 * and the deep link handlers write and read.
 */
package com.meltatec.mpm.shell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.dcloud.PandoraEntry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页Activity
 * 负责在uni-app之前插入启动页面，后台进行隐私检查和非UI业务逻辑检查
 */
public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";
    /**
     * Extra key and expected value that mark a launch from a mini-program opener;
     * hasWeChatLaunchPayload needs the extra under this key to equal WX_LAUNCHER_MINI_PROGRAM
     * exactly.
     */
    private static final String WX_LAUNCHER = "__launcher__";
    private static final String WX_LAUNCHER_MINI_PROGRAM = "miniProgram";
    /**
     * Extra that carries the link string from that opener; it must be non-blank to count as a
     * payload, and resolveExternalDeepLink parses it as a Uri.
     */
    private static final String WX_SHOW_MESSAGE = "WX_SHOW_MESSAGE";

    /**
     * Set only on the UI thread, once the background checks in performBusinessLogicChecks end,
     * whether they succeeded or threw.
     */
    private boolean isDataReady = false;
    /**
     * Set to true right before each checkAndProceed call on the consent paths; because
     * checkAndProceed proceeds on either flag, entry happens at once and the background thread is
     * not waited for.
     */
    private boolean isMinTimeElapsed = false;
    private long startTime;
    /**
     * Blocks a second dialog from stacking, and makes checkAndProceed and onBackPressed do nothing
     * while it is set; both button handlers clear it before they continue.
     */
    private boolean privacyDialogShowing = false;
    /**
     * Flipped first thing in enterMainApp, so every later caller, such as the background callback,
     * the push branch or the consent path, returns early.
     */
    private boolean hasEnteredMainApp = false; // 防止重复进入主应用
    
    /**
     * Builds a plain root view with the window background, then either closes at once on a warm
     * relaunch or starts the consent flow; nothing here routes into the main activity directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 🌙 设置默认背景色（日间模式白色，夜间模式深色）
        android.widget.FrameLayout rootLayout = new android.widget.FrameLayout(this);
        rootLayout.setBackgroundResource(R.color.window_bg);
        // The root is set before the warm-resume check so the themed background is in place even
        // when the activity finishes on the next lines.
        setContentView(rootLayout);

        // 非 task root 且为桌面图标启动（非微信唤起）时，直接结束启动页，不再重复进入主应用
        if (!isTaskRoot()) {
            // isTaskRoot is false when this activity is not the first in its task, as when the app
            // is already running; only a plain home-icon launch without a launcher payload is
            // closed, while links and mini-program launches go on.
            Intent warmIntent = getIntent();
            if (warmIntent != null
                    && Intent.ACTION_MAIN.equals(warmIntent.getAction())
                    && warmIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && !hasWeChatLaunchPayload(warmIntent)) {
                Log.i(TAG, "warm resume 检测（非 task root + LAUNCHER），直接 finish，避免覆盖黑屏");
                // Returning here skips incrementGeneration, the status bar setup and the privacy
                // check, so PushBridge's generation counter stays as it was.
                finish();
                return;
            }
        }

        // 🌙 根据当前系统主题设置状态栏颜色和图标颜色
        applyStatusBarForNightMode();

        Log.i(TAG, "==================SplashActivity启动==================");
        Log.i(TAG, "SplashActivity onCreate - 隐私检查开始");

        // 标记新的Activity生命周期
        PushBridge.incrementGeneration();

        // 检查是否有外部链接启动
        Intent intent = getIntent();
        // Only logs that data is present; the Uri itself is read later by handlePushIntent and
        // transferPushDataToIntent, and its contents stay out of the log.
        if (intent != null && intent.getData() != null) {
            Log.i(TAG, "[启动] 已收到外部链接");
        }

        startTime = System.currentTimeMillis();

        // 🔒 【隐私协议优先】先检查隐私状态，不在onCreate处理推送参数
        checkPrivacyStatus();
    }
    
    /**
     * 热启动时收到新Intent，在隐私已同意时立即处理其中的推送参数。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including those in transferPushDataToIntent, see
        // this newest intent instead of the one that created the activity.
        setIntent(intent);
        Log.i(TAG, "SplashActivity onNewIntent - 处理新Intent（热启动场景）");

        // Unlike onCreate this path does not call checkAndProceed, so from here only the jump-URL
        // push branch inside handlePushIntent, which calls enterMainApp itself, leaves the splash.
        if (PrivacyManager.isPrivacyAgreed(this)) {
            Log.i(TAG, "用户已同意隐私政策，立即处理推送参数");
            handlePushIntent(intent);
        } else {
            Log.i(TAG, "用户未同意隐私政策，推送参数将在同意后处理");
        }
    }

    /**
     * 检查隐私政策状态
     * 根据用户是否同意隐私政策决定后续流程
     */
    private void checkPrivacyStatus() {
        // Both outcomes meet in the same sequence: the agreed branch runs it at once, the other
        // waits for a button in showPrivacyDialog, whose onUserAgree runs it after storing
        // consent.
        Log.i(TAG, "检查隐私政策状态");

        if (PrivacyManager.isPrivacyAgreed(this)) {
            // 用户已同意隐私政策
            Log.i(TAG, "用户已同意隐私政策，处理推送参数后进入主应用");
            // 🔒 【隐私协议优先】用户已同意，现在才处理推送参数
            handlePushIntent(getIntent());

            // 重放缓存的推送事件
            PushBridge.replayPendingEvents(this);

            // 立即开始后台处理
            performBusinessLogicChecks();
            // 跳过最短延迟，直接进入主应用
            isMinTimeElapsed = true;
            // enterMainApp runs here on the UI thread whether or not the background thread has
            // finished; that thread's later checkAndProceed then stops at the hasEnteredMainApp
            // guard.
            checkAndProceed();
        } else {
            // 首次启动或用户未同意，显示隐私弹窗
            Log.i(TAG, "用户未同意隐私政策，显示隐私弹窗");
            showPrivacyDialog();
        }
    }
    
    /**
     * 🌙 夜间模式支持：根据当前系统主题动态设置状态栏
     * 夜间模式下：深色背景 + 白色图标
     * 日间模式下：白色背景 + 深色图标
     */
    private void applyStatusBarForNightMode() {
        // Any failure in the window calls is only logged, so a theme problem does not stop the
        // launch flow.
        try {
            // uiMode packs several fields; masking with UI_MODE_NIGHT_MASK isolates the night bits
            // so the comparison ignores the device type bits.
            boolean isNightMode = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;

            Window window = getWindow();

            // 清除全屏标志
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 清除半透明状态栏
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 添加DRAWS_SYSTEM_BAR_BACKGROUNDS标志，允许设置状态栏背景色
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
            // FLAG_TRANSLUCENT_STATUS cleared, which is why the flag changes above come first.
            window.setStatusBarColor(android.graphics.Color.parseColor(isNightMode ? "#1c1c1e" : "#FFFFFF"));

            // Light status bar icons exist from API 23, so older devices get only the background
            // color and keep their default icon color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                // Starting from the current flags keeps unrelated visibility bits; only the
                // fullscreen, immersive and light-bar bits are changed.
                int flags = decorView.getSystemUiVisibility();
                if (isNightMode) {
                    // 夜间模式：清除浅色状态栏标志（使用白色图标）及全屏/沉浸标志
                    flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                              | View.SYSTEM_UI_FLAG_IMMERSIVE
                              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                              | View.SYSTEM_UI_FLAG_FULLSCREEN);
                } else {
                    // 日间模式：清除全屏/沉浸标志，添加浅色状态栏标志（使用深色图标）
                    flags &= ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                              | View.SYSTEM_UI_FLAG_IMMERSIVE
                              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                              | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(flags);
            }
        } catch (Exception e) {
            Log.w(TAG, "applyStatusBarForNightMode 失败: " + e.getMessage());
        }
    }

    /**
     * 显示隐私政策弹窗
     */
    private void showPrivacyDialog() {
        // Returning early keeps a second call from inflating another dialog while one is on
        // screen.
        if (privacyDialogShowing) {
            return;
        }
        
        privacyDialogShowing = true;
        
        // 创建自定义布局
        View dialogView = View.inflate(this, R.layout.dialog_privacy, null);
        // The welcome line is filled only when that view exists in the layout; the message view
        // and both buttons below are used without such a check.
        TextView tvWelcome = dialogView.findViewById(R.id.tv_privacy_welcome);
        if (tvWelcome != null) {
            tvWelcome.setText(getString(R.string.privacy_welcome, getString(R.string.brand_formal_name)));
        }

        // 设置消息文本，支持链接点击
        TextView tvMessage = dialogView.findViewById(R.id.tv_message);
        // Precondition: both link labels appear verbatim inside the message string for every
        // locale, and each span covers only the first occurrence that indexOf finds.
        String fullMessage = getString(R.string.privacy_dialog_message);
        String linkUser = getString(R.string.privacy_link_user);
        String linkPrivacy = getString(R.string.privacy_link_privacy);
        SpannableString spannableString = new SpannableString(fullMessage);

        // Example: message "Read A and B" with user label "A" gives start 5 and end 6, so just
        // that character range becomes clickable.
        int userLinkStart = fullMessage.indexOf(linkUser);
        int userLinkEnd = userLinkStart + linkUser.length();
        int privacyLinkStart = fullMessage.indexOf(linkPrivacy);
        int privacyLinkEnd = privacyLinkStart + linkPrivacy.length();
        
        // Each span opens a bundled agreement page in AgreementWebViewActivity; the dialog is not
        // dismissed by these taps.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.i(TAG, "点击查看用户协议");
                showAgreementWebView(getString(R.string.agreement_nav_user), "file:///android_asset/agreement.html");
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                // Color and underline are set after the default draw state so the link style
                // overrides the TextView's own text color.
                super.updateDrawState(ds);
                ds.setColor(android.graphics.Color.parseColor("#1890ff"));
                ds.setUnderlineText(true);
            }
        }, userLinkStart, userLinkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.i(TAG, "点击查看隐私政策");
                showAgreementWebView(getString(R.string.agreement_nav_privacy), "file:///android_asset/privacyPolicy.html");
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(android.graphics.Color.parseColor("#1890ff"));
                ds.setUnderlineText(true);
            }
        }, privacyLinkStart, privacyLinkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        tvMessage.setText(spannableString);
        // LinkMovementMethod routes taps to the spans; without it the text renders styled but the
        // onClick handlers never fire.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        
        // 创建对话框
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        dialogBuilder.setView(dialogView);
        // Not cancelable, together with the onBackPressed guard, leaves the two buttons as the
        // only way out of the dialog.
        dialogBuilder.setCancelable(false);
        
        AlertDialog dialog = dialogBuilder.create();
        
        // 设置对话框样式
        if (dialog.getWindow() != null) {
            // Styling is applied only when a window is available; the dialog still shows without
            // it.
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
            
            // 设置对话框宽度
            android.view.WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Width is 85 percent of the screen width in pixels; on a 1080 px wide screen that is
            // 918 px, the int cast truncating any fraction.
            layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setAttributes(layoutParams);
        }
        
        // 获取按钮并设置点击事件
        TextView btnAgree = dialogView.findViewById(R.id.btn_agree);
        TextView btnDisagree = dialogView.findViewById(R.id.btn_disagree);
        
        // Both listeners dismiss first and then call their handler, and each handler clears
        // privacyDialogShowing before checkAndProceed, which would otherwise return at once.
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onUserAgree();
            }
        });
        
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onUserDisagree();
            }
        });
        
        dialog.show();
    }
    
    /**
     * 显示协议内容WebView
     * @param title 标题
     * @param url 协议页面地址
     */
    private void showAgreementWebView(String title, String url) {
        // Passes the title and address as extras named title and url; AgreementWebViewActivity
        // must read those same keys.
        Log.i(TAG, "显示协议内容: " + title + ", URL: " + url);
        
        Intent intent = new Intent(this, AgreementWebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }
    
    /**
     * 用户同意隐私政策
     */
    private void onUserAgree() {
        // Order matters: consent is stored first so the isPrivacyAgreed checks inside
        // handlePushIntent see true, the application is told next, then pending pushes are handled
        // and replayed before entering the main app.
        Log.i(TAG, "用户同意隐私政策");
        privacyDialogShowing = false;
        
        // 保存用户同意状态
        PrivacyManager.setPrivacyAgreed(this, true);
        
        // 通知Application隐私已同意
        MPMApplication app = (MPMApplication) getApplication();
        // The cast requires the manifest's application class to be MPMApplication; the result is
        // checked for null before onPrivacyAgreed.
        if (app != null) {
            app.onPrivacyAgreed();
        }

        // 申请通知权限（Android 13+）
        requestNotificationPermissionIfNeeded();

        // 用户已同意，现在才处理推送参数
        handlePushIntent(getIntent());

        // 重放缓存的推送事件
        PushBridge.replayPendingEvents(this);

        // 开始后台处理
        performBusinessLogicChecks();
        // 跳过最短延迟，直接进入主应用
        isMinTimeElapsed = true;
        // The notification permission request above is asynchronous, and entering the main app
        // here does not wait for the user's answer.
        checkAndProceed();
    }
    
    /**
     * 用户拒绝隐私政策
     */
    private void onUserDisagree() {
        // Stores an explicit refusal, then finish followed by System.exit(0) ends the whole
        // process rather than just this activity.
        Log.i(TAG, "用户拒绝隐私政策，退出应用");
        privacyDialogShowing = false;
        
        // 保存用户拒绝状态
        PrivacyManager.setPrivacyAgreed(this, false);
        
        // 关闭应用
        finish();
        System.exit(0);
    }
    
    /**
     * 创建启动页视图
     * 使用透明视图作为内容
     */
    private void createSplashView() {
        View transparentView = new View(this);
        transparentView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        setContentView(transparentView);
    }
    
    /**
     * 执行业务逻辑检查
     * 在用户同意隐私政策后执行
     */
    private void performBusinessLogicChecks() {
        // Runs the preference reads and writes on a new thread so the UI thread is not blocked;
        // the steps run in order because prepareInitialData needs the flags from the first two
        // checks.
        Log.i(TAG, "开始执行业务逻辑检查（用户已同意隐私政策）");
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One try covers all five steps, so an exception in an early step skips the later
                // ones, while the UI callback below still runs.
                try {
                    long backgroundStartTime = System.currentTimeMillis();
                    
                    // 1. 检查登录状态
                    boolean isLoggedIn = checkLoginStatus();
                    
                    // 2. 检查组织信息
                    boolean hasOrgInfo = checkOrganizationInfo();
                    
                    // 3. 准备启动参数
                    prepareInitialData(isLoggedIn, hasOrgInfo);
                    
                    // 4. 处理应用配置初始化
                    initializeAppConfig();
                    
                    // 5. 清理过期缓存
                    clearExpiredCache();
                    
                    long backgroundElapsedTime = System.currentTimeMillis() - backgroundStartTime;
                    Log.i(TAG, "业务逻辑检查完成，耗时: " + backgroundElapsedTime + "ms");
                    
                } catch (Exception e) {
                    Log.e(TAG, "业务逻辑检查失败: " + e.getMessage());
                }
                
                // 在UI线程标记数据准备完成
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isDataReady = true;
                        checkAndProceed();
                    }
                });
            }
        }).start();
    }
    
    /**
     * 初始化应用配置
     */
    private void initializeAppConfig() {
        try {
            // Writes an empty JSON object and a timestamp only when config_data is missing; an
            // existing value, even an empty string, is left as it is.
            SharedPreferences config = getSharedPreferences("app_config", MODE_PRIVATE);
            
            // 检查是否已有配置数据
            String configData = config.getString("config_data", null);
            if (configData == null) {
                // 初始化默认配置
                SharedPreferences.Editor editor = config.edit();
                editor.putString("config_data", "{}");
                editor.putLong("config_update_time", System.currentTimeMillis());
                // apply writes to disk asynchronously, so the background thread does not wait for
                // the file.
                editor.apply();
            }
            
            Log.i(TAG, "应用配置初始化完成");
        } catch (Exception e) {
            Log.e(TAG, "初始化应用配置失败: " + e.getMessage());
        }
    }
    
    /**
     * 清理过期缓存
     */
    private void clearExpiredCache() {
        // A missing last_clear_time defaults to 0, so the first run after install clears the file
        // and stamps the time.
        SharedPreferences cacheData = getSharedPreferences("cache_data", MODE_PRIVATE);
        long lastCleanTime = cacheData.getLong("last_clear_time", 0);
        long currentTime = System.currentTimeMillis();
        
        // 每7天清理一次缓存
        long cacheExpireTime = 7 * 24 * 60 * 60 * 1000L;
        // The window is 7*24*60*60*1000 = 604,800,000 ms; a last clear at 0 and a current time of
        // 604,800,001 pass the strict greater-than and trigger a clear.
        if (currentTime - lastCleanTime > cacheExpireTime) {
            SharedPreferences.Editor editor = cacheData.edit();
            // clear removes every key in cache_data, after which the new timestamp is the only
            // entry.
            editor.clear();
            editor.putLong("last_clear_time", currentTime);
            editor.apply();
            
            Log.i(TAG, "过期缓存已清理");
        }
    }
    
    /**
     * 检查登录状态
     */
    private boolean checkLoginStatus() {
        // A missing token and an empty string both count as logged out; the token's value never
        // reaches the log.
        SharedPreferences prefs = getSharedPreferences("user_login", MODE_PRIVATE);
        String token = prefs.getString("auth_token", null);
        boolean isLoggedIn = (token != null && !token.isEmpty());
        
        Log.i(TAG, "登录状态: " + (isLoggedIn ? "已登录" : "未登录"));
        return isLoggedIn;
    }
    
    /**
     * 检查组织信息
     */
    private boolean checkOrganizationInfo() {
        // Only org_id decides the result; org_name is read just for the log line and may be null.
        SharedPreferences prefs = getSharedPreferences("org_info", MODE_PRIVATE);
        String orgId = prefs.getString("org_id", null);
        String orgName = prefs.getString("org_name", null);
        boolean hasOrgInfo = (orgId != null && !orgId.isEmpty());
        
        Log.i(TAG, "组织信息: " + (hasOrgInfo ? "已设置 - " + orgName : "未设置"));
        return hasOrgInfo;
    }
    
    /**
     * 准备初始化数据
     */
    private void prepareInitialData(boolean isLoggedIn, boolean hasOrgInfo) {
        // Route choice: not logged in gives the login route whatever the org flag; logged in with
        // an org gives the home route; logged in without one gives the org selection route. The
        // route, both flags and a timestamp go to launch_params.
        SharedPreferences launchPrefs = getSharedPreferences("launch_params", MODE_PRIVATE);
        SharedPreferences.Editor editor = launchPrefs.edit();
        
        // 设置启动参数
        String startPage = "/pages/login/login"; // 默认登录页
        
        if (isLoggedIn) {
            if (hasOrgInfo) {
                startPage = "/pages/index/home";  // 主页
            } else {
                startPage = "/pages/org/select";  // 组织选择页
            }
        }
        
        editor.putString("start_page", startPage);
        editor.putBoolean("is_logged_in", isLoggedIn);
        editor.putBoolean("has_org_info", hasOrgInfo);
        editor.putLong("launch_time", System.currentTimeMillis());
        editor.apply();
        
        Log.i(TAG, "启动参数已准备，目标页面: " + startPage);
    }
    
    /**
     * 检查是否可以进入主应用
     * 数据已准备好或最短时间已到，任一满足即进入
     */
    private void checkAndProceed() {
        // While the dialog is up neither flag matters; the consent handlers clear
        // privacyDialogShowing before they call back in.
        if (privacyDialogShowing) {
            // 隐私弹窗显示中，等待用户选择
            return;
        }
        
        // 最短时间已到且数据已准备好，立即进入
        if (isDataReady && isMinTimeElapsed) {
            // The both-set case and the either-set case both lead to enterMainApp, so the first
            // flag to turn true ends the splash.
            enterMainApp();
            return;
        }
        
        // 任一条件满足也进入主应用
        if (isDataReady || isMinTimeElapsed) {
            enterMainApp();
        }
    }
    
    /**
     * 进入主应用
     */
    private void enterMainApp() {
        // The first caller wins; later ones from the background callback, the push branch or the
        // consent path return here, which lets several paths call enterMainApp.
        if (hasEnteredMainApp) {
            Log.i(TAG, "已经进入主应用，忽略重复调用");
            return;
        }
        
        hasEnteredMainApp = true;
        Log.i(TAG, "准备进入主应用");
        
        // 手动标记JS就绪，确保推送事件立即被分发
        try {
            // A failure to mark PushBridge ready is only logged, and the launch continues.
            PushBridge.markJsReady(this);
            Log.i(TAG, "✅ 手动标记JS已就绪，推送事件处理已激活");
        } catch (Exception e) {
            Log.e(TAG, "❌ 手动标记JS就绪失败: " + e.getMessage());
        }
        
        // 创建主应用启动Intent
        Intent mainIntent = new Intent(this, PandoraEntry.class);
        // CLEAR_TOP removes any activities above an existing PandoraEntry instance in its task;
        // NEW_TASK lets the launch run as a task start.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // 传递启动参数
        transferPushDataToIntent(mainIntent);
        
        // 启动主应用
        startActivity(mainIntent);
        // The fade is set right after startActivity, which is when overridePendingTransition has
        // to be called to affect this transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        
        // 结束启动页
        finish();
    }
    
    /**
     * 传递推送数据到Intent
     */
    private void transferPushDataToIntent(Intent mainIntent) {
        // Copies push hints from the splash intent, adds any pending push saved in
        // push_pending_events, and marks the intent as coming from the splash; a payment link
        // short-circuits all of that.
        try {
            Log.i(TAG, "[推送数据传递] 开始传递推送数据到PandoraEntry");
            
            // 获取原始Intent中的推送数据
            Intent originalIntent = getIntent();
            if (originalIntent != null) {
                // 支付链接直接转交 PandoraEntry，不拆分推送 extras
                if (originalIntent.getData() != null
                        && PaymentLink.isValid(originalIntent.getData().toString())) {
                    // Returning here means no push extras, no pending data and no
                    // from_splash_activity marker are added for payment links, and
                    // push_pending_events stays for a later launch.
                    mainIntent.setAction(Intent.ACTION_VIEW);
                    mainIntent.setData(originalIntent.getData());
                    return;
                }

                // 检查并传递各种推送数据
                String[] pushKeys = {
                    "payload", "notification_click", "from_notification", "from_push",
                    "jumpUrl", "bizDataId", "bizDataType", "orderId", "orgId",
                    "messageId", "title", "content", "route", "params",
                    "noticeId", "taskId", "userId"
                };
                
                // The key list has 17 entries; from_notification and from_push appear here as
                // string extras and again below as boolean extras, since a string read of a
                // boolean extra gives null, so either type is carried over.
                boolean hasPushData = false;
                for (String key : pushKeys) {
                    String value = originalIntent.getStringExtra(key);
                    if (value != null && !value.isEmpty()) {
                        mainIntent.putExtra(key, value);
                        hasPushData = true;
                        Log.d(TAG, "[推送数据传递] 已传递参数 " + key);
                    }
                }
                
                // 检查布尔类型的推送标识
                if (originalIntent.getBooleanExtra("from_notification", false)) {
                    mainIntent.putExtra("from_notification", true);
                    hasPushData = true;
                }
                if (originalIntent.getBooleanExtra("from_push", false)) {
                    mainIntent.putExtra("from_push", true);
                    hasPushData = true;
                }
                
                if (hasPushData) {
                    Log.i(TAG, "[推送数据传递] 原始Intent推送数据已传递");
                }
            }
            
            // 检查是否有已保存的待处理推送数据
            SharedPreferences pendingPrefs = getSharedPreferences("push_pending_events", MODE_PRIVATE);
            // A pending entry is forwarded only when the flag and the JSON string are both
            // present; saveIntentPushToPreferences writes both together.
            boolean hasPendingPush = pendingPrefs.getBoolean("has_pending_push", false);
            String pendingPushData = pendingPrefs.getString("pending_push_click", null);
            
            if (hasPendingPush && pendingPushData != null) {
                // Example: a getui intent push saved by saveIntentPushToPreferences just before
                // enterMainApp is picked up here in the same launch and sent as pending_push_data;
                // the whole file is then cleared, pending_push_timestamp included.
                mainIntent.putExtra("pending_push_data", pendingPushData);
                mainIntent.putExtra("has_pending_push_data", true);
                // 已转交主应用，清除以免每次启动重复投递
                pendingPrefs.edit().clear().apply();
                Log.i(TAG, "[推送数据传递] 待处理推送数据已传递");
            }
            
            // 添加启动标记
            mainIntent.putExtra("from_splash_activity", true);
            // The timestamp is taken while the intent is built, just before startActivity in
            // enterMainApp.
            mainIntent.putExtra("splash_transfer_timestamp", System.currentTimeMillis());
            
            Log.i(TAG, "[推送数据传递] 推送数据传递完成");
            
        } catch (Exception e) {
            // On failure mainIntent keeps whatever extras were added before the exception, and
            // enterMainApp still starts it.
            Log.e(TAG, "[推送数据传递] 传递推送数据失败: " + e.getMessage());
        }
    }
    
    /**
     * dp转px
     */
    private int dp2px(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "启动页销毁");
    }
    
    @Override
    public void onBackPressed() {
        // 隐私弹窗显示时不允许返回
        if (privacyDialogShowing) {
            Log.w(TAG, "隐私弹窗显示中，不允许返回");
            return;
        }
        super.onBackPressed();
    }
    
    /**
     * 处理Intent中的推送及Deep Link参数
     * 主要用于处理Deep Link、Data Message和厂商通道推送参数
     * 优先级：Deep Link > 个推intent参数 > 厂商payload参数 > 个推兼容参数 > 厂商通道参数
     */
    private void handlePushIntent(Intent intent) {
        // Payment deep links are left alone here; transferPushDataToIntent forwards them to
        // PandoraEntry unchanged.
        if (intent == null || (intent.getData() != null
                && PaymentLink.isValid(intent.getData().toString()))) {
            // ✅ 支付 Deep Link 由 PandoraEntry 处理，SplashActivity 不应消费
            return;
        }
        Log.i(TAG, "检查Intent参数（推送/Deep Link）");

        // Branches run in a fixed order and each one that handles the intent returns, so an intent
        // with both an app-scheme link and a payload extra is handled only as a deep link.
        try {
            // 【最高优先级】检查Deep Link参数（URL Scheme跳转）
            Uri deepLinkUri = resolveExternalDeepLink(intent);

            // A link with any other scheme falls through to the push checks; an app-scheme link
            // always returns after this block, whether or not it triggered an event.
            if (deepLinkUri != null) {
                String scheme = deepLinkUri.getScheme();
                Log.i(TAG, "[Deep Link] 检测到外部链接，scheme=" + scheme);

                // 检查是否是 APP 自定义 Scheme
                if ("unimpm".equals(scheme) || "mpmapp".equals(scheme)) {
                    Log.i(TAG, "[Deep Link] ✅ 匹配APP Scheme: " + scheme);

                    // 收到 APP Scheme 后继续解析 query，转换现有事件协议。
                    String query = deepLinkUri.getQuery();
                    if (query != null && !query.isEmpty()) {
                        Log.i(TAG, "[Deep Link] 已收到查询参数");

                        // 解析query参数
                        Map<String, String> params = parseQueryParams(query);

                        // 🔥 最高优先级：公告呼起检测（bizDataType=notice + bizDataId）
                        // 如果存在此参数，立即跳转到公告详情，不再检查其他参数
                        String bizDataType = params.get("bizDataType");
                        // The notice check runs before the join check; a query with
                        // bizDataType=notice&bizDataId=42 opens the notice even if join parameters
                        // are present too.
                        String noticeDocumentId = params.get("bizDataId");
                        if ("notice".equals(bizDataType) && noticeDocumentId != null && !noticeDocumentId.isEmpty()) {
                            String jumpUrl = params.get("jumpUrl");
                            handleDeepLinkNotice(query, noticeDocumentId, jumpUrl);
                            Log.i(TAG, "[Deep Link] ✅ 公告呼起事件已发送");
                            return;
                        }

                        // 检查是否包含加入组织跳转参数
                        // 条件：fromDeepLink=true AND attribute=joinOrg AND (targetOrgId非空 OR targetOgrId非空)
                        // 兼容拼写：优先读取targetOrgId，备用读取targetOgrId
                        String fromDeepLink = params.get("fromDeepLink");
                        String attribute = params.get("attribute");
                        String targetOrgId = params.get("targetOrgId");            // ✅ 标准拼写（优先）
                        String targetOgrId = params.get("targetOgrId");            // ⚠️  兼容备用
                        
                        // 🎯 兼容处理：targetOrgId优先，为空时用targetOgrId
                        String finalOrgId = (targetOrgId != null && !targetOrgId.isEmpty()) ? targetOrgId : targetOgrId;

                        // 三个条件必须同时满足
                        boolean shouldJoinOrg = "true".equals(fromDeepLink) && "joinOrg".equals(attribute) && (finalOrgId != null && !finalOrgId.isEmpty());
                        
                        // 打印诊断日志，便于调试
                        Log.i(TAG, "[Deep Link] 触发条件检查:");
                        Log.i(TAG, "[Deep Link]   - fromDeepLink=" + fromDeepLink + " (需要=true)");
                        Log.i(TAG, "[Deep Link]   - attribute=" + attribute + " (需要=joinOrg)");
                        Log.i(TAG, "[Deep Link]   - targetOrgId=" + targetOrgId + ", targetOgrId=" + targetOgrId + ", final=" + finalOrgId + " (需要非空)");
                        Log.i(TAG, "[Deep Link]   - 综合判定: " + (shouldJoinOrg ? "✅ 触发" : "❌ 不触发"));

                        // Example: fromDeepLink=true&attribute=joinOrg&targetOgrId=7 passes using
                        // the fallback spelling, because targetOrgId is absent; fromDeepLink=1
                        // fails, since only the exact string true matches.
                        if (shouldJoinOrg) {
                            String invitationCode = params.get("invitationCode");
                            String goalKey = params.get("goalKey");
                            String jumpUrl = params.get("jumpUrl");
                            handleDeepLinkJoinOrg(query, finalOrgId, invitationCode, goalKey, jumpUrl);
                            Log.i(TAG, "[Deep Link] ✅ 加入组织事件已发送");
                        } else {
                            Log.i(TAG, "[Deep Link] 条件不满足，不触发加入组织跳转");
                            // 仅打印参数名
                            for (Map.Entry<String, String> entry : params.entrySet()) {
                                Log.d(TAG, "[Deep Link] 参数: " + entry.getKey());
                            }
                        }
                    } else {
                        Log.i(TAG, "[Deep Link] 无query参数，不处理");
                    }
                    Log.i(TAG, "[Deep Link] URL Scheme处理完成");
                    return;
                } else {
                    Log.i(TAG, "[Deep Link] 非APP Scheme，继续检查推送参数");
                }
            }
            
            // 【第二优先级】检查个推intent参数
            String intentParam = parseGetuiIntentParam(intent);
            
            // A getui intent parameter without a usable jumpUrl is ignored, and the later branches
            // are still tried.
            if (intentParam != null) {
                Log.i(TAG, "检测到个推intent传递参数");
                // 尝试从intent参数中提取jumpUrl
                String jumpUrl = extractJumpUrlFromIntentParam(intentParam);
                
                if (jumpUrl != null) {
                    Log.i(TAG, "从intent参数中提取到jumpUrl");
                    // 保存推送数据到SharedPreferences
                    saveIntentPushToPreferences(intentParam, jumpUrl);
                    
                    Log.i(TAG, "个推intent参数推送事件已保存，启动主应用");
                    // Unlike the other branches this one enters the main app itself; the saved
                    // event is then forwarded by transferPushDataToIntent, and the consent path's
                    // later checkAndProceed returns on the hasEnteredMainApp guard.
                    enterMainApp();
                    return;
                }
            }
            
            // 【第三优先级】检查厂商通道payload参数
            String payload = intent.getStringExtra("payload");
            // Both consent states call dispatchPushEvent with the same arguments, leaving delivery
            // or storage to PushBridge. The source is vendor_ plus the detected tag, e.g.
            // vendor_getui when no earlier marker matches, since detectChannel maps a payload key
            // to getui.
            if (payload != null && !payload.isEmpty()) {
                Log.i(TAG, "厂商通道检测到payload参数");
                String channel = detectChannel(intent);
                
                // 🔒 优先检查用户隐私同意状态
                if (PrivacyManager.isPrivacyAgreed(this)) {
                    // 用户已同意，立即分发
                    PushBridge.dispatchPushEvent(this, "push-click", payload, "vendor_" + channel);
                    Log.i(TAG, "厂商通道推送事件已通过PushBridge分发: " + channel);
                    return;
                } else {
                    // 用户未同意，事件将被持久化
                    Log.i(TAG, "隐私未同意，厂商通道推送事件将被持久化");
                    PushBridge.dispatchPushEvent(this, "push-click", payload, "vendor_" + channel);
                    return;
                }
            }
            
            // 【第四优先级】检查个推兼容参数
            String clickData = intent.getStringExtra("notification_click");
            boolean fromNotification = intent.getBooleanExtra("from_notification", false);
            
            // Both conditions are required: a notification_click string without the
            // from_notification boolean falls through to the vendor key scan.
            if (clickData != null && fromNotification) {
                Log.i(TAG, "检测到个推通道通知点击（兼容模式）");
                
                // 🔒 优先检查用户隐私同意状态
                if (PrivacyManager.isPrivacyAgreed(this)) {
                    // 用户已同意，立即分发
                    PushBridge.dispatchClickToJs(this, clickData);
                    Log.i(TAG, "个推通道事件已分发（兼容模式）");
                    return;
                } else {
                    // 用户未同意，事件将被缓存待重放
                    Log.i(TAG, "隐私未同意，个推通道事件将被缓存待重放");
                    PushBridge.dispatchClickToJs(this, clickData);
                    return;
                }
            }
            
            // 【第五优先级】检查厂商通道传递的数据
            JSONObject vendorData = collectVendorChannelParams(intent);
            // length is above zero only when at least one listed key was found, because the
            // metadata fields are added only in that case.
            if (vendorData.length() > 0) {
                Log.i(TAG, "检测到厂商通道参数（兼容模式）");
                // 检测厂商通道类型
                String channelType = detectChannel(intent);
                Log.i(TAG, "检测到厂商通道: " + channelType);
                
                // 🔒 优先检查用户隐私同意状态
                if (PrivacyManager.isPrivacyAgreed(this)) {
                    // 用户已同意，立即分发
                    PushBridge.dispatchPushEvent(this, "push-click", vendorData.toString(), "vendor_channel_" + channelType);
                    Log.i(TAG, "厂商通道事件已通过统一分发器分发: " + channelType);
                    return;
                } else {
                    // 用户未同意，事件将被缓存
                    Log.i(TAG, "隐私未同意，厂商通道事件将被缓存: " + channelType);
                    PushBridge.dispatchPushEvent(this, "push-click", vendorData.toString(), "vendor_channel_" + channelType);
                    return;
                }
            }
            
            Log.d(TAG, "未检测到推送参数");
        } catch (Exception e) {
            // A failure in any branch ends the method after logging; the caller still goes on to
            // replay and the business checks.
            Log.e(TAG, "处理厂商通道推送Intent失败: " + e.getMessage(), e);
        }
    }

    /**
     * Intent data wins whenever present, whatever its scheme; only without data does the launcher
     * extra count, and then only an unimpm or mpmapp scheme is returned, so any other scheme from
     * that extra gives null.
     */
    private Uri resolveExternalDeepLink(Intent intent) {
        if (intent == null) {
            return null;
        }

        Uri intentUri = intent.getData();
        if (intentUri != null) {
            return intentUri;
        }

        if (!hasWeChatLaunchPayload(intent)) {
            return null;
        }

        String launchUrl = intent.getStringExtra(WX_SHOW_MESSAGE);
        try {
            // launchUrl is non-null here because hasWeChatLaunchPayload already checked it.
            Uri weChatUri = Uri.parse(launchUrl);
            String scheme = weChatUri.getScheme();
            if ("unimpm".equals(scheme) || "mpmapp".equals(scheme)) {
                Log.i(TAG, "[Deep Link] 已接收微信开放标签启动参数");
                return weChatUri;
            }
            Log.w(TAG, "[Deep Link] 微信开放标签参数使用了不支持的scheme");
        } catch (Exception e) {
            // Invalid payload values are treated as absent; diagnostics intentionally omit input.
            Log.w(TAG, "[Deep Link] 微信开放标签参数解析失败");
        }

        return null;
    }

    /**
     * Needs the launcher marker to equal miniProgram and the message extra to be non-blank;
     * whitespace only counts as absent. onCreate uses this same test to keep such launches from
     * being closed as warm resumes.
     */
    private boolean hasWeChatLaunchPayload(Intent intent) {
        if (intent == null || !WX_LAUNCHER_MINI_PROGRAM.equals(intent.getStringExtra(WX_LAUNCHER))) {
            return false;
        }
        String launchUrl = intent.getStringExtra(WX_SHOW_MESSAGE);
        return launchUrl != null && !launchUrl.trim().isEmpty();
    }
    
    /**
     * 检测厂商通道类型
     * @param intent Intent对象
     * @return 通道类型字符串
     */
    private String detectChannel(Intent intent) {
        // Checks run from the intent's package, to its action, to known extra keys, to the
        // presence of data, and the first hit returns. Package and action match by lowercase
        // substring anywhere in the string. No match gives vendor; an exception gives unknown.
        try {
            Log.d(TAG, "开始检测厂商通道类型");
            
            // 检查Intent的Action和Package信息来判断通道类型
            String action = intent.getAction();
            String packageName = intent.getPackage();
            String dataString = intent.getDataString();
            
            Log.d(TAG, "Intent Action: " + action);
            Log.d(TAG, "Intent Package: " + packageName);
            Log.d(TAG, "Intent 包含链接: " + (dataString != null));
            
            // 根据Package名称判断通道类型（优先检查Package）
            if (packageName != null) {
                String packageLower = packageName.toLowerCase();
                if (packageLower.contains("huawei") || packageLower.contains("hms")) {
                    return "huawei";
                } else if (packageLower.contains("xiaomi") || packageLower.contains("miui")) {
                    return "xiaomi";
                } else if (packageLower.contains("oppo") || packageLower.contains("coloros")) {
                    return "oppo";
                } else if (packageLower.contains("vivo") || packageLower.contains("funtouch")) {
                    return "vivo";
                } else if (packageLower.contains("meizu") || packageLower.contains("flyme")) {
                    return "meizu";
                } else if (packageLower.contains("honor")) {
                    return "honor";
                }
            }
            
            // 根据Action判断通道类型
            if (action != null) {
                String actionLower = action.toLowerCase();
                if (actionLower.contains("huawei") || actionLower.contains("hms")) {
                    return "huawei";
                } else if (actionLower.contains("xiaomi") || actionLower.contains("miui")) {
                    return "xiaomi";
                } else if (actionLower.contains("oppo")) {
                    return "oppo";
                } else if (actionLower.contains("vivo")) {
                    return "vivo";
                } else if (actionLower.contains("meizu")) {
                    return "meizu";
                } else if (actionLower.contains("honor")) {
                    return "honor";
                }
            }
            
            // 检查Bundle中的特定标识
            Bundle extras = intent.getExtras();
            // Key checks are ordered, so an intent carrying keys from two lists gets the tag of
            // the earlier list; the messageId key, which collectVendorChannelParams also collects,
            // decides the fourth list's tag.
            if (extras != null) {
                // 华为推送特定参数
                if (extras.containsKey("__hw_push_token") || 
                    extras.containsKey("hms_push_token") ||
                    extras.containsKey("hw_message_id")) {
                    Log.d(TAG, "检测到华为HMS推送参数");
                    return "huawei";
                }
                // 荣耀推送特定参数
                if (extras.containsKey("__honor_push_token")) {
                    Log.d(TAG, "检测到荣耀推送参数");
                    return "honor";
                }
                // 小米推送特定参数
                if (extras.containsKey("key_message_id") || 
                    extras.containsKey("mipush_msg_id") ||
                    extras.containsKey("mi_message_id")) {
                    Log.d(TAG, "检测到小米推送参数");
                    return "xiaomi";
                }
                // OPPO推送特定参数
                if (extras.containsKey("messageId") ||
                    extras.containsKey("oppoPushMsgId") ||
                    extras.containsKey("messageID")) {
                    Log.d(TAG, "检测到OPPO推送参数");
                    return "oppo";
                }
                // VIVO推送特定参数
                if (extras.containsKey("notifyId") || 
                    extras.containsKey("vivoMsgId")) {
                    Log.d(TAG, "检测到VIVO推送参数");
                    return "vivo";
                }
                // 魅族推送特定参数
                if (extras.containsKey("mz_push_msg_id") ||
                    extras.containsKey("flymeMsgId")) {
                    Log.d(TAG, "检测到魅族推送参数");
                    return "meizu";
                }
                // 个推通道特定字段
                if (extras.containsKey("GT_CID") || extras.containsKey("payload")) {
                    Log.d(TAG, "检测到个推通道参数");
                    return "getui";
                }
            }
            
            // 如果有链接，尝试从链接中判断
            if (dataString != null && !dataString.isEmpty()) {
                // Reached only when no marker above matched, so a plain link with no known extras
                // is tagged uri_scheme.
                Log.d(TAG, "通过Data URI检测通道");
                return "uri_scheme";
            }
            
            Log.d(TAG, "未检测到特定厂商通道，使用默认值");
            return "vendor";
            
        } catch (Exception e) {
            Log.e(TAG, "检测厂商通道类型失败: " + e.getMessage(), e);
            return "unknown";
        }
    }
    
    /**
     * 收集厂商通道参数
     * @param intent Intent对象
     * @return 厂商通道参数JSON对象
     */
    private JSONObject collectVendorChannelParams(Intent intent) {
        // Copies up to 13 known non-empty string extras into a JSON object and adds four metadata
        // fields only when at least one was copied, so an intent without them returns an empty
        // object.
        JSONObject params = new JSONObject();
        
        try {
            // 收集可能的厂商通道参数
            String[] vendorKeys = {
                "orderId", "bizDataType", "bizDataId", "orgId", 
                "messageId", "jumpUrl", "title", "content",
                "route", "params", "noticeId", "taskId", "userId"
            };
            
            boolean hasParams = false;
            for (String key : vendorKeys) {
                String value = intent.getStringExtra(key);
                if (value != null && !value.isEmpty()) {
                    params.put(key, value);
                    hasParams = true;
                    Log.d(TAG, "厂商通道参数 - " + key);
                }
            }
            
            // 如果有参数，添加元数据
            if (hasParams) {
                params.put("type", "vendor_channel_click");
                params.put("source", "vendor_channel");
                params.put("timestamp", System.currentTimeMillis());
                // getSimpleName reports the runtime class, so a subclass would log its own name.
                params.put("activityName", this.getClass().getSimpleName());
                
                Log.i(TAG, "厂商通道参数收集完成，参数数量: " + params.length());
            }
            
        } catch (JSONException e) {
            // A JSONException stops the loop early, but the object filled so far is still
            // returned.
            Log.e(TAG, "收集厂商通道参数失败: " + e.getMessage(), e);
        }
        
        return params;
    }
    
    /**
     * 测试厂商通道处理逻辑
     * 用于开发调试
     */
    public void testVendorChannelProcessing() {
        // Public debugging entry that feeds five hand-built intents through detectChannel and
        // collectVendorChannelParams and only logs; nothing is dispatched or stored. The five
        // calls share one try, so an exception skips the remaining ones.
        Log.i(TAG, "[测试] 开始测试厂商通道处理逻辑");
        
        try {
            // 测试华为通道
            testHuaweiChannel();
            
            // 测试小米通道  
            testXiaomiChannel();
            
            // 测试OPPO通道
            testOPPOChannel();
            
            // 测试VIVO通道
            testVIVOChannel();
            
            // 测试魅族通道
            testMeizuChannel();
            
            Log.i(TAG, "[测试] 厂商通道处理逻辑测试完成");
            
        } catch (Exception e) {
            Log.e(TAG, "[测试] 厂商通道测试失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 测试华为通道
     */
    private void testHuaweiChannel() {
        // By the code's rules this intent gets the tag of the first extras check, and its params
        // hold bizDataId and jumpUrl plus the four metadata fields, six entries.
        Intent testIntent = new Intent();
        testIntent.putExtra("__hw_push_token", "test_hw_token");
        testIntent.putExtra("bizDataId", "test_order_123");
        testIntent.putExtra("jumpUrl", "https://example.com/order/123");
        
        String channel = detectChannel(testIntent);
        Log.i(TAG, "[测试] 华为通道检测结果: " + channel);
        
        JSONObject params = collectVendorChannelParams(testIntent);
        Log.i(TAG, "[测试] 华为通道参数: " + params.toString());
    }
    
    /**
     * 测试小米通道
     */
    private void testXiaomiChannel() {
        // messageType is not a collected key, so the params hold orgId plus the metadata, five
        // entries.
        Intent testIntent = new Intent();
        testIntent.putExtra("key_message_id", "test_mi_msg_123");
        testIntent.putExtra("orgId", "test_org_456");
        testIntent.putExtra("messageType", "notice");
        
        String channel = detectChannel(testIntent);
        Log.i(TAG, "[测试] 小米通道检测结果: " + channel);
        
        JSONObject params = collectVendorChannelParams(testIntent);
        Log.i(TAG, "[测试] 小米通道参数: " + params.toString());
    }
    
    /**
     * 测试OPPO通道
     */
    private void testOPPOChannel() {
        // messageId reaches the fourth extras check and is also a collected key: messageId,
        // bizDataType and title plus metadata make seven entries.
        Intent testIntent = new Intent();
        testIntent.putExtra("messageId", "test_oppo_msg_789");
        testIntent.putExtra("bizDataType", "order");
        testIntent.putExtra("title", "订单通知");
        
        String channel = detectChannel(testIntent);
        Log.i(TAG, "[测试] OPPO通道检测结果: " + channel);
        
        JSONObject params = collectVendorChannelParams(testIntent);
        Log.i(TAG, "[测试] OPPO通道参数: " + params.toString());
    }
    
    /**
     * 测试VIVO通道
     */
    private void testVIVOChannel() {
        // clickType is read by neither method; content is the one collected key, five entries in
        // all.
        Intent testIntent = new Intent();
        testIntent.putExtra("notifyId", "test_vivo_notify_101");
        testIntent.putExtra("clickType", "1");
        testIntent.putExtra("content", "您有新的消息");
        
        String channel = detectChannel(testIntent);
        Log.i(TAG, "[测试] VIVO通道检测结果: " + channel);
        
        JSONObject params = collectVendorChannelParams(testIntent);
        Log.i(TAG, "[测试] VIVO通道参数: " + params.toString());
    }
    
    /**
     * 测试魅族通道
     */
    private void testMeizuChannel() {
        // targetUrl is not collected while userId is, giving five entries; no earlier extras list
        // contains mz_push_msg_id, so its own check decides the tag.
        Intent testIntent = new Intent();
        testIntent.putExtra("mz_push_msg_id", "test_mz_msg_202");
        testIntent.putExtra("targetUrl", "app://notification/detail");
        testIntent.putExtra("userId", "test_user_303");
        
        String channel = detectChannel(testIntent);
        Log.i(TAG, "[测试] 魅族通道检测结果: " + channel);
        
        JSONObject params = collectVendorChannelParams(testIntent);
        Log.i(TAG, "[测试] 魅族通道参数: " + params.toString());
    }
    
    /**
     * 解析个推intent格式参数
     * 支持从Intent的data或Bundle extras中提取intent格式推送参数
     * @param intent Intent对象
     * @return 提取到的intent参数内容，如果未找到返回null
     */
    private String parseGetuiIntentParam(Intent intent) {
        // Accepts a string shaped intent:...;end from the data Uri first, then from four extras
        // keys in order, and cuts off the 7-character prefix and the 4-character suffix. Example:
        // intent:jumpUrl=a%2Fb;end yields jumpUrl=a%2Fb.
        try {
            // 方式1：检查Intent的data是否是intent:格式
            Uri data = intent.getData();
            if (data != null) {
                String dataStr = data.toString();
                Log.i(TAG, "[Intent解析] 已收到 Intent data");
                
                if (dataStr.startsWith("intent:") && dataStr.endsWith(";end")) {
                    String params = dataStr.substring(7, dataStr.length() - 4);
                    Log.i(TAG, "[Intent解析] 已提取参数");
                    return params;
                }
            }
            
            // 方式2：检查Bundle extras中的特定键
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String[] intentKeys = {"GT_INTENT_DATA", "getui_intent", "intent_data", "GT_URL_DATA"};
                
                for (String key : intentKeys) {
                    // getString gives null for a key whose extra is not a String, so such keys are
                    // passed over.
                    String value = extras.getString(key);
                    if (value != null && value.startsWith("intent:") && value.endsWith(";end")) {
                        String params = value.substring(7, value.length() - 4);
                        Log.i(TAG, "[Intent解析] 从" + key + "提取参数");
                        return params;
                    }
                }
            }
            
            Log.i(TAG, "[Intent解析] 未找到个推intent格式参数");
            return null;
            
        } catch (Exception e) {
            Log.e(TAG, "[Intent解析] 解析个推intent参数失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 从个推intent参数中提取jumpUrl
     * @param intentParam 个推intent传递的参数字符串
     * @return jumpUrl值，如果未找到返回null
     */
    private String extractJumpUrlFromIntentParam(String intentParam) {
        // Two shapes are accepted: a query string with a jumpUrl pair, whose value is URL-decoded
        // after dropping the 8 characters of jumpUrl=, or a parameter that is itself an http or
        // https URL, returned as is. Example: a=1&jumpUrl=a%2Fb gives a/b.
        try {
            // 解析查询字符串格式：key=value&key2=value2
            if (intentParam.contains("jumpUrl=")) {
                String[] pairs = intentParam.split("&");
                for (String pair : pairs) {
                    // contains can match inside a longer key, but only a pair starting with
                    // jumpUrl= is taken; if none does, the URL check below still runs.
                    if (pair.startsWith("jumpUrl=")) {
                        String jumpUrl = java.net.URLDecoder.decode(pair.substring(8), "UTF-8");
                        Log.i(TAG, "[参数解析] 已提取jumpUrl");
                        return jumpUrl;
                    }
                }
            }
            
            // 如果参数本身是URL格式
            if (intentParam.startsWith("http://") || intentParam.startsWith("https://")) {
                Log.i(TAG, "[参数解析] 参数本身是URL");
                return intentParam;
            }
            
            Log.i(TAG, "[参数解析] 未找到jumpUrl参数");
            return null;
            
        } catch (Exception e) {
            Log.e(TAG, "[参数解析] 提取jumpUrl失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 保存个推intent参数推送事件到SharedPreferences
     * @param intentParam intent参数
     * @param jumpUrl 跳转URL
     */
    private void saveIntentPushToPreferences(String intentParam, String jumpUrl) {
        // Writes the event JSON, a timestamp and the has_pending_push flag in one apply, replacing
        // any earlier pending click; transferPushDataToIntent reads the same file and keys.
        try {
            JSONObject pushData = new JSONObject();
            pushData.put("type", "push-click");
            pushData.put("source", "getui-intent");
            pushData.put("intentParam", intentParam);
            pushData.put("jumpUrl", jumpUrl);
            pushData.put("timestamp", System.currentTimeMillis());
            
            // 保存到SharedPreferences
            SharedPreferences prefs = getSharedPreferences("push_pending_events", MODE_PRIVATE);
            prefs.edit()
                    .putString("pending_push_click", pushData.toString())
                    .putLong("pending_push_timestamp", System.currentTimeMillis())
                    .putBoolean("has_pending_push", true)
                    .apply();
            
            Log.i(TAG, "[事件保存] 个推intent参数推送事件已保存到SharedPreferences");
            
        } catch (Exception e) {
            Log.e(TAG, "[事件保存] 保存intent参数推送事件失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 解析URL query参数为Map
     * @param queryString URL查询字符串
     * @return 参数Map
     */
    private Map<String, String> parseQueryParams(String queryString) {
        // Splits on & and then on the first = only, URL-decodes both sides, and drops pairs
        // without =; a repeated key keeps its last value. Example: a=1&b=x%3Dy&c gives a=1 and
        // b=x=y. A decoding error such as a bad percent escape ends parsing but keeps pairs read
        // before it.
        Map<String, String> params = new HashMap<>();
        
        if (queryString == null || queryString.isEmpty()) {
            return params;
        }
        
        try {
            String[] pairs = queryString.split("&");
            for (String pair : pairs) {
                // The limit of 2 keeps = signs inside values, so token=ab== yields the value ab==.
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    String key = java.net.URLDecoder.decode(kv[0], "UTF-8");
                    String value = java.net.URLDecoder.decode(kv[1], "UTF-8");
                    params.put(key, value);
                    
                    Log.d(TAG, "[参数解析] " + key);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "[参数解析] 解析query参数失败: " + e.getMessage(), e);
        }
        
        return params;
    }
    
    /**
     * 处理Deep Link加入组织事件，发送事件到WebView
     * @param queryString URL查询字符串
     * @param targetOrgId 目标组织ID
     * @param invitationCode 邀请码
     * @param goalKey 目标key
     * @param jumpUrl 跳转URL
     */
    private void handleDeepLinkJoinOrg(String queryString, String targetOrgId, String invitationCode, String goalKey, String jumpUrl) {
        // Builds the page address, wraps it in a PUSH message with a payload, tries live delivery
        // through GetuiUniModule and otherwise stores the message in the default SharedPreferences
        // for later pickup.
        try {
            Log.i(TAG, "[Deep Link] 开始处理加入组织事件");
            
            Log.i(TAG, "[Deep Link] 已收到原始查询参数");
            
            // 构建跳转链接
            String appInternalUrl;
            // A supplied jumpUrl is used only when validateJoinOrgJumpUrl accepts it for this same
            // org id; otherwise the address is rebuilt from encoded parameters on the fixed join
            // page.
            String validatedJumpUrl = validateJoinOrgJumpUrl(jumpUrl, targetOrgId);
            if (validatedJumpUrl != null) {
                appInternalUrl = validatedJumpUrl;
            } else {
                // Example: org id a b with goal key g gives
                // targetOrgId=a+b&attribute=joinOrg&fromDeepLink=true&goalKey=g, since URLEncoder
                // turns spaces into plus signs.
                StringBuilder url = new StringBuilder();
                url.append("targetOrgId=");
                url.append(urlEncode(targetOrgId));
                url.append("&attribute=joinOrg&fromDeepLink=true");

                if (invitationCode != null && !invitationCode.isEmpty()) {
                    url.append("&invitationCode=");
                    url.append(urlEncode(invitationCode));
                }
                if (goalKey != null && !goalKey.isEmpty()) {
                    url.append("&goalKey=");
                    url.append(urlEncode(goalKey));
                }

                // jumpUrl 未通过校验时，仅用编码后的参数拼接固定地址
                appInternalUrl = "https://home.portal.example/#/org/join-org-info?" + url;
            }
            
            Log.i(TAG, "[Deep Link] 已准备跳转链接");
            
            // 构造 V5.1 统一协议消息
            long timestamp = System.currentTimeMillis();
            // The request id is the prefix plus the millisecond time, so two links handled in the
            // same millisecond share an id.
            String requestId = "deep_link_" + timestamp;
            
            // 构建 payload
            JSONObject payload = new JSONObject();
            payload.put("pushType", "open_link");
            payload.put("source", "deep_link");
            payload.put("jumpUrl", appInternalUrl);  // 完整的应用内路由URL
            payload.put("bizDataType", "org_join");
            payload.put("bizDataId", targetOrgId);
            if (invitationCode != null && !invitationCode.isEmpty()) {
                payload.put("invitationCode", invitationCode);
            }
            
            // 构建完整消息
            JSONObject v51Message = new JSONObject();
            v51Message.put("type", "PUSH");
            v51Message.put("requestId", requestId);
            v51Message.put("ts", timestamp);
            v51Message.put("payload", payload);
            
            Log.i(TAG, "[Deep Link] V5.1消息已构造");
            
            // 发送到WebView（使用现有的全局事件机制）
            boolean delivered = false;
            try {
                // fireGlobalPushEvent reports whether the event was delivered live; an exception
                // leaves delivered false and leads to the stored fallback.
                delivered = GetuiUniModule.fireGlobalPushEvent("webview_broker_message", v51Message);
                Log.i(TAG, "[Deep Link] fireGlobalPushEvent: " + (delivered ? "✅ 已实时送达" : "模块未就绪"));
            } catch (Exception e) {
                Log.w(TAG, "[Deep Link] fireGlobalPushEvent发送失败: " + e.getMessage());
            }
            
            // 未实时送达时保存到SharedPreferences作为降级方案
            if (!delivered) try {
                // These keys are shared with handleDeepLinkNotice, so a later undelivered event
                // overwrites an earlier one; has_pending_event is stored as the string true, so
                // readers must use getString.
                SharedPreferences prefs = 
                    android.preference.PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit()
                    .putString("last_event_type", "webview_broker_message")
                    .putString("last_event_payload", v51Message.toString())
                    .putString("last_event_source", "deep_link_join_org")
                    .putLong("last_event_time", timestamp)
                    .putString("has_pending_event", "true")
                    .apply();
                Log.i(TAG, "[Deep Link] ✅ SharedPreferences保存成功（降级方案）");
            } catch (Exception e) {
                Log.e(TAG, "[Deep Link] SharedPreferences保存失败: " + e.getMessage());
            }
            
            Log.i(TAG, "[Deep Link] ✅ 加入组织事件处理完成");
            
        } catch (Exception e) {
            Log.e(TAG, "[Deep Link] ❌ 处理失败: " + e.getMessage(), e);
        }
    }

    /**
     * Validate the only join-organization jump URL accepted from a Deep Link.
     * The query target remains the source of truth; Native only injects the accepted locator.
     */
    private String validateJoinOrgJumpUrl(String jumpUrl, String expectedOrgId) {
        // Returns the URL only when all hold: https scheme, a host matching the portal pattern
        // with an optional -dev or -test part, a fragment whose part before ? is
        // /org/join-org-info, a target org id equal to the expected one with the same fallback
        // spelling, attribute joinOrg, and a non-empty invitationCode or goalKey. Anything else
        // gives null.
        if (jumpUrl == null || jumpUrl.isEmpty() || expectedOrgId == null) {
            return null;
        }
        try {
            Uri uri = Uri.parse(jumpUrl);
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || host == null
                    || !host.matches("home(?:-dev|-test)?\\.portal\\.example")) {
                return null;
            }

            String fragment = uri.getFragment();
            int separator = fragment == null ? -1 : fragment.indexOf('?');
            // Example: fragment /org/join-org-info?targetOrgId=42&attribute=joinOrg&goalKey=g
            // passes for expected id 42; the same fragment without goalKey and invitationCode is
            // rejected.
            if (separator < 0 || !"/org/join-org-info".equals(fragment.substring(0, separator))) {
                return null;
            }

            Map<String, String> params = parseQueryParams(fragment.substring(separator + 1));
            String targetOrgId = params.get("targetOrgId");
            if (targetOrgId == null || targetOrgId.isEmpty()) {
                targetOrgId = params.get("targetOgrId");
            }
            if (!expectedOrgId.equals(targetOrgId) || !"joinOrg".equals(params.get("attribute"))) {
                return null;
            }

            boolean hasInvitationCode = params.get("invitationCode") != null
                    && !params.get("invitationCode").isEmpty();
            boolean hasGoalKey = params.get("goalKey") != null && !params.get("goalKey").isEmpty();
            return hasInvitationCode || hasGoalKey ? jumpUrl : null;
        } catch (RuntimeException ignored) {
            // Reject malformed URLs without placing external params in logs.
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Null becomes the empty string before encoding; UTF-8 is a required charset in Java, so the
     * declared exception is not raised for this name.
     */
    private String urlEncode(String value) throws java.io.UnsupportedEncodingException {
        return java.net.URLEncoder.encode(value != null ? value : "", "UTF-8");
    }

    /**
     * 处理 Deep Link 公告呼起事件，发送事件到 WebView
     * @param queryString URL 查询字符串
     * @param documentId 公告 ID
     * @param jumpUrl 可选的跳转 URL（有则优先使用）
     */
    private void handleDeepLinkNotice(String queryString, String documentId, String jumpUrl) {
        // Same message shape and fallback storage as handleDeepLinkJoinOrg, with bizDataType
        // notice and the document id; without a valid jumpUrl the document id is appended to the
        // fixed notice page path.
        try {
            Log.i(TAG, "[Deep Link] 开始处理公告呼起事件, documentId=" + documentId);

            // 记录原始参数
            Log.i(TAG, "[Deep Link] 已收到原始查询参数");

            // 构建跳转 URL
            String appInternalUrl;
            // validateNoticeJumpUrl checks only scheme and exact host, so any path or query on
            // that host is accepted.
            String validatedJumpUrl = validateNoticeJumpUrl(jumpUrl);
            if (validatedJumpUrl != null) {
                // jumpUrl 通过校验时优先使用
                appInternalUrl = validatedJumpUrl;
            } else {
                // 构建公告详情页 URL
                StringBuilder url = new StringBuilder();
                url.append("https://academy.portal.example/#/notice-detail/");
                url.append(documentId);
                appInternalUrl = url.toString();
            }

            Log.i(TAG, "[Deep Link] 已准备跳转链接");

            // 构造 V5.1 统一协议消息：type="PUSH", requestId, ts, payload
            long timestamp = System.currentTimeMillis();
            String requestId = "deep_link_" + timestamp;

            // 构建 payload
            JSONObject payload = new JSONObject();
            payload.put("pushType", "open_link");
            payload.put("source", "deep_link");
            payload.put("jumpUrl", appInternalUrl);
            payload.put("bizDataType", "notice");
            payload.put("bizDataId", documentId);

            // 构建完整消息
            JSONObject v51Message = new JSONObject();
            v51Message.put("type", "PUSH");
            v51Message.put("requestId", requestId);
            v51Message.put("ts", timestamp);
            v51Message.put("payload", payload);

            Log.i(TAG, "[Deep Link] V5.1消息已构造");

            // 发送到WebView（使用现有的全局事件机制）
            boolean delivered = false;
            try {
                delivered = GetuiUniModule.fireGlobalPushEvent("webview_broker_message", v51Message);
                Log.i(TAG, "[Deep Link] fireGlobalPushEvent: " + (delivered ? "✅ 已实时送达" : "模块未就绪"));
            } catch (Exception e) {
                Log.w(TAG, "[Deep Link] fireGlobalPushEvent发送失败: " + e.getMessage());
            }

            // 未实时送达时保存到SharedPreferences作为降级方案
            if (!delivered) try {
                // Writes the same keys as the join handler with source deep_link_notice, replacing
                // any earlier stored event.
                SharedPreferences prefs =
                    android.preference.PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit()
                    .putString("last_event_type", "webview_broker_message")
                    .putString("last_event_payload", v51Message.toString())
                    .putString("last_event_source", "deep_link_notice")
                    .putLong("last_event_time", timestamp)
                    .putString("has_pending_event", "true")
                    .apply();
                Log.i(TAG, "[Deep Link] ✅ SharedPreferences保存成功（降级方案）");
            } catch (Exception e) {
                Log.e(TAG, "[Deep Link] SharedPreferences保存失败: " + e.getMessage());
            }

            Log.i(TAG, "[Deep Link] ✅ 公告呼起事件处理完成");

        } catch (Exception e) {
            Log.e(TAG, "[Deep Link] ❌ 公告呼起处理失败: " + e.getMessage(), e);
        }
    }

    /**
     * Accept a notice jump URL from a Deep Link only when it points to the notice portal over https.
     */
    private String validateNoticeJumpUrl(String jumpUrl) {
        // Returns the input unchanged when it is https on the single allowed host; the host
        // comparison is exact, so subdomains or other host variants are rejected.
        if (jumpUrl == null || jumpUrl.isEmpty()) {
            return null;
        }
        try {
            Uri uri = Uri.parse(jumpUrl);
            if (!"https".equals(uri.getScheme()) || !"academy.portal.example".equals(uri.getHost())) {
                return null;
            }
            return jumpUrl;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * 申请通知权限（Android 13+）
     * 在隐私同意后调用
     */
    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that the method just
        // logs. Request code 1001 has to match the check in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33+
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "[通知权限] Android 13+ 设备，开始请求POST_NOTIFICATIONS权限");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1001);
            } else {
                Log.i(TAG, "[通知权限] POST_NOTIFICATIONS权限已授予");
            }
        } else {
            Log.i(TAG, "[通知权限] Android 12及以下设备，无需请求POST_NOTIFICATIONS权限");
        }
    }

    /**
     * 权限请求结果回调，仅记录授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1001 is handled; an empty grantResults, which the platform gives when
        // a request is interrupted, falls into the refusal log.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "[通知权限] ✅ 用户已授予POST_NOTIFICATIONS权限，GeTui推送通知将正常显示");
            } else {
                Log.w(TAG, "[通知权限] ❌ 用户拒绝了POST_NOTIFICATIONS权限，推送通知可能无法显示");
                Log.w(TAG, "[通知权限] 用户可以在设置->应用->权限中手动授予权限");
            }
        }
    }
}
