/*
 * Shows a protocol page in a WebView, picking the page from the "title" extra, which also labels
 * the screen.
 */
package com.quariria.customer.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.quariria.customer.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_protocol)
public class ProtocolActivity extends BaseActivity {

    @ViewInject(R.id.webView)
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle(getIntent().getStringExtra("title"));

        // The case strings must match the callers' extras exactly. A title with no case loads
        // nothing and leaves the WebView empty, and so does the credit-score agreement case.
        switch (getIntent().getStringExtra("title")) {
            case "注册服务协议":
                webView.loadUrl("http://www.rental-app.example/app/register.html");
                break;
            case "易百客信用分协议":
                break;
            case "租赁服务协议":
                webView.loadUrl("http://www.rental-app.example/app/rent.html");
                break;
            case "余额充值协议":
                webView.loadUrl("http://www.rental-app.example/app/recharge.html");
                break;
            case "电单车骑行伤害险":
                webView.loadUrl("http://www.rental-app.example/app/assurance.html");
                break;
        }

    }
}
