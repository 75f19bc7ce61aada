/*
 * Stand-in for FRDialog's click listener (cn.jake.share.frdialog, not served on Maven Central).
 * Returning true closes the dialog.
 */
package cn.jake.share.frdialog.interfaces;

import android.view.View;

public interface FRDialogClickListener {
    boolean onDialogClick(View view);
}
