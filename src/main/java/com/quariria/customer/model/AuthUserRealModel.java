/*
 * Performs a token-authenticated POST to one endpoint and forwards the reply's data object to a
 * RequestCallback, with a fallback that replays the last stored reply. The constructor sets the
 * URL and header once. requestPost posts via xUtils, writes the raw body into the preferences
 * editor keyed by the URL, then parses it, and requestCache reads that key and parses it
 * identically. Live and cached replies reach callers through the same callback methods.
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

public class AuthUserRealModel extends HttpModel<JSONObject> {
    private final String TAG = getClass().getSimpleName();

    /**
     * Changing this URL also changes which stored reply requestCache reads.
     */
    private final String api;

    public AuthUserRealModel() {
        api = "https://app.rental.example/trip/authUserReal";
        setUrl(api);
        // Read once per instance; build a new model to pick up a changed token.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(final RequestCallback<JSONObject> callback) {
        String result = App.getInstance().getPreferences().getString(api, "");
        // No stored reply yields onFailure, not onError.
        if (TextUtils.isEmpty(result)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject object = new JSONObject(result);
                // Success needs errorCode to be exactly "success"; a missing field compares as an
                // empty string and goes to onError.
                if (object.optString("errorCode").equals("success")) {
                    // Null when data is missing or not an object.
                    callback.onSuccess(object.optJSONObject("data"));
                    LogUtil.log(TAG + "请求缓存成功", object.toString());
                } else {
                    callback.onError(object.optString("errorCode"), object.optString("errorMsg"));
                    LogUtil.log(TAG + "请求缓存失败", object.optString("errorCode") + "：" + object.optString("errorMsg"));
                }
            } catch (JSONException e) {
                // Malformed stored text gives onError with an empty code.
                callback.onError("", "数据解析失败");
                LogUtil.log(TAG + "请求缓存错误", "数据解析失败：" + result);
            }
        }
        // onStart comes last, after whichever outcome fired.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The raw body is stored before parsing, so an error reply overwrites an earlier
                // successful one under this key.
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
                    // Code and message go to the callback; the error body is only logged.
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
                // Runs after success, error and cancel alike, so onStart ends each live request.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
