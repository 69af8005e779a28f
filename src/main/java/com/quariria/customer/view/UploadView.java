package com.quariria.customer.view;

import org.json.JSONObject;

public interface UploadView extends BaseView{
    /**
     * @param jsonObject jsonObject
     */
    void onAvatarUploaded(JSONObject jsonObject);
    /**
     * Receives the Alipay binding info as a bare string, to hand to the Alipay SDK.
     */
    void onAlipayBindInfoLoaded(String info);
    /**
     * The new avatar is saved on the server.
     */
    void onHeadIconUpdated();
}
