/*
 * Fetches a JSON object from a fixed endpoint by POST, or from the last raw reply kept in app
 * preferences, and reports it through a RequestCallback. The constructor configures the URL and
 * the login-token header on the HttpModel base. requestPost stores each body so that requestCache
 * can later parse it the same way. A reply counts as a success only when its "errorCode" is
 * exactly "success".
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

public class GetCouponListByOrderModel extends HttpModel<JSONObject> {
    /**
     * This URL is both the request target and the preferences key that links requestPost's write
     * to requestCache's read.
     */
    private final String api = "https://service.rides.example/ebike-trip/getCouponListByOrder";
    /**
     * This is the log tag prefix; for example, a cache hit logs under
     * "GetCouponListByOrderModel请求缓存成功".
     */
    private final String TAG = getClass().getSimpleName();

    public GetCouponListByOrderModel() {
        setUrl(api);
        // The token is fetched only here, so this instance's header keeps the value current at
        // construction.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONObject> callback) {
        String data = App.getInstance().getPreferences().getString(api, "");
        // TextUtils.isEmpty treats both null and "" as empty; with the "" default, this means no
        // reply has been stored under the URL key.
        if (TextUtils.isEmpty(data)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject jsonObjectRoot = new JSONObject(data);
                // optString gives "" when errorCode is absent, so such a body goes to onError with
                // an empty code and message.
                if (jsonObjectRoot.optString("errorCode").equals("success")) {
                    // optJSONObject returns null when "data" is absent or is not an object.
                    callback.onSuccess(jsonObjectRoot.optJSONObject("data"));
                    LogUtil.log(TAG + "请求缓存成功", jsonObjectRoot.toString());
                } else {
                    callback.onError(jsonObjectRoot.optString("errorCode"), jsonObjectRoot.optString("errorMsg"));
                    LogUtil.log(TAG + "请求缓存失败", jsonObjectRoot.optString("errorCode") + "：" + jsonObjectRoot.optString("errorMsg"));
                }
            } catch (JSONException e) {
                callback.onError("", "数据解析失败");
                LogUtil.log(TAG + "请求缓存错误", "数据解析失败：" + data);
            }
        }
        // This is called after the outcome on every path, including the empty-cache one.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The body is stored before the errorCode check, so requestCache later replays
                // failures as well as successes.
                App.getInstance().getPreferencesEditor().putString(api, result);
                try {
                    JSONObject jsonObjectRoot = new JSONObject(result);
                    if (jsonObjectRoot.optString("errorCode").equals("success")) {
                        callback.onSuccess(jsonObjectRoot.optJSONObject("data"));
                        LogUtil.log(TAG + "请求成功", jsonObjectRoot.toString());
                    } else {
                        callback.onError(jsonObjectRoot.optString("errorCode"), jsonObjectRoot.optString("errorMsg"));
                        LogUtil.log(TAG + "请求失败", jsonObjectRoot.optString("errorCode") + "：" + jsonObjectRoot.optString("errorMsg"));
                    }
                } catch (JSONException e) {
                    // This is reached only when the body is not a JSON object, for example an HTML
                    // error page, and the error code passed is empty.
                    callback.onError("", "数据解析失败");
                    LogUtil.log(TAG + "请求错误", "数据解析失败：" + result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException) {
                    HttpException httpException = (HttpException) ex;
                    int code = httpException.getCode();
                    String message = httpException.getMessage();
                    String result = httpException.getResult();
                    // The status code and message are joined with "->", and the response body
                    // stays in the log only.
                    callback.onFailure("网络故障->" + code + "->" + message);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + code + "->" + message + "->" + result);
                } else {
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
                // This runs after onSuccess, onError or onCancelled, so the callback's onStart
                // follows the outcome.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
