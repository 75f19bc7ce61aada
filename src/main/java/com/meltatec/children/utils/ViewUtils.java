package com.meltatec.children.utils;

import android.view.View;
import android.widget.TextView;

import com.meltatec.children.R;
import com.meltatec.children.view.X5WebView;

/**
 * The load-failed state of a page: the state text's panel over the page shows the failure image.
 */
public class ViewUtils {

    public static void showErrorView(X5WebView webView, TextView tvState) {
        webView.setVisibility(View.INVISIBLE);
        tvState.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_404, 0, 0);
        ((View) tvState.getParent()).setVisibility(View.VISIBLE);
    }

    /** Back to the page; the panel itself stays as the screen set it (offline). */
    public static void hideErrorView(X5WebView webView, TextView tvState) {
        webView.setVisibility(View.VISIBLE);
        tvState.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_nonet, 0, 0);
    }
}
