/*
 * Calls one token-authenticated endpoint and hands the reply's data object to a RequestCallback.
 * The constructor fixes the URL and login header. requestPost sends the request with xUtils,
 * writes the raw reply into the preferences editor under the URL, then parses it. requestCache
 * parses whatever preferences hold under that key, with no network call. Both paths use the same
 * success rule and the same callback methods.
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

public class ApplyDepositFreeModel extends HttpModel<JSONObject> {
    private final String TAG = getClass().getSimpleName();

    /**
     * Endpoint URL, and also the preferences key that ties requestPost's writes to requestCache's
     * reads.
     */
    private final String api;

    public ApplyDepositFreeModel() {
        api = "https://app.rental.example/trip/applyDepositFree";
        setUrl(api);
        // The token is read once here, so an instance built before the session changes keeps the
        // earlier token.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(final RequestCallback<JSONObject> callback) {
        String result = App.getInstance().getPreferences().getString(api, "");
        if (TextUtils.isEmpty(result)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject object = new JSONObject(result);
                // Only an errorCode of exactly "success" passes; a missing errorCode reads as
                // empty and lands in onError with an empty code and message.
                if (object.optString("errorCode").equals("success")) {
                    // optJSONObject yields null when data is absent or not an object, so callers
                    // must accept null.
                    callback.onSuccess(object.optJSONObject("data"));
                    LogUtil.log(TAG + "请求缓存成功", object.toString());
                } else {
                    callback.onError(object.optString("errorCode"), object.optString("errorMsg"));
                    LogUtil.log(TAG + "请求缓存失败", object.optString("errorCode") + "：" + object.optString("errorMsg"));
                }
            } catch (JSONException e) {
                callback.onError("", "数据解析失败");
                LogUtil.log(TAG + "请求缓存错误", "数据解析失败：" + result);
            }
        }
        // onStart fires after the outcome callback, on every branch.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Written before parsing, so failed or unparsable replies are cached too.
                App.getInstance().getPreferencesEditor().putString(api, result);
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optString("errorCode").equals("success")) {
                        callback.onSuccess(object.optJSONObject("data"));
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
                    // The status code and message reach the callback; the error body from
                    // getResult is only logged.
                    callback.onFailure("网络故障->" + responseCode + "->" + responseMsg);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + responseCode + "->" + responseMsg + "->" + errorResult);
                } else { // 其他错误
                    callback.onFailure("其他故障->" + ex.getMessage());
                    LogUtil.log(TAG + "POST请求", "其他故障->" + ex.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after success, error or cancel, so onStart closes every
                // live request, as it does in requestCache.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
