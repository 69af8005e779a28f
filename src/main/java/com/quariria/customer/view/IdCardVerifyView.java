package com.quariria.customer.view;

/**
 * 用途：实名认证View
 */
public interface IdCardVerifyView extends BaseView{
    /**
     * 实名认证信息已提交
     */
    void onRealAuthSubmitted();
}
