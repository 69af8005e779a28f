/*
 * Handles SMS-code login and device registration for the LoginView. sendLoginSmsCode and login run
 * checks in order before any request: view attached, a network type other than 0, then field
 * lengths and allowed values. Each failed check shows a toast and stops. They then show a loading
 * indicator and POST through ModelFactory. Errors from these two always become toasts and never
 * call onLoginExpired. registerApp is fire-and-forget.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.config.App;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.DeviceUtil;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.LoginView;
import com.igexin.sdk.PushManager;

import org.json.JSONObject;

public class LoginPresenter extends BasePresenter<LoginView> {

    /**
     * phone must be exactly 11 characters and sendType must be 0 or 1. For example, a 10-character
     * phone is rejected with a toast before any request.
     */
    public void sendLoginSmsCode(final String phone, final int sendType) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // Only the length is checked, not the content.
        if (phone.length() != 11) {
            getView().showToast("手机号错误");
            return;
        }
        if (sendType != 0 && sendType != 1) {
            getView().showToast("参数错误");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.SendSmsCodeModel")
            .addBodyParameter("phone", phone)
            .addBodyParameter("smsType", "P_SMS_001")
            .addBodyParameter("sendType", sendType + "")
            .requestPost(new RequestCallback<JSONObject>() {
                @Override
                public void onStart() {
                    getView().hideLoading();
                }

                @Override
                public void onSuccess(JSONObject data) {
                    getView().showToast("发送成功");
                    // sendType is handed back so the view knows which kind of code went out.
                    getView().onSmsCodeSent(sendType);
                }

                @Override
                public void onFailure(String errorMsg) {
                    getView().showToast(errorMsg);
                }

                @Override
                public void onError(String errcode, String errmsg) {
                    // Every error code, token_invalid included, only shows its message here.
                    getView().showToast(errmsg);
                }
            });
    }

    /**
     * userName is checked by the same 11-character rule as the phone number, and smsCode must be
     * exactly 4 characters. For example, a 6-character code is rejected with a toast before the
     * request.
     */
    public void login(final String userName, String smsCode) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        if (userName.length() != 11) {
            getView().showToast("手机号错误");
            return;
        }
        if (smsCode.length() != 4) {
            getView().showToast("验证码错误");
            return;
        }
        getView().showLoading();
        // loginType is fixed at "2". The push client id is read from PushManager for the view's
        // context and sent with the credentials.
        ModelFactory.create("com.quariria.customer.model.LoginModel")
            .addBodyParameter("userName", userName)
            .addBodyParameter("smsCode", smsCode)
            .addBodyParameter("loginType", "2")
            .addBodyParameter("pushCid", PushManager.getInstance().getClientid(getView().getContext())) // 个推cid
            .requestPost(new RequestCallback<JSONObject>() {
                @Override
                public void onStart() {
                    getView().hideLoading();
                }

                @Override
                public void onSuccess(JSONObject data) {
                    // The full response goes to onLoggedIn. This presenter stores nothing from it.
                    getView().onLoggedIn(data);
                }

                @Override
                public void onFailure(String errorMsg) {
                    getView().showToast(errorMsg);
                }

                @Override
                public void onError(String errcode, String errmsg) {
                    getView().showToast(errmsg);
                }
            });
    }

    /**
     * Registers this install without a network check or loading indicator, and all four callbacks
     * are empty, so the result never reaches the view. deviceId is the current time in
     * milliseconds, so each call sends a different value. userName is read from the session at
     * call time.
     */
    public void registerApp() {
        if (!isViewAttached()) {
            return;
        }
        ModelFactory.create("com.quariria.customer.model.RegistAppModel")
            .addBodyParameter("deviceId", System.currentTimeMillis() + "")
            .addBodyParameter("deviceName", DeviceUtil.getDeviceModel())
            .addBodyParameter("sysType", "2")
            .addBodyParameter("sysVer", DeviceUtil.getOsVersion())
            .addBodyParameter("appId", "8001")
            .addBodyParameter("appVer", DeviceUtil.getAppVersionName(getView().getContext()))
            .addBodyParameter("userName", App.getInstance().getUserSession().getUserName())
            .requestPost(new RequestCallback<JSONObject>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(JSONObject data) {
                }

                @Override
                public void onFailure(String errorMsg) {
                }

                @Override
                public void onError(String errcode, String errmsg) {
                }
            });
    }
}
