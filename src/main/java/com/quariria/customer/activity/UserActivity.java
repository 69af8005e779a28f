/*
 * Runs the profile screen. It shows the name, verification state and bound payment account held by
 * the request manager. It also drives two flows through UserProfilePresenter, which is attached in
 * initView and detached in onDestroy. The avatar flow runs from the pick dialog to a gallery or
 * camera intent, then crop results handled by CropIntentHelper with this activity as CropCallback,
 * an upload confirm, presenter.uploadAvatar, onAvatarUploaded, presenter.updateHeadIcon, and
 * finally onHeadIconUpdated, which caches the file and redraws. The Alipay binding flow runs from
 * a confirm dialog to presenter.boundAlipay, onAlipayBindInfoLoaded, a blocking PayTask on a
 * worker thread, and back to the main thread through payHandler.
 */
package com.quariria.customer.activity;

import com.yanzhenjie.permission.AndPermission;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.quariria.customer.R;
import com.quariria.customer.pay.PayResult;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.callback.LoadListener;
import com.quariria.customer.view.UploadView;
import com.quariria.customer.presenter.UserProfilePresenter;
import com.quariria.customer.util.BitmapUtil;
import com.quariria.customer.util.DialogUtil;
import com.quariria.customer.util.FileUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.widget.CropCallback;
import com.quariria.customer.widget.CropIntentHelper;
import com.quariria.customer.widget.CropConfig;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.yanzhenjie.permission.Permission;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_user)
public class UserActivity extends BaseActivity implements UploadView, CropCallback {

    /**
     * Message.what value that marks a payment result posted by the worker in startAlipayPay;
     * payHandler ignores any other value.
     */
    private static final int MSG_ALIPAY_RESULT = 1;

    @ViewInject(R.id.cl_1)
    private ConstraintLayout layoutAvatar;

    @ViewInject(R.id.iv_head)
    private ImageView headImage;

    @ViewInject(R.id.tv_user_name)
    private TextView userNameText;

    @ViewInject(R.id.tv_user_verify)
    private TextView verifyStatusText;

    @ViewInject(R.id.tv_user_telephone)
    private TextView telephoneText;

    @ViewInject(R.id.tv_alipay_status)
    private TextView alipayStatusText;

    @ViewInject(R.id.cl_6)
    private ConstraintLayout layoutTelephone;

    @ViewInject(R.id.btn_logout)
    private Button logoutButton;

    /**
     * Created in initView while cropTag is still null. The pick dialog sets the tag, and crop and
     * compression are switched on before each gallery or camera intent is built.
     */
    private CropConfig cropConfig;

    /**
     * Path of the picked and processed image. It is set in onPhotoSelected and read both by the
     * upload and by the later copy into the avatar cache.
     */
    private String imagePath;

    private String cropTag;

    private UserProfilePresenter presenter = new UserProfilePresenter();


