package com.quariria.customer.view;

import org.json.JSONObject;

public interface UploadView extends BaseView{
    /**
     * @param jsonObject jsonObject
     */
    void onInviteLoaded(JSONObject jsonObject);
    /**
     * Receives the invite code as a bare string, apart from the JSON in onInviteLoaded.
     */
    void onInviteCodeChanged(String code);
    /**
     * Cancel hook with a numbered name, so it is a different method from onCancel.
     */
    void onHeadIconUpdated();
}
