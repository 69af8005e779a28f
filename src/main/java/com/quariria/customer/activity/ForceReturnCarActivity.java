/*
 * Lets the rider force the return of a rented bike by reporting three radio-button states (meter,
 * lock, whether it can be pushed), an optional note, at least one uploaded photo and the device
 * location, then submitting them through RentOrderPresenter. onCreate attaches the presenter,
 * parses the "car" extra and asks for location permission; only a granted request starts AMap
 * locating, whose fixes land in onLocationChanged. Tapping a photo slot sets the shared photoIndex
 * and photoTag, opens a menu, and launches a gallery or camera intent whose result goes through
 * CropIntentHelper; the image then arrives in onPhotoSelected and, once confirmed, is uploaded,
 * with the server URL stored in onProofUploaded. Submit reads all of this shared state and sends
 * one combined message.
 */
package com.quariria.customer.activity;

import com.yanzhenjie.permission.AndPermission;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.quariria.customer.R;
import com.quariria.customer.bean.BikeInfo;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.callback.LoadListener;
import com.quariria.customer.presenter.RentOrderPresenter;
import com.quariria.customer.view.RentOrderView;
import com.quariria.customer.util.BitmapUtil;
import com.quariria.customer.util.DialogUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.widget.CropCallback;
import com.quariria.customer.widget.CropIntentHelper;
import com.quariria.customer.widget.CropConfig;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.yanzhenjie.permission.Permission;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 强制还车
 */
@ContentView(R.layout.activity_force_return_car)
public class ForceReturnCarActivity extends BaseActivity implements AMapLocationListener, RentOrderView, CropCallback {
    /**
     * 仪表状态单选组
     */
    @ViewInject(R.id.rg_meter)
    private RadioGroup meterGroup;
    /**
     * 仪表状态亮着
     */
    @ViewInject(R.id.rb_meter_open)
    private RadioButton meterOpenButton;
    /**
     * 仪表状态熄灭
     */
    @ViewInject(R.id.rb_meter_close)
    private RadioButton meterCloseButton;
    /**
     * 车锁状态单选组
     */
    @ViewInject(R.id.rg_lock)
    private RadioGroup lockGroup;
    /**
     * 车锁状态解锁
     */
    @ViewInject(R.id.rb_lock_open)
    private RadioButton lockOpenButton;
    /**
     * 车锁状态上锁
     */
    @ViewInject(R.id.rb_lock_close)
    private RadioButton lockCloseButton;
    /**
     * 是否可以推行单选组
     */
    @ViewInject(R.id.rg_move)
    private RadioGroup moveGroup;
    /**
     * 是否可以推行可以推行
     */
    @ViewInject(R.id.rb_move_open)
    private RadioButton moveOpenButton;
    /**
     * 是否可以推行不能推行
     */
    @ViewInject(R.id.rb_move_close)
    private RadioButton moveCloseButton;
    /**
     * 错误状态描述
     */
    @ViewInject(R.id.et_error)
    private EditText errorEdit;
    /**
     * 第一张图片
     */
    @ViewInject(R.id.iv_add1)
    private ImageView photoView1;
    /**
     * 第二张图片
     */
    @ViewInject(R.id.iv_add2)
    private ImageView photoView2;
    /**
     * 第三张图片
     */
    @ViewInject(R.id.iv_add3)
    private ImageView photoView3;
    /**
     * 提交按钮
     */
    @ViewInject(R.id.btn_submit)
    private Button submitButton;
    /**
     * 定位客户端
     */
    private AMapLocationClient locationClient;
    /**
     * 当前选择的仪表状态
     */
    private String meterStatus;
    /**
     * 当前选择的车锁状态
     */
    private String lockStatus;
    /**
     * 当前选择的能否推行状态
     */
    private String moveStatus;
    /**
     * Attached in initViews and detached in onDestroy. It reports back through onProofUploaded
     * and onSubmitSuccess.
     */
    private RentOrderPresenter uploader = new RentOrderPresenter();
    /**
     * 第一张图片的本地存储地址
     */
    private String photoPath1 = "";
    /**
     * 第二张图片的本地存储地址
     */
    private String photoPath2 = "";
    /**
     * 第三张图片的本地存储地址
     */
    private String photoPath3 = "";
    /**
     * 第一张图片的网络链接地址
     */
    private String photoUrl1 = "";
    /**
     * 第二张图片的网络链接地址
     */
    private String photoUrl2 = "";
    /**
     * 第三张图片的网络链接地址
     */
    private String photoUrl3 = "";
    /*设置裁剪参数*/
    private CropConfig cropConfig;
    /**
     * 当前操作的图片标签
     */
    private String photoTag;
    /**
     * 当前选择的图片位
     * 1--第一张图片
     * 2--第二张图片
     * 3--第三张图片
     */
    private int photoIndex;
    /*当前车辆信息*/
    private BikeInfo carInfo;
    /*定位的地址描述*/
    private String address;
    /*定位获取的经纬度*/
    private double latitude;
    /**
     * Both coordinates keep their default 0 until onLocationChanged accepts a fix with nonzero
     * values; the submit handler treats 0 in either one as a failed location and restarts
     * locating.
     */
    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews runs first so the presenter is attached and cropConfig exists before any
        // callback can use them; location permission is asked last, and locating starts only after
        // it is granted.
        initViews();
        loadCarInfo();
        requestLocationPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its resultCode, is handed on together with the photoTag set by
        // the most recent slot click, so the tag must not change between launching the picker and
        // getting here.
        CropIntentHelper.handleActivityResult(this, requestCode, resultCode, data, photoTag);
        if (resultCode != RESULT_OK) {
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationClient is still null when location permission was never granted, because only
        // startLocation creates it.
        if (locationClient != null) {
            locationClient.onDestroy();
        }
        uploader.detachView();
    }

