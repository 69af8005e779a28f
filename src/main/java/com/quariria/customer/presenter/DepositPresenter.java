/*
 * Creates a deposit top-up order for the chosen payment type and passes the server's reply to
 * BondView.onDepositOrderCreated. The call is skipped when no view is attached, and stops with a
 * network toast when the network type reads 0. Loading is shown before the post and hidden in
 * onStart. token_invalid errors go to onLoginExpired; all other errors and failures are shown as
 * toasts.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.BondView;

public class DepositPresenter extends BasePresenter<BondView> {

    /**
     * 申请充值押金
     * @param payType 支付方式
     */
    public void createDepositOrder(String payType) {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.CreateDepositOrderModel")
                .addBodyParameter("payType", payType)
                .requestPost(new RequestCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        getView().onDepositOrderCreated(s);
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
