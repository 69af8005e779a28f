package com.quariria.customer.view;

/**
 * 用途：充值界面
 */
public interface RechargeAccountView extends BaseView{
    /**
     * 请求充值数据
     */
    void onMessageReceived(String result);
}
