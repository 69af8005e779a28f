/*
 * Sends a login request to a fixed endpoint and reports the response to a RequestCallback, either
 * as it arrives from an xUtils POST or replayed from the last stored body. Both paths share the
 * same decoding: only errorCode "success" passes the data object to onSuccess, and every other
 * errorCode passes errorCode with errorMsg to onError. requestPost writes each raw response into
 * preferences under the endpoint URL, and requestCache reads from that key.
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
 * 用户登录
 */
public class LoginModel extends HttpModel<JSONObject> {
    private final String TAG = getClass().getSimpleName();

    private final String api = "https://api.service.example/trip/login";


    public LoginModel() {
        super();

        setUrl(api);
        // The header carries the session token as it stands when this model is constructed, and it
        // is not refreshed per request.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONObject> callback) {
        // The lookup is keyed by the URL, and an unstored key returns "", which the next check
        // turns into onFailure.
        String json = App.getInstance().getPreferences().getString(api, "");

        if (TextUtils.isEmpty(json)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else try {
            JSONObject jsonObject = new JSONObject(json);
            // optString maps a missing errorCode to "", so such a body is treated as an error, not
            // a success.
            if (jsonObject.optString("errorCode").equals("success")) {
                // data may come through as null if it is absent or not an object.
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

        // onStart is reached after the outcome on every branch.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The response is cached before parsing, so requestCache replays even an error or
                // unparsable body.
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
                // Status failures forward the code and message, while errorResult, the error body,
                // goes only to the log.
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
                // Cancellation is reported through onFailure like other failures.
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // xUtils calls this after any outcome callback, so onStart follows the outcome
                // here too.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
