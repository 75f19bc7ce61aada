/*
 * Stand-in for the uni-app runtime's page WebView wrapper (DCloud offline SDK, not served):
 * only the activity that hosts the page, which is all the shell asks of it.
 */
package io.dcloud.common.adapter.ui;

import android.app.Activity;

public class AdaWebview {
    private final Activity activity;

    public AdaWebview(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
