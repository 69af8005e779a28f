package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * 用途：行程
 */
public interface RentOrderListView extends BaseView{
    /**
     * 返回一页订单
     */
    void onRentOrdersLoaded(JSONObject result, int pageNum);
    /**
     * 下拉刷新结束
     */
    void onRefreshFinished();
    /**
     * 加载更多结束
     */
    void onLoadMoreFinished();
}
