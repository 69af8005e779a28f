/*
 * Handles identity verification: uploading the ID photos and submitting the verification
 * application. uploadIdCard posts a file with upload type IDCARD_FILE and hands the response back
 * with the slot it was given, so one view callback serves both photos. applyRealAuth posts the
 * applicant's details as plain body fields. Both check for an attached view and a network, show
 * loading that is hidden when the request starts, and send the token_invalid error code to
 * onLoginExpired, while other errors and failures become toasts.
 */
package com.quariria.customer.presenter;

import java.io.File;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.IdCardAuthView;

import org.json.JSONObject;

public class IdCardAuthPresenter extends BasePresenter<IdCardAuthView> {

    /**
     * 实名认证上传头像
     *
     * @param filePath
     * @param slot 第几张照片（"1"证件照，"2"本人照），随结果交回View
     */
    public void uploadIdCard(String filePath, final String slot) {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading("上传图片中");
        // The file is attached from the given path as is; its existence is not checked here.
        ModelFactory.create("com.quariria.customer.model.UploadFileModel")
                .addFile("uploadFile", new File(filePath))
                .addBodyParameter("uploadType", "IDCARD_FILE")
                .requestPost(new RequestCallback<JSONObject>() {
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
                    public void onSuccess(JSONObject obj) {
                        // slot is only passed through. Its value, "1" or "2" per the doc comment,
                        // is not checked here.
                        getView().onIdCardUploaded(obj, slot);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }

    /**
     * 申请实名认证
     *
     * @param realName
     * @param idNo
     * @param schoolId
     * @param referrerUserName
     */
    public void applyRealAuth(String realName, String idNo, String schoolId, String referrerUserName, String proofPicPath) {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // None of the five fields is validated here; each is handed to the model as given.
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.ApplyUserRealAuthModel")
                .addBodyParameter("realName", realName)
                .addBodyParameter("idNo", idNo)
                .addBodyParameter("schoolId", schoolId)
                .addBodyParameter("referrerUserName", referrerUserName)
                .addBodyParameter("proofPicPath", proofPicPath)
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
                        // The response body is ignored, and only the success signal reaches the
                        // view.
                        getView().onRealAuthApplied();
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }

}
