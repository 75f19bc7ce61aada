/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served on Maven Central): asks the
 * platform for runtime permissions through the activity's ActivityResultRegistry and emits the
 * outcome as Permission items. Permissions already held are reported without asking.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;

public class RxPermissions {
    private static final AtomicInteger NEXT_KEY = new AtomicInteger();
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** One Permission per name, in the order given. Subscribe on the main thread. */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.create(emitter -> ask(permissions, results -> {
            for (Permission p : results) emitter.onNext(p);
            emitter.onComplete();
        }));
    }

    /** One Permission for all names: granted only if every one is granted. */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return Observable.create(emitter -> ask(permissions, results -> {
            emitter.onNext(combine(results));
            emitter.onComplete();
        }));
    }

    private interface Results {
        void on(List<Permission> results);
    }

    private void ask(String[] names, Results out) {
        List<String> missing = new ArrayList<>();
        // Every permission not yet held is asked for, even one revoked by device policy, which
        // RxPermissions instead reports as denied without asking.
        for (String name : names) {
            if (!isGranted(name)) missing.add(name);
        }
        if (missing.isEmpty()) {
            out.on(outcome(names));
            return;
        }
        String key = "rxpermissions#" + NEXT_KEY.incrementAndGet();
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        // The request goes through the activity's ActivityResultRegistry under a new key each
        // time, not through the hidden fragment RxPermissions adds to the activity; the
        // registration is dropped once the answer arrives.
        launcher[0] = activity.getActivityResultRegistry().register(key,
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> granted) -> {
                    launcher[0].unregister();
                    out.on(outcome(names));
                });
        launcher[0].launch(missing.toArray(new String[0]));
    }

    private List<Permission> outcome(String[] names) {
        List<Permission> results = new ArrayList<>();
        for (String name : names) {
            boolean granted = isGranted(name);
            results.add(new Permission(name, granted,
                    !granted && ActivityCompat.shouldShowRequestPermissionRationale(activity, name)));
        }
        return results;
    }

    private boolean isGranted(String name) {
        return ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED;
    }

    private static Permission combine(List<Permission> results) {
        StringBuilder name = new StringBuilder();
        boolean granted = true;
        boolean rationale = false;
        for (Permission p : results) {
            if (name.length() > 0) name.append(", ");
            name.append(p.name);
            granted &= p.granted;
            rationale |= p.shouldShowRequestPermissionRationale;
        }
        return new Permission(name.toString(), granted, rationale);
    }
}
