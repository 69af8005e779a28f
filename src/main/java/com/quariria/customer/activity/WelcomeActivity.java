/*
 * Launch screen that registers the push SDK, goes fullscreen and then chooses where the app
 * starts. Without a network it only shows a warning whose confirm calls onBackPressed. On first
 * run it clears the guide flag and opens GuideActivity; otherwise WelcomeAdvertPresenter loads an
 * advert and answers with onAdvertLoaded or onNoAdvert. An advert whose image is already on disk
 * leads to AdvActivity. A missing image is downloaded in the background for a later launch, while
 * this launch goes on to MainActivity or LoginActivity depending on the session; every navigation
 * out of here also calls finish.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.quariria.customer.R;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.config.App;
import com.quariria.customer.presenter.WelcomeAdvertPresenter;
import com.quariria.customer.service.GTPushIntentService;
import com.quariria.customer.service.GTPushService;
import com.quariria.customer.util.FileUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.WelcomeAdvertView;
import com.igexin.sdk.PushManager;

import java.io.File;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.x;

@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity implements WelcomeAdvertView {

    private WelcomeAdvertPresenter welcomePresenter = new WelcomeAdvertPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Push registration comes first, so it happens on every launch whichever screen follows.
        registerPush();
        initWindow();
        checkNetworkAndGuide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        welcomePresenter.detachView();
    }

    private void registerPush() {
        /**
         * 注册推送服务
         */
        PushManager.getInstance().initialize(this, GTPushService.class);
        /**
         * 设置接收透传消息的实现类
         */
        PushManager.getInstance().registerPushIntentService(this, GTPushIntentService.class);
    }

    private void initWindow() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The presenter is attached here, before checkNetworkAndGuide can call loadAdvert, whose
        // answer comes back through this view.
        welcomePresenter.attachView(this);
    }

    private void checkNetworkAndGuide() {
        /**
         * 若已打开引导页，则直接进入下一个页面
         */
        if (NetworkUtil.getNetworkType(this) == 0) {
            showDialog("警告", "请打开网络", "知道了", "", new DialogListener() {
                @Override
                public void onConfirm() {
                    onBackPressed();
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            // isGuide defaults to true, so a fresh install sees the guide once; the flag is
            // written false before leaving, so later launches take the advert path.
            if (App.getInstance().getPreferences().getBoolean("isGuide", true)){
                editor.putBoolean("isGuide", false);
                editor.apply();
                goToGuide();
            }else{
                welcomePresenter.loadAdvert();
            }
        }
    }

    /**
     * 跳转引导页
     */
    private void goToGuide() {
        Intent intent = new Intent(this, GuideActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 跳转推广页
     */
    private void goToAdvert(){
        Intent intent = new Intent(this, AdvActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onNoAdvert() {
        // Logged-in users go to MainActivity. Otherwise the stored values are cleared and isGuide
        // is put back to false in the same edit, so the guide is not shown again, and then
        // LoginActivity opens.
        if (App.getInstance().getUserSession().isLoggedIn()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            editor.clear();
            editor.putBoolean("isGuide", false);
            editor.apply();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onAdvertLoaded(JSONObject advert) {
        // filePath, title and id must all be present and non-null; isNull is true for both a
        // missing key and JSON null, and a failure on any of them falls back to onNoAdvert.
        if (advert.isNull("filePath") || advert.isNull("title") || advert.isNull("id")){
            onNoAdvert();
        }else{
            // The file name is the id followed by the title plus .jpg, so id 7 and title spring
            // give 7spring.jpg in the image directory; downloadAdvImage builds the same path, and
            // the same name is what gets saved under "adv".
            String advertPath = FileUtil.getExternalDirectory(this, "image") + "/" + advert.optString("id") + advert.optString("title") + ".jpg";
            if (new File(advertPath).exists()) {//广告图已存在
                editor.putString("adv", advert.optString("id") + advert.optString("title") + ".jpg");
                editor.apply();
                goToAdvert();
            } else {
                // When the image is not cached, this launch does not wait: the download runs as an
                // xUtils task and onNoAdvert continues at once, so the advert can only show on a
                // later launch, once the file exists.
                x.task().run(new Runnable() {
                    @Override
                    public void run() {//后台下载图片
                        downloadAdvImage(advert);
                    }
                });
                onNoAdvert();
            }
        }
    }

    private void downloadAdvImage(final JSONObject advert){
        // Only the path: xUtils downloads into a .tmp file and renames it when complete, so a failed
        // download leaves no (empty) image for onAdvertLoaded to find.
        String imagePath = FileUtil.getExternalDirectory(this, "image") + "/" + advert.optString("id") + advert.optString("title") + ".jpg";
        RequestParams params = new RequestParams(advert.optString("filePath"));
        // setAutoResume lets xUtils continue a partly downloaded file instead of starting over;
        // the save path is the same one onAdvertLoaded checks with File.exists.
        params.setAutoResume(true);
        params.setSaveFilePath(imagePath);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
                LogUtil.log("下载广告图", "等待下载");
            }

            @Override
            public void onStarted() {
                LogUtil.log("下载广告图", "开始下载");
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // The percentage is computed in long arithmetic before the int cast; for example,
                // 512 of 2048 bytes gives 51200 / 2048 = 25.
                LogUtil.log("下载广告图", "正在下载" + (int) (current * 100 / total) + "%");
            }

            @Override
            public void onSuccess(File result) {
                LogUtil.log("下载广告图", "下载成功");
                // The "adv" key is written only here, after a successful download, so a failed or
                // cancelled download leaves it unchanged.
                editor.putString("adv", advert.optString("id") + advert.optString("title") + ".jpg");
                editor.apply();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ThrowableExtension.printStackTrace(ex);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtil.log("下载广告图", "下载取消");
            }

            @Override
            public void onFinished() {
                LogUtil.log("下载广告图", "下载完成");
            }
        });
    }
}
