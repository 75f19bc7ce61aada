/*
 * Keeps a process-wide generation counter in a private SharedPreferences file, so push messages
 * stamped with an older generation can be treated as stale. The counter rises by one each time a
 * different organisation ID is reported. getInstance builds the single instance, which loads the
 * stored generation. bumpGenerationOnOrgSwitch compares the new ID with the stored last ID, then
 * increments and persists the counter together with the ID and time, while reset clears all three
 * keys. Writes are synchronized; getCurrentGeneration reads the volatile field without locking.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 权威组织切换 generation 单调递增计数器
 * 当组织切换时触发 generation++ ，用于废止旧组织的推送消息。
 */
public class GenerationManager {
    private static final String TAG = "GenerationManager";
    private static final String PREFS_NAME = "generation_state";
    private static final String KEY_CURRENT_GENERATION = "current_generation";
    private static final String KEY_LAST_ORG_ID = "last_org_id";
    private static final String KEY_LAST_BUMP_TIME = "last_bump_time";

    /**
     * Double-checked locking: volatile makes the fully built instance visible to threads that skip
     * the lock.
     */
    private static volatile GenerationManager sInstance;
    /** Volatile so the push thread's unlocked read sees the latest bump. */
    private volatile int mCurrentGeneration = 0;
    private final SharedPreferences mPrefs;

    private GenerationManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mCurrentGeneration = mPrefs.getInt(KEY_CURRENT_GENERATION, 0);
        Log.i(TAG, "[GenerationManager] 初始化 - 当前代际ID: " + mCurrentGeneration);
    }

    public static GenerationManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (GenerationManager.class) {
                if (sInstance == null) {
                    // The application context keeps the singleton from holding an Activity; only
                    // the first caller's context is ever used.
                    sInstance = new GenerationManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * 获取当前代际ID
     */
    public int getCurrentGeneration() {
        return mCurrentGeneration;
    }

    /**
     * 组织切换时递增generation
     * 注意：
     * - 只有当新组织与旧组织不同时才递增
     *
     * @param newOrgId 新组织ID
     * @return 是否触发了代际递增（false表示组织未变化）
     */
    public synchronized boolean bumpGenerationOnOrgSwitch(String newOrgId) {
        String lastOrgId = mPrefs.getString(KEY_LAST_ORG_ID, "");

        // 如果组织ID未变化，不递增代际
        if (lastOrgId.equals(newOrgId) && !lastOrgId.isEmpty()) {
            Log.d(TAG, "[OrgSwitch] 组织ID未变化，跳过generation递增");
            return false;
        }

        // 组织切换检测
        int oldGeneration = mCurrentGeneration;
        mCurrentGeneration++;

        // 持久化
        mPrefs.edit()
                .putInt(KEY_CURRENT_GENERATION, mCurrentGeneration)
                .putString(KEY_LAST_ORG_ID, newOrgId)
                .putLong(KEY_LAST_BUMP_TIME, System.currentTimeMillis())
                .apply();

        Log.i(TAG, "[GenerationManager] 🔄 组织切换检测");
        Log.i(TAG, "[GenerationManager] 旧组织ID: " + (lastOrgId.isEmpty() ? "首次初始化" : lastOrgId));
        Log.i(TAG, "[GenerationManager] 新组织ID: " + newOrgId);
        Log.i(TAG, "[GenerationManager] 代际递增: " + oldGeneration + " → " + mCurrentGeneration);
        Log.i(TAG, "[GenerationManager] 作用: 旧代际的推送消息将被视为过期");

        return true;
    }

    /**
     * 重置代际为0
     */
    public synchronized void reset() {
        // After a reset, the next bump starts from 0 and yields 1, whatever the ID.
        mCurrentGeneration = 0;
        mPrefs.edit()
                .remove(KEY_CURRENT_GENERATION)
                .remove(KEY_LAST_ORG_ID)
                .remove(KEY_LAST_BUMP_TIME)
                .apply();
        Log.i(TAG, "[GenerationManager] 已重置代际状态");
    }

    /**
     * 获取最后切换时间
     */
    public long getLastBumpTime() {
        return mPrefs.getLong(KEY_LAST_BUMP_TIME, 0);
    }

    /**
     * 获取上次组织ID
     */
    public String getLastOrgId() {
        return mPrefs.getString(KEY_LAST_ORG_ID, "");
    }

    /**
     * 获取当前状态摘要
     */
    public String getStatusInfo() {
        return "Generation: " + mCurrentGeneration +
               ", LastOrgId: " + getLastOrgId() +
               ", LastBumpTime: " + getLastBumpTime();
    }
}
