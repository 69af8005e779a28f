package com.quariria.customer.view;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用途：行程详情的View
 */

public interface RentOrderDetailView extends BaseView {
    /**
     * 返回退款原因列表
     * @param jsonArray 数组
     */
    void onRefundCausesLoaded(JSONArray jsonArray);
    /**
     * 处理单个订单
     * @param jsonObject json
     */
    void onRentOrderLoaded(JSONObject jsonObject);
}
