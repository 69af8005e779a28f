package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * Order callbacks; the result comes with a code alongside the JSON data.
 */
public interface RentOrderView extends BaseView{
    /**
     * 返回订单数据
     * @param code code码
     * @param data 数据
     */
    void onProgressResult(int code, JSONObject data);
    /**
     * Cancel hook with a numbered name, so it is a different method from onCancel.
     */
    void onSubmitSuccess();
}
