/*
 * Fetches the user's coupon list from a fixed endpoint and delivers its payload to a
 * RequestCallback, either live through an xUtils POST or replayed from the last stored response.
 * Both paths decode the response the same way: when errorCode equals "success" the data object
 * goes to onSuccess, and otherwise errorCode and errorMsg go to onError. requestPost stores each
 * raw body in preferences under the endpoint URL, which is the key requestCache reads back.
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

public class GetUserCouponListModel extends HttpModel<JSONObject> {
    private final String TAG = getClass().getSimpleName();

    /**
     * The URL is also the preferences key for the stored body, so changing it leaves older cached
     * bodies unreachable.
     */
    private final String api = "https://api.service.example/trip/getUserCouponList";


    public GetUserCouponListModel() {
        super();

        setUrl(api);
        // The token is read once here, so this instance sends whatever token the session held when
        // it was built.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONObject> callback) {
        String json = App.getInstance().getPreferences().getString(api, "");

        // isEmpty covers both null and the "" default returned when nothing was stored, and either
        // case reports onFailure.
        if (TextUtils.isEmpty(json)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);

                if (jsonObject.optString("errorCode").equals("success")) {
                    // optJSONObject yields null when data is absent or not an object, so onSuccess
                    // may receive null.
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
        }

        // onStart fires last on every branch, after the outcome callback.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The body is stored before parsing, so error envelopes and unparsable text are
                // cached and replayed too.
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
                // The HTTP status code and message reach the callback, while the error body in
                // errorResult is only logged.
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
                // onFinished runs after the success, error or cancel callback, so onStart again
                // follows the outcome.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
