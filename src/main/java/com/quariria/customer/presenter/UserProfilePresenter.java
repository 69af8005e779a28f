/*
 * Handles the profile screen's account actions: uploading an avatar image, saving a new head icon
 * value, logging out and fetching Alipay binding info. Each method checks for an attached view and
 * a network before posting through a model chosen by class name, and loading is hidden as soon as
 * the request starts. Three methods send the token_invalid error code to onLoginExpired and show
 * other errors as toasts. logout differs: it ends the login when the request starts and ignores
 * the outcome.
 */
package com.quariria.customer.presenter;

import java.io.File;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.UploadView;

import org.json.JSONObject;

public class UserProfilePresenter extends BasePresenter<UploadView> {

    /**
     * 上传用户头像
     * @param filePath
     */
    public void uploadAvatar(String filePath) {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // Uses a custom loading text for the upload instead of the default.
        getView().showLoading("上传图片中");
        ModelFactory.create("com.quariria.customer.model.UploadFileModel")
                .addFile("uploadFile", new File(filePath))
                .addBodyParameter("uploadType", "USER_FILE")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        // The full upload response goes to the view, and any path it holds is not
                        // extracted here.
                        getView().onAvatarUploaded(obj);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }

    /**
     * 更新头像
     * @param headIcon
     */
    public void updateHeadIcon(String headIcon) {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading("修改中");
        ModelFactory.create("com.quariria.customer.model.UpdateUserInfoModel")
                .addBodyParameter("editType", "headIco")
                .addBodyParameter("editValue", headIcon)
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        // The view is told first; the success toast follows.
                        getView().onHeadIconUpdated();
                        getView().showToast("修改成功");
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }

    /**
     * 退出登录
     */
    public void logout() {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading("正在退出");
        ModelFactory.create("com.quariria.customer.model.LogoutModel")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        // Logout counts as done once the request starts: loading is hidden and
                        // onLoginExpired runs before any server reply arrives.
                        getView().hideLoading();
                        getView().onLoginExpired();
                    }

                    // These callbacks are empty, so errors and failures during logout produce
                    // nothing on screen.
                    @Override
                    public void onError(String code, String message) {

                    }

                    @Override
                    public void onSuccess(JSONObject obj) {

                    }

                    @Override
                    public void onFailure(String message) {

                    }
                });

    }

    /**
     * 绑定支付宝信息
     */
    public void boundAlipay() {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.BoundAlipayModel")
                .requestPost(new RequestCallback<String>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        // token_invalid goes to onLoginExpired; any other code shows the server
                        // message.
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(String info) {
                        getView().onAlipayBindInfoLoaded(info);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }

}