    /*
    读取传入的车辆信息
     */
    private void loadCarInfo() {
        try {
            // The "car" extra is expected to hold a JSON object string; if parsing throws, the
            // exception is only printed and carInfo keeps its previous value, which is null on a
            // fresh activity.
            carInfo = new BikeInfo(new JSONObject(getIntent().getStringExtra("car")));
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 初始化页面
     */
    private void initViews() {
        initTitle("强制还车");
        // cropConfig below is built while photoTag is still null, which is why the menu listener
        // in showPhotoMenu sets the tag again before every pick.
        uploader.attachView(this);
        /*设置裁剪参数*/
        cropConfig = new CropConfig(this, photoTag);
        /*添加仪表状态选择监听*/
        meterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each listener stores the full labelled text instead of the checked id, because
                // these strings are pasted straight into the submitted message; a value still null
                // means nothing was picked and blocks submit.
                switch (checkedId) {
                    case R.id.rb_meter_close:
                        meterStatus = "仪表状态：熄灭";
                        break;
                    case R.id.rb_meter_open:
                        meterStatus = "仪表状态：亮着";
                        break;
                }
            }
        });
        /*添加车锁状态选择监听*/
        lockGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same pattern as the meter group; this value becomes the third segment of the
                // submitted message, after the failure reason and the meter state.
                switch (checkedId) {
                    case R.id.rb_lock_close:
                        lockStatus = "车锁状态：上锁";
                        break;
                    case R.id.rb_lock_open:
                        lockStatus = "车锁状态：解锁";
                        break;
                }
            }
        });
        /*添加是否可以推行选择监听*/
        moveGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The fourth and last required segment; picking one button replaces any earlier
                // choice in the same group.
                switch (checkedId) {
                    case R.id.rb_move_close:
                        moveStatus = "能否推行：不能推行";
                        break;
                    case R.id.rb_move_open:
                        moveStatus = "能否推行：可以推行";
                        break;
                }
            }
        });
    }

    /**
     * 绑定控件的点击事件
     * 图片：显示图片选择弹窗，已有图片时弹窗含删除按钮，删除后显示加号
     * 提交按钮：提交强制还车信息
     * 注：照片上传为必填项，至少要传一张
     */
    @Event({R.id.iv_add1, R.id.btn_submit, R.id.iv_add2, R.id.iv_add3})
    private void onClick(View v) {
        switch (v.getId()) {
            /*三张图片*/
            case R.id.iv_add1:
                // photoIndex and photoTag are shared state read later by the menu, the picker
                // round trip and onPhotoSelected, so a click on another slot before a pick
                // finishes changes where the result lands.
                photoIndex = 1;
                // Concatenating the index gives tags such as "1ERROR" here, "2ERROR" and "3ERROR"
                // for the other slots.
                photoTag = photoIndex + "ERROR";
                // A non-empty local path means the slot already holds an image, so the menu gets a
                // third entry at position 2, which showPhotoMenu handles as delete.
                if (TextUtils.isEmpty(photoPath1)) {
                    showPhotoMenu(new String[]{"相册选择", "相机"});
                } else {
                    showPhotoMenu(new String[]{"相册选择", "相机", "删除图片"});
                }
                break;
            case R.id.iv_add2:
                photoIndex = 2;
                photoTag = photoIndex + "ERROR";
                if (TextUtils.isEmpty(photoPath2)) {
                    showPhotoMenu(new String[]{"相册选择", "相机"});
                } else {
                    showPhotoMenu(new String[]{"相册选择", "相机", "删除图片"});
                }
                break;
            case R.id.iv_add3:
                photoIndex = 3;
                photoTag = photoIndex + "ERROR";
                if (TextUtils.isEmpty(photoPath3)) {
                    showPhotoMenu(new String[]{"相册选择", "相机"});
                } else {
                    showPhotoMenu(new String[]{"相册选择", "相机", "删除图片"});
                }
                break;
            /*提交结果按钮*/
            case R.id.btn_submit:
                /*仪表状态为必填项*/
                if (TextUtils.isEmpty(meterStatus)) {
                    // The three radio groups are checked in screen order and the first missing one
                    // stops the submit with its own toast.
                    showToast("请选择仪表状态");
                    return;
                }
                /*车锁状态为必填项*/
                if (TextUtils.isEmpty(lockStatus)) {
                    showToast("请选择车锁状态");
                    return;
                }
                /*能否推行为必填项*/
                if (TextUtils.isEmpty(moveStatus)) {
                    showToast("请选择能否推行");
                    return;
                }

                // Example: with extra "errorMsg" X, meter off, lock locked and pushable, this
                // gives "失败原因：X；仪表状态：熄灭；车锁状态：上锁；能否推行：可以推行"; a missing extra is concatenated as
                // "null".
                String errorMsg = "失败原因：" + getIntent().getStringExtra("errorMsg") + "；" + meterStatus + "；" + lockStatus + "；" + moveStatus;
                // The note is trimmed and appended only when something is left, so a note of
                // spaces adds no "备注" segment.
                if (!TextUtils.isEmpty(errorEdit.getText().toString().trim())) {
                    errorMsg += "；备注：" + errorEdit.getText().toString().trim();
                }
                if (!TextUtils.isEmpty(address)) {
                    errorMsg += "；定位地址：" + address;
                }
                // Only uploaded URLs count here, not local paths, so a photo that was picked but
                // not confirmed, or whose upload has not been reported yet, does not satisfy this
                // check.
                if (TextUtils.isEmpty(photoUrl1) && TextUtils.isEmpty(photoUrl2) && TextUtils.isEmpty(photoUrl3)) {
                    showToast("请至少上传一张图片");
                    return;
                }
                /*经纬度为0视为定位失败，重新定位*/
                if (latitude == 0 || longitude == 0) {
                    // The user has to tap submit again after this; startLocation either
                    // re-triggers a running client or builds a new one.
                    showToast("定位失败，请重试");
                    startLocation();
                    return;
                } else {
                    // Arguments go as order number, the bike's longitude and latitude from
                    // carInfo, then the device longitude and latitude (longitude first in both
                    // pairs), the "userCoordFlag" extra defaulting to 0, the message and the
                    // comma-joined URLs.
                    uploader.forceSubmitRentOrder(getRequestManager().getUnfinishedOrderNum(), carInfo.getLongitude(), carInfo.getLatitude(), longitude, latitude, getIntent().getIntExtra("userCoordFlag", 0), errorMsg, buildPhotoUrls());
                    return;
                }
        }
    }

    /*根据上传图片的状态，拼接要提交的图片网址*/
    private String buildPhotoUrls() {
        String photoUrls = "";
        // Non-empty URLs are joined with commas; url1 "a", url2 empty and url3 "c" give "a,c",
        // and url1 empty with url2 "b" gives "b".
        if (!TextUtils.isEmpty(photoUrl1))
            photoUrls += photoUrl1;
        if (!TextUtils.isEmpty(photoUrl2))
            photoUrls += (photoUrls.isEmpty() ? "" : ",") + photoUrl2;
        if (!TextUtils.isEmpty(photoUrl3))
            photoUrls += (photoUrls.isEmpty() ? "" : ",") + photoUrl3;
        // The result is "" only when all three URLs are empty, and submit rules that case out
        // before calling this.
        return photoUrls;
    }

    /**
     * 展示单选菜单
     */
    private void showPhotoMenu(String[] menus) {
        /*创建自定义的弹窗对象*/
        final com.flyco.dialog.widget.ActionSheetDialog dialog = new com.flyco.dialog.widget.ActionSheetDialog(ForceReturnCarActivity.this, menus, null);
        /*弹窗的标题*/
        dialog.title("选择证件图片").titleTextSize_SP(14.0F).show();
        // Cancelling the sheet leaves photoIndex and photoTag as the click set them, and no picker
        // is started.
        dialog.setCancelable(true);
        /*弹窗选择监听*/
        dialog.setOnOperItemClickL(new com.flyco.dialog.listener.OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                /*设置裁剪工具的保存标签*/
                cropConfig.setTag(photoTag);
                // Positions follow the menu array built in onClick: 0 gallery, 1 camera, and 2
                // delete, which only exists when the slot already has a local path.
                switch (position) {
                    /*相册选择*/
                    case 0:
                        // These flags live on the shared cropConfig and persist to the next pick;
                        // with compression on, onCropUriReady logs nothing.
                        cropConfig.cropEnabled = false;
                        cropConfig.compressEnabled = true;
                        Intent intent = CropIntentHelper.buildGalleryIntent(cropConfig);
                        // REQUEST_ALBUM is the request code that comes back through
                        // onActivityResult to CropIntentHelper.
                        startActivityForResult(intent, CropIntentHelper.REQUEST_ALBUM);
                        break;
                    /*相机*/
                    case 1:
                        // The camera intent is not built here; it is launched only from the
                        // permission request's granted callback.
                        requestCameraPermission();
                        break;
                    /*删除图片*/
                    case 2:
                        switch (photoIndex) {
                            case 1:
                                // Clearing both the path and the URL makes the slot stop counting
                                // at submit and brings back the two-entry menu on the next tap.
                                photoPath1 = "";
                                photoUrl1 = "";
                                photoView1.setImageResource(R.mipmap.btn_addphotos);
                                // Each delete case dismisses and returns, so the shared dismiss at
                                // the end is skipped for them.
                                dialog.dismiss();
                                return;
                            case 2:
                                photoPath2 = "";
                                photoUrl2 = "";
                                photoView2.setImageResource(R.mipmap.btn_addphotos);
                                dialog.dismiss();
                                return;
                            case 3:
                                photoPath3 = "";
                                photoUrl3 = "";
                                photoView3.setImageResource(R.mipmap.btn_addphotos);
                                dialog.dismiss();
                                return;
                        }
                        // Reached only when photoIndex is outside 1 to 3; nothing is cleared and
                        // the sheet is dismissed below.
                        break;
                }
                // Gallery and camera choices close the sheet here, before their result comes back.
                dialog.dismiss();
            }
        });
    }

    /**
     * 使用相机--申请相机权限
     * 拒绝后弹窗提示
     */
    private void requestCameraPermission() {
        // In the rationale dialog, onStart resumes the pending permission request and onReset
        // cancels it, leaving the slot unchanged.
        AndPermission.with(ForceReturnCarActivity.this)
                .runtime()
                .permission("android.permission.CAMERA")
                .rationale((context, permissions, executor) -> DialogUtil.showConfirmDialog(ForceReturnCarActivity.this, "警告",
                        "请开启" + TextUtils.join(",", Permission.transformText(context, permissions)) + "权限保证服务正常运行",
                        "好的", "", "拒绝", new LoadListener() {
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
                        }))
                .onGranted(permissions -> {
                    // Same flag settings as the gallery path, so both sources deliver compressed,
                    // uncropped images to the same callbacks.
                    cropConfig.cropEnabled = false;
                    cropConfig.compressEnabled = true;
                    Intent intent = CropIntentHelper.buildCameraIntent(cropConfig);
                    startActivityForResult(intent, CropIntentHelper.REQUEST_CAMERA);
                })
                .onDenied(permissions -> {
                    // Only a permanent denial gets a dialog; an ordinary denial ends silently and
                    // the user can pick the camera again to be asked again.
                    if (AndPermission.hasAlwaysDeniedPermission(ForceReturnCarActivity.this, permissions)) {
                        DialogUtil.showConfirmDialog(ForceReturnCarActivity.this, "警告", "请在设置中开启" + TextUtils.join(",", Permission.transformText(ForceReturnCarActivity.this, permissions)) + "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
                            @Override
                            public void onStart() {
                                // The empty onComeback means returning from the settings page does
                                // not retry the camera; the user must choose it again.
                                AndPermission.with(ForceReturnCarActivity.this).runtime().setting().onComeback(() -> {}).start();
                            }

                            @Override
                            public void onReset() {
                                ForceReturnCarActivity.this.showToast("拒绝去设置中开启");
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                    }
                }).start();
    }

    /**
     * 使用定位--申请定位、写入权限
     * 拒绝后弹窗提示，不给权限则返回上一个页面
     */
    private void requestLocationPermission() {
        // All three permissions are requested together, so a grant of location alone is not enough
        // to reach onGranted and start locating.
        AndPermission.with(ForceReturnCarActivity.this)
                .runtime()
                .permission("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.WRITE_EXTERNAL_STORAGE")
                .rationale((context, permissions, executor) -> DialogUtil.showConfirmDialog(ForceReturnCarActivity.this, "警告",
                        "请开启" + TextUtils.join(",", Permission.transformText(context, permissions)) + "权限保证服务正常运行",
                        "好的", "", "拒绝", new LoadListener() {
                            @Override
                            public void onStart() {
                                executor.execute();
                            }

                            @Override
                            public void onReset() {
                                /*若用户没给定位权限，则点击拒绝后返回上一个页面*/
                                onBackPressed();
                            }

                            @Override
                            public void onComplete() {

                            }
                        }))
                /*权限获取后开始定位*/
                .onGranted(permissions -> startLocation())
                .onDenied(permissions -> {
                    // A permanent denial offers the settings page or leaves the screen; an
                    // ordinary denial does nothing, so locating never starts unless submit later
                    // calls startLocation.
                    if (AndPermission.hasAlwaysDeniedPermission(ForceReturnCarActivity.this, permissions)) {
                        DialogUtil.showConfirmDialog(ForceReturnCarActivity.this, "警告", "请在设置中开启" + TextUtils.join(",", Permission.transformText(ForceReturnCarActivity.this, permissions)) + "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
                            @Override
                            public void onStart() {
                                AndPermission.with(ForceReturnCarActivity.this).runtime().setting().onComeback(() -> {}).start();
                            }

                            @Override
                            public void onReset() {
                                // Refusing to open settings leaves the activity, the same outcome
                                // as refusing the rationale dialog.
                                onBackPressed();
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                    }
                }).start();
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        // A client that is already running is asked to locate again and keeps its listener and
        // options. Otherwise the old one is destroyed and a new client is built, with the listener
        // set before startLocation.
        if (null != locationClient && locationClient.isStarted()) {
            locationClient.startLocation();
            return;
        }
        if (null != locationClient) {
            locationClient.onDestroy();
        }
        locationClient = new AMapLocationClient(this);
        // 初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        // 设置返回地址信息
        mLocationOption.setNeedAddress(true);
        // 设置定位监听
        locationClient.setLocationListener(this);
        // 设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位间隔,单位毫秒
        mLocationOption.setInterval(1000);
        // 设置定位参数
        locationClient.setLocationOption(mLocationOption);
        // This call returns without waiting; fixes arrive later in onLocationChanged, which this
        // client was given as listener above.
        locationClient.startLocation();
    }

    /**
     * 实时获取定位结果
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        // A failed fix or one with a zero coordinate leaves the stored address and coordinates
        // untouched, so an earlier good fix survives later errors.
        if (null != location) {
            //errCode等于0代表定位成功，其他的为定位失败
            if (location.getErrorCode() == 0) {
                if (location.getLatitude() != 0
                        && location.getLongitude() != 0) {
                    /*若定位结果返回正确，则记录定位内容*/
                    address = location.getAddress();
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    LogUtil.log("定位信息", address + "--" + longitude + "," + latitude);
                }
            } else {
                //定位失败
                LogUtil.log("AmapError", "location Error, ErrCode:"
                        + location.getErrorCode() + ", errInfo:"
                        + location.getErrorInfo());
            }
        }
    }

    /*返回裁剪参数*/
    @Override
    public CropConfig getCropConfig() {
        // The returned object carries whatever tag and flags the menu set last, since all picks
        // share one instance.
        return cropConfig;
    }

    /*裁剪完成后以地址链接形式返回*/
    @Override
    public void onCropUriReady(Uri uri) {
        // Both pick paths in this class set compressEnabled to true before launching, so this log
        // line is not reached from them.
        if (!cropConfig.compressEnabled) {
            LogUtil.log("裁剪地址", uri.getPath());
        }
    }

    @Override
    public void onPhotoSelected(Uri uri) {
        // The local path is stored at once, but the upload only starts on confirm. Cancelling
        // keeps the path, so the slot menu offers delete while the slot still does not count for
        // submit. The upload is sent with the photoIndex current at confirm time, and
        // onProofUploaded receives it back as status.
        switch (photoIndex) {
            // A photoIndex of 0, its value before any slot has been clicked, matches no case and
            // the image is neither stored nor uploaded.
            case 1:
                LogUtil.log("错误1地址", uri.getPath());
                photoPath1 = uri.getPath();
                showDialog("提示", "确定上传图片？", "确定", "取消", new DialogListener() {
                    @Override
                    public void onConfirm() {
                        uploader.uploadProofFile(photoIndex, uri.getPath());
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;
            case 2:
                LogUtil.log("错误2地址", uri.getPath());
                photoPath2 = uri.getPath();
                showDialog("提示", "确定上传图片？", "确定", "取消", new DialogListener() {
                    @Override
                    public void onConfirm() {
                        uploader.uploadProofFile(photoIndex, uri.getPath());
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;
            case 3:
                LogUtil.log("错误3地址", uri.getPath());
                photoPath3 = uri.getPath();
                showDialog("提示", "确定上传图片？", "确定", "取消", new DialogListener() {
                    @Override
                    public void onConfirm() {
                        uploader.uploadProofFile(photoIndex, uri.getPath());
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;
        }
    }

    @Override
    public void onCancel() {
        // Cancelling leaves the slot's path and URL as they were, so a slot that had an image
        // keeps it.
        LogUtil.log("裁剪", "裁剪取消");
    }

    @Override
    public void onCropFailed(String message) {
        // A failure is only logged; no toast is shown and the slot state does not change.
        LogUtil.log("裁剪", "裁剪失败" + message);
    }

    @Override
    public void startCropActivity(Intent intent, int requestCode) {
        // Starting the crop screen from this activity makes its result come back through
        // onActivityResult and so to CropIntentHelper again.
        startActivityForResult(intent, requestCode);
    }

    /**
     * The presenter reports each finished upload with a status equal to the slot index passed to
     * uploadProofFile. For example, status 2 fills photoUrl2 and reveals the third slot, so slots open
     * one after another. optString yields "" when "filePath" is absent, which leaves that slot
     * uncounted at submit.
     */
    @Override
    public void onProofUploaded(int status, JSONObject result) {
        switch (status) {
            case 1:
                photoUrl1 = result.optString("filePath");
                // The preview is decoded from the local path kept in onPhotoSelected, not
                // downloaded from the returned URL.
                photoView1.setImageBitmap(BitmapUtil.decodeFile(photoPath1));
                // In this class, this and the status 2 branch below are the only code that makes
                // slots 2 and 3 visible.
                photoView2.setVisibility(View.VISIBLE);
                break;
            case 2:
                photoUrl2 = result.optString("filePath");
                photoView2.setImageBitmap(BitmapUtil.decodeFile(photoPath2));
                photoView3.setVisibility(View.VISIBLE);
                break;
            case 3:
                photoUrl3 = result.optString("filePath");
                photoView3.setImageBitmap(BitmapUtil.decodeFile(photoPath3));
                break;
        }
    }

    @Override
    public void onSubmitSuccess() {
        // The second button label is empty, so only the confirm path is expected; onCancel does
        // nothing and the screen stays open.
        showDialog("提示", "提交成功", "好的", "", new DialogListener() {
            @Override
            public void onConfirm() {
                // The result is set before leaving so the launching screen receives RESULT_OK for
                // a successful forced return.
                ForceReturnCarActivity.this.setResult(RESULT_OK);
                ForceReturnCarActivity.this.onBackPressed();
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
