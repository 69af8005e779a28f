/*
 * Wraps one JSON endpoint in two ways: requestPost sends the request through xUtils, and
 * requestCache answers from the last raw reply that requestPost saved in preferences under the API
 * URL. Each path parses the same envelope. errorCode "success" delivers the data object to
 * onSuccess, other codes deliver errorCode and errorMsg to onError, and bad JSON reaches onError
 * with an empty code. onStart is called after the result on both paths.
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

public class GetAppNewAdvertModel extends HttpModel<JSONObject> {

    private final String TAG = getClass().getSimpleName();

    /**
     * Used as both the request URL and the cache key, so one slot holds the newest reply for every
     * instance and parameter set.
     */
    private final String api = "https://app.service.example/ebike-trip/getAppNewAdvert";

    public GetAppNewAdvertModel() {
        setUrl(api);
        // Read once when the model is built; a token that changes afterwards is not picked up by
        // this instance.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONObject> callback) {
        String str = App.getInstance().getPreferences().getString(api, "");
        if (TextUtils.isEmpty(str)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(str);
                if (jsonObject.optString("errorCode").equals("success")) {
                    // If data is absent or is not an object, optJSONObject gives null and that
                    // null is what onSuccess receives.
                    callback.onSuccess(jsonObject.optJSONObject("data"));
                    LogUtil.log(TAG + "请求缓存成功", jsonObject.toString());
                } else {
                    callback.onError(jsonObject.optString("errorCode"), jsonObject.optString("errorMsg"));
                    LogUtil.log(TAG + "请求缓存失败", jsonObject.optString("errorCode") + "：" + jsonObject.optString("errorMsg"));
                }
            } catch (JSONException e) {
                // The empty code tells callers this is a local parse failure and not a server
                // error code.
                callback.onError("", "数据解析失败");
                LogUtil.log(TAG + "请求缓存错误", "数据解析失败：" + str);
            }
        }
        // Follows every branch, so onStart always comes after the result, matching onFinished
        // below.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The raw response is stored under the API URL for requestCache
                App.getInstance().getPreferencesEditor().putString(api, response);
                // Since storing came first, a reply that fails here is still cached; stored text
                // {"errorCode":"E1","errorMsg":"busy"} later makes requestCache call onError("E1",
                // "busy").
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("errorCode").equals("success")) {
                        callback.onSuccess(jsonObject.optJSONObject("data"));
                        LogUtil.log(TAG + "请求成功", jsonObject.toString());
                    } else {
                        callback.onError(jsonObject.optString("errorCode"), jsonObject.optString("errorMsg"));
                        LogUtil.log(TAG + "请求失败", jsonObject.optString("errorCode") + "：" + jsonObject.optString("errorMsg"));
                    }
                } catch (JSONException e) {
                    callback.onError("", "数据解析失败");
                    LogUtil.log(TAG + "请求错误", "数据解析失败：" + response);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Only HttpException exposes a status code; for a 500 with message m, onFailure
                // gets text ending ->500->m, and the body is only logged.
                if (ex instanceof HttpException) {
                    HttpException httpException = (HttpException) ex;
                    int code = httpException.getCode();
                    String message = httpException.getMessage();
                    String result = httpException.getResult();
                    callback.onFailure("网络故障->" + code + "->" + message);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + code + "->" + message + "->" + result);
                } else {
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
                // xUtils invokes this after the outcome callback, so onStart marks the end of the
                // request.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
