/*
 * Loads the rent order list as a JSON object, either from a live asynchronous xUtils POST or from
 * the last raw reply kept in app preferences. Both paths share one parse. An errorCode of
 * "success" delivers the data object to onSuccess, any other or missing code goes to onError with
 * the server's code and message, and text that is not JSON goes to onError with an empty code. The
 * endpoint string keys the cache, so requestCache replays whatever the last POST body said, and
 * each path ends by calling onStart after its outcome.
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

public class GetRentOrderListModel extends HttpModel<JSONObject> {
    private final String TAG = getClass().getSimpleName();
    /**
     * Doubles as the cache key in preferences, so requestCache only finds bodies that requestPost
     * wrote under this exact string.
     */
    private final String api = "https://app.rental.example/ebike-trip/getRentOrderList";

    public GetRentOrderListModel() {
        setUrl(api);
        // Read once here, so later changes to the login token do not reach requests made through
        // this instance.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONObject> callback) {
        String result = App.getInstance().getPreferences().getString(api, "");
        if (TextUtils.isEmpty(result)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject object = new JSONObject(result);
                if (object.optString("errorCode").equals("success")) {
                    // optJSONObject returns null when data is absent or is not an object, so
                    // onSuccess may be handed null.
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
        // Every branch above falls through to here, so on the cache path onStart comes after the
        // outcome, within the same call.
        callback.onStart();
    }

    @Override
    public void requestPost(RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The body is saved whatever it contains, before the errorCode check, so a failed
                // reply overwrites an earlier good one in the cache.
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
            public void onError(Throwable error, boolean isOnCallback) {
                if (error instanceof HttpException) {
                    HttpException e = (HttpException) error;
                    int code = e.getCode();
                    String status = e.getMessage();
                    String result = e.getResult();
                    callback.onFailure("网络故障->" + code + "->" + status);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + code + "->" + status + "->" + result);
                } else {
                    // error.getMessage() may be null, in which case the concatenation produces the
                    // text null after the arrow.
                    callback.onFailure("其他故障->" + error.getMessage());
                    LogUtil.log(TAG + "POST请求", "其他故障->" + error.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Cancellation is reported through onFailure, so a caller can tell it apart from a
                // network failure only by the message text.
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after success, error or cancel, so onStart fires once
                // per request here.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
