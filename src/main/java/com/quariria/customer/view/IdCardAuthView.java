package com.quariria.customer.view;

import org.json.JSONObject;

public interface IdCardAuthView extends BaseView{
    /**
     * @param jsonObject jsonObject
     */
    void onFeedbackResult(JSONObject jsonObject, String msg);
    /**
     * Cancel hook with a numbered name, so it is a different method from onCancel.
     */
    void onRealAuthApplied();
}
