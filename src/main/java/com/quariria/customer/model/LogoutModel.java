/*
 * Sends a logout request to a fixed endpoint and reports the reply to a RequestCallback, either
 * live through an xUtils POST or from the last body kept in preferences. Both paths treat
 * errorCode "success" as the only success value, passing the data object to onSuccess and
 * otherwise passing errorCode with errorMsg to onError. Each POST reply is written under the
 * endpoint URL, the same key requestCache reads.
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
 * 注销用户
 */
public class LogoutModel extends HttpModel<JSONObject> {
    private final String TAG = getClass().getSimpleName();

    private final String api = "https://api.service.example/trip/logout";


    public LogoutModel() {
        super();

        setUrl(api);
        // The token is captured when the model is created, so this request carries the session
        // token of that moment.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONObject> callback) {
        // The "" default marks a key that was never written, and the check below turns it into
        // onFailure.
        String json = App.getInstance().getPreferences().getString(api, "");

        if (TextUtils.isEmpty(json)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else try {
            JSONObject jsonObject = new JSONObject(json);
            // A reply lacking errorCode reads as "" here and is sent to onError with an empty code
            // and message.
            if (jsonObject.optString("errorCode").equals("success")) {
                // optJSONObject hands null to onSuccess when data is missing or is not an object.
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

        // Runs on every branch, after the outcome callback has fired.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Written before parsing, so whatever text arrived, valid or not, is what
                // requestCache later replays.
                App.getInstance().getPreferencesEditor().putString(api, result); // 数据缓存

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
                // HTTP status errors pass the code and message to onFailure, and the error body is
                // kept for the log only.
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
                // A cancelled call reports onFailure, the same path as a network error.
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after the outcome callback, so onStart again comes last.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
