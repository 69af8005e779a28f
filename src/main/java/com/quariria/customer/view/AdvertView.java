package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * 用途：优惠广告的View
 */
public interface AdvertView extends BaseView{
    /**
     * @param result 结果
     */
    void onAdvertLoaded(JSONObject result);
}
