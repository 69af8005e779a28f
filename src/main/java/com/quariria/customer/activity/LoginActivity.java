/*
 * Logs a customer in with a phone number and a four-digit SMS code. Requests go through a
 * LoginPresenter, and results come back through the LoginView callbacks onSmsCodeSent and
 * onLoggedIn. The presenter is attached and both 60-second timers are built in onCreate, before
 * any click or callback can use them. Each of the two send-code labels has its own timer, chosen
 * by the channel number 0 or 1 given to sendLoginSmsCode. A successful login and a RESULT_OK from
 * the register screen both end in goToMain, which opens the main screen and closes this one.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quariria.customer.R;
import com.quariria.customer.config.App;
import com.quariria.customer.view.LoginView;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity implements LoginView {

    @ViewInject(R.id.et_telephone)
    private EditText etPhone;
    @ViewInject(R.id.et_verify_code)
    private EditText etVerifyCode;
    @ViewInject(R.id.btn_login)
    private Button btnLogin;
    @ViewInject(R.id.tv_song_verify)
    private TextView tvSongVerify;
    @ViewInject(R.id.tv_register)
    private TextView tvRegister;
    @ViewInject(R.id.iv_register)
    private ImageView ivRegister;
    @ViewInject(R.id.tv_rent_protocol)
    private TextView tvRentProtocol;
    @ViewInject(R.id.tv_verify)
    private TextView tvVerify;
    /**
     * Countdown for tvVerify. It is started only from onSmsCodeSent with status 0 and is cancelled
     * in onDestroy.
     */
    private CountDownTimer verifyTimer;
    /**
     * Countdown for tvSongVerify. It is started only from onSmsCodeSent with status 1, so each
     * send label has its own cooldown.
     */
    private CountDownTimer songVerifyTimer;
    //手机号码
    private String phone;
    //登录请求所用的手机号码
    private String loginPhone;
    //登录验证码
    private String verifyCode;

    //登录管理
    private com.quariria.customer.presenter.LoginPresenter presenter = new com.quariria.customer.presenter.LoginPresenter();
    //注册跳转码
    private final int registerRequestCode = 1;

    /**
     * Both timers are created here because onSmsCodeSent and onDestroy use them without null
     * checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPresenter();
        initTimers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed register result is ignored. Only RESULT_OK with
        // registerRequestCode goes on to the main screen, with register set to true.
        if (resultCode != RESULT_OK) return;
        if (requestCode == registerRequestCode) {
            goToMain(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
        // Cancelling both timers stops further onTick and onFinish calls from touching the labels
        // of a destroyed screen.
        verifyTimer.cancel();
        songVerifyTimer.cancel();
    }

    private void initPresenter() {
        presenter.attachView(this);
    }

    private void initTimers() {
        // 60 s countdown with 1 s ticks. The division is integer division, so 59,800 ms shows "剩余59秒".
        // The label stays disabled until onFinish re-enables it.
        verifyTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvVerify.setEnabled(false);
                tvVerify.setTextColor(getResources().getColor(R.color.text_gray2));
                tvVerify.setText("剩余" + millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                tvVerify.setEnabled(true);
                tvVerify.setTextColor(getResources().getColor(R.color.colorAccent));
                tvVerify.setText("重新发送");
            }
        };

        songVerifyTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvSongVerify.setEnabled(false);
                tvSongVerify.setTextColor(getResources().getColor(R.color.text_gray2));
                tvSongVerify.setText("剩余" + millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                tvSongVerify.setEnabled(true);
                tvSongVerify.setTextColor(getResources().getColor(R.color.colorAccent));
                tvSongVerify.setText("重新发送");
            }
        };
    }

    @Event({R.id.btn_login, R.id.tv_verify, R.id.tv_song_verify, R.id.iv_register, R.id.tv_register, R.id.tv_rent_protocol})
    private void onClick(View view) {
        // Clicks for all six bound views arrive here through the xUtils @Event annotation. A new
        // clickable view needs its id both in the annotation and in a case.
        switch (view.getId()) {
            case R.id.btn_login:

                //验证手机号码
                phone = etPhone.getText().toString().trim();
                // Only the trimmed length is checked: an 11-character entry passes, while a
                // 10-character one shows the toast and sends nothing.
                if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                    showToast("请输入正确的手机号");
                    return;
                }
                //验证登录验证码
                verifyCode = etVerifyCode.getText().toString().trim();
                // The trimmed code must be exactly 4 characters. Any other length stops the login
                // before a request is made.
                if (TextUtils.isEmpty(verifyCode) || verifyCode.length() != 4) {
                    showToast("请输入正确的验证码");
                    return;
                }

                //请求登录
                loginPhone = phone;
                presenter.login(phone, verifyCode);
                break;
            case R.id.tv_verify:

                //验证手机号码
                phone = etPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                    showToast("请输入正确的手机号");
                    return;
                }

                //请求登录验证码
                presenter.sendLoginSmsCode(phone, 0);
                break;
            case R.id.tv_song_verify:

                //验证手机号码
                phone = etPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                    showToast("请输入正确的手机号");
                    return;
                }

                //请求登录验证码
                presenter.sendLoginSmsCode(phone, 1);
                break;
            case R.id.iv_register:
            case R.id.tv_register:
                // Started for a result, so onActivityResult can go straight to the main screen
                // after registration.
                startActivityForResult(new Intent(this, RegisterActivity.class), registerRequestCode);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.tv_rent_protocol:
                Intent intent = new Intent(this, ProtocolActivity.class);
                // This extra is both the screen title and the key ProtocolActivity switches on to
                // pick a page, so it must match one of its case strings exactly.
                intent.putExtra("title", "注册服务协议");
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    private void goToMain(boolean isRegister) {
        // Called here, before finish(): once onDestroy has detached the view, registerApp sends
        // nothing. The request runs in the background; MainActivity starts without waiting for it.
        presenter.registerApp();

        //跳转到主页面
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("register", isRegister);
        startActivity(intent);
        // finish() removes the login screen, so pressing back from MainActivity does not return
        // here.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onSmsCodeSent(int status) {
        // Status values match the channel argument of sendLoginSmsCode. Any other value is ignored.
        switch (status) {
            case 0:
                verifyTimer.start();
                break;
            case 1:
                songVerifyTimer.start();
                break;
        }
    }

    @Override
    public void onLoggedIn(JSONObject responseObject) {
        // Stores the phone the login was sent with together with the token and id from the
        // response. optString gives "" for a missing key.
        App.getInstance().getUserSession().setUserName(loginPhone);
        App.getInstance().getUserSession().setLoginToken(responseObject.optString("loginToken"));
        App.getInstance().getUserSession().setUserId(responseObject.optString("id"));
        goToMain(false);
    }

}
