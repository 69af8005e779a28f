/*
 * Wraps a token-authenticated POST to one endpoint and delivers the reply's data object through a
 * RequestCallback. The constructor sets the URL and adds the login header. requestPost posts via
 * xUtils, puts the raw reply into the preferences editor keyed by the URL, and parses it.
 * requestCache applies the same parsing to the value under that key, so callers see cached and
 * live answers through the same methods.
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

public class ApplyRefundRentOrderModel extends HttpModel<JSONObject> {
    private final String TAG = getClass().getSimpleName();

    /**
     * Serves as both the request URL and the preferences key shared by the two request paths.
     */
    private final String api;

    public ApplyRefundRentOrderModel() {
        api = "https://app.rental.example/trip/applyRefundRentOrder";
        setUrl(api);
        // Captured at construction; later session changes do not reach this instance.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(final RequestCallback<JSONObject> callback) {
        String result = App.getInstance().getPreferences().getString(api, "");
        // An absent key returns the empty default, which is reported as a plain failure rather
        // than an error.
        if (TextUtils.isEmpty(result)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject object = new JSONObject(result);
                // Any errorCode other than exactly "success", including an empty one when the
                // field is missing, goes to onError.
                if (object.optString("errorCode").equals("success")) {
                    // Null when data is missing or not a JSON object.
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
        // Reached after every branch, so onStart arrives after the outcome.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The body is cached before the success check, so even error replies replace what
                // requestCache returns.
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
                    // An HTTP failure reports code and message; the server's error body is kept
                    // only in the log.
                    callback.onFailure("网络故障->" + responseCode + "->" + responseMsg);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + responseCode + "->" + responseMsg + "->" + errorResult);
                } else { // 其他错误
                    callback.onFailure("其他故障->" + ex.getMessage());
                    LogUtil.log(TAG + "POST请求", "其他故障->" + ex.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Cancellation surfaces as a failure, not as a separate callback.
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
