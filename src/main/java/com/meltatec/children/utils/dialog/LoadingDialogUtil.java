/*
 * Provides a process-wide loading indicator. The single instance from getInstance shows an
 * AlertDialog with a spinning image and optional text, and static fields track whether one is up.
 * The show methods do nothing while isLoading reports a dialog, so repeated calls do not stack
 * dialogs; the close methods dismiss it and clear the flag. showH5 and hideH5 keep a counter of
 * outstanding requests and use delayed Handler posts, so a request hidden within a second never
 * displays the dialog, and the last hide closes it.
 */
package com.meltatec.children.utils.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltatec.children.R;

/**
 * 描述:内部加载使用。
 */
public class LoadingDialogUtil {

    public static final int BUTTON_OK = 0;
    public static final int BUTTON_CANCEL = 1;

    /**
     * This state is shared by all callers: dlg, imageView and operatingAnim refer to the dialog
     * built most recently.
     */
    private static boolean isLoading = false;
    private static AlertDialog dlg;
    private static ImageView imageView;
    private static Animation operatingAnim; // 动画
    /**
     * Counts outstanding showH5 requests; hideH5 lowers it and hide resets it.
     */
    private static int isShowLoading = 0;

    private static AlertDialog loginDlg;

    private LoadingDialogUtil() {
    }

    public void showLoadingDialog(Context context, String msg) {
        // Nothing happens when the Activity is finishing or a loading dialog is already up.
        if (context != null && !((Activity) context).isFinishing() && !isLoading()) {
            dlg = new AlertDialog.Builder(context,
                    R.style.dialogWindowAnim).create();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_loading, null);
            TextView loadingText = view.findViewById(R.id.dialog_loading_text);
            imageView = view.findViewById(R.id.dialog_loading_img);
            loadingText.setText(msg);
            loadingText.bringToFront();
            Window window = dlg.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setWindowAnimations(R.style.dialogWindowAnim);
            }
            // show() comes before setContentView because AlertDialog installs its own layout when
            // it is created during show, and that layout would replace a view set earlier.
            dlg.show();
            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(false);
            dlg.setContentView(view);
            // The dialog is cancelable, so a back press cancels it; this listener clears the flag
            // so the next show call is not blocked.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isLoading = false;
                }
            });
            // A linear interpolator keeps the spinner at a constant speed instead of easing at
            // each repeat.
            operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading);
            operatingAnim.setInterpolator(new LinearInterpolator());
            openAnim();
            isLoading = true;
        }
    }

    /**
     * This works like the message version, but it hides the text view, uses dialogStyle, and does
     * not check whether the Activity is finishing.
     */
    public void showLoadingDialog(Context context) {
        if (!isLoading() && context != null) {
            dlg = new AlertDialog.Builder(context,
                    R.style.dialogStyle).create();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_loading, null);
            TextView loadingText = view.findViewById(R.id.dialog_loading_text);
            imageView = view.findViewById(R.id.dialog_loading_img);
            loadingText.setVisibility(View.GONE);
            Window window = dlg.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setWindowAnimations(R.style.dialogWindowAnim);
            }
            dlg.show();
            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(false);
            dlg.setContentView(view);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isLoading = false;
                }
            });
            operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading);
            operatingAnim.setInterpolator(new LinearInterpolator());
            openAnim();
            isLoading = true;
        }
    }

    /**
     * 关闭提示框
     */
    public void closeCallMsgDialog() {
        if (dlg != null) {
            dlg.dismiss();
        }
        isLoading = false;
    }

    public boolean isLoading() {
        // Returns the stored flag, except that it clears the flag when no dialog has been built.
        if (isLoading) {
            if (dlg == null) {
                isLoading = false;
            } else if (dlg.isShowing()) {
                isLoading = true;
            }
        }
        return isLoading;
    }

    /**
     * 打开动画
     */
    public void openAnim() {
        // operatingAnim is assigned only after imageView, so a non-null animation means there is a
        // view to start it on.
        if (operatingAnim != null)
            imageView.startAnimation(operatingAnim);
    }

    /**
     * 关闭动画
     */
    public void closeAnim() {
        if (operatingAnim != null)
            imageView.clearAnimation();
    }

    public void closeLoadingDialog() {
        if (dlg != null) {
            closeAnim();
            // Any exception thrown by dismiss is swallowed, and the flag is cleared either way.
            try {
                dlg.dismiss();
            } catch (Throwable e) {
            }
        }
        isLoading = false;
    }

    public static LoadingDialogUtil mInstance;

    /**
     * The instance is created lazily, with a second null check inside the class lock so that
     * concurrent first calls create only one instance.
     */
    public static LoadingDialogUtil getInstance() {
        if (null == mInstance) {
            synchronized (LoadingDialogUtil.class) {
                if (null == mInstance) {
                    mInstance = new LoadingDialogUtil();
                }
            }
        }
        return mInstance;
    }

    public void show(Context mContext) {
        showLoadingDialog(mContext, "Loading...");
    }

    /**
     * Example: two showH5 calls and then one hideH5 leave the count at 1, so the dialog appears
     * after one second, and the five-second timer hides it even if no further hideH5 follows. new
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * such as the main thread.
     */
    public void showH5(Context mContext) {
        isShowLoading++;
        // If matching hideH5 calls bring the count to zero during this one-second wait, the dialog
        // is never shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowLoading > 0) {
                    show(mContext);
                    // The dialog is hidden after five seconds whatever the count is.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, 5 * 1000);
                }
            }
        }, 1000);
    }

    /**
     * Resets the count to zero. A later hideH5 leaves it at zero.
     */
    public void hide() {
        isShowLoading = 0;
        closeLoadingDialog();
    }

    public void hideH5() {
        // The count stops at zero.
        if (isShowLoading > 0) isShowLoading--;
        // During the 300 ms wait, a showH5 that follows right away can raise the count again and
        // so prevent the hide.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowLoading <= 0) {
                    hide();
                }
            }
        }, 300);
    }

    public interface PressCallBack {
        void onPressButton(int buttonPressed);
    }
}
