/*
 * Collects a student's school, major, entrance month and an uploaded ID photo, then sends them
 * through the presenter to apply for a deposit-free account. Picking a school needs a city, so an
 * empty city first triggers a location-permission request and then a location run. That run stops
 * after three successful fixes and then opens the school chooser. A photo comes from the gallery
 * or, after a camera-permission check, from the camera; results pass through CropIntentHelper in
 * onActivityResult and arrive in onPhotoSelected. After the user confirms, the photo is uploaded,
 * and onIdCardUploaded stores the server path that the verify button requires. On onSubmitSuccess
 * the screen finishes with RESULT_OK.
 */
package com.quariria.customer.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.quariria.customer.R;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.callback.LoadListener;
import com.quariria.customer.presenter.DepositFreePresenter;
import com.quariria.customer.view.DepositFreeView;
import com.quariria.customer.util.BitmapUtil;
import com.quariria.customer.util.DateUtil;
import com.quariria.customer.util.DialogUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.widget.CropCallback;
import com.quariria.customer.widget.CropConfig;
import com.quariria.customer.widget.CropIntentHelper;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Acts as the location listener, the presenter's view and the crop callback at once, so all three
 * flows report back into the fields of this activity.
 */
@ContentView(R.layout.activity_free_bond)
public class FreeBondActivity extends BaseActivity implements AMapLocationListener, DepositFreeView, CropCallback {

    @ViewInject(R.id.tv_name)
    private TextView nameView;
    @ViewInject(R.id.tv_choose_school)
    private TextView schoolView;
    @ViewInject(R.id.et_major)
    private EditText majorEdit;
    @ViewInject(R.id.tv_entrancez_time)
    private TextView entranceTimeView;
    @ViewInject(R.id.tv_demo_photo)
    private TextView demoPhotoView;
    @ViewInject(R.id.cl_add_photo)
    private ConstraintLayout addPhotoLayout;
    @ViewInject(R.id.iv_add_photo)
    private ImageView addPhotoImage;
    @ViewInject(R.id.btn_verify)
    private Button verifyButton;

    /**
     * Created in the constructor, attached in initView and detached in onDestroy.
     */
    private DepositFreePresenter presenter;
    /**
     * Built lazily in startLocation, stopped in onPause and destroyed in onDestroy; null until the
     * first location run.
     */
    private AMapLocationClient locationClient;
    /**
     * Counts successful fixes since the last startLocation; the run is stopped when it reaches 3.
     */
    private int locationCount;

    /**
     * 城市(定位)
     */
    private String city;
    /**
     * 学校id
     */
    private String schoolId;
    /**
     * 我的专业
     */
    private String major;
    /**
     * 入学时间
     */
    private String entranceTime;

    /**
     * Server-side path taken from the upload response; the verify button refuses to submit while
     * it is empty.
     */
    private String uploadedPhotoPath;

    private CropConfig cropConfig;
    /**
     * Set to "FREEBOND" in showPhotoChooser; it is tagged onto cropConfig before each pick and
     * passed to CropIntentHelper.handleActivityResult.
     */
    private String bizType;
    /**
     * Local path of the last selected photo; it is uploaded on confirm and later decoded for the
     * preview in onIdCardUploaded.
     */
    private String imgPath;


    /**
     * The entrance-time click posts this message instead of opening the picker directly, and
     * handleMessage turns it into showTimePicker.
     */
    private static final int MSG_SHOW_TIME_PICKER = 2;
    /**
     * Request code for the school chooser, matched in onActivityResult after the crop helper has
     * seen the result.
     */
    private final int REQUEST_CODE_CHOOSE_SCHOOL = 1;

