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
    void onStatusLoaded(JSONObject result);
    /**
     * Takes only the status number, unlike onStatusLoaded, which receives the whole JSON result.
     */
    void onStatusChanged(int status);
}
