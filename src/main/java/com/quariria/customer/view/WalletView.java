package com.quariria.customer.view;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用途：钱包
 */
public interface WalletView extends BaseView{
    /**
     * The recharge cards arrive as an array; the user, deposit, deposit-free and real-name
     * info each as one JSONObject.
     */
    void onRechargeCardsLoaded(JSONArray result);
    void onUserInfoLoaded(JSONObject result);
    void onDepositLoaded(JSONObject result);
    void onDepositFreeInfoLoaded(JSONObject result);
    void onUserRealInfoLoaded(JSONObject result);
    void onDepositRefunded();
}
