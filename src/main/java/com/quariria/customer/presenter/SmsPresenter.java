/*
 * Runs the steps for changing the user name to a new phone number, and passes values forward
 * through SmsView hooks. sendSmsCode requests a code, and verifySmsCode checks it and hands the
 * server's passToken to onSmsCodeVerified. sendSmsForEditUserName then sends a code to the new
 * phone using that token, and editUserName submits the new phone with its code. Each method
 * returns if no view is attached. If NetworkUtil.getNetworkType returns 0 it shows a toast and
 * stops. Otherwise it shows loading before the POST and hides it in onStart. token_invalid calls
 * onLoginExpired, and other errors become toasts.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.SmsView;

import org.json.JSONObject;

public class SmsPresenter extends BasePresenter<SmsView> {

    /**
     * No phone number is passed and sendType is fixed at "0", unlike
     * LoginPresenter.sendLoginSmsCode, which takes both from the caller.
     */
    public void sendSmsCode() {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.SendSmsCodeByUserModel")
                .addBodyParameter("sendType", "0")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        // Runs once the request has ended, after the outcome callback.
                        getView().hideLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        // onSmsCodeSent is the view's hook for a code that was sent successfully.
                        getView().onSmsCodeSent();
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        getView().showToast(errorMsg);
                    }

                    @Override
                    public void onError(String errcode, String errmsg) {
                        if (errcode.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(errmsg);
                        }
                    }
                });
    }

    /**
     * phone is not sent to the server. Only smsCode goes out, and phone is returned to the view
     * together with the passToken.
     */
    public void verifySmsCode(String phone, String smsCode) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.VerifySmsCodeByUserModel")
                .addBodyParameter("smsCode", smsCode)
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        // optString returns a non-null string even when passToken is absent, so
                        // the view always receives a String.
                        getView().onSmsCodeVerified(phone, data.optString("passToken"));
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        getView().showToast(errorMsg);
                    }

                    @Override
                    public void onError(String errcode, String errmsg) {
                        if (errcode.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(errmsg);
                        }
                    }
                });
    }

    /**
     * passToken is the value verifySmsCode handed to onSmsCodeVerified. Both arguments go to the
     * server and come back unchanged through onNewPhoneSmsSent, so the next step has them.
     */
    public void sendSmsForEditUserName(final String newPhone, final String passToken) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.SendSmsByEditUserNameModel")
                .addBodyParameter("newPhone", newPhone)
                .addBodyParameter("passToken", passToken)
                .addBodyParameter("sendType", "0")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        getView().onNewPhoneSmsSent(newPhone, passToken);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        getView().showToast(errorMsg);
                    }

                    @Override
                    public void onError(String errcode, String errmsg) {
                        if (errcode.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(errmsg);
                        }
                    }
                });
    }

    /**
     * Final step of the flow. Success calls onUserNameEdited with no response data.
     */
    public void editUserName(String newPhone, String smsCode) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        // passToken is not sent in this step, only the new phone and the code it received.
        ModelFactory.create("com.quariria.customer.model.EditUserNameModel")
                .addBodyParameter("newPhone", newPhone)
                .addBodyParameter("smsCode", smsCode)
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        // The response data is ignored.
                        getView().onUserNameEdited();
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        getView().showToast(errorMsg);
                    }

                    @Override
                    public void onError(String errcode, String errmsg) {
                        if (errcode.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(errmsg);
                        }
                    }
                });
    }
}
