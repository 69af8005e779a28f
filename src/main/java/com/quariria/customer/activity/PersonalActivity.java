/*
 * Shows the personal centre: the user's name, avatar, credit score and total balance, six rows
 * leading to other screens, and an advert image. refreshView fills the profile from
 * getRequestManager() and then shows the advert file named by the preference key adv2. Advert data
 * arrives in onAdvertLoaded after loadAdverts. If the image file is already on disk, its name is
 * saved to adv2 at once. Otherwise a background task downloads the file and saves the name only on
 * success. Because only the name is stored, a new picture appears the next time refreshView runs.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.quariria.customer.R;
import com.quariria.customer.util.BitmapUtil;
import com.quariria.customer.util.FileUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.view.AdvertView;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_personal)
public class PersonalActivity extends BaseActivity implements AdvertView {

    @ViewInject(R.id.iv_personal_back)
    private ImageView backButton;
    @ViewInject(R.id.cl_1)
    private ConstraintLayout userLayout;
    @ViewInject(R.id.iv_head)
    private ImageView headImage;
    @ViewInject(R.id.tv_name)
    private TextView nameText;
    @ViewInject(R.id.tv_personal_msg)
    private TextView msgText;
    @ViewInject(R.id.cl_2)
    private ConstraintLayout walletLayout;
    @ViewInject(R.id.tv_user_money)
    private TextView moneyText;
    @ViewInject(R.id.cl_3)
    private ConstraintLayout couponLayout;
    @ViewInject(R.id.cl_4)
    private ConstraintLayout routeLayout;
    @ViewInject(R.id.cl_5)
    private ConstraintLayout shareLayout;
    @ViewInject(R.id.cl_6)
    private ConstraintLayout settingLayout;
    @ViewInject(R.id.iv_adv)
    private ImageView advImage;

    //广告管理
    private com.quariria.customer.presenter.AdvertPresenter presenter = new com.quariria.customer.presenter.AdvertPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attached before loadAdverts so onAdvertLoaded can reach this view.
        presenter.attachView(this);
        presenter.loadAdverts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    public void onBackPressed() {
        // Used by both the system back key and the back icon. It closes with a slide animation
        // instead of the fade used when the rows open screens.
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Event({R.id.iv_personal_back, R.id.cl_1, R.id.cl_2, R.id.cl_3, R.id.cl_4, R.id.cl_5, R.id.cl_6})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_personal_back:
                onBackPressed();
                break;
            // Each row starts its screen with a fade and expects no result, so changes made there
            // show only when refreshView runs again.
            case R.id.cl_1:
                startActivity(new Intent(this, UserActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.cl_2:
                startActivity(new Intent(this, WalletActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.cl_3:
                startActivity(new Intent(this, CouponListActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.cl_4:
                startActivity(new Intent(this, RouteListActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.cl_5:
                startActivity(new Intent(this, ShareActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.cl_6:
                startActivity(new Intent(this, SettingActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    @Override
    public void refreshView() {
        // Profile values come from the shared request manager, not from this screen's advert
        // presenter.
        nameText.setText(getRequestManager().getRealName());
        // The avatar is read from a fixed file, headIco.jpg, in the external image directory. It
        // is shown only when the manager has a head icon value and the file exists; otherwise the
        // layout's image stays.
        File headFile = new File(FileUtil.getExternalDirectory(this, "image") + "/headIco.jpg");
        if (!TextUtils.isEmpty(getRequestManager().getHeadIco()) && headFile.exists()) {
            headImage.setImageBitmap(BitmapUtil.decodeFile(headFile.getPath()));
        }
        // The credit line is set only when the credit status is 1. For any other status, msgText
        // keeps its current text.
        if (getRequestManager().getCreditStatus() == 1) {
            msgText.setText("信用分 " + getRequestManager().getCreditScore());
        }
        // The + operators are applied left to right, so the two amounts are combined before the
        // unit text is appended.
        moneyText.setText(getRequestManager().getBalanceAccount() + getRequestManager().getFreeAccount() + "元");
        loadAdvImage();
    }

    private void loadAdvImage() {
        //没得广告图片信息
        if (TextUtils.isEmpty(preferences.getString("adv2", ""))) return;
        //拼接广告图片地址
        String fileName = preferences.getString("adv2", "");
        String savePath = FileUtil.getExternalDirectory(this, "image");
        // The stored value is a bare file name, joined to the image directory in the same way as
        // onAdvertLoaded and downloadAdv build it.
        String filePath = savePath + "/" + fileName;
        //显示广告图片
        advImage.setImageBitmap(BitmapUtil.decodeFile(filePath));
    }

    @Override
    public void onAdvertLoaded(JSONObject advert) {
        // All three keys are required: id and title make up the file name, and filePath is the
        // download address. If any of them is missing or null, the advert is dropped.
        if (advert.isNull("filePath") || advert.isNull("title") || advert.isNull("id")) return;
        //获取最新广告图片地址
        String fileName;
        String savePath;
        String filePath;
        // For example, id 7 and title "spring" give "7spring.jpg". The same formula appears again
        // where adv2 is written and in downloadAdv, so a change here must be made in all four
        // places.
        fileName = advert.optString("id") + advert.optString("title") + ".jpg";
        savePath = FileUtil.getExternalDirectory(this, "image");
        filePath = savePath + "/" + fileName;
        // The title comes from the response, so a name containing parts such as "../" could
        // resolve outside the image directory. Such adverts are dropped before any file check or
        // download.
        if (!isInsideDirectory(savePath, fileName)) return;
        //判断是否需要下载
        if (new File(filePath).exists()) {
            editor.putString("adv2", advert.optString("id") + advert.optString("title") + ".jpg");
            editor.apply();
        } else {
            //需要下载新图片
            x.task().run(new Runnable() {
                @Override
                public void run() {
                    downloadAdv(advert);
                }
            });
        }
    }

    /**
     * Canonical paths resolve ".", ".." and links, so the check compares where the file actually
     * lands. The trailing separator makes a sibling such as image2 fail against image. An
     * IOException while resolving counts as outside.
     */
    private boolean isInsideDirectory(String dir, String fileName) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + "/" + fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    //下载广告逻辑
    private void downloadAdv(final JSONObject advert) {
        //拼接广告图片储存地址
        String fileName = advert.optString("id") + advert.optString("title") + ".jpg";
        String savePath = FileUtil.getExternalDirectory(this, "image");
        // Checked again here because this method builds its own path from the advert data.
        if (!isInsideDirectory(savePath, fileName)) return;
        String filePath = savePath + "/" + fileName;

        //图片下载请求参数设置
        RequestParams params = new RequestParams(advert.optString("filePath"));
        // Auto-resume lets xUtils continue a partial file at the save path instead of starting
        // over.
        params.setAutoResume(true);
        params.setSaveFilePath(filePath);

        //开始下载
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
                // Whole-number percentage: 512 of 2048 bytes gives 51200 / 2048 = 25. Multiplying
                // before dividing keeps small fractions from truncating to 0.
                int progress = (int) (current * 100 / total);
                LogUtil.log("下载广告图", "正在下载" + progress + "%");
            }

            @Override
            public void onSuccess(File result) {
                LogUtil.log("下载广告图", "下载成功");
                // adv2 is written only after a successful download, so it names only files that
                // finished downloading or already existed.
                editor.putString("adv2", advert.optString("id") + advert.optString("title") + ".jpg");
                editor.apply();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // An error is only printed. adv2 keeps its previous value, so the earlier advert
                // stays in place.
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
