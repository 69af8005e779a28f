package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * 用途：用券
 */
public interface CouponView extends BaseView{
    /**
     * 鸳鸯券
     * @param jsonObject jsonObject
     */
    void onItemSelected(JSONObject jsonObject,int position);
    /**
     * Same arguments as onItemSelected: the item's JSON and its list position.
     */
    void onItemChanged(JSONObject jsonObject,int position);
    void onRetry();
    /**
     * Cancel hook with a numbered name, so it is a different method from onCancel.
     */
    void onCancel2();
}
