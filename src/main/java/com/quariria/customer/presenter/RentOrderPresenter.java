/*
 * Uploads proof images and force-submits rental orders for the RentOrderView. Both methods return
 * if no view is attached. If NetworkUtil.getNetworkType returns 0 they show a toast and stop.
 * Otherwise they POST through ModelFactory, and hideLoading runs in onStart. Only the upload calls
 * showLoading first. Errors follow the shared pattern: token_invalid calls onLoginExpired, and
 * anything else shows a toast.
 */
package com.quariria.customer.presenter;

import java.io.File;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.RentOrderView;

import org.json.JSONObject;

public class RentOrderPresenter extends BasePresenter<RentOrderView> {
    /**
     * position is not sent to the server. It comes back with the upload response through
     * onProofUploaded, so the view learns which position the upload belongs to.
     */
    public void uploadProofFile(final int position, final String filePath) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // The upload message is shown through showLoading before the request starts.
        getView().showLoading("上传图片中");
        ModelFactory.create("com.quariria.customer.model.UploadFileModel")
                .addFile("uploadFile", new File(filePath))
                .addBodyParameter("uploadType", "PROOF_FILE")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        getView().onProofUploaded(position, data);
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
     * Sends both the car's and the user's coordinates. Each double is turned into text by string
     * concatenation, so 116.4 becomes "116.4". userCoordFlag goes as a decimal string. troubleDesc
     * and proofPicPath are sent as given, and proofPicPath is a text field, not an attached file.
     */
    public void forceSubmitRentOrder(String orderNum, double carLng, double carLat,
                                     double userLng, double userLat, int userCoordFlag,
                                     String troubleDesc, String proofPicPath) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // Unlike uploadProofFile, nothing is shown before the request goes out.
        ModelFactory.create("com.quariria.customer.model.ForcedSubmitRentOrderModel")
                .addBodyParameter("orderNum", orderNum)
                .addBodyParameter("carLng", carLng + "")
                .addBodyParameter("carLat", carLat + "")
                .addBodyParameter("userLng", userLng + "")
                .addBodyParameter("userLat", userLat + "")
                .addBodyParameter("userCoordFlag", userCoordFlag + "")
                .addBodyParameter("troubleDesc", troubleDesc)
                .addBodyParameter("proofPicPath", proofPicPath)
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        // Clears loading after the request. No showLoading precedes it in this
                        // method.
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
