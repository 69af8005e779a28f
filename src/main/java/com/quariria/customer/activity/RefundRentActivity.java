/*
 * Lets the user pick refund causes, attach up to three proof photos and submit a refund request
 * for a rental order through OrderPresenter. Cause labels come from a JSON array in the launching
 * intent and fill the six toggle views in order, and each toggle flips a boolean that
 * getErrorCauses later reads. A photo slot click sets photoIndex and uploadTag, then opens an
 * action sheet that starts the gallery or, once camera permission is granted, the camera. The
 * picked Uri comes back through onPhotoSelected and is uploaded after a confirm dialog, and
 * onProofUploaded stores the server path and reveals the next slot. Submitting needs at least one
 * cause or remark and one uploaded path, and success closes the screen with RESULT_OK.
 */
package com.quariria.customer.activity;

import android.Manifest;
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

import com.quariria.customer.R;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.callback.LoadListener;
import com.quariria.customer.presenter.OrderPresenter;
import com.quariria.customer.util.BitmapUtil;
import com.quariria.customer.util.DialogUtil;
import com.quariria.customer.util.JsonUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.view.OrderView;
import com.quariria.customer.widget.CropCallback;
import com.quariria.customer.widget.CropConfig;
import com.quariria.customer.widget.CropIntentHelper;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_refund_rent)
public class RefundRentActivity extends BaseActivity implements OrderView, CropCallback {

    @ViewInject(R.id.tv_error1)
    private TextView errorCause1View;
    @ViewInject(R.id.tv_error2)
    private TextView errorCause2View;
    @ViewInject(R.id.tv_error3)
    private TextView errorCause3View;
    @ViewInject(R.id.tv_error4)
    private TextView errorCause4View;
    @ViewInject(R.id.tv_error5)
    private TextView errorCause5View;
    @ViewInject(R.id.tv_error6)
    private TextView errorCause6View;
    @ViewInject(R.id.et_error)
    private EditText remarkInput;
    @ViewInject(R.id.iv_add1)
    private ImageView photoView1;
    @ViewInject(R.id.iv_add2)
    private ImageView photoView2;
    @ViewInject(R.id.iv_add3)
    private ImageView photoView3;
    @ViewInject(R.id.btn_refund)
    private Button refundButton;

    /**
     * Selection state of each cause toggle, flipped by onClick and read by getErrorCauses; all
     * start false.
     */
    private boolean errorCause1Selected;
    private boolean errorCause2Selected;
    private boolean errorCause3Selected;
    private boolean errorCause4Selected;
    private boolean errorCause5Selected;
    private boolean errorCause6Selected;

    /**
     * Tag of the photo slot in progress, from "1ERROR" to "3ERROR", set on each slot click, pushed
     * into cropConfig before each pick and passed to CropIntentHelper with each activity result.
     */
    private String uploadTag;
    /**
     * Slot (1 to 3) the current pick belongs to; onPhotoSelected and the delete entry branch on
     * it, and it is the type sent to uploadProofFile.
     */
    private int photoIndex;

    private OrderPresenter refundPresenter = new OrderPresenter();
    private CropConfig cropConfig;

    /**
     * The six cause views in layout order, so the i-th string of the refundCause array lands in
     * the i-th view.
     */
    private ArrayList<TextView> errorViews = new ArrayList<>();
    /**
     * Local file paths of the picked photos, used to draw thumbnails and to decide whether a
     * slot's menu offers deletion; empty means no photo.
     */
    private String photoPath1 = "", photoPath2 = "", photoPath3 = "";
    /**
     * Server paths returned by uploads; only these are sent with the refund, so a photo picked but
     * never confirmed counts as none.
     */
    private String uploadedPath1 = "", uploadedPath2 = "", uploadedPath3 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        showRefundCauses();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its result code, goes to CropIntentHelper together with the
        // current slot tag.
        CropIntentHelper.handleActivityResult(this, requestCode, resultCode, data, uploadTag);
        switch (resultCode) {
            case RESULT_OK:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with attachView in initView, releasing the presenter's link to this view.
        refundPresenter.detachView();
    }

    private void initView() {
        cropConfig = new CropConfig(this, uploadTag);
        // Attached before any click can start a request, so presenter callbacks have a view to
        // reach.
        refundPresenter.attachView(this);
        initTitle("申请退款");
        // Order matters: index 0 must be the first cause view so showRefundCauses fills views top
        // to bottom.
        errorViews.add(errorCause1View);
        errorViews.add(errorCause2View);
        errorViews.add(errorCause3View);
        errorViews.add(errorCause4View);
        errorViews.add(errorCause5View);
        errorViews.add(errorCause6View);
    }

