package com.quariria.customer.view;

/**
 * 用途：充值界面
 */
public interface RechargeAccountView extends BaseView{
    /**
     * 充值订单已生成，orderInfo为支付宝订单信息
     */
    void onRechargeOrderCreated(String orderInfo);
}
