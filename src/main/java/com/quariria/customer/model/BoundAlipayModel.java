/*
 * Sends a token-authenticated POST to one endpoint and returns the reply's data field as a string
 * through a RequestCallback. The constructor fixes the URL and header. requestPost posts with
 * xUtils, writes the raw reply into the preferences editor under the URL and parses it.
 * requestCache parses the reply stored under that key with no network call, and both paths accept
 * a reply only when errorCode equals "success".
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

/**
 * Typed on String because data is read with optString rather than as an object.
 */
public class BoundAlipayModel extends HttpModel<String> {
    private final String TAG = getClass().getSimpleName();

    private final String api;

    public BoundAlipayModel() {
        api = "https://app.rental.example/trip/boundAlipay";
        setUrl(api);
        // The token is taken at construction only.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(final RequestCallback<String> callback) {
        String result = App.getInstance().getPreferences().getString(api, "");
        // Nothing stored under the URL reports onFailure.
        if (TextUtils.isEmpty(result)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject object = new JSONObject(result);
                if (object.optString("errorCode").equals("success")) {
                    // optString gives "" when data is absent and the value's text otherwise, so a
                    // nested object arrives as its JSON text.
                    callback.onSuccess(object.optString("data"));
                    LogUtil.log(TAG + "请求缓存成功", object.toString());
                } else {
                    // A missing errorCode or errorMsg is passed as an empty string.
                    callback.onError(object.optString("errorCode"), object.optString("errorMsg"));
                    LogUtil.log(TAG + "请求缓存失败", object.optString("errorCode") + "：" + object.optString("errorMsg"));
                }
            } catch (JSONException e) {
                callback.onError("", "数据解析失败");
                LogUtil.log(TAG + "请求缓存错误", "数据解析失败：" + result);
            }
        }
        // Called after the outcome on every branch.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<String> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Stored before parsing, so any body, including an error reply, becomes the next
                // cached result.
                App.getInstance().getPreferencesEditor().putString(api, result);
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optString("errorCode").equals("success")) {
                        // Same optString rule as the cached path.
                        callback.onSuccess(object.optString("data"));
                        LogUtil.log(TAG + "请求成功", object.toString());
                    } else {
                        callback.onError(object.optString("errorCode"), object.optString("errorMsg"));
                        LogUtil.log(TAG + "请求失败", object.optString("errorCode") + "：" + object.optString("errorMsg"));
                    }
                } catch (JSONException e) {
                    callback.onError("", "数据解析失败");
                    LogUtil.log(TAG + "请求错误", "数据解析失败：" + result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException) { // 网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();
                    // Only code and message reach the callback; the error body is logged.
                    callback.onFailure("网络故障->" + responseCode + "->" + responseMsg);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + responseCode + "->" + responseMsg + "->" + errorResult);
                } else { // 其他错误
                    callback.onFailure("其他故障->" + ex.getMessage());
                    LogUtil.log(TAG + "POST请求", "其他故障->" + ex.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Cancellation is reported as a failure.
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // onFinished follows success, error and cancel, so onStart closes every live
                // request.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
