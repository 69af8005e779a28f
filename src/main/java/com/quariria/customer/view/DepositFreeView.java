package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * 用途：押金免优惠View
 */
public interface DepositFreeView extends BaseView{
    /**
     * 证明图片已上传
     * @param result 结果
     */
    void onIdCardUploaded(JSONObject result);
    /**
     * The application was accepted.
     */
    void onSubmitSuccess();
}
