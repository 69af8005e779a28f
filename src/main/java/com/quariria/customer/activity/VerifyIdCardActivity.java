/*
 * Collects a name, ID card number, school and optional share code, and submits them through
 * IdCardVerifyPresenter for real-name verification. A school can only be picked once a city is
 * known. The first tap on the school field asks for location permission and runs AMap location
 * until three successful fixes. It then opens ChooseSchoolsActivity with that city, and the
 * chooser's result sets schoolId. Users without an ID card go to VerifyPhotoActivity instead, and
 * when that screen returns RESULT_OK this one also finishes with RESULT_OK.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.quariria.customer.R;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.callback.LoadListener;
import com.quariria.customer.presenter.IdCardVerifyPresenter;
import com.quariria.customer.util.DialogUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.view.IdCardVerifyView;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_verify_id_card)
public class VerifyIdCardActivity extends BaseActivity implements AMapLocationListener,
        IdCardVerifyView {

    @ViewInject(R.id.et_name)
    private EditText nameEdit;
    @ViewInject(R.id.et_id_card)
    private EditText idCardEdit;
    @ViewInject(R.id.tv_choose_school)
    private TextView schoolText;
    /**
     * Only the text is read; the share code is optional and goes to the presenter as an empty
     * string when left blank.
     */
    @ViewInject(R.id.et_share_code)
    private TextView shareCodeText;
    @ViewInject(R.id.tv_not_id_card_verify)
    private TextView notIdCardVerifyText;
    @ViewInject(R.id.btn_verify)
    private Button verifyButton;

    private AMapLocationClient locationClient;
    /**
     * City from the latest successful location fix; while empty or null, a tap on the school field
     * starts location instead of opening the chooser.
     */
    private String city;
    /**
     * Set only from ChooseSchoolsActivity's result; required before submit and reused as the push
     * tag after success.
     */
    private String schoolId;

    private IdCardVerifyPresenter presenter = new IdCardVerifyPresenter();

    /**
     * Request codes that onActivityResult switches on, so they must stay distinct.
     */
    private final int schoolRequestCode = 1;
    private final int photoRequestCode = 2;
    /**
     * Successful fixes since the last startLocation; the third one ends the location run.
     */
    private int locationCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, so backing out of the chooser keeps the earlier school
        // and a cancelled photo verification leaves this screen open.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case schoolRequestCode:
                schoolId = data.getStringExtra("schoolId");
                schoolText.setText(data.getStringExtra("schoolName"));
                LogUtil.log("选择学校", "学校id：" + schoolId + "->学校名称：" + data.getStringExtra("schoolName"));
                break;
            case photoRequestCode:
                // Photo verification succeeded, so this screen reports success to its own caller
                // as well and closes.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A run stopped here before its third fix never opens the chooser by itself; the user has
        // to tap the school field again.
        if (locationClient != null) {
            locationClient.stopLocation();
            hideLoading();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with attachView in initView.
        presenter.detachView();
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    private void initView() {
        presenter.attachView(this);
        initTitle("实名认证");
    }

    @Event({R.id.btn_verify, R.id.tv_choose_school, R.id.tv_not_id_card_verify})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_choose_school:
                // With no city, permission and location come first and onLocationChanged opens the
                // chooser after the third fix; once a city is known, later taps open the chooser
                // at once.
                if (TextUtils.isEmpty(city)) {
                    requestLocationPermission();
                } else {
                    openSchoolChooser();
                }
                break;
            case R.id.btn_verify:
                String name = nameEdit.getText().toString().trim();
                String idCard = idCardEdit.getText().toString().trim();
                String code = shareCodeText.getText().toString().trim();
                // Checks run in order, name and ID first, then school, and only the first failure
                // shows its toast.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
                    showToast("输入不能为空");
                    return;
                }
                if (TextUtils.isEmpty(schoolId)) {
                    showToast("请选择所在的学校");
                    return;
                }
                presenter.submitRealAuth(name, idCard, schoolId, code);
                break;
            case R.id.tv_not_id_card_verify:
                startActivityForResult(new Intent(this, VerifyPhotoActivity.class), photoRequestCode);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    private void requestLocationPermission() {
        // Asks for fine and coarse location plus storage write; in the rationale dialog, confirm
        // continues the request and the other button cancels it, and a grant starts location.
        AndPermission.with(this).runtime().permission(Permission.ACCESS_FINE_LOCATION, Permission.ACCESS_COARSE_LOCATION, Permission.WRITE_EXTERNAL_STORAGE)
                .rationale((context, permissions, executor) ->
                        DialogUtil.showConfirmDialog(this, "警告", "请开启"
                                + TextUtils.join(",", Permission.transformText(context, permissions)) + "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
                            @Override
                            public void onStart() {
                                executor.execute();
                            }

                            @Override
                            public void onReset() {
                                executor.cancel();
                            }

                            @Override
                            public void onComplete() {

                            }
                        })
                )
                .onGranted(permissions -> startLocation())
                .onDenied(permissions -> {
                    // Only permanently denied permissions get the settings offer; a plain denial
                    // does nothing and the next tap asks again.
                    if (AndPermission.hasAlwaysDeniedPermission(VerifyIdCardActivity.this, permissions)) {
                        DialogUtil.showConfirmDialog(this, "警告", "请在设置中开启"
                                + TextUtils.join(",", Permission.transformText(this, permissions)) + "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
                            @Override
                            public void onStart() {
                                // The comeback callback is empty, so returning from settings does
                                // not start location; the user taps the school field again.
                                AndPermission.with(VerifyIdCardActivity.this).runtime().setting().onComeback(() -> {
                                }).start();
                            }

                            @Override
                            public void onReset() {
                                showToast("拒绝去设置中开启");
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                    }
                })
                .start();
    }

    private void startLocation() {
        // A running client is restarted rather than rebuilt, and the counter is reset so a retry
        // begins a fresh three-fix count.
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.startLocation();
            locationCount = 0;
            showLoading();
            return;
        }
        // Any stopped client is destroyed and replaced by a new one configured below.
        if (locationClient != null) {
            locationClient.onDestroy();
        }
        //初始化定位
        locationClient = new AMapLocationClient(this);
        //初始化AMapLocationClientOption对象
        AMapLocationClientOption option = new AMapLocationClientOption();
        // Address details are requested so that getCity can return the city name used for the
        // chooser.
        option.setNeedAddress(true);
        //设置定位监听
        locationClient.setLocationListener(this);
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒
        option.setInterval(1000);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(option);
        //启动定位
        locationClient.startLocation();
        locationCount = 0;
        showLoading();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only fixes with error code 0 count toward the three; failed fixes are logged and the run
        // goes on.
        if (null != aMapLocation) {
            if (aMapLocation.getErrorCode() == 0) {
                // city is overwritten on every fix, so the third fix's value is the one checked;
                // for example, fixes one and two with a city and fix three without one still show
                // the retry dialog.
                city = aMapLocation.getCity();
                LogUtil.log("身份认证定位城市", city);
                locationCount++;
                // Reached once per run: stopLocation ends the fixes, and only startLocation resets
                // the count.
                if (locationCount == 3) {
                    //停止定位
                    locationClient.stopLocation();
                    hideLoading();
                    if (TextUtils.isEmpty(city)) {
                        showDialog("提示", "定位城市失败,是否重试？", "重试", "取消", new DialogListener() {
                            @Override
                            public void onConfirm() {
                                startLocation();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else {
                        openSchoolChooser();
                    }
                }
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息
                LogUtil.log("AmapError", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
            }
        }
    }

    private void openSchoolChooser() {
        Intent intent = new Intent(this, ChooseSchoolsActivity.class);
        // The chooser gets type "1" and the city, and answers with schoolId and schoolName extras
        // handled in onActivityResult.
        intent.putExtra("type", "1");
        intent.putExtra("cityName", city);
        startActivityForResult(intent, schoolRequestCode);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRealAuthSubmitted() {
        // Tags this device with the school id on an xUtils background task, using the push serial
        // number from getRequestManager, alongside the success dialog.
        x.task().run(new Runnable() {
            @Override
            public void run() {
                Tag schoolTag = new Tag();
                schoolTag.setName(schoolId);
                PushManager.getInstance().setTag(VerifyIdCardActivity.this, new Tag[]{schoolTag}, getRequestManager().getPushSn());
            }
        });

        // Only the confirm button closes the screen, returning RESULT_OK to the caller.
        showDialog("提示", "认证成功", "确定", "", new DialogListener() {
            @Override
            public void onConfirm() {
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
