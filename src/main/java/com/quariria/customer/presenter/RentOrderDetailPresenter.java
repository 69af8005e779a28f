/*
 * Loads one rental order and the list of refund reasons for the order-detail screen. Both requests
 * take the same path. Each returns early when no view is attached, and shows a toast instead when
 * NetworkUtil reports no network (type 0). Otherwise it shows the loading indicator and posts
 * through a model that ModelFactory creates by class name. The outcome then goes to the view:
 * token_invalid errors to onLoginExpired, other errors and failures to a toast, and data to the
 * view's matching loaded callback.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.RentOrderDetailView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RentOrderDetailPresenter extends BasePresenter<RentOrderDetailView> {

    /**
     * 查询用车订单
     * @param orderNum
     */
    public void queryRentOrder(String orderNum) {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        // ModelFactory gets the model's fully qualified class name as a string, so the string must
        // stay in step with that class's name and package.
        ModelFactory.create("com.quariria.customer.model.QueryRentOrderModel")
                .addBodyParameter("orderNum", orderNum)
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        // The indicator from showLoading is taken down here in onStart, not in
                        // onSuccess, onError or onFailure.
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        // Only the code token_invalid sends the user to log in again; any other
                        // code shows the server's message as a toast.
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        getView().onRentOrderLoaded(obj);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }

    /**
     * 获取退款原因列表
     */
    public void getRefundCauseList() {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        // No body parameters are added, so the reason list does not depend on the order being
        // viewed.
        ModelFactory.create("com.quariria.customer.model.GetRefundCauseListModel")
                .requestPost(new RequestCallback<JSONArray>() {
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
                    public void onSuccess(JSONArray arr) {
                        getView().onRefundCausesLoaded(arr);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }


}
