/*
 * Shows the title extra in the header, wires the back control to finish the screen, and loads the
 * url extra into a platform WebView.
 */
package com.meltatec.mpm.shell;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * 协议内容页（用户协议 / 隐私政策）
 * 在用户同意隐私政策之前打开，只显示本地页面，不初始化任何SDK
 * Extras: title 标题, url 页面地址（file:///android_asset/...）
 */
public class AgreementWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_webview);

        TextView tvTitle = findViewById(R.id.tv_agreement_title);
        // A missing title extra gives null, which the TextView shows as empty.
        tvTitle.setText(getIntent().getStringExtra("title"));

        findViewById(R.id.tv_agreement_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller only sees that the screen closed.
                finish();
            }
        });

        String url = getIntent().getStringExtra("url");
        // Without a url extra nothing is loaded and the WebView stays blank.
        if (url != null) {
            WebView webView = findViewById(R.id.wv_agreement);
            webView.loadUrl(url);
        }
    }
}
