/*
 * Fills two injected text views with the app name from resources and the build's version name,
 * under the title 关于我们.
 */
package com.quariria.customer.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.quariria.customer.BuildConfig;
import com.quariria.customer.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * The app's name and version.
 */
@ContentView(R.layout.activity_about_us)
public class AboutUsActivity extends BaseActivity {

    @ViewInject(R.id.tv_app_name)
    private TextView appNameText;
    @ViewInject(R.id.tv_version)
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle("关于我们");
        appNameText.setText(getString(R.string.app_name));
        // VERSION_NAME is generated at build time, so the shown version follows the build with no
        // code change.
        versionText.setText("版本 " + BuildConfig.VERSION_NAME);
    }
}
