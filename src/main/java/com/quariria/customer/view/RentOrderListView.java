package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * 用途：行程
 */
public interface RentOrderListView extends BaseView{
    /**
     * 确认还车
     */
    void onReturnResult(JSONObject result, int position);
    /**
     * 请求车辆数据
     */
    void onRetry();
    /**
     * 按返回键退出
     */
    void onCancel();
}
