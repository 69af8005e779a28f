package com.quariria.customer.view;

/**
 * 用途：服务电话的View
 */
public interface ServerPhoneView extends BaseView{
    /**
     * tip返回服务电话
     * @param result 返回的值
     */
    void onServicePhoneLoaded(String phone);
}
