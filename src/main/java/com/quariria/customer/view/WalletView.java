package com.quariria.customer.view;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用途：地图
 */
public interface WalletView extends BaseView{
    /**
     * The route arrives as an array, while location and marker add, update and remove each receive
     * one JSONObject.
     */
    void onRouteLoaded(JSONArray result);
    void onLocationLoaded(JSONObject result);
    void onMarkerAdded(JSONObject result);
    void onMarkerUpdated(JSONObject result);
    void onMarkerRemoved(JSONObject result);
    void onRefresh();
}
