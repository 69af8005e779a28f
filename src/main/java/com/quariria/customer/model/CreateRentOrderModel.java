/*
 * Creates a rent order on the backend and returns the reply's "data" object through a
 * RequestCallback<JSONObject>. requestPost sends the request with xUtils, using the URL and token
 * header set in the constructor, and writes each successful HTTP body into the app preferences.
 * requestCache parses the most recently stored body the same way, without using the network.
 * Server errors arrive as onError(code, message), while an empty cache, network errors and
 * cancellation arrive as onFailure with a text.
 */
package com.quariria.customer.model;

import android.text.TextUtils;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.config.App;
import com.quariria.customer.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.x;

public class CreateRentOrderModel extends HttpModel<JSONObject> {
    private final String TAG;
    /**
     * Serves both as the preferences key and as the same string the constructor passes to setUrl.
     */
    private final String api;

    public CreateRentOrderModel() {
        TAG = getClass().getSimpleName();
        api = "https://app.example/ebike-trip/createRentOrder";
        setUrl("https://app.example/ebike-trip/createRentOrder");
        addHeader("X-APP-TOKEN",App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONObject> callback) {
        String result = App.getInstance().getPreferences().getString(api, "");
        // TextUtils.isEmpty treats both null and "" as empty, so a missing entry lands here.
        if (TextUtils.isEmpty(result)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject json = new JSONObject(result);
                if (json.optString("errorCode").equals("success")) {
                    // optJSONObject returns null when "data" is missing or is not an object, so
                    // onSuccess can receive null. Example: "data":"x" gives onSuccess(null).
                    callback.onSuccess(json.optJSONObject("data"));
                    LogUtil.log(TAG + "请求缓存成功", json.toString());
                } else {
                    // Example: {"errorCode":"NO_BIKE","errorMsg":"m"} calls
                    // onError("NO_BIKE","m").
                    callback.onError(json.optString("errorCode"), json.optString("errorMsg"));
                    LogUtil.log(TAG + "请求缓存失败", json.optString("errorCode") + "：" + json.optString("errorMsg"));
                }
            } catch (JSONException e) {
                // The code is left empty because the text could not be read, so there is no server
                // code to pass on.
                callback.onError("", "数据解析失败");
                LogUtil.log(TAG + "请求缓存错误", "数据解析失败：" + result);
            }
        }
        // Called whatever the branch, after the outcome callback.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        // The response is typed as String so the body can be stored as it is before parsing.
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Stored before the errorCode check, so the next requestCache replays this exact
                // reply, including failed ones.
                App.getInstance().getPreferencesEditor().putString(api, result);
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.optString("errorCode").equals("success")) {
                        callback.onSuccess(json.optJSONObject("data"));
                        LogUtil.log(TAG + "请求成功", json.toString());
                    } else {
                        callback.onError(json.optString("errorCode"), json.optString("errorMsg"));
                        LogUtil.log(TAG + "请求失败", json.optString("errorCode") + "：" + json.optString("errorMsg"));
                    }
                } catch (JSONException e) {
                    callback.onError("", "数据解析失败");
                    LogUtil.log(TAG + "请求错误", "数据解析失败：" + result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Non-2xx replies from the server come in as HttpException; getResult is the body,
                // and it is logged but not passed on.
                if (ex instanceof HttpException) { // 网络错误
                    HttpException httpEx = (HttpException) ex;
                    int code = httpEx.getCode();
                    String msg = httpEx.getMessage();
                    String result = httpEx.getResult();
                    callback.onFailure("网络故障->" + code + "->" + msg);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + code + "->" + msg + "->" + result);
                } else { // 其他错误
                    callback.onFailure("其他故障->" + ex.getMessage());
                    LogUtil.log(TAG + "POST请求", "其他故障->" + ex.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException e) {
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // Because xUtils calls onFinished after onSuccess, onError or onCancelled, onStart
                // arrives last, as it does in requestCache.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }

}
