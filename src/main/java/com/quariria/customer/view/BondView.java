/*
 * Delivers the created deposit order's info as a plain string.
 */
package com.quariria.customer.view;

/**
 * 用途：押金缴纳接口
 */
public interface BondView extends BaseView{
    void onDepositOrderCreated(String orderInfo);
}
