/*
 * Fetches pages of activity coupons and claims one coupon for the user, and reports each outcome
 * to the attached ActivityCouponView. Both methods return at once if no view is attached. If
 * NetworkUtil.getNetworkType returns 0 they show a toast and stop. Otherwise they send a POST
 * through the ModelFactory model named by its class string. In the callbacks, success goes to a
 * view hook and a failure message to a toast. The error code token_invalid calls onLoginExpired,
 * and any other error code shows its message.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.config.App;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.ActivityCouponView;

import org.json.JSONObject;

public class ActivityCouponPresenter extends BasePresenter<ActivityCouponView> {

    /**
     * pageNum goes to the server as the page to fetch and is handed back unchanged to
     * onActivityCouponsLoaded with the response.
     */
    public void loadActivityCoupons(int pageNum, int numPerPage) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // The school is read from the current user session at call time, not passed in. Each
        // number is sent as a decimal string, so schoolId 12 goes out as "12".
        ModelFactory.create("com.quariria.customer.model.GetActivityCouponListModel")
                .addBodyParameter("schoolId", App.getInstance().getUserSession().getSchoolId() + "")
                .addBodyParameter("pageNum", pageNum + "")
                .addBodyParameter("numPerPage", numPerPage + "")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        // Both view hooks run in this order once the request has ended, after the
                        // result. No loading indicator is shown.
                        getView().onRefreshFinished();
                        getView().onLoadMoreFinished();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        getView().onActivityCouponsLoaded(data, pageNum);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        getView().showToast(errorMsg);
                    }

                    @Override
                    public void onError(String errcode, String errmsg) {
                        // errcode.equals runs on the code itself, so a null code would throw here.
                        // Only this exact string leads to onLoginExpired.
                        if (errcode.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(errmsg);
                        }
                    }
                });
    }

    /**
     * position is never sent to the server. It is carried through to onCouponReceived along with
     * the same coupon object, so the view learns which entry was claimed.
     */
    public void receiveActivityCoupon(int position, final JSONObject coupon) {
        if (!isViewAttached()) {
            return;
        }
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // Only the coupon's id field goes to the server.
        ModelFactory.create("com.quariria.customer.model.ReceiveActivityCouponModel")
                .addBodyParameter("couponId", coupon.optString("id"))
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        // These are the same two view hooks the list load calls, so claiming a
                        // coupon also ends the list's refresh and load-more states.
                        getView().onRefreshFinished();
                        getView().onLoadMoreFinished();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        getView().onCouponReceived(position, coupon);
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
