package com.quariria.customer.view;

import org.json.JSONObject;

public interface AdvertView2 extends BaseView{
    /**
     * @param jsonObject jsonObject
     */
    void onSettingsLoaded(JSONObject jsonObject);
    /**
     * Carries no data and only signals that saving finished.
     */
    void onSettingsSaved();
}
