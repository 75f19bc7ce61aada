/*
 * Stand-in for the uni-app runtime's Application base class (DCloud offline SDK, not served).
 * The real one boots the runtime; here the shell's Application just runs on the platform's.
 */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
