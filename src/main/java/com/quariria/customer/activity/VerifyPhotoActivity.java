/*
 * Handles photo-based real-name verification: besides name, ID number, school and optional share
 * code, the user must upload an ID card photo and a personal photo before applying through
 * IdCardAuthPresenter. Tapping either image stores its slot and image type, then offers album or
 * camera. The compressed image comes back through the CropCallback methods, is confirmed in a
 * dialog and uploaded, and onIdCardUploaded keeps the server path and shows a preview from the
 * local file. School choice follows the same location-then-chooser flow as VerifyIdCardActivity,
 * and a successful submit finishes with RESULT_OK.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.quariria.customer.presenter.IdCardAuthPresenter;
import com.quariria.customer.view.IdCardAuthView;
import com.quariria.customer.util.BitmapUtil;
import com.quariria.customer.util.DialogUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.widget.CropCallback;
import com.quariria.customer.widget.CropConfig;
import com.quariria.customer.widget.CropIntentHelper;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_verify_photo)
public class VerifyPhotoActivity extends BaseActivity implements AMapLocationListener,
        IdCardAuthView, CropCallback {

    @ViewInject(R.id.et_name)
    private EditText nameEdit;
    @ViewInject(R.id.et_id_card)
    private EditText idCardEdit;
    @ViewInject(R.id.tv_choose_school)
    private TextView schoolText;
    /**
     * Optional; sent as an empty string when blank.
     */
    @ViewInject(R.id.et_share_code)
    private EditText shareCodeEdit;
    @ViewInject(R.id.iv_add_card)
    private ImageView cardImage;
    @ViewInject(R.id.iv_add_people)
    private ImageView peopleImage;
    @ViewInject(R.id.btn_verify)
    private Button verifyButton;

    private AMapLocationClient locationClient;
    /**
     * City from the latest successful fix; while empty, a tap on the school field starts location
     * first.
     */
    private String city;
    /**
     * Set only from the chooser's result and required before submit.
     */
    private String schoolId;

    private IdCardAuthPresenter presenter = new IdCardAuthPresenter();

    /**
     * Only request code this screen checks itself; gallery, camera and crop codes are handled by
     * CropIntentHelper.
     */
    private final int schoolRequestCode = 1;
    /**
     * Successful fixes since the last startLocation; the third ends the run.
     */
    private int locationCount;
    // 选择图片参数设置
    private CropConfig imagePicker;
    /**
     * Either IDCARD or PEOPLE, set by showImageSourceDialog, applied to imagePicker by setTag on
     * each source choice, and handed to CropIntentHelper with every result.
     */
    private String imageType;
    /**
     * Stays empty until onIdCardUploaded stores optString("filePath"), which is empty when the key
     * is missing, so the submit check still blocks in that case.
     */
    private String cardPath ; //证件照片服务器地址
    private String peoplePath;//个人照片服务器地址


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationClient != null) {
            locationClient.stopLocation();
            hideLoading();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs before the RESULT_OK check, so the helper sees every result, cancelled gallery or
        // camera launches included, together with the current imageType.
        CropIntentHelper.handleActivityResult(this,requestCode, resultCode, data, imageType);

        if (resultCode != RESULT_OK) {
            return;
        }
        // Only the school chooser is handled here; image results go through the helper above.
        switch (requestCode) {
            case schoolRequestCode:
                schoolId = data.getStringExtra("schoolId");
                schoolText.setText(data.getStringExtra("schoolName"));
                LogUtil.log("选择学校", "学校id：" + schoolId + "->学校名称：" + data.getStringExtra("schoolName"));
                break;
        }
    }

    private void initView() {
        initTitle("实名认证");
        presenter.attachView(this);
        // imageType is still null here. The real type is set with setTag right before each
        // gallery or camera launch.
        imagePicker = new CropConfig(this,imageType);
    }

    @Event({R.id.btn_verify, R.id.tv_choose_school, R.id.iv_add_people, R.id.iv_add_card})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_choose_school:
                // With no city, permission and location come first and onLocationChanged opens the
                // chooser after the third fix.
                if (TextUtils.isEmpty(city)) {
                    requestLocationPermission();
                } else {
                    openSchoolChooser();
                }
                break;

            case R.id.btn_verify:
                String name = nameEdit.getText().toString().trim();
                String idCard = idCardEdit.getText().toString().trim();
                String code = shareCodeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
                    showToast("输入不能为空");
                    return;
                }
                if (TextUtils.isEmpty(schoolId)) {
                    showToast("请选择所在的学校");
                    return;
                }
                // Both server paths are set only by onIdCardUploaded after an upload. A selected
                // but unconfirmed image does not count.
                if(TextUtils.isEmpty(cardPath)||TextUtils.isEmpty(peoplePath)){
                    showToast("请上传证件图片");
                    return;
                }

                // Both server paths are present here because of the check above, so getPhotoPaths
                // returns the card path, a comma, then the personal path.
                presenter.applyRealAuth(name, idCard, schoolId, code,getPhotoPaths());
                break;

            case R.id.iv_add_card: {
                // Slot 1 is the ID card and 2 the personal photo; both showImageSourceDialog and
                // onPhotoSelected switch on these numbers.
                showImageSourceDialog(1);
            }
            break;
        case R.id.iv_add_people: {
            showImageSourceDialog(2);
        }
        break;
        }
    }

    private void requestLocationPermission() {
        // Fine and coarse location plus storage write; the rationale dialog's confirm continues
        // the request and its other button cancels it.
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
                    // does nothing.
                    if (AndPermission.hasAlwaysDeniedPermission(VerifyPhotoActivity.this, permissions)) {
                        DialogUtil.showConfirmDialog(this, "警告", "请在设置中开启"
                                + TextUtils.join(",", Permission.transformText(this, permissions)) + "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
                            @Override
                            public void onStart() {
                                // The comeback callback is empty, so the user taps the school
                                // field again after returning from settings.
                                AndPermission.with(VerifyPhotoActivity.this).runtime().setting().onComeback(() -> {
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
        // A running client is restarted and the counter reset, so a retry begins a fresh three-fix
        // count.
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.startLocation();
            locationCount = 0;
            showLoading();
            return;
        }
        // A stopped client is destroyed and replaced with a newly configured one.
        if (locationClient != null) {
            locationClient.onDestroy();
        }
        //初始化定位
        locationClient = new AMapLocationClient(this);
        //初始化AMapLocationClientOption对象
        AMapLocationClientOption option = new AMapLocationClientOption();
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
        if (null != aMapLocation) {
            // Only error code 0 counts toward the three fixes; errors are logged and the run
            // continues.
            if (aMapLocation.getErrorCode() == 0) {
                // Overwritten on every fix, so the third fix's city decides between the retry
                // dialog and the chooser.
                city = aMapLocation.getCity();
                LogUtil.log("身份认证定位城市", city);
                locationCount++;
                if (locationCount == 3) {
                    //停止定位
                    locationClient.stopLocation();
                    hideLoading();
                    // Retry calls startLocation, which restarts the same client and resets the
                    // count.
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
        // The chooser answers with schoolId and schoolName extras.
        intent.putExtra("type", "1");
        intent.putExtra("cityName", city);
        startActivityForResult(intent, schoolRequestCode);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    // 选择图片图片动作回调
    @Override
    public CropConfig getCropConfig() {
        // Returns the CropConfig built in initView, whose tag and flags are changed before each
        // launch.
        return imagePicker;
    }

    // 裁剪完毕回调
    @Override
    public void onCropUriReady(Uri resultUri) {

        // Logs only when compression is off; both launch paths here set compressEnabled to true
        // first.
        if(!imagePicker.compressEnabled){
            LogUtil.log("裁剪地址",resultUri.getPath());
        }
    }


    /**
     * Kept in fields because the upload confirm runs later, and onIdCardUploaded draws the preview
     * from these files.
     */
    private String localCardPath ;//证件照片本地路径
    private String localPeoplePath; //本地个人照片

    @Override
    public void onPhotoSelected(Uri resultUri) {
        // photoSlot was stored by showImageSourceDialog and tells which slot this image
        // fills. Any other value drops the image.
        switch (photoSlot){
            case 1://证件照
                // The upload reads this field at confirm time, so it sends whichever card image
                // was selected last.
                localCardPath = resultUri.getPath();
                LogUtil.log("压缩","证件地址: "+resultUri.getPath());
                // Cancel skips the upload and leaves cardPath unchanged, so an earlier upload of
                // this slot still counts.
                showDialog("提示", "确定上传图片?", "确定", "取消", new DialogListener() {
                    @Override
                    public void onConfirm() {
                        // The "1" or "2" passed here is the same key onIdCardUploaded switches on
                        // to tell which photo was uploaded.
                        presenter.uploadIdCard(localCardPath,"1");
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case 2://个人相片
                // Same flow as the card slot, using key "2" and the personal photo fields.
                localPeoplePath = resultUri.getPath();
                LogUtil.log("压缩","自拍地址: "+resultUri.getPath());
                showDialog("提示", "确定上传图片?", "确定", "取消", new DialogListener() {
                    @Override
                    public void onConfirm() {
                        presenter.uploadIdCard(localPeoplePath,"2");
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
        LogUtil.log("裁剪","裁剪取消");
    }

    @Override
    public void onCropFailed(String message) {
        LogUtil.log("裁剪","裁剪失败"+message);
    }

    @Override
    public void startCropActivity(Intent intent, int requestCode) {

        // Lets the crop helper launch its screens; their results return through onActivityResult
        // to CropIntentHelper.
        startActivityForResult(intent,requestCode);
    }


    //图片选择
    /**
     * 弹出相册或相机的选择菜单
     *
     * @param photoSlot 1 证件照, 2 个人相片
     */
    private void showImageSourceDialog(int photoSlot) {
        //设置图片类型
        switch (photoSlot) {
            // Any other slot value leaves imageType at its previous value.
            case 1:
                imageType = "IDCARD";
                break;
            case 2:
                imageType = "PEOPLE";
                break;
        }

        // Stored for onPhotoSelected, which arrives later through the crop callback without a slot
        // argument.
        this.photoSlot = photoSlot;

        // One title is used for both slots.
        String title = "选择证件图片";

        //建立弹出菜单
        final ActionSheetDialog dialog = new ActionSheetDialog(this, new String[]{"相册选择", "相机"}, null);

        dialog.title(title)
                .titleTextSize_SP(14).show();

        // Backing out leaves photoSlot and imageType set but launches nothing.
        dialog.setCancelable(true);

        dialog.setOnOperItemClickL(new OnOperItemClickL() {

            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is applied at click time, so the type matches the slot of the dialog
                // that was tapped.
                imagePicker.setTag(imageType);
                switch (position) {
                    //如果是通过相册获取
                    case 0:
                        // Album images are not cropped but are compressed; the camera path sets
                        // the same flags once permission is granted.
                        imagePicker.cropEnabled = false;
                        imagePicker.compressEnabled = true;
                        startActivityForResult(CropIntentHelper.buildGalleryIntent(imagePicker), CropIntentHelper.REQUEST_ALBUM);
                        break;
                    //照相获取
                    case 1:
                        // The camera is launched only from the permission grant callback.
                        requestCameraPermission();
                        break;
                    default:
                        break;
                }
                // Dismissed for every item, camera included, before the permission result arrives.
                dialog.dismiss();
            }
        });
    }

    /**
     * Holds only the last slot chosen, so opening the card dialog and then the personal one routes
     * the next image to the personal slot.
     */
    private int photoSlot;

    //动态获取权限
    private void requestCameraPermission(){

        // Asks only for the camera; a grant sets crop off and compression on, then launches the
        // camera intent.
        AndPermission.with(this).runtime().permission(Permission.CAMERA)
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
                .onGranted(permissions -> {
                    imagePicker.cropEnabled = false;
                    imagePicker.compressEnabled = true;
                    startActivityForResult(CropIntentHelper.buildCameraIntent(imagePicker), CropIntentHelper.REQUEST_CAMERA);
                })
                .onDenied(permissions -> {
                    // Only a permanent denial offers the settings screen; returning from it does
                    // not relaunch the camera.
                    if (AndPermission.hasAlwaysDeniedPermission(VerifyPhotoActivity.this, permissions)) {
                        DialogUtil.showConfirmDialog(this, "警告", "请在设置中开启"
                                + TextUtils.join(",", Permission.transformText(this, permissions)) + "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
                            @Override
                            public void onStart() {
                                AndPermission.with(VerifyPhotoActivity.this).runtime().setting().onComeback(() -> {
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
    @Override
    public void onIdCardUploaded(JSONObject jsonObject, String extras) {


        // extras is the key given to uploadIdCard: "1" card, "2" personal photo; other keys are
        // ignored.
        switch (extras){
            case "1":
                cardPath = jsonObject.optString("filePath");
                // The preview is decoded from the local file that was uploaded, not fetched from
                // the server path.
                cardImage.setImageBitmap(BitmapUtil.decodeFile(localCardPath));
                break;
            case "2":
                peoplePath = jsonObject.optString("filePath");
                peopleImage.setImageBitmap(BitmapUtil.decodeFile(localPeoplePath));
                break;
                default:
                    break;
        }

    }

    @Override
    public void onRealAuthApplied() {
        showDialog("提示", "提交成功", "确定", "", new DialogListener() {
            @Override
            public void onConfirm() {
                // Only confirm closes, returning RESULT_OK to VerifyIdCardActivity, which then
                // closes too.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    // 拼接已上传的证件照片和个人照片服务器地址, 以逗号分隔
    private String getPhotoPaths() {
        // Example: cardPath a.jpg and peoplePath b.jpg give "a.jpg,b.jpg"; only the card gives
        // "a.jpg", and only the personal photo gives ",b.jpg".
        String paths = "";
        if (!TextUtils.isEmpty(cardPath)) {
            paths = "" + cardPath;
        }
        return !TextUtils.isEmpty(peoplePath) ? paths + "," + peoplePath : paths;
    }

}
