/*
 * Drives the phone sign-in screen. It checks the input and the connection, sends the SMS-code
 * request and the register-or-login request through models created by class name, and passes the
 * results back to the AccountView. Both methods run the same steps in order: stop if no view is
 * attached, refuse when the network type is 0, validate the input, show loading, then post.
 * Loading is hidden in onStart, and both errors and failures appear as toasts carrying the message
 * they supply.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.AccountView;
import com.igexin.sdk.PushManager;

import org.json.JSONObject;

public class AccountPresenter extends BasePresenter<AccountView> {

    /**
     * 发送手机验证码
     * @param phone
     * @param sendType
     */
    public void sendSmsCode(final String phone, final int sendType) {
        // Every later step calls getView(), so nothing runs unless a view is attached.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // Only the length is checked, not the characters: a 10- or 12-character string is
        // rejected, and any 11-character string passes.
        if (phone.length() != 11) {
            getView().showToast("手机号错误");
            return;
        }
        // Only 0 and 1 are accepted, and the same value is echoed to onSmsCodeSent so the view
        // knows which kind of code went out.
        if (sendType != 0 && sendType != 1) {
            getView().showToast("参数错误");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.SendSmsCodeModel")
                .addBodyParameter("phone", phone)
                .addBodyParameter("smsType", "P_SMS_002")
                .addBodyParameter("sendType", sendType + "")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        // Loading is dismissed as soon as the request starts, so the later
                        // callbacks do not hide it again.
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        getView().showToast(message);
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        getView().showToast("发送成功");
                        getView().onSmsCodeSent(sendType);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }

    /**
     * 注册或者登录
     * @param userName
     * @param smsCode
     */
    public void register(String userName, String smsCode) {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // Uses the same 11-character rule as sendSmsCode; the SMS code itself is sent without any
        // check.
        if (userName.length() != 11) {
            getView().showToast("手机号错误");
            return;
        }

        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.RegisterModel")
                .addBodyParameter("userName", userName)
                .addBodyParameter("smsCode", smsCode)
                .addBodyParameter("loginType","2")
                .addBodyParameter("pushCid", PushManager.getInstance().getClientid(getView().getContext()))
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        getView().showToast(message);
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        // The whole response object goes to the view, and no fields are read here.
                        getView().onRegistered(obj);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }
}
