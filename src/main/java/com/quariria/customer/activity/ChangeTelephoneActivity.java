package com.quariria.customer.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quariria.customer.R;
import com.quariria.customer.presenter.SmsPresenter;
import com.quariria.customer.view.SmsView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Changes the phone in two steps: a code sent to the current phone is verified for a pass token,
 * then a code sent to the new phone confirms the change.
 */
@ContentView(R.layout.activity_change_telephone)
public class ChangeTelephoneActivity extends BaseActivity implements SmsView {

    private SmsPresenter presenter = new SmsPresenter();

    @ViewInject(R.id.et_telephone)
    private EditText telephoneEdit;
    @ViewInject(R.id.et_verify_code)
    private EditText verifyCodeEdit;
    @ViewInject(R.id.tv_get_verify_code)
    private TextView getVerifyCodeView;
    @ViewInject(R.id.btn_next)
    private Button nextButton;

    /**
     * Empty in the first step; the pass token of the verified current phone in the second.
     */
    private String passToken = "";
    private CountDownTimer codeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle("更换手机号");
        presenter.attachView(this);
        // The first step works on the current phone, which is shown but not edited.
        telephoneEdit.setText(getRequestManager().getUserName());
        telephoneEdit.setEnabled(false);
        codeTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getVerifyCodeView.setEnabled(false);
                getVerifyCodeView.setText("剩余" + millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                getVerifyCodeView.setEnabled(true);
                getVerifyCodeView.setText("重新发送");
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        codeTimer.cancel();
        presenter.detachView();
    }

    @Event({R.id.tv_get_verify_code, R.id.btn_next})
    private void onClick(View view) {
        String phone = telephoneEdit.getText().toString().trim();
        String code = verifyCodeEdit.getText().toString().trim();
        switch (view.getId()) {
            case R.id.tv_get_verify_code:
                if (TextUtils.isEmpty(passToken)) {
                    presenter.sendSmsCode();
                } else if (phone.length() != 11) {
                    showToast("手机号错误");
                } else {
                    presenter.sendSmsForEditUserName(phone, passToken);
                }
                break;
            case R.id.btn_next:
                if (code.length() != 4) {
                    showToast("验证码错误");
                } else if (TextUtils.isEmpty(passToken)) {
                    presenter.verifySmsCode(phone, code);
                } else {
                    presenter.editUserName(phone, code);
                }
                break;
        }
    }

    /**
     * A code was sent to the current phone.
     */
    @Override
    public void onSmsCodeSent() {
        codeTimer.start();
    }

    /**
     * The current phone is verified: the second step asks for the new phone.
     */
    @Override
    public void onSmsCodeVerified(String phone, String passToken) {
        this.passToken = passToken;
        codeTimer.cancel();
        codeTimer.onFinish();
        getVerifyCodeView.setText("获取验证码");
        telephoneEdit.setEnabled(true);
        telephoneEdit.setText("");
        verifyCodeEdit.setText("");
        nextButton.setText("提交");
    }

    /**
     * A code was sent to the new phone.
     */
    @Override
    public void onNewPhoneSmsSent(String newPhone, String passToken) {
        codeTimer.start();
    }

    /**
     * The phone is changed; the session takes the new one.
     */
    @Override
    public void onUserNameEdited() {
        getRequestManager().setUserName(telephoneEdit.getText().toString().trim());
        showToast("修改成功");
        finish();
    }
}
