package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * Callbacks for activating a coupon, either by activation code or by coupon id.
 */
public interface ActivityCouponView extends BaseView{
    /**
     * 根据激活码成功回调
     * @param jsonObject 对象
     */
    void onSuccessByCode(JSONObject jsonObject, int code);

    /**
     * 根据id激活鸳鸯券
     * @param id 券id
     */
    void onSuccessById(int id, JSONObject jsonObject);

    /**
     * 重新登录
     */
    void onRetry();
    /**
     * 取消登录
     */
    void onCancel();
}
