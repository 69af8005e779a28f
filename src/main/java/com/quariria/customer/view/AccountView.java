package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * 用途：我的界面View
 */
public interface AccountView extends BaseView{
    /**
     * 注册（或登录）成功
     * @param result 结果
     */
    void onRegistered(JSONObject result);
    /**
     * The code was sent; sendType 0 is a text message, 1 a voice call.
     */
    void onSmsCodeSent(int sendType);
}
