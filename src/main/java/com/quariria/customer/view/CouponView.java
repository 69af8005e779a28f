package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * 用途：用券
 */
public interface CouponView extends BaseView{
    /**
     * 返回一页用户的券
     * @param jsonObject jsonObject
     */
    void onUserCouponsLoaded(JSONObject jsonObject,int pageNum);
    /**
     * One page of the coupons usable for an order, with the same arguments as onUserCouponsLoaded.
     */
    void onOrderCouponsLoaded(JSONObject jsonObject,int pageNum);
    void onRefreshFinished();
    /**
     * Pull-to-refresh and load-more end here.
     */
    void onLoadMoreFinished();
}
