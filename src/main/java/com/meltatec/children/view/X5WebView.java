package com.meltatec.children.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.meltatec.children.R;
import com.meltatec.children.jswebview.NativeApis;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * The app's page view (TBS WebView): JavaScript and DOM storage on, the page's title shown in the
 * screen's title view, and the app's bridge {@link NativeApis} open to the page as {@link #JS_NAME}.
 */
public class X5WebView extends WebView {

    /** Tells the screen whether the page has a title to show. */
    public interface TitleShowCallBack {
        void isShow(boolean isShow);
    }

    /** The name under which pages call the bridge: NativeApis.postMessage('{"func":..}'). */
    public static final String JS_NAME = "NativeApis";

    private TitleShowCallBack callBack;
    private TextView tvTitle;

    public X5WebView(Context context) {
        super(context);
        init();
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        addJavascriptInterface(new NativeApis(this), JS_NAME);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                boolean show = title != null && !title.isEmpty() && !title.startsWith("http");
                if (show && tvTitle != null) {
                    tvTitle.setText(title);
                }
                if (callBack != null) {
                    callBack.isShow(show);
                }
            }
        });
    }

    public void setCallBack(TitleShowCallBack callBack) {
        this.callBack = callBack;
    }

    public void setTvTitle(TextView tvTitle) {
        this.tvTitle = tvTitle;
    }

    /** Shows or hides the screen's no-network panel. */
    public void showNoNetWork(boolean show) {
        View panel = getRootView().findViewById(R.id.ll_not_network);
        if (panel != null) {
            panel.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
