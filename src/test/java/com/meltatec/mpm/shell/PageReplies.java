package com.meltatec.mpm.shell;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** A page's callback as the runtime hands it to a module: keeps every reply in order. */
class PageReplies implements UniJSCallback {
    final List<Object> all = new ArrayList<>();

    @Override
    public void invoke(Object data) {
        all.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        all.add(data);
    }

    /** The i-th reply, a fastjson object as the modules send it. */
    JSONObject get(int i) {
        return (JSONObject) all.get(i);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> last() {
        return (Map<String, Object>) all.get(all.size() - 1);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    /** FileProvider caches its roots in a static map, but each test has its own data folder. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
