package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * The welcome screen's advert (type 1): shown when it comes complete, skipped otherwise.
 */
public interface WelcomeAdvertView extends BaseView{
    /**
     * @param jsonObject jsonObject
     */
    void onAdvertLoaded(JSONObject jsonObject);
    /**
     * No advert to show (or the request failed): startup carries on without one.
     */
    void onNoAdvert();
}
