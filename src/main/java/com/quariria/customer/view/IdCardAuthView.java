package com.quariria.customer.view;

import org.json.JSONObject;

public interface IdCardAuthView extends BaseView{
    /**
     * @param jsonObject jsonObject
     * @param slot which photo slot, "1" the card and "2" the person
     */
    void onIdCardUploaded(JSONObject jsonObject, String slot);
    /**
     * The real-name application was accepted.
     */
    void onRealAuthApplied();
}
