/*
 * Builds CustomDialog instances for callers. Each show call creates a new dialog, fills it through
 * the chained setters, wraps the caller's OnBottomClickListener and shows it. The two short
 * overloads supply fixed default labels for the two buttons and delegate to the full versions.
 * Plain messages go to setMessage and spannable ones to setSpannableMessage. A null
 * OnBottomClickListener is allowed, and each wrapped callback notifies it and then dismisses the
 * dialog.
 */
package com.meltatec.children.utils.dialog;

import android.content.Context;
import android.text.SpannableStringBuilder;

public class ShowDialog {
    /**
     * Holds the dialog created most recently; each show call overwrites it.
     */
    private CustomDialog customDialog;

    public void show(Context context, String title, String message, OnBottomClickListener onBottomClickListener) {

        show(context, title, message, "确定", "取消", onBottomClickListener);
    }

    public void show(Context context, String title, SpannableStringBuilder message, OnBottomClickListener onBottomClickListener) {
        show(context, title, message, "确定", "取消", onBottomClickListener);
    }


    public void show(Context context, String title, String message, String yes, String no, OnBottomClickListener onBottomClickListener) {
        // The local copy lets the anonymous listener reach its own dialog even after a later show
        // call replaces the field.
        CustomDialog customDialog = this.customDialog = new CustomDialog(context);
        // The setters must be called before show(), because CustomDialog reads their values only
        // in onCreate.
        customDialog.setTitle(title)
                .setMessage(message)
                .setYesStr(yes)
                .setNoStr(no)
                .setOnClickListener(new CustomDialog.OnClickListener() {
                    @Override
                    public void onCancelClick() {
                        if (onBottomClickListener != null) {
                            onBottomClickListener.negative();
                        }
                        customDialog.dismiss();
                    }

                    @Override
                    public void onConfirmClick() {
                        if (onBottomClickListener != null) {
                            onBottomClickListener.positive();
                        }
                        customDialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * The message goes through setSpannableMessage, which CustomDialog prefers over plain text and
     * makes link-clickable.
     */
    public void show(Context context, String title, SpannableStringBuilder message, String yes, String no, OnBottomClickListener onBottomClickListener) {
        CustomDialog customDialog = this.customDialog = new CustomDialog(context);
        customDialog.setTitle(title)
                .setSpannableMessage(message)
                .setYesStr(yes)
                .setNoStr(no)
                .setOnClickListener(new CustomDialog.OnClickListener() {
                    @Override
                    public void onCancelClick() {
                        if (onBottomClickListener != null) {
                            onBottomClickListener.negative();
                        }
                        customDialog.dismiss();
                    }

                    @Override
                    public void onConfirmClick() {
                        if (onBottomClickListener != null) {
                            onBottomClickListener.positive();
                        }
                        customDialog.dismiss();
                    }
                })
                .show();


    }


    public interface OnBottomClickListener {
        void positive();

        void negative();
    }
}
