/*
 * Loads one page of the user's rental orders for a list view with pull-to-refresh and load-more.
 * It shows no loading dialog. Instead, it ends both list indicators when the request starts and
 * passes the page number back with the result, so the view can tell which page it received.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.RentOrderListView;

import org.json.JSONObject;

public class RentOrderListPresenter extends BasePresenter<RentOrderListView> {
    /**
     * 获取订单列表
     * @param pageNum
     * @param numPerPage
     */
    public void loadRentOrders(final int pageNum, final int numPerPage) {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        ModelFactory.create("com.quariria.customer.model.GetRentOrderListModel")
                .addBodyParameter("pageNum", pageNum + "")
                .addBodyParameter("numPerPage", numPerPage + "")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        // Both indicators are ended whichever gesture started the load, since only
                        // one of them is active at a time.
                        getView().onRefreshFinished();
                        getView().onLoadMoreFinished();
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
                        getView().onRentOrdersLoaded(obj, pageNum);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });

    }
}
