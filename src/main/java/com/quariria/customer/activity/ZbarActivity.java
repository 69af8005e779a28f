/*
 * Camera scan screen that returns its outcome to the caller through setResult. A decoded code
 * comes back with is_qr true and the text under "result"; tapping the hand icon or label returns
 * is_qr false with no result, and the close icon goes back through onBackPressed. The camera
 * preview and the moving scan line start in onResume and stop in onPause, so they run only while
 * the screen is in front, and the flash toggle swaps the light icon. requestCameraPermission asks
 * for the camera permission through AndPermission and, once it is granted, starts the same preview
 * and animation.
 */
package com.quariria.customer.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.quariria.customer.R;
import com.quariria.customer.callback.LoadListener;
import com.quariria.customer.camera.CameraPreview;
import com.quariria.customer.util.BeepPlayer;
import com.quariria.customer.util.DialogUtil;
import com.quariria.customer.util.LogUtil;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_zbar)
public class ZbarActivity extends BaseActivity {
    @ViewInject(R.id.cp_scan)
    private CameraPreview scanPreview;
    @ViewInject(R.id.cp_scan_line)
    private ImageView scanLineImage;
    @ViewInject(R.id.iv_close)
    private ImageView closeImage;
    @ViewInject(R.id.iv_hand)
    private ImageView handImage;
    @ViewInject(R.id.tv_hand)
    private TextView handText;
    @ViewInject(R.id.iv_light)
    private ImageView lightImage;
    @ViewInject(R.id.tv_light)
    private ImageView lightText;

    /**
     * Created in initScanner; the scan callback calls beep on it when a code is decoded.
     */
    private BeepPlayer beepPlayer;
    private TranslateAnimation scanLineAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScanner();
    }

    private void initScanner() {
        beepPlayer = new BeepPlayer(this);
        // The callback plays the beep and stops the scan line, then calls setResult before finish
        // so the caller's onActivityResult receives RESULT_OK with the scanned text.
        scanPreview.setScanCallback(result -> {
            LogUtil.log("扫描结果", result);
            beepPlayer.beep();
            scanLineImage.clearAnimation();
            Intent intent = new Intent();
            intent.putExtra("is_qr", true);
            intent.putExtra("result", result);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });
        // The start and end X are both 0, so the line only moves down: Y goes from 0 to 0.9 of the
        // parent's height (0 to 900 px in a 1000 px parent), then RESTART jumps it back to the
        // top.
        scanLineAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0.9f);
        // Each pass takes 4500 ms and repeats without end until clearAnimation stops it, either in
        // onPause or after a scan.
        scanLineAnimation.setDuration(4500);
        scanLineAnimation.setRepeatCount(Animation.INFINITE);
        scanLineAnimation.setRepeatMode(Animation.RESTART);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preview and animation restart on every resume because onPause stops both; this pairing
        // keeps the preview stopped while another screen is in front.
        scanPreview.startPreview();
        scanLineImage.startAnimation(scanLineAnimation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanPreview.stopPreview();
        scanLineImage.clearAnimation();
    }

    @Event({R.id.iv_close,
            R.id.iv_hand, R.id.tv_hand,
            R.id.iv_light, R.id.tv_light})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                onBackPressed();
                break;
            case R.id.iv_hand:
            case R.id.tv_hand:
                // Manual entry returns RESULT_OK with is_qr false and no "result" extra, so the
                // caller has to check is_qr before reading any text.
                Intent intent = new Intent();
                intent.putExtra("is_qr", false);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.iv_light:
            case R.id.tv_light:
                // The return value of toggleFlashLight picks the icon: true shows btn_light_on and
                // false shows light_off.
                if (scanPreview.getCameraManager().toggleFlashLight()) {
                    lightImage.setImageResource(R.mipmap.btn_light_on);
                } else {
                    lightImage.setImageResource(R.mipmap.light_off);
                }
                break;
        }
    }

    /**
     * ---------------------------------------运行时权限---------------------------------
     **/
    private void requestCameraPermission() {
        AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .rationale((context, list, executor) -> DialogUtil.showConfirmDialog(this,
                        "警告",
                        "请开启" + TextUtils.join(",", Permission.transformText(context, list)) + "权限保证服务正常运行",
                        "好的",
                        "", "拒绝", new LoadListener() {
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
                .onGranted(list -> {
                    // Once the permission is granted, the preview and scan line start the same way
                    // onResume starts them.
                    scanPreview.startPreview();
                    scanLineImage.startAnimation(scanLineAnimation);
                })
                .onDenied(list -> {
                    // The settings prompt appears only when AndPermission.hasAlwaysDeniedPermission(this, list) returns true.
                    // Otherwise the denial passes without any message.
                    if (AndPermission.hasAlwaysDeniedPermission(this, list)) {
                        DialogUtil.showConfirmDialog(this,
                                "警告",
                                "请在设置中开启" + TextUtils.join(",", Permission.transformText(this, list)) + "权限保证服务正常运行",
                                "好的",
                                "", "拒绝", new LoadListener() {
                                    @Override
                                    public void onStart() {
                                        // Opens the app's system settings page through
                                        // AndPermission; the onComeback action is empty, so
                                        // nothing is done here on return, and onResume runs the
                                        // usual start steps.
                                        AndPermission.with(ZbarActivity.this)
                                                .runtime()
                                                .setting()
                                                .onComeback(() -> {

                                                })
                                                .start();
                                    }

                                    @Override
                                    public void onReset() {
                                        // Refusing to open settings only shows a toast.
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

}
