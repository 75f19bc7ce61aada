package com.meltatec.mpm.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.util.ReflectionHelpers;

/**
 * The uni-app runtime's side in the push tests: a page on a host activity, the shell's modules created as the
 * runtime creates them, their answers and the global events the page hears, all as the runtime hands them to
 * JS (serialized by fastjson).
 */
class RuntimePage {
    final UniSDKInstance instance;
    final List<String> eventNames = new ArrayList<>();
    final List<JSONObject> events = new ArrayList<>();

    RuntimePage(Activity host) {
        instance = new UniSDKInstance(host);
        instance.addGlobalEventListener((name, params) -> {
            eventNames.add(name);
            events.add(JSON.parseObject(JSON.toJSONString(params)));
        });
    }

    /** The shell's static state as a new process has it (tests share one class loader). */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(MPMApplication.class, "isFullyInitialized", false);
        ReflectionHelpers.setStaticField(MarketSupport.class, "sVendorPushInitialized", false);
        ReflectionHelpers.setStaticField(GetuiUniModule.class, "sInstance", null);
        ReflectionHelpers.setStaticField(GetuiUniModule.class, "sDesiredAlias", null);
        ReflectionHelpers.setStaticField(PushStateManager.class, "sInstance", null);
    }

    <T extends UniModule> T create(T module) {
        module.mUniSDKInstance = instance;
        module.onActivityCreate();
        return module;
    }

    /** One call as a page makes it; waits (up to 5 s) for the answer, which may come from another thread. */
    static JSONObject call(Consumer<UniJSCallback> call) {
        List<Object> answers = new ArrayList<>();
        call.accept(new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                synchronized (answers) {
                    answers.add(data);
                }
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        });
        for (int i = 0; i < 250; i++) {
            idle();
            synchronized (answers) {
                if (!answers.isEmpty()) return JSON.parseObject(JSON.toJSONString(answers.get(0)));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("no answer");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
