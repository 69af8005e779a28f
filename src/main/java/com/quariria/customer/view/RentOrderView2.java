package com.quariria.customer.view;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用途：租车界面的View
 */

public interface RentOrderView2 extends BaseView {
    /**
     * 返回正在进行的订单
     * @param jsonArray 数组
     */
    void onRidesLoaded(JSONArray jsonArray);
    /**
     * 处理单个订单
     * @param jsonObject json
     */
    void onRideLoaded(JSONObject jsonObject);
}
