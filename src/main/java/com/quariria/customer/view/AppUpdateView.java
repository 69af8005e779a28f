/*
 * A single callback delivers the app version result as a JSONObject.
 */
package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * 用途：设置页面的版本检查
 */
public interface AppUpdateView extends BaseView{
    void onAppVersionLoaded(JSONObject result);
}
