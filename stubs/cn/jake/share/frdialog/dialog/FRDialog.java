/*
 * Stand-in for FRDialog (cn.jake.share.frdialog, not served on Maven Central): a platform Dialog
 * showing a layout, full width and at the bottom when asked, whose views are set by id.
 */
package cn.jake.share.frdialog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jake.share.frdialog.interfaces.FRDialogClickListener;

/**
 * Wraps a title-less platform Dialog whose CommonBuilder records the width and bottom flags and
 * applies them, with a transparent window background, just before showing. The by-id setters do
 * nothing when the view is absent or of another type, and a click dismisses only when the listener
 * returns true.
 */
public class FRDialog extends Dialog {

    private FRDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** An ImageView shows the drawable; a TextView shows it above its text. */
    public void setImageDrawable(int viewId, Drawable drawable) {
        View view = findViewById(viewId);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else if (view instanceof TextView) {
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    public void setText(int viewId, CharSequence text) {
        View view = findViewById(viewId);
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    public void setOnClickListener(int viewId, FRDialogClickListener listener) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(v -> {
                if (listener.onDialogClick(v)) dismiss();
            });
        }
    }

    public static class CommonBuilder {
        private final FRDialog dialog;
        private boolean fullWidth;
        private boolean fromBottom;

        public CommonBuilder(Context context) {
            dialog = new FRDialog(context);
        }

        public CommonBuilder setContentView(int layoutId) {
            dialog.setContentView(layoutId);
            return this;
        }

        public CommonBuilder setFullWidth() {
            fullWidth = true;
            return this;
        }

        public CommonBuilder setFromBottom() {
            fromBottom = true;
            return this;
        }

        public FRDialog show() {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                if (fromBottom) window.setGravity(Gravity.BOTTOM);
            }
            dialog.show();
            return dialog;
        }
    }
}
