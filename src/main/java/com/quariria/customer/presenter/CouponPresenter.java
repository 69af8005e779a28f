/*
 * Loads pages of coupons for the CouponView, either the user's own coupons or the ones usable for
 * a given order. Both methods return if no view is attached. If NetworkUtil.getNetworkType returns
 * 0 they show a toast and stop. Otherwise they POST through a ModelFactory model. Each success
 * goes to its own view hook together with pageNum. Failures become toasts, and the error code
 * token_invalid calls onLoginExpired.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.CouponView;

import org.json.JSONObject;

public class CouponPresenter extends BasePresenter<CouponView> {
    /**
     * Loads one page of the user's coupons. The result goes to onUserCouponsLoaded together with
     * pageNum.
     */
    public void loadUserCoupons(int pageNum, int numPerPage) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // Only the paging values are sent. Nothing about the user or school is added here.
        ModelFactory.create("com.quariria.customer.model.GetUserCouponListModel")
                .addBodyParameter("pageNum", pageNum + "")
                .addBodyParameter("numPerPage", numPerPage + "")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        // Ends the refresh, then the load-more, once the request has ended. No
                        // loading indicator is shown.
                        getView().onRefreshFinished();
                        getView().onLoadMoreFinished();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        getView().onUserCouponsLoaded(data, pageNum);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        getView().showToast(errorMsg);
                    }

                    @Override
                    public void onError(String errcode, String errmsg) {
                        // Only this exact code ends the session. Every other code shows its
                        // message.
                        if (errcode.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(errmsg);
                        }
                    }
                });
    }

    /**
     * Lists the coupons usable for one order. rentCarBrandFlag goes out under the name carType.
     * orderAmount is turned into text by double-to-string concatenation, so 25 becomes "25.0".
     * schoolId is passed in here rather than read from the session, unlike
     * ActivityCouponPresenter.
     */
    public void loadCouponsByOrder(int pageNum, int numPerPage, double orderAmount, int schoolId, int rentCarBrandFlag) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        ModelFactory.create("com.quariria.customer.model.GetCouponListByOrderModel")
                .addBodyParameter("pageNum", pageNum + "")
                .addBodyParameter("numPerPage", numPerPage + "")
                .addBodyParameter("orderAmount", orderAmount + "")
                .addBodyParameter("schoolId", schoolId + "")
                .addBodyParameter("carType", rentCarBrandFlag + "")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        // The same two view hooks as loadUserCoupons, so both list states are
                        // ended whichever list made the request.
                        getView().onRefreshFinished();
                        getView().onLoadMoreFinished();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        // Order coupons have their own view hook, separate from
                        // onUserCouponsLoaded, but they get pageNum back in the same way.
                        getView().onOrderCouponsLoaded(data, pageNum);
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
