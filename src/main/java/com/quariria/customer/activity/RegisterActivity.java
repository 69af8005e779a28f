/*
 * Registers a user by phone number and a verification code requested from either of two buttons,
 * through AccountPresenter. Each code button calls requestVerifyCode with its type, and the
 * presenter reports success through onSmsCodeSent, which starts the matching 60-second timer that
 * disables that button and counts down. Register checks an 11-character phone and a 4-character
 * code, and onRegistered stores the phone used plus the returned token and id in the app's user
 * session before closing with RESULT_OK.
 */
package com.quariria.customer.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quariria.customer.R;
import com.quariria.customer.config.App;
import com.quariria.customer.presenter.AccountPresenter;
import com.quariria.customer.view.AccountView;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_register)
public class RegisterActivity extends BaseActivity implements AccountView {

    @ViewInject(R.id.et_telephone)
    private EditText phoneInput;
    @ViewInject(R.id.et_verify_code)
    private EditText verifyCodeInput;
    @ViewInject(R.id.tv_get_verify_code)
    private TextView getVerifyCodeView;
    @ViewInject(R.id.tv_try_sound_verify_code)
    private TextView trySoundVerifyCodeView;
    @ViewInject(R.id.btn_register)
    private Button registerButton;

    /**
     * Each timer runs 60 s with a 1 s tick; onDestroy cancels both, so onCreate must create them
     * first.
     */
    private CountDownTimer getCodeTimer;
    private CountDownTimer soundCodeTimer;

    private String phoneNumber;
    // the phone number the registration was sent with
    private String registerPhone;
    private String verifyCode;

    private AccountPresenter registerPresenter = new AccountPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initCountDownTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        registerPresenter.detachView();
        // Timers are cancelled so no pending tick updates views after the activity is destroyed.
        getCodeTimer.cancel();
        soundCodeTimer.cancel();
    }

    private void initView() {
        initTitle(getString(R.string.register));
        registerPresenter.attachView(this);
    }

    private void initCountDownTimers() {
        // On each tick the button is disabled, grayed and shows whole seconds left, e.g. 59000 ms
        // left shows 59; onFinish re-enables it with the accent color and resend text.
        getCodeTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                getVerifyCodeView.setEnabled(false);
                getVerifyCodeView.setTextColor(getResources().getColor(R.color.text_gray2));
                getVerifyCodeView.setText("剩余" + millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                getVerifyCodeView.setEnabled(true);
                getVerifyCodeView.setTextColor(getResources().getColor(R.color.colorAccent));
                getVerifyCodeView.setText("重新发送");
            }
        };

        // Same countdown for the second code button, kept as a separate timer so each button
        // counts down on its own.
        soundCodeTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                trySoundVerifyCodeView.setEnabled(false);
                trySoundVerifyCodeView.setTextColor(getResources().getColor(R.color.text_gray2));
                trySoundVerifyCodeView.setText("剩余" + millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                trySoundVerifyCodeView.setEnabled(true);
                trySoundVerifyCodeView.setTextColor(getResources().getColor(R.color.colorAccent));
                trySoundVerifyCodeView.setText("重新发送");
            }
        };
    }

    @Event({R.id.tv_get_verify_code, R.id.tv_try_sound_verify_code, R.id.btn_register})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_verify_code:
                requestVerifyCode(0);
                break;
            case R.id.tv_try_sound_verify_code:
                requestVerifyCode(1);
                break;
            case R.id.btn_register:
                submitRegister();
                break;
        }
    }

    /**
     * type 0 comes from the get-code button and 1 from the sound-code button. onSmsCodeSent uses
     * the same value to pick which timer starts. Only length is checked, so any 11 characters
     * pass.
     */
    private void requestVerifyCode(int type) {
        phoneNumber = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() != 11) {
            showToast("请输入正确的手机号");
            return;
        }
        registerPresenter.sendSmsCode(phoneNumber, type);
    }

    private void submitRegister() {
        // Same 11-character phone check as requestVerifyCode; the code must then be exactly 4
        // characters.
        phoneNumber = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() != 11) {
            showToast("请输入正确的手机号");
            return;
        }
        verifyCode = verifyCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(verifyCode) || verifyCode.length() != 4) {
            showToast("请输入正确的验证码");
            return;
        }
        // Copied at submit time, so onRegistered saves the number actually registered even if a
        // later code request overwrites phoneNumber.
        registerPhone = phoneNumber;
        registerPresenter.register(phoneNumber, verifyCode);
    }

    @Override
    public void onSmsCodeSent(int type) {
        // Starts only the timer of the button that asked; any other type value starts none.
        switch (type) {
            case 0:
                getCodeTimer.start();
                break;
            case 1:
                soundCodeTimer.start();
                break;
        }
    }

    @Override
    public void onRegistered(JSONObject me) {
        // optString stores "" for a missing field instead of throwing.
        App.getInstance().getUserSession().setUserName(registerPhone);
        App.getInstance().getUserSession().setLoginToken(me.optString("loginToken"));
        App.getInstance().getUserSession().setUserId(me.optString("id"));
        setResult(RESULT_OK);
        finish();
        // Replaces the default transition with a fade as the screen finishes.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
