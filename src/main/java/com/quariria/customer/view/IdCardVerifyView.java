package com.quariria.customer.view;

/**
 * 用途：实名认证View
 */
public interface IdCardVerifyView extends BaseView{
    /**
     * 刷新
     */
    void onRefreshed();
}
