/*
 * Sends the real name, ID number, school id and referrer as POST body parameters through the model
 * that ModelFactory builds from the AuthUserRealModel class name. Results go back through
 * IdCardVerifyView: success calls onRealAuthSubmitted, and a token_invalid error calls
 * onLoginExpired. Other errors and failures are shown as toasts.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.IdCardVerifyView;

import org.json.JSONObject;

public class IdCardVerifyPresenter extends BasePresenter<IdCardVerifyView> {

    /**
     * 提交实名认证信息
     *
     * @param realName
     * @param idNo
     * @param schoolId
     * @param referrerUserName
     */
    public void submitRealAuth(String realName, String idNo, String schoolId, String referrerUserName) {
        // Without an attached view, nothing is sent and nothing is shown.
        if (!isViewAttached()) return;
        // A network type of 0 counts as offline, and this check runs before the loading dialog
        // appears.
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.AuthUserRealModel")
                .addBodyParameter("realName", realName)
                .addBodyParameter("idNo", idNo)
                .addBodyParameter("schoolId", schoolId)
                .addBodyParameter("referrerUserName", referrerUserName)
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        // On the base screen, onLoginExpired clears the token and user id and
                        // opens the log-in screen over a cleared task.
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        // The JSON body is not read; the view is only told that the submission
                        // succeeded.
                        getView().onRealAuthSubmitted();
                    }

                    @Override
                    public void onFailure(String message) {
                        // Here the message is shown as it is, without the token check that onError
                        // makes.
                        getView().showToast(message);
                    }
                });


    }
}