    /**
     * 支付宝支付结果
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ALIPAY_RESULT:
                    // msg.obj is the map returned by payV2 in startAlipayPay, wrapped in PayResult
                    // so its status can be read.
                    PayResult aliPayResult = new PayResult((Map<String, String>) msg.obj);
                    aliPayResult.getResult();
                    // Only the status string "9000" counts as success here; any other status shows
                    // the failure toast.
                    if (TextUtils.equals(aliPayResult.getResultStatus(), "9000")) {// 支付成功
                        showLoading("验证支付信息中");
                        // Two delayed steps follow. At 4500 ms the user info fetch is started. At
                        // 6000 ms, 1500 ms later, the loading view is hidden and the screen is
                        // redrawn from whatever the request manager holds by then, so the new
                        // binding can appear in the payment row.
                        payHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getRequestManager().fetchUserInfo();
                            }
                        }, 4500);
                        payHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                refreshView();
                                showDialog("提示", "支付成功", "好的", "", new DialogListener() {
                                    @Override
                                    public void onConfirm() {

                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }
                        }, 6000);

                    } else {
                        showToast("支付失败");
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        initTitle("个人中心");
        cropConfig = new CropConfig(this, cropTag);
        // The presenter reports back through the view callbacks below, such as onAvatarUploaded,
        // onHeadIconUpdated and onAlipayBindInfoLoaded.
        presenter.attachView(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The crop helper receives every result, including ones that are not OK. It is given this
        // activity as its CropCallback and the current cropTag.
        CropIntentHelper.handleActivityResult(this, requestCode, resultCode, data, cropTag);
        if (resultCode != RESULT_OK) {
            return;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
        // The refresh and redraw still waiting after a payment do not run on a closed screen.
        payHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void refreshView() {
        super.refreshView();
        // The avatar comes from the local copy written in onHeadIconUpdated. It is drawn only when
        // the profile has a head icon and that file exists; otherwise the image view keeps its
        // current picture.
        File file = new File(FileUtil.getExternalDirectory(this, "image") + "/headIco.jpg");
        if (!TextUtils.isEmpty(getRequestManager().getHeadIco()) && file.exists()) {
            headImage.setImageBitmap(BitmapUtil.decodeFile(file.getPath()));
        }
        userNameText.setText(getRequestManager().getUserName());
        // Status codes 0 to 3 map to not verified, verified, failed and pending review; any other
        // value leaves the label as it was.
        switch (getRequestManager().getAuthStatus()) {
            case 0:
                verifyStatusText.setText("未认证");
                break;
            case 1:
                verifyStatusText.setText("已认证");
                break;
            case 2:
                verifyStatusText.setText("认证失败");
                break;
            case 3:
                verifyStatusText.setText("待审核");
                break;
        }
        telephoneText.setText(getRequestManager().getUserName());
        // With no bound account the row shows the unbound label; otherwise it shows the account
        // login id itself.
        if (TextUtils.isEmpty(getRequestManager().getAlipayLogonId()))
            alipayStatusText.setText("未绑定");
        else
            alipayStatusText.setText(getRequestManager().getAlipayLogonId());
    }

    /**
     * The Alipay row (cl_5) reacts to a short click only while no account is bound. Rebinding an
     * existing account needs a long click, which onLongClick handles.
     */
    @Event({R.id.cl_1, R.id.cl_5, R.id.cl_6, R.id.btn_logout})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.cl_1:
                showPickDialog();
                break;
            case R.id.cl_5:
                if (TextUtils.isEmpty(getRequestManager().getAlipayLogonId())) {
                    showDialog("提示", "绑定支付宝需要验证您的支付宝账户，需要支付0.01元，确定支付绑定？", "确定", "取消", new DialogListener() {
                        @Override
                        public void onConfirm() {
                            // The dialog text says binding costs a 0.01 payment. boundAlipay
                            // starts the bind, and the payment itself begins only when order info
                            // reaches onAlipayBindInfoLoaded.
                            presenter.boundAlipay();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                break;

            case R.id.cl_6:
                startActivity(new Intent(this, ChangeTelephoneActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;

            case R.id.btn_logout:
                showDialog("警告", "确认要退出账号吗？", "确定", "取消", new DialogListener() {
                    @Override
                    public void onConfirm() {
                        presenter.logout();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
        }
    }

    /**
     * Registered for all four views, but only cl_5 with a bound account does anything. Returning
     * true for every view consumes the long press, so no click follows it.
     */
    @Event(value = {R.id.cl_1, R.id.cl_5, R.id.cl_6, R.id.btn_logout}, type = View.OnLongClickListener.class)
    private boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.cl_5:
                if (!TextUtils.isEmpty(getRequestManager().getAlipayLogonId())) {
                    showDialog("提示", "更换绑定支付宝需要验证您的支付宝账户，需要支付0.01元，确定更换绑定？", "确定", "取消", new DialogListener() {
                        @Override
                        public void onConfirm() {
                            presenter.boundAlipay();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                break;
        }
        return true;
    }

    private void showPickDialog() {
        // Set before the sheet opens and copied into cropConfig when an item is picked, so later
        // crop handling carries the head-image tag.
        cropTag = "HEAD";
        final String[] items = new String[]{"本地上传", "拍照上传"};
        ActionSheetDialog dialog = new ActionSheetDialog(this, items, null);
        dialog.title("选择图片").titleTextSize_SP(14.0f).show();
        dialog.setCancelable(true);
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                cropConfig.setTag(cropTag);
                // Position 0 opens the gallery at once. Position 1 opens the camera only after the
                // check in requestCameraPermission, which switches on crop and compression itself.
                switch (position) {
                    case 0:
                        cropConfig.cropEnabled = true;
                        cropConfig.compressEnabled = true;
                        startActivityForResult(CropIntentHelper.buildGalleryIntent(cropConfig), CropIntentHelper.REQUEST_ALBUM);
                        break;
                    case 1:
                        requestCameraPermission();
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    public CropConfig getCropConfig() {
        return cropConfig;
    }

    @Override
    public void onCropUriReady(Uri cropUri) {
        // With compression on, the path is logged in onPhotoSelected instead, so it is not
        // logged twice.
        if (!cropConfig.compressEnabled) LogUtil.log("裁剪地址", cropUri.getPath());
    }

    @Override
    public void onPhotoSelected(Uri cropUri) {
        LogUtil.log("压缩地址", cropUri.getPath());
        // Kept so onHeadIconUpdated can copy this same file into the local cache once the server
        // accepts it.
        imagePath = cropUri.getPath();
        showDialog("提示", "确定上传图片？", "确定", "取消", new DialogListener() {
            @Override
            public void onConfirm() {
                presenter.uploadAvatar(imagePath);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onCancel() {
        LogUtil.log("裁剪", "裁剪取消");
    }

    @Override
    public void onCropFailed(String message) {
        LogUtil.log("裁剪", "裁剪失败" + message);
    }

    @Override
    public void startCropActivity(Intent intent, int requestCode) {
        // Lets the crop step open its screen for a result from this activity, so that result also
        // comes back through onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    private void requestCameraPermission() {
        // Requests the camera permission at runtime. The rationale dialog lets the user continue
        // the request with executor.execute or abort it with executor.cancel. When the permission
        // is granted, the camera intent starts with crop and compression on. When it is denied, a
        // dialog appears only if the denial is permanent; it offers the system settings screen,
        // and the return from that screen is ignored.
        AndPermission.with(this)
                .runtime()
                .permission("android.permission.CAMERA")
                .rationale((context, permissions, executor) -> {
                    DialogUtil.showConfirmDialog(UserActivity.this, "警告", "请开启" + TextUtils.join(",", Permission.transformText(context, permissions)) + "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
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
                    });
                })
                .onGranted(permissions -> {
                    cropConfig.cropEnabled = true;
                    cropConfig.compressEnabled = true;
                    startActivityForResult(CropIntentHelper.buildCameraIntent(cropConfig), CropIntentHelper.REQUEST_CAMERA);
                })
                .onDenied(permissions -> {
                    if (AndPermission.hasAlwaysDeniedPermission(this, permissions)) {
                        DialogUtil.showConfirmDialog(UserActivity.this, "警告", "请在设置中开启" + TextUtils.join(",", Permission.transformText(UserActivity.this, permissions)) + "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
                            @Override
                            public void onStart() {
                                AndPermission.with(UserActivity.this).runtime().setting().onComeback(() -> {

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
    public void onAvatarUploaded(JSONObject obj) {
        // The filePath field of the upload reply becomes the new head icon; optString yields an
        // empty string if the key is missing.
        presenter.updateHeadIcon(obj.optString("filePath"));
    }

    @Override
    public void onHeadIconUpdated() {
        // The uploaded file from imagePath is copied to the fixed headIco.jpg path that
        // refreshView reads. User info is then refetched, and refreshView runs right after that
        // fetch call returns.
        FileUtil.copyFile(imagePath, FileUtil.getExternalDirectory(this, "image") + "/headIco.jpg");
        getRequestManager().fetchUserInfo();
        refreshView();

    }

    @Override
    public void onAlipayBindInfoLoaded(String info) {
        startAlipayPay(info);
    }


    /**
     * 启动支付宝支付
     *
     * @param info 查询到的阿里订单信息
     */
    private void startAlipayPay(final String info) {
        // Null or empty order info shows a toast and starts no payment.
        if (TextUtils.isEmpty(info)) {
            showToast("订单信息不存在");
        } else {
            // payV2 blocks until the payment screen returns, so it runs on a new thread. Its
            // result map goes back to the main thread through payHandler as MSG_ALIPAY_RESULT. The
            // second argument, true, asks the SDK to show its loading indicator.
            Runnable payRunnable = () -> {
                PayTask alipay = new PayTask(UserActivity.this);
                Map<String, String> result = alipay.payV2(info, true);
                Message msg = new Message();
                msg.what = MSG_ALIPAY_RESULT;
                msg.obj = result;
                payHandler.sendMessage(msg);
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }
}
