package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * 用途：Splash页面
 */
public interface AppUpdateView extends BaseView{
    /**
     * The result is delivered as a JSONObject for the implementer to read.
     */
    void onAppVersionLoaded(JSONObject result);
}
