/*
 * Lets the user type a car number on a screen that also runs the camera and can toggle its
 * flashlight. The camera is opened in onResume and closed in onPause. Confirm returns the trimmed
 * number to the caller in the "result" extra with RESULT_OK.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.quariria.customer.R;
import com.quariria.customer.camera.CameraManager;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_input_car_number)
public class InputCarNumberActivity extends BaseActivity {

    @ViewInject(R.id.et_car_number)
    private EditText carNumberEdit;
    @ViewInject(R.id.iv_light)
    private ImageView lightButton;
    @ViewInject(R.id.tv_light)
    private ImageView lightLabel;
    @ViewInject(R.id.btn_confirm)
    private Button confirmButton;

    private CameraManager cameraManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCamera();
    }

    /* 初始化摄像头 */
    private void initCamera() {
        // Created once here, while the camera is opened and closed on each resume and pause.
        cameraManager = new CameraManager(this);
    }

    // region 控制事件
    @Event({R.id.iv_back, R.id.btn_confirm, R.id.iv_light, R.id.tv_light})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_light:
            case R.id.tv_light:
                // The icon follows the boolean returned by toggleFlashLight: true shows the on image.
                if (cameraManager.toggleFlashLight()) {
                    lightButton.setImageResource(R.mipmap.btn_light_on);
                } else {
                    lightButton.setImageResource(R.mipmap.light_off);
                }
                break;

            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.btn_confirm:
                // Trimmed first, so an input of only spaces triggers the empty-input toast and the
                // screen stays open.
                String carNumber = carNumberEdit.getText().toString().trim();
                if (TextUtils.isEmpty(carNumber)) {
                    showToast("输入不能为空");
                } else {
                    Intent intent = new Intent();
                    // The caller reads the number from the "result" extra.
                    intent.putExtra("result", carNumber);
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
        }
    }

    // endregion

    @Override
    protected void onResume() {
        super.onResume();
        try {
            cameraManager.open();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing on every pause frees the camera while another screen is in front; onResume opens
        // it again.
        cameraManager.close();
    }
}
