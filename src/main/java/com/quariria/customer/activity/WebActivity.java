/*
 * Opens the page named by the "url" Intent extra in the layout's WebView under a fixed title; a
 * missing or empty url skips loadUrl and leaves the WebView blank.
 */
package com.quariria.customer.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.quariria.customer.R;
import com.quariria.customer.util.LogUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_web)
public class WebActivity extends BaseActivity {
    @ViewInject(R.id.webView)
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle("推广");

        String url = getIntent().getStringExtra("url");
        LogUtil.log("广告地址", url);
        if (!TextUtils.isEmpty(url)){
            webView.loadUrl(url);
        }
    }
}
