/*
 * Both overloads pass their argument unchanged to the library class of the same name, one for a
 * whole activity and one for a single view.
 */
package com.meltatec.children.add;

import android.app.Activity;
import android.view.View;

/**
 * Hides the soft keyboard (AndroidUtilCode).
 */
public class KeyboardUtils {

    public static void hideSoftInput(Activity activity) {
        com.blankj.utilcode.util.KeyboardUtils.hideSoftInput(activity);
    }

    public static void hideSoftInput(View view) {
        com.blankj.utilcode.util.KeyboardUtils.hideSoftInput(view);
    }
}
