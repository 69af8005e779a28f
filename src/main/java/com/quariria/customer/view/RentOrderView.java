package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * Callbacks of the forced return: a proof photo uploaded, and the return submitted.
 */
public interface RentOrderView extends BaseView{
    /**
     * 佐证图片已上传
     * @param index 第几张图片
     * @param data 数据
     */
    void onProofUploaded(int index, JSONObject data);
    /**
     * The forced return was accepted.
     */
    void onSubmitSuccess();
}
