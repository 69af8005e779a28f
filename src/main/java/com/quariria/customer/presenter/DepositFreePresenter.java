/*
 * Uploads an ID card image and submits a deposit-free application, and reports the results to the
 * DepositFreeView. Both methods return if no view is attached. If NetworkUtil.getNetworkType
 * returns 0 they show a toast and stop. Otherwise they show a loading indicator and POST through
 * ModelFactory, and onStart hides the indicator again. Errors follow the shared pattern:
 * token_invalid calls onLoginExpired, and any other code or failure shows a toast.
 */
package com.quariria.customer.presenter;

import java.io.File;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.DepositFreeView;

import org.json.JSONObject;

public class DepositFreePresenter extends BasePresenter<DepositFreeView> {
    /**
     * Uploads an ID card image with uploadType IDCARD_FILE. The response object goes to
     * onIdCardUploaded.
     */
    public void uploadIdCard(String filePath) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // The upload message is shown through showLoading before the request.
        getView().showLoading("上传图片中");
        // The image travels as the multipart part uploadFile. uploadType IDCARD_FILE tells the
        // server what the image is. The same UploadFileModel handles RentOrderPresenter's
        // PROOF_FILE uploads.
        ModelFactory.create("com.quariria.customer.model.UploadFileModel")
                .addFile("uploadFile", new File(filePath))
                .addBodyParameter("uploadType", "IDCARD_FILE")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        // The whole upload response goes to the view. Nothing from it is kept
                        // here.
                        getView().onIdCardUploaded(data);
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
     * All four values are sent as the given strings. proofPicPath is only a text field: no file is
     * attached in this request, unlike uploadIdCard.
     */
    public void applyDepositFree(String schoolId, String major, String entranceTime, String proofPicPath) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // Plain showLoading with no message, unlike the upload.
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.ApplyDepositFreeModel")
                .addBodyParameter("schoolId", schoolId)
                .addBodyParameter("major", major)
                .addBodyParameter("entranceTime", entranceTime)
                .addBodyParameter("proofPicPath", proofPicPath)
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        // Success reports no response data.
                        getView().onSubmitSuccess();
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        getView().showToast(errorMsg);
                    }

                    @Override
                    public void onError(String errcode, String errmsg) {
                        // Only this exact code calls onLoginExpired. Every other code shows its
                        // message.
                        if (errcode.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(errmsg);
                        }
                    }
                });
    }
}
