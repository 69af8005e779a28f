package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * Callbacks for the activity coupon list and for receiving one of its coupons.
 */
public interface ActivityCouponView extends BaseView{
    /**
     * 返回一页活动券
     * @param jsonObject 对象
     * @param pageNum 页码
     */
    void onActivityCouponsLoaded(JSONObject jsonObject, int pageNum);

    /**
     * 领取券成功
     * @param position 券在列表中的位置
     */
    void onCouponReceived(int position, JSONObject coupon);

    /**
     * 下拉刷新结束
     */
    void onRefreshFinished();
    /**
     * 加载更多结束
     */
    void onLoadMoreFinished();
}
