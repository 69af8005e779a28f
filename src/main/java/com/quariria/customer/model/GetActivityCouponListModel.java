/*
 * Sends a POST through xUtils and replays the last raw reply from preferences, both tied to the
 * API URL. requestPost writes that preferences entry on every transport-level success, and
 * requestCache reads it, so the cache is empty until the first reply arrives. Both read one
 * envelope: "success" in errorCode passes data to onSuccess, other codes go to onError, and parse
 * failures go to onError with an empty code. Both call onStart at the end.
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

public class GetActivityCouponListModel extends HttpModel<JSONObject> {

    private final String TAG = getClass().getSimpleName();

    /**
     * Also the preferences key, so all instances of this model share one cached reply and the
     * newest overwrites the rest.
     */
    private final String api = "https://app.service.example/ebike-trip/getActivityCouponList";

    public GetActivityCouponListModel() {
        setUrl(api);
        // The token value is captured at construction, so an instance built before a session
        // change keeps the old value.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONObject> callback) {
        String str = App.getInstance().getPreferences().getString(api, "");
        // An entry never written comes back as the empty default, so before any stored reply this
        // branch calls onFailure and then onStart.
        if (TextUtils.isEmpty(str)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(str);
                // optString returns an empty string for a missing errorCode, so such a body takes
                // the error branch instead of throwing.
                if (jsonObject.optString("errorCode").equals("success")) {
                    callback.onSuccess(jsonObject.optJSONObject("data"));
                    LogUtil.log(TAG + "请求缓存成功", jsonObject.toString());
                } else {
                    callback.onError(jsonObject.optString("errorCode"), jsonObject.optString("errorMsg"));
                    LogUtil.log(TAG + "请求缓存失败", jsonObject.optString("errorCode") + "：" + jsonObject.optString("errorMsg"));
                }
            } catch (JSONException e) {
                callback.onError("", "数据解析失败");
                LogUtil.log(TAG + "请求缓存错误", "数据解析失败：" + str);
            }
        }
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The raw response is stored under the API URL for requestCache
                App.getInstance().getPreferencesEditor().putString(api, response);
                // Because the body is stored before it is parsed, a later requestCache replays
                // error replies and malformed text exactly as this call saw them.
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
                // The server body from getResult goes only to the log; the caller gets the code
                // and message, e.g. a 404 with message m ends in ->404->m.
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
                // Cancellation also goes to onFailure, distinguishable from network faults only by
                // its message text.
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // Runs after whichever outcome callback fired, so callers see onStart last here
                // too.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