    /**
     * Creating the presenter at construction guarantees it exists when initView attaches this view
     * during onCreate.
     */
    public FreeBondActivity() {
        presenter = new DepositFreePresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * A Handler built with the no-argument constructor binds to the looper of the thread running
     * the field initializer, which is the activity's thread; only MSG_SHOW_TIME_PICKER is acted on
     * and other what values are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_TIME_PICKER) {
                showTimePicker();
            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop helper sees every result first, including cancelled ones and the school
        // chooser's, before the RESULT_OK filter below.
        CropIntentHelper.handleActivityResult(this, requestCode, resultCode, data, bizType);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_SCHOOL:
                // The chooser returns the id and the name as extras; only the id is kept for
                // validation, and the name is only displayed.
                schoolId = data.getStringExtra("schoolId");
                schoolView.setText(data.getStringExtra("schoolName"));
                // Black text replaces the placeholder styling so the field reads as filled.
                schoolView.setTextColor(getResources().getColor(android.R.color.black));
                LogUtil.log("选择学校", "学校id：" + schoolId + "->学校名称：" + data.getStringExtra("schoolName"));
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends a pending location run and removes its loading indicator;
        // returning does not restart it, so the user taps the school field again.
        if (locationClient != null) {
            locationClient.stopLocation();
            hideLoading();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops the presenter from calling back into a destroyed view.
        presenter.detachView();
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    private void initView() {
        presenter.attachView(this);
        initTitle("免保证金认证");
        // Built once; each pick later changes its tag and its crop and compress flags instead of
        // creating a new config.
        cropConfig = new CropConfig(this, bizType);
    }

    @Override
    public void refreshView() {
        super.refreshView();
        // Each refresh shows the real name from the request manager; the field is not editable
        // here.
        nameView.setText(getRequestManager().getRealName());
    }

    /**
     * xUtils binds clicks on these six views to this method; the photo frame and its image share
     * one action.
     */
    @Event({R.id.btn_verify, R.id.cl_add_photo, R.id.iv_add_photo,
            R.id.tv_entrancez_time, R.id.tv_choose_school, R.id
            .tv_demo_photo})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_choose_school:
                // The city stays set after the first successful location run, so later taps skip
                // permissions and location and open the chooser at once.
                if (TextUtils.isEmpty(city)) {
                    requestLocationPermission();
                } else {
                    openSchoolChooser();
                }
                return;
            case R.id.tv_entrancez_time:
                handler.sendEmptyMessage(MSG_SHOW_TIME_PICKER);
                return;
            case R.id.iv_add_photo:
            case R.id.cl_add_photo:
                showPhotoChooser();
                return;
            case R.id.tv_demo_photo:
                startActivity(new Intent(this, FreeBondDemoActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return;
            // Checks run in a fixed order (school, major, entrance time, uploaded photo) and stop
            // at the first gap; with school and major set but no month and no photo, only
            // "请选择入学时间" is shown.
            case R.id.btn_verify:
                if (TextUtils.isEmpty(schoolId)) {
                    showToast("请选择所属学校");
                    return;
                }
                // The major is read from the field only at submit time and trimmed, so an input of
                // only spaces counts as empty.
                major = majorEdit.getText().toString().trim();
                if (TextUtils.isEmpty(major)) {
                    showToast("请输入所在专业");
                    return;
                }
                if (TextUtils.isEmpty(entranceTime)) {
                    showToast("请选择入学时间");
                    return;
                }
                if (TextUtils.isEmpty(uploadedPhotoPath)) {
                    showToast("请先上传图片");
                    return;
                }
                presenter.applyDepositFree(schoolId, major, entranceTime, uploadedPhotoPath);
                break;
        }
    }

    /* 请求需要的权限 */
    private void requestLocationPermission() {
        // The rationale dialog's confirm continues the request and its reject cancels it; a grant
        // starts location, and a denial shows the settings dialog only when a permission is always
        // denied, otherwise nothing happens.
        AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale((context, permissions, executor) -> {
                    DialogUtil.showConfirmDialog(FreeBondActivity.this, "警告", "请开启" + TextUtils.join(",", Permission.transformText(context, permissions)) +
                            "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
                        @Override
                        public void onStart() {
                            executor.execute();
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onReset() {
                            executor.cancel();
                        }
                    });
                })
                .onGranted(permissions -> {
                    //所有权限开启成功时执行的操作!
                    startLocation();
                })
                .onDenied(permissions -> {
                    if (AndPermission.hasAlwaysDeniedPermission(FreeBondActivity.this, permissions)) {
                        // 如果权限被拒绝,判断用户是否有“勾选不再提示”
                        // 提醒用户获取
                        DialogUtil.showConfirmDialog(FreeBondActivity.this, "警告", "请在设置中开启" + TextUtils.join(",", Permission.transformText(FreeBondActivity.this, permissions)) +
                                "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
                            @Override
                            public void onStart() {
                                // Opens the system settings page; the comeback callback is empty,
                                // so returning does not start location.
                                AndPermission.with(FreeBondActivity.this).runtime().setting().onComeback(() -> {
                                        }
                                ).start();
                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onReset() {
                                showToast("拒绝去设置中开启");
                            }
                        });
                    }
                }).start();
    }

    /* 开始定位 */
    private void startLocation() {
        // A client that is missing or not running is replaced by a new one rather than restarted;
        // the old one is destroyed first. With a 1000 ms interval, the three fixes needed take
        // about three seconds.
        if (locationClient == null || !locationClient.isStarted()) {
            if (locationClient != null) {
                locationClient.onDestroy();
            }
            //初始化client
            locationClient = new AMapLocationClient(this);
            AMapLocationClientOption option = new AMapLocationClientOption();
            //设置是否返回地址信息
            option.setNeedAddress(true);
            //设置定位参数
            locationClient.setLocationListener(this);
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setInterval(1000);
            locationClient.setLocationOption(option);
            locationClient.startLocation();
        } else {
            locationClient.startLocation();
        }
        // The counter is reset after the client starts, and the loading indicator stays until the
        // third fix or onPause.
        locationCount = 0;
        showLoading();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only error code 0 counts toward the three fixes; errors are logged and skipped, so a run
        // of success, error, success, success stops on the fourth callback.
        if (null != aMapLocation) {
            if (aMapLocation.getErrorCode() == 0) {
                // Overwritten on each fix, so the city from the third fix is the one used.
                city = aMapLocation.getCity();
                LogUtil.log("身份认证定位城市", city);
                locationCount++;
                if (locationCount == 3) {
                    //退出定位
                    locationClient.stopLocation();
                    hideLoading();
                    // A fix can succeed with no city; the dialog then offers a retry that starts a
                    // fresh run with the counter reset.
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
                        //打开选择学校界面
                        openSchoolChooser();
                    }
                }
            } else {
                //记录错误码和错误信息
                LogUtil.log("AmapError", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
            }
        }
    }

    /**
     * 打开选择学校界面
     */
    private void openSchoolChooser() {
        Intent intent = new Intent(this, ChooseSchoolsActivity.class);
        // Passes type "2" and the located city to the chooser; its answer comes back in
        // onActivityResult under REQUEST_CODE_CHOOSE_SCHOOL.
        intent.putExtra("type", "2");
        intent.putExtra("cityName", city);
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_SCHOOL);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 显示日期选择器
     */
    private void showTimePicker() {
        TimePickerDialog mDialogYearMonthDay = new TimePickerDialog.Builder()
                .setCallBack(new OnDateSetListener() {
                    @Override
                    public void onDateSet(TimePickerDialog timePickerDialog, long millSeconds) {
                        // Only year and month are kept, so a pick in March 2015 is stored as
                        // "2015-03"; the picker allows 2010-01-01 up to now and opens at 2014-01.
                        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM");
                        entranceTime = DateUtil.formatTime(millSeconds, sf);
                        entranceTimeView.setText(entranceTime);
                        entranceTimeView.setTextColor(getResources().getColor(android.R.color.black));
                    }
                })
                .setCancelStringId("取消")
                .setSureStringId("确定")
                .setTitleStringId("选择时间")
                .setYearText("年").setMonthText("月")
                .setDayText("日").setHourText("时")
                .setMinuteText("分")
                .setCyclic(false)
                .setMinMillseconds(DateUtil.parseTime("2010-01-01 01:01:01"))
                .setMaxMillseconds(System.currentTimeMillis())
                .setCurrentMillseconds(DateUtil.parseTime("2014-01-01 01:01:01"))
                .setThemeColor(getResources().getColor(R.color.colorPrimary))
                .setType(Type.YEAR_MONTH)
                .setWheelItemTextNormalColor(getResources().getColor(R.color.timetimepicker_default_text_color))
                .setWheelItemTextSelectorColor(getResources().getColor(R.color.timepicker_toolbar_bg))
                .setWheelItemTextSize(12)
                .build();
        mDialogYearMonthDay.show(getSupportFragmentManager(), "year_month_day");
    }

    @Override
    public CropConfig getCropConfig() {
        return cropConfig;
    }

    @Override
    public void onCropUriReady(Uri srcUri) {
        if (!cropConfig.cropEnabled) {
            LogUtil.log("裁剪地址", srcUri.getPath());
        }
    }

    @Override
    public void onPhotoSelected(Uri uri) {
        LogUtil.log("压缩", "证件地址: " + uri.getPath());
        // Kept in a field because the confirm callback and onIdCardUploaded both read it after
        // this method returns.
        imgPath = uri.getPath();
        // The upload happens only after confirmation. Cancelling keeps imgPath, but uploadedPhotoPath
        // is left unchanged.
        showDialog("提示", "确定上传图片?", "确定", "取消", new DialogListener() {
            @Override
            public void onConfirm() {
                presenter.uploadIdCard(imgPath);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * A cancelled crop is only logged; the form and any earlier upload are left as they were.
     */
    @Override
    public void onCancel() {
        LogUtil.log("裁剪", "裁剪取消");
    }

    @Override
    public void onCropFailed(String message) {
        LogUtil.log("裁剪", "裁剪失败" + message);
    }

    /**
     * The crop helper launches its activities through this method, so their results return to
     * onActivityResult and go back through CropIntentHelper.
     */
    @Override
    public void startCropActivity(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    private void showPhotoChooser() {
        // Set before the sheet is shown, so the item click can copy it onto cropConfig.
        bizType = "FREEBOND";
        ActionSheetDialog dialog = new ActionSheetDialog(this, new String[]{"相册选择", "相机"}, null);
        dialog.title("选择证件图片")
                .titleTextSize_SP(14.0F)
                .show();
        dialog.setCancelable(true);

        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The gallery (position 0) launches at once with crop on and compress off; the
                // camera (position 1) must pass a permission check first and sets the same flags
                // after the grant.
                cropConfig.setTag(bizType);
                switch (position) {
                    case 0:
                        cropConfig.compressEnabled = false;
                        cropConfig.cropEnabled = true;
                        startActivityForResult(CropIntentHelper.buildGalleryIntent(cropConfig), CropIntentHelper.REQUEST_ALBUM);
                        break;
                    case 1:
                        requestCameraPermission();
                        break;
                }
                // The sheet closes for either item, even while the camera-permission request is
                // still pending.
                dialog.dismiss();
            }
        });
    }

    /* 请求相机权限  */
    private void requestCameraPermission() {
        // Follows the same rationale, grant and always-denied flow as the location request, for
        // the camera permission alone.
        AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .rationale((context, permissions, executor) -> {
                    DialogUtil.showConfirmDialog(FreeBondActivity.this, "警告", "请开启" + TextUtils.join(",", Permission.transformText(context, permissions)) +
                            "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
                        @Override
                        public void onStart() {
                            executor.execute();
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onReset() {
                            executor.cancel();
                        }
                    });
                })
                .onGranted(permissions -> {
                    cropConfig.compressEnabled = false;
                    cropConfig.cropEnabled = true;
                    startActivityForResult(CropIntentHelper.buildCameraIntent(cropConfig), CropIntentHelper.REQUEST_CAMERA);
                })
                .onDenied(permissions -> {
                    if (AndPermission.hasAlwaysDeniedPermission(FreeBondActivity.this, permissions)) {
                        // 如果权限被拒绝,判断用户是否有“勾选不再提示”
                        // 提醒用户获取
                        DialogUtil.showConfirmDialog(FreeBondActivity.this, "警告", "请在设置中开启" + TextUtils.join(",", Permission.transformText(FreeBondActivity.this, permissions)) +
                                "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
                            @Override
                            public void onStart() {
                                AndPermission.with(FreeBondActivity.this).runtime().setting().onComeback(() -> {
                                        }
                                ).start();
                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onReset() {
                                showToast("拒绝去设置中开启");
                            }
                        });
                    }
                }).start();
    }

    @Override
    public void onIdCardUploaded(JSONObject obj) {
        // optString yields an empty string when "filePath" is absent, so the verify button still
        // rejects the form in that case.
        uploadedPhotoPath = obj.optString("filePath");
        // The add-photo frame is hidden and the preview is decoded from the local imgPath, not
        // fetched from the uploaded path.
        addPhotoLayout.setVisibility(View.GONE);
        addPhotoImage.setImageBitmap(BitmapUtil.decodeFile(imgPath));
    }

    @Override
    public void onSubmitSuccess() {
        // Only the confirm button reports RESULT_OK to the caller and closes the screen.
        showDialog("提示", "提交成功", "确定", "", new DialogListener() {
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
