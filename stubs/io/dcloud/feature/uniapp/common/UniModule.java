/*
 * Stand-in for the uni-app runtime's base class of native modules (DCloud offline SDK, not served).
 * The runtime creates a module, sets mUniSDKInstance, calls its @UniJSMethod methods for the page and
 * forwards the host activity's lifecycle to it.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
