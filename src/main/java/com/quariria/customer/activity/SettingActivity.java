/*
 * Settings screen with three rows: clear the app caches, open AboutUsActivity, and check for an
 * app update. The update check goes through AppUpdatePresenter, attached to this activity in
 * initView, and its result comes back through onAppVersionLoaded. That method compares the
 * server's version string with the installed version code and offers a download only when the
 * server's is larger.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.View;

import com.quariria.customer.R;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.view.AppUpdateView;
import com.quariria.customer.presenter.AppUpdatePresenter;
import com.quariria.customer.util.DeviceUtil;
import com.quariria.customer.util.FileUtil;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_setting)
public class SettingActivity extends BaseActivity implements AppUpdateView {

    @ViewInject(R.id.cl_1)
    private ConstraintLayout clearCacheLayout;
    @ViewInject(R.id.cl_2)
    private ConstraintLayout aboutLayout;
    @ViewInject(R.id.cl_3)
    private ConstraintLayout updateLayout;

    /**
     * Attached to this view in initView; the update check result comes back through
     * onAppVersionLoaded.
     */
    private AppUpdatePresenter updater = new AppUpdatePresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    private void initView() {
        // Attaching here means the presenter already has its view before any click can call
        // checkAppUpdate.
        updater.attachView(this);
        initTitle("设置");
    }

    /**
     * xUtils routes clicks on all three rows to this one handler, which tells them apart by view
     * id.
     */
    @Event({R.id.cl_1, R.id.cl_2, R.id.cl_3})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.cl_1:
                showDialog("提示", "确定清除缓存？", "确定", "取消", new DialogListener() {
                    @Override
                    public void onConfirm() {
                        showLoading("清理中");
                        // Both cache directories are deleted on the click thread before the
                        // delayed message is posted.
                        FileUtil.deleteDirectory(getCacheDir());
                        FileUtil.deleteDirectory(getExternalCacheDir());
                        // The loading indicator stays up for a fixed 3000 ms after deletion has
                        // already finished, whatever time the deletion took.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                showToast("清理完成~");
                            }
                        }, 3000);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case R.id.cl_2:
                startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.cl_3:
                updater.checkAppUpdate();
                break;
        }
    }

    @Override
    public void onAppVersionLoaded(JSONObject json) {
        // Dots are stripped before parsing, so "1.2.4" becomes 124; against an installed version
        // code of 123 that is larger and the dialog appears.
        int vers = Integer.valueOf(json.optString("appVer").replace(".", ""));
        int curVers = DeviceUtil.getVersionCode(this);
        if (vers > curVers) {
            showDialog("提示", json.optString("updateInfo"), "下载安装", "取消", new DialogListener() {
                @Override
                public void onConfirm() {
                    // Downloads from the fileUrl in the same response that reported the newer
                    // version.
                    updater.downloadApk(json.optString("fileUrl"));
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            // A server version equal to or lower than the installed code counts as already
            // current.
            showToast("已经是最新版本");
        }
    }

}
