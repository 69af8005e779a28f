/*
 * Loads the user's verification record from a fixed endpoint and reports it to a RequestCallback,
 * either live through an xUtils POST or from the copy kept in preferences. Each raw POST body is
 * saved under the endpoint URL, and requestCache parses that same saved text with the same rule:
 * errorCode "success" sends the data object to onSuccess, and anything else sends errorCode and
 * errorMsg to onError. A missing cache and transport failures go to onFailure instead.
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
 * 获取用户认证信息
 */
public class GetUserRealInfoModel extends HttpModel<JSONObject> {
    private final String TAG = getClass().getSimpleName();

    /**
     * Doubles as the cache key shared by requestPost and requestCache.
     */
    private final String api = "https://api.service.example/trip/getUserRealInfo";


    public GetUserRealInfoModel() {
        super();

        setUrl(api);
        // The header value is fixed when the model is built, and later session changes do not
        // reach it.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONObject> callback) {
        String json = App.getInstance().getPreferences().getString(api, "");

        // True for "" and null, so an absent cache entry becomes onFailure, not onError.
        if (TextUtils.isEmpty(json)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.optString("errorCode").equals("success")) {
                // If data is missing or not a JSON object, optJSONObject returns null and
                // onSuccess receives null.
                callback.onSuccess(jsonObject.optJSONObject("data"));
                LogUtil.log(TAG + "请求缓存成功", jsonObject.toString());
            } else {
                callback.onError(jsonObject.optString("errorCode"), jsonObject.optString("errorMsg"));
                LogUtil.log(TAG + "请求缓存失败", jsonObject.optString("errorCode") + "：" + jsonObject.optString("errorMsg"));
            }
        } catch (JSONException e) {  // 数据解析失败
            callback.onError("", "数据解析失败");
            LogUtil.log(TAG + "请求缓存错误", "数据解析失败：" + json);
        }

        // Runs after the outcome on each branch, including the parse failure.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Saved before the envelope is checked, so a failing or malformed body becomes the
                // cached copy as well.
                App.getInstance().getPreferencesEditor().putString(api, result);

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.optString("errorCode").equals("success")) {
                        callback.onSuccess(jsonObject.optJSONObject("data"));
                        LogUtil.log(TAG + "请求成功", jsonObject.toString());
                    } else {
                        callback.onError(jsonObject.optString("errorCode"), jsonObject.optString("errorMsg"));
                        LogUtil.log(TAG + "请求失败", jsonObject.optString("errorCode") + "：" + jsonObject.optString("errorMsg"));
                    }
                } catch (JSONException e) {  // 数据解析失败
                    callback.onError("", "数据解析失败");
                    LogUtil.log(TAG + "请求错误", "数据解析失败：" + result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // An HttpException means the server answered with an error status; its code and
                // message are forwarded, and its body is only logged.
                if (ex instanceof HttpException) {  // 网络故障
                    HttpException httpException = (HttpException) ex;
                    int responseCode = httpException.getCode();
                    String responseMessage = httpException.getMessage();
                    String errorResult = httpException.getResult();

                    callback.onFailure("网络故障->" + responseCode + "->" + responseMessage);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + responseCode + "->" + responseMessage + "->" + errorResult);
                } else {  // 其他故障
                    callback.onFailure("其他故障->" + ex.getMessage());
                    LogUtil.log(TAG + "POST请求", "其他故障->" + ex.getMessage());
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // onFinished follows every other callback, so onStart comes last on the network
                // path as well.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
