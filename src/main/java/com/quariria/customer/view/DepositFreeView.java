package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * 用途：押金免优惠View
 */
public interface DepositFreeView extends BaseView{
    /**
     * code返回详情内容
     * @param result 结果
     */
    void onDetailLoaded(JSONObject result);
    /**
     * Cancel hook with a numbered name, so it is a different method from onCancel.
     */
    void onSubmitSuccess();
}
