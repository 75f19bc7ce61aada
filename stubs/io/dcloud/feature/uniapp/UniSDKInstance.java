/*
 * Stand-in for the uni-app runtime's page instance (DCloud offline SDK, not served): the context the page runs
 * in and its global event channel. Global events go to the listeners the page (or a test, or the start
 * example) registered, in the order they were fired.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UniSDKInstance {
    /** What a page registers with uni.$on / plus.globalEvent to hear the modules' global events. */
    public interface GlobalEventListener {
        void onGlobalEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final List<GlobalEventListener> listeners = new CopyOnWriteArrayList<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        listeners.add(listener);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        for (GlobalEventListener listener : listeners) {
            listener.onGlobalEvent(eventName, params);
        }
    }
}
