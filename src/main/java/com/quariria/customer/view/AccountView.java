package com.quariria.customer.view;

import org.json.JSONObject;

/**
 * 用途：我的界面View
 */
public interface AccountView extends BaseView{
    /**
     * 加载钱包存着的景象
     * @param result 结果
     */
    void onWalletLoaded(JSONObject result);
    /**
     * Reports only a status number, without the wallet JSON that onWalletLoaded gets.
     */
    void onWalletChanged(int status);
}
