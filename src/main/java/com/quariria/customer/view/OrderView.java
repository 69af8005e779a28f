package com.quariria.customer.view;

import org.json.JSONObject;

public interface OrderView extends BaseView{
    /**
     * 佐证图片已上传
     * @param index 第几张图片
     * @param jsonObject 结果
     */
    void onProofUploaded(int index, JSONObject jsonObject);

    /**
     * 退款申请已提交
     */
    void onRefundApplied();
}
