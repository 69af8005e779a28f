/*
 * Supports a refund request in two steps driven by the view. uploadProofFile sends one proof image
 * as a file and returns the server JSON with its index. applyRefundRentOrder then posts the order
 * number, the reason and the proof paths. Both skip when no view is attached, stop with a network
 * toast when the network type reads 0, show loading before posting and hide it in onStart.
 * token_invalid errors go to onLoginExpired; other errors and failures are shown as toasts.
 */
package com.quariria.customer.presenter;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.OrderView;

public class OrderPresenter extends BasePresenter<OrderView> {

    /**
     * 上传申请退款需要的佐证图片
     * @param index 第几张图片，随结果交回View
     * @param imgUrl 需要上传的图片路径
     */
    public void uploadProofFile(final int index, String imgUrl) {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading("上传图片中");
        // The file is built from imgUrl as a local path and posted together with the fixed
        // uploadType value PROOF_FILE.
        ModelFactory.create("com.quariria.customer.model.UploadFileModel")
                .addFile("uploadFile", new File(imgUrl))
                .addBodyParameter("uploadType", "PROOF_FILE")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject object) {
                              // index comes back unchanged, so the view can place each result in
                              // its slot while several uploads are outstanding.
                              getView().onProofUploaded(index, object);
                    }

                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String msg) {
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(msg);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        getView().showToast(msg);
                    }
                });
    }

    /**
     * 请求接口申请退款
     * @param orderNum 订单编号
     * @param reason 退款原因
     * @param proofPicPaths 相关证明文件
     */
    public void applyRefundRentOrder(String orderNum, String reason, String proofPicPaths) {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        // proofPicPaths is a single string sent under the singular field name proofPicPath;
        // combining several uploaded paths into it is left to the caller.
        ModelFactory.create("com.quariria.customer.model.ApplyRefundRentOrderModel").addBodyParameter("orderNum", orderNum)
                .addBodyParameter("reason", reason)
                .addBodyParameter("proofPicPath", proofPicPaths)
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // The reply body is not read; success only calls onRefundApplied.
                        getView().onRefundApplied();
                    }

                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String msg) {
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(msg);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        getView().showToast(msg);
                    }
                });
    }
}
