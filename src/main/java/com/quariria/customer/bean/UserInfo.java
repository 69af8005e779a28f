/*
 * Holds the signed-in user: the id and login token passed in, plus profile and account fields
 * parsed from the user JSON. The constructor and updateFromJson fill the fields from the same JSON
 * keys. updateFromJson also replaces the kept JSON and writes it to preferences under "user", and
 * both fetch methods call it when the user-info request succeeds. setUserId, setLoginToken and
 * setUserName also write to preferences, while the other setters change only the in-memory field.
 * A successful parse in the constructor may also start an avatar download to a fixed file under
 * the app's image directory.
 */
package com.quariria.customer.bean;

import android.content.Intent;
import android.text.TextUtils;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.config.App;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.FileUtil;
import com.quariria.customer.util.LogUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class UserInfo {

    private String userId;
    private String loginToken;
    private String userName;
    private String realName;
    private String headIco;
    private String unfinishedOrderNum;
    private String alipayLogonId;
    private String alipayMiniUserId;

    private int schoolId;
    private int creditScore;
    private int creditStatus;
    private int authStatus;
    private int depositFreeStatus;

    private double depositAccount;
    private double freeAccount;
    private double balanceAccount;

    /**
     * Blocks a second concurrent download; it is set just before the request starts and cleared in
     * onFinished, whatever the outcome.
     */
    private boolean downloadingHeadIco = false;
    /**
     * Last user JSON received; null when the constructor got empty or unparsable text and nothing
     * has set it since. toString prints it ("null" in that case), and updateFromJson and
     * setUserName save it under "user".
     */
    private JSONObject userJson;

    /**
     * userId and loginToken are kept as given even when the JSON is missing. Empty or null text,
     * or text that fails to parse, leaves every profile field at its Java default (null strings,
     * zero numbers) and starts no download. Absent keys in valid JSON give empty strings and
     * zeros, except the double accounts, which become NaN.
     */
    public UserInfo(String userJsonText, String loginToken, String userId) {

        this.userId = userId;
        this.loginToken = loginToken;

        if(!TextUtils.isEmpty(userJsonText)) {
            try {
                userJson = new JSONObject(userJsonText);

                userName = userJson.optString("userName", "");
                schoolId = userJson.optInt("schoolId", 0);
                creditScore = userJson.optInt("creditScore", 0);
                creditStatus = userJson.optInt("creditStatus", 0);
                authStatus = userJson.optInt("authStatus",0);
                depositFreeStatus = userJson.optInt("depositFreeStatus",0);
                unfinishedOrderNum = userJson.optString("unfinishedOrderNum");
                realName = userJson.optString("realName");
                alipayLogonId = userJson.optString("alipayLogonId");
                headIco = userJson.optString("headIco");
                depositAccount = userJson.optDouble("depositAccount");
                freeAccount = userJson.optDouble("freeAccount");
                alipayMiniUserId = userJson.optString("alipayMiniUserId");
                balanceAccount = userJson.optDouble("balanceAccount");

                // Runs after headIco is set, because downloadHeadIco returns at once while headIco
                // is empty.
                downloadHeadIco();
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

    }


    @Override
    public String toString() {
        return String.valueOf(userJson);
    }

    public void fetchUserInfo() {
        // The model is created from its class name. Only success is handled, so failures and
        // errors leave the current fields unchanged.
        ModelFactory.create("com.quariria.customer.model.GetUserInfoModel").requestPost(new RequestCallback<JSONObject>(){

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                updateFromJson(jsonObject);
            }

            @Override
            public void onFailure(String response) {

            }

            @Override
            public void onError(String type, String message) {

            }
        });
    }
    /**
     * Same request as fetchUserInfo. When broadcast is true, a successful update is followed by an
     * UPDATE_USER broadcast whose msg extra UserBroadcastReceiver logs. No broadcast is sent on
     * failure.
     */
    public void fetchUserInfoAndBroadcast(final boolean broadcast) {
        ModelFactory.create("com.quariria.customer.model.GetUserInfoModel").requestPost(new RequestCallback<JSONObject>(){

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                updateFromJson(jsonObject);
                if(broadcast) {
                    Intent intent = new Intent("UPDATE_USER");
                    intent.putExtra("msg", "收到个推更新用户信息");
                    App.getInstance().sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(String response) {

            }

            @Override
            public void onError(String type, String message) {

            }
        });
    }
    /**
     * Sets every profile field the constructor reads, from the same keys, but leaves userId and
     * loginToken alone and does not start the avatar download, so a new headIco URL is only
     * recorded. A null json throws NullPointerException before anything is written to preferences.
     */
    public void updateFromJson(JSONObject json) {
        userJson = json;
        userName = json.optString("userName");
        schoolId = json.optInt("schoolId");
        creditScore = json.optInt("creditScore");
        creditStatus = json.optInt("creditStatus");
        authStatus = json.optInt("authStatus");
        depositFreeStatus = json.optInt("depositFreeStatus");
        unfinishedOrderNum = json.optString("unfinishedOrderNum");
        realName = json.optString("realName");
        alipayLogonId = json.optString("alipayLogonId");
        headIco = json.optString("headIco");
        depositAccount = json.optDouble("depositAccount");
        freeAccount = json.optDouble("freeAccount");
        alipayMiniUserId = json.optString("alipayMiniUserId");
        balanceAccount = json.optDouble("balanceAccount");

        App.getInstance().getPreferencesEditor().putString("user", json.toString());
        App.getInstance().getPreferencesEditor().apply();
    }

    /**
     * Depends only on the token: a null or empty token means logged out even when a userId is set.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(loginToken);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        App.getInstance().getPreferencesEditor().putString("userId", userId);
        App.getInstance().getPreferencesEditor().apply();
    }

    public String getUserId() {
        return userId;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
        App.getInstance().getPreferencesEditor().putString("loginToken", loginToken);
        App.getInstance().getPreferencesEditor().apply();
    }

    public String getLoginToken() {
        return loginToken;
    }




    /**
     * Unlike the other profile setters, this one also updates userJson, creating an object that
     * holds only userName if none was loaded, and saves the whole object under "user".
     */
    public void setUserName(String userName) {
        this.userName = userName;

        try {
            if(userJson == null) {
                userJson = new JSONObject();
            }
            userJson.put("userName", userName);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }

        App.getInstance().getPreferencesEditor().putString("user", userJson.toString());
        App.getInstance().getPreferencesEditor().apply();
    }



    public String getUserName() {
        return userName;
    }

    public int getSchoolId() {
        return schoolId;
    }

    /**
     * From here on the plain setters change only the field: userJson, toString and the saved
     * "user" entry keep the old value, and the next updateFromJson overwrites it.
     */
    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public int getCreditScore() {
        return creditScore;
    }

    public void setCreditScore(int creditScore) {
        this.creditScore = creditScore;
    }

    /**
     * 1 when the credit score is to be shown.
     */
    public int getCreditStatus() {
        return creditStatus;
    }

    /**
     * The serial number Getui's setTag reports its result under; each call gets a new one.
     */
    public String getPushSn() {
        return String.valueOf(System.currentTimeMillis());
    }

    public int getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(int authStatus) {
        this.authStatus = authStatus;
    }

    public int getDepositFreeStatus() {
        return depositFreeStatus;
    }

    public void setDepositFreeStatus(int depositFreeStatus) {
        this.depositFreeStatus = depositFreeStatus;
    }

    public String getUnfinishedOrderNum() {
        return unfinishedOrderNum;
    }

    public void setUnfinishedOrderNum(String unfinishedOrderNum) {
        this.unfinishedOrderNum = unfinishedOrderNum;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getAlipayLogonId() {
        return alipayLogonId;
    }

    public void setAlipayLogonId(String alipayLogonId) {
        this.alipayLogonId = alipayLogonId;
    }

    public String getHeadIco() {
        return headIco;
    }

    public void setHeadIco(String headIco) {
        this.headIco = headIco;
    }

    public double getDepositAccount() {
        return depositAccount;
    }

    public void setDepositAccount(int depositAccount) {
        this.depositAccount = depositAccount;
    }

    public double getFreeAccount() {
        return freeAccount;
    }

    public void setFreeAccount(int freeAccount) {
        this.freeAccount = freeAccount;
    }

    public String getAlipayMiniUserId() {
        return alipayMiniUserId;
    }

    public void setAlipayMiniUserId(String alipayMiniUserId) {
        this.alipayMiniUserId = alipayMiniUserId;
    }

    public double getBalanceAccount() {
        return balanceAccount;
    }

    public void setBalanceAccount(int balanceAccount) {
        this.balanceAccount = balanceAccount;
    }

    // Downloads the avatar once to local storage unless it is already present or in progress
    public void downloadHeadIco() {
        // The target path is built before the checks and does not depend on the URL, so while
        // headIco.jpg exists a changed headIco is not fetched by this method.
        final String headIcoPath = FileUtil.getExternalDirectory(App.getInstance(), "image") + "/headIco.jpg";
        if(TextUtils.isEmpty(headIco)) {
            return;
        }
        if(downloadingHeadIco) {
            return;
        }
        File file = new File(headIcoPath);
        if(file.exists()) {
            return;
        }

        downloadingHeadIco = true;
        RequestParams rp = new RequestParams(headIco);
        // Lets xUtils continue a partly downloaded file rather than starting over, and saves the
        // body straight to the target path.
        rp.setAutoResume(true);
        rp.setSaveFilePath(headIcoPath);
        x.http().get(rp, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
                LogUtil.log("下载头像", "等待下载");
            }

            @Override
            public void onStarted() {
                LogUtil.log("下载头像", "开始下载");
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Integer percentage, truncated: 300 of 1200 bytes gives 30000 / 1200 = 25, and 1
                // of 3 gives 33.
                LogUtil.log("下载头像", "正在下载" + ((int)(current*100/total)) + "%");
            }

            @Override
            public void onSuccess(File file) {
                LogUtil.log("下载头像", "下载成功");
                // Records under "headIco" in preferences which URL the stored file came from.
                App.getInstance().getPreferencesEditor().putString("headIco", headIco);
                App.getInstance().getPreferencesEditor().apply();
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                ThrowableExtension.printStackTrace(throwable);
                LogUtil.log("下载头像", "下载失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                LogUtil.log("下载apk", "下载取消");
            }

            @Override
            public void onFinished() {
                LogUtil.log("下载头像", "下载完成");
                // Cleared here, rather than in onSuccess or onError, so that every outcome,
                // cancellation included, allows a later attempt.
                downloadingHeadIco = false;
            }
        });

    }
}
