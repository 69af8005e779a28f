package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * Payment callbacks each carry an index, so the implementer can tell which payment started, failed
 * or returned.
 */
public interface AccountFlowView extends BaseView{
    /**
     * 阐述支付的结果
     * @param status status码
     * @param jsonObject 对象
     */
    void onPayResult(int status, JSONObject jsonObject, int index);
    /**
     * 开始支付
     */
    void onPayStarted(int index);
    /**
     * 支付失败
     */
    void onPayFailed(int index);
}
