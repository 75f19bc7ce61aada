/*
 * Stand-in for the uni-app runtime's Application base class (DCloud offline SDK, not served).
 * The real one boots the runtime, which sets up its image pipeline (Fresco); here the shell's Application
 * runs on the platform's and onCreate does that one part.
 */
package io.dcloud.application;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class DCloudApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