    private void showRefundCauses() {
        try {
            int i = 0;
            // Each string of the refundCause extra fills the next view and makes it visible; views
            // left without a string keep their layout visibility. For example ["a","b"] shows only
            // the first two toggles.
            for (String item : JsonUtil.toStringList(new JSONArray(getIntent().getStringExtra("refundCause")))) {
                errorViews.get(i).setText(item);
                errorViews.get(i).setVisibility(View.VISIBLE);
                i++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Event({R.id.tv_error1, R.id.tv_error2, R.id.tv_error3, R.id.tv_error4, R.id.tv_error5, R.id.tv_error6,
            R.id.btn_refund, R.id.iv_add1, R.id.iv_add2, R.id.iv_add3})
    private void onClick(View v) {
        switch (v.getId()) {
            // All six cause toggles share one pattern: a selected view goes back to the off
            // background and gray text, an unselected one to the on background and green text, and
            // its flag flips to match.
            case R.id.tv_error1:
                if (errorCause1Selected) {
                    errorCause1View.setBackgroundResource(R.mipmap.btn_money_off);
                    errorCause1View.setTextColor(getResources().getColor(R.color.gray));
                    errorCause1Selected = false;
                } else {
                    errorCause1View.setBackgroundResource(R.mipmap.btn_money_on);
                    errorCause1View.setTextColor(getResources().getColor(R.color.green));
                    errorCause1Selected = true;
                }
                break;
            case R.id.tv_error2:
                if (errorCause2Selected) {
                    errorCause2View.setBackgroundResource(R.mipmap.btn_money_off);
                    errorCause2View.setTextColor(getResources().getColor(R.color.gray));
                    errorCause2Selected = false;
                } else {
                    errorCause2View.setBackgroundResource(R.mipmap.btn_money_on);
                    errorCause2View.setTextColor(getResources().getColor(R.color.green));
                    errorCause2Selected = true;
                }
                break;
            case R.id.tv_error3:
                if (errorCause3Selected) {
                    errorCause3View.setBackgroundResource(R.mipmap.btn_money_off);
                    errorCause3View.setTextColor(getResources().getColor(R.color.gray));
                    errorCause3Selected = false;
                } else {
                    errorCause3View.setBackgroundResource(R.mipmap.btn_money_on);
                    errorCause3View.setTextColor(getResources().getColor(R.color.green));
                    errorCause3Selected = true;
                }
                break;
            case R.id.tv_error4:
                if (errorCause4Selected) {
                    errorCause4View.setBackgroundResource(R.mipmap.btn_money_off);
                    errorCause4View.setTextColor(getResources().getColor(R.color.gray));
                    errorCause4Selected = false;
                } else {
                    errorCause4View.setBackgroundResource(R.mipmap.btn_money_on);
                    errorCause4View.setTextColor(getResources().getColor(R.color.green));
                    errorCause4Selected = true;
                }
                break;
            case R.id.tv_error5:
                if (errorCause5Selected) {
                    errorCause5View.setBackgroundResource(R.mipmap.btn_money_off);
                    errorCause5View.setTextColor(getResources().getColor(R.color.gray));
                    errorCause5Selected = false;
                } else {
                    errorCause5View.setBackgroundResource(R.mipmap.btn_money_on);
                    errorCause5View.setTextColor(getResources().getColor(R.color.green));
                    errorCause5Selected = true;
                }
                break;
            case R.id.tv_error6:
                if (errorCause6Selected) {
                    errorCause6View.setBackgroundResource(R.mipmap.btn_money_off);
                    errorCause6View.setTextColor(getResources().getColor(R.color.gray));
                    errorCause6Selected = false;
                } else {
                    errorCause6View.setBackgroundResource(R.mipmap.btn_money_on);
                    errorCause6View.setTextColor(getResources().getColor(R.color.green));
                    errorCause6Selected = true;
                }
                break;
            case R.id.btn_refund:
                // getErrorCauses also counts the remark, so a typed remark alone passes this
                // check.
                if (TextUtils.isEmpty(getErrorCauses())) {
                    showToast("请选择故障原因");
                    return;
                }
                // At least one slot must hold a server path; a photo picked but not uploaded does
                // not count.
                if (TextUtils.isEmpty(uploadedPath1) && TextUtils.isEmpty(uploadedPath2) && TextUtils.isEmpty(uploadedPath3)) {
                    showToast("请至少上传一张图片");
                    return;
                }
                // Causes are rebuilt at submit time, and the order number comes straight from the
                // launching intent.
                refundPresenter.applyRefundRentOrder(getIntent().getStringExtra("orderNum"), getErrorCauses(), getPhotoPaths());
                break;
            case R.id.iv_add1:
                // Each slot click records photoIndex and uploadTag before the menu opens; a slot
                // that already has a local photo gets a third menu entry for deletion.
                photoIndex = 1;
                uploadTag = "1ERROR";
                if (TextUtils.isEmpty(photoPath1)) {
                    showPhotoMenu(new String[]{"相册选择", "相机"});
                } else {
                    showPhotoMenu(new String[]{"相册选择", "相机", "删除图片"});
                }
                break;
            case R.id.iv_add2:
                photoIndex = 2;
                uploadTag = "2ERROR";
                if (TextUtils.isEmpty(photoPath2)) {
                    showPhotoMenu(new String[]{"相册选择", "相机"});
                } else {
                    showPhotoMenu(new String[]{"相册选择", "相机", "删除图片"});
                }
                break;
            case R.id.iv_add3:
                photoIndex = 3;
                uploadTag = "3ERROR";
                if (TextUtils.isEmpty(photoPath3)) {
                    showPhotoMenu(new String[]{"相册选择", "相机"});
                } else {
                    showPhotoMenu(new String[]{"相册选择", "相机", "删除图片"});
                }
                break;
        }
    }

    @Override
    public CropConfig getCropConfig() {
        return cropConfig;
    }

    @Override
    public void onCropUriReady(Uri uri) {
        // With compressEnabled cleared by both pick paths, nothing is logged here; the upload flow
        // starts from onPhotoSelected instead.
        if (cropConfig.compressEnabled) {
            LogUtil.log("裁剪地址", uri.getPath());
        }
    }

    @Override
    public void onPhotoSelected(final Uri uri) {
        // The local path is stored before the user confirms, because onProofUploaded later draws
        // the thumbnail from it. If the dialog is cancelled, the slot keeps this path with no
        // uploaded one.
        switch (photoIndex) {
            case 1:
                LogUtil.log("错误1地址", uri.getPath());
                photoPath1 = uri.getPath();
                showDialog("提示", "确定上传图片？", "确定", "取消", new DialogListener() {

                    @Override
                    public void onConfirm() {
                        // Reads photoIndex when the dialog is confirmed and uploads the local
                        // file; onProofUploaded receives this same index as its type.
                        refundPresenter.uploadProofFile(photoIndex, uri.getPath());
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
                        refundPresenter.uploadProofFile(photoIndex, uri.getPath());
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
                        refundPresenter.uploadProofFile(photoIndex, uri.getPath());
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;
        }
    }

    @Override
    public void onRefundApplied() {
        // RESULT_OK tells the caller the refund request went through before the screen closes.
        setResult(RESULT_OK);
        onBackPressed();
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
        startActivityForResult(intent, requestCode);
    }

    /**
     * Joins the trimmed text of each selected cause in view order, then the remark behind a fixed
     * prefix, each followed by a comma, and drops the final comma. For example causes 2 and 5 with
     * labels B and E plus remark x give "B,E,<prefix>x"; nothing selected and no remark gives "".
     */
    private String getErrorCauses() {
        String errors = "";
        if (errorCause1Selected) {
            errors += errorCause1View.getText().toString().trim() + ",";
        }
        if (errorCause2Selected) {
            errors += errorCause2View.getText().toString().trim() + ",";
        }
        if (errorCause3Selected) {
            errors += errorCause3View.getText().toString().trim() + ",";
        }
        if (errorCause4Selected) {
            errors += errorCause4View.getText().toString().trim() + ",";
        }
        if (errorCause5Selected) {
            errors += errorCause5View.getText().toString().trim() + ",";
        }
        if (errorCause6Selected) {
            errors += errorCause6View.getText().toString().trim() + ",";
        }
        if (!TextUtils.isEmpty(remarkInput.getText().toString().trim())) {
            errors += "备注:" + remarkInput.getText().toString().trim() + ",";
        }
        if (TextUtils.isEmpty(errors)) {
            return "";
        } else {
            return errors.substring(0, errors.length() - 1);
        }
    }

    /**
     * Joins the non-empty server paths in slot order with commas and no trailing separator, so
     * slots 1 and 3 filled give "p1,p3" and none gives "".
     */
    private String getPhotoPaths() {
        String path = "";
        if (!TextUtils.isEmpty(uploadedPath1)) {
            path += uploadedPath1;
        }
        if (!TextUtils.isEmpty(uploadedPath2)) {
            path += (path.isEmpty() ? "" : ",") + uploadedPath2;
        }
        if (!TextUtils.isEmpty(uploadedPath3)) {
            path += (path.isEmpty() ? "" : ",") + uploadedPath3;
        }
        return path;
    }

    /**
     * Position 0 is the gallery, 1 the camera and 2 deletion, matching the order of the arrays
     * built in onClick; position 2 only exists when the slot has a photo.
     */
    private void showPhotoMenu(String[] content) {
        final ActionSheetDialog photoMenu = new ActionSheetDialog(this, content, null);
        photoMenu.title("选择证件图片").titleTextSize_SP(14.0F).show();
        photoMenu.setCancelable(true);
        photoMenu.setOnOperItemClickL(new OnOperItemClickL() {

            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The slot tag is pushed into cropConfig on every choice because uploadTag changes
                // with each slot click.
                cropConfig.setTag(uploadTag);
                switch (position) {
                    case 0:
                        // pick from album
                        cropConfig.cropEnabled = false;
                        // Crop and compression flags are both cleared before the gallery intent is
                        // built from cropConfig.
                        cropConfig.compressEnabled = false;
                        startActivityForResult(CropIntentHelper.buildGalleryIntent(cropConfig), CropIntentHelper.REQUEST_ALBUM);
                        break;

                    case 1:
                        requestCameraPermission();
                        break;

                    case 2:
                        // Deletion clears both paths of the slot and resets its image, so the
                        // submit check and getPhotoPaths no longer see it; slots already revealed
                        // stay visible.
                        switch (photoIndex) {
                            case 1:
                                photoPath1 = "";
                                uploadedPath1 = "";
                                photoView1.setImageResource(R.mipmap.btn_addphotos);
                                photoMenu.dismiss();
                                // Returns after dismissing so the shared dismiss below is not
                                // reached a second time.
                                return;

                            case 2:
                                photoPath2 = "";
                                uploadedPath2 = "";
                                photoView2.setImageResource(R.mipmap.btn_addphotos);
                                photoMenu.dismiss();
                                return;

                            case 3:
                                photoPath3 = "";
                                uploadedPath3 = "";
                                photoView3.setImageResource(R.mipmap.btn_addphotos);
                                photoMenu.dismiss();
                                return;
                        }
                        break;
                }
                // Gallery and camera choices fall through to here to close the sheet.
                photoMenu.dismiss();
            }
        });
    }

    private void requestCameraPermission() {
        // Requests the CAMERA runtime permission; the rationale dialog lets the user continue the
        // request or cancel it through the executor.
        AndPermission.with(this).runtime().permission(Manifest.permission.CAMERA).rationale((context, list, executor) -> {
            DialogUtil.showConfirmDialog(this, "警告", "请开启" + TextUtils.join(",", Permission.transformText(context, list))
                    + "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {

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
        }).onGranted(list -> {
            // take a photo with the camera
            cropConfig.cropEnabled = false;
            // Same flag settings as the gallery path, applied before the camera intent is built.
            cropConfig.compressEnabled = false;
            startActivityForResult(CropIntentHelper.buildCameraIntent(cropConfig), CropIntentHelper.REQUEST_CAMERA);
        }).onDenied(list -> {
            // The settings dialog is offered only when the permission is always denied; a plain
            // denial does nothing further.
            if (AndPermission.hasAlwaysDeniedPermission(this, list)) {
                DialogUtil.showConfirmDialog(this, "警告", "请在设置中开启" + TextUtils.join(",", Permission.transformText(this, list))
                        + "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {

                    @Override
                    public void onStart() {
                        // Opens the app's permission settings; the comeback callback is empty, so
                        // the camera does not start on return.
                        AndPermission.with(RefundRentActivity.this).runtime().setting().onComeback(() -> {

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
        }).start();
    }

    @Override
    public void onProofUploaded(int type, JSONObject result) {
        // type is the slot index passed to uploadProofFile. Each case stores the returned
        // filePath, draws the thumbnail from the local path saved by onPhotoSelected and shows the
        // next slot, so slots appear one at a time; slot 3 has none after it.
        switch (type) {
            case 1:
                // optString yields "" when filePath is absent, which leaves the slot counted as
                // not uploaded.
                uploadedPath1 = result.optString("filePath");
                photoView1.setImageBitmap(BitmapUtil.decodeFile(photoPath1));
                photoView2.setVisibility(View.VISIBLE);
                break;

            case 2:
                uploadedPath2 = result.optString("filePath");
                photoView2.setImageBitmap(BitmapUtil.decodeFile(photoPath2));
                photoView3.setVisibility(View.VISIBLE);
                break;

            case 3:
                uploadedPath3 = result.optString("filePath");
                photoView3.setImageBitmap(BitmapUtil.decodeFile(photoPath3));
                break;
        }
    }
}
