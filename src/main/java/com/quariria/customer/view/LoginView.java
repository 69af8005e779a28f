package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * 用途：登录View定义
 */
public interface LoginView extends BaseView{
    /**
     *
     * @param result 结果
     */
    void onLoggedIn(JSONObject result);
    /**
     * The code was sent; sendType 0 is a text message, 1 a voice call.
     */
    void onSmsCodeSent(int sendType);
}
