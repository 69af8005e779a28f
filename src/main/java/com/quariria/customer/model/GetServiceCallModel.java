/*
 * Fetches the service call value as a string, either live through an asynchronous xUtils POST or
 * from the last raw reply kept in app preferences under the endpoint string. requestPost stores
 * each received body before parsing it, and requestCache later runs the same parse over that body.
 * On both paths an errorCode of "success" hands data to onSuccess as text, and other codes go to
 * onError with the server's code and message. Non-JSON text becomes onError with an empty code,
 * and onStart is called once the outcome has been delivered.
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

public class GetServiceCallModel extends HttpModel<String> {
    private final String TAG = getClass().getSimpleName();
    /**
     * Keys the cached body in preferences as well as naming the endpoint.
     */
    private final String api = "https://app.rental.example/ebike-trip/getServiceCall";

    public GetServiceCallModel() {
        setUrl(api);
        // Captured once at construction, so a later change of login token does not affect this
        // instance.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<String> callback) {
        String result = App.getInstance().getPreferences().getString(api, "");
        if (TextUtils.isEmpty(result)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject object = new JSONObject(result);
                if (object.optString("errorCode").equals("success")) {
                    // optString returns an empty string when data is absent and turns a non-string
                    // value such as a number into its text form, so a missing data field still
                    // reaches onSuccess rather than onError.
                    callback.onSuccess(object.optString("data"));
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
        // Reached after whichever branch ran, so the cache path reports its outcome before
        // onStart, synchronously.
        callback.onStart();
    }

    @Override
    public void requestPost(RequestCallback<String> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The body is saved before the errorCode check, so a later requestCache reproduces
                // this reply exactly, whether or not it was an error.
                App.getInstance().getPreferencesEditor().putString(api, result);
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optString("errorCode").equals("success")) {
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
            public void onError(Throwable error, boolean isOnCallback) {
                if (error instanceof HttpException) {
                    HttpException e = (HttpException) error;
                    int code = e.getCode();
                    String status = e.getMessage();
                    // The body is kept for the log only; the callback gets the code and status, so
                    // a 503 with status S becomes 网络故障->503->S.
                    String result = e.getResult();
                    callback.onFailure("网络故障->" + code + "->" + status);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + code + "->" + status + "->" + result);
                } else {
                    callback.onFailure("其他故障->" + error.getMessage());
                    LogUtil.log(TAG + "POST请求", "其他故障->" + error.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // onFinished follows success, error or cancel, so this is where a POST's onStart
                // fires, after the outcome.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
