/*
 * Fetches the refund cause list as a JSON array, either live through an asynchronous xUtils POST
 * or from the last response kept in app preferences. The endpoint string is also the preferences
 * key. requestPost stores each body it receives, and requestCache rereads that body through the
 * same parse, so a cached read repeats the last reply, server errors included. A body whose
 * errorCode is "success" yields onSuccess with its data array. Any other body yields onError, and
 * either path then calls onStart.
 */
package com.quariria.customer.model;

import android.text.TextUtils;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.config.App;
import com.quariria.customer.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.x;

public class GetRefundCauseListModel extends HttpModel<JSONArray> {
    private final String TAG = getClass().getSimpleName();
    /**
     * Serves as both the POST URL and the preferences key of the cached reply, so renaming it
     * leaves any earlier cached value unread.
     */
    private final String api = "https://app.rental.example/ebike-trip/getRefundCauseList";

    public GetRefundCauseListModel() {
        setUrl(api);
        // The token is captured once at construction, so a token that changes later is not picked
        // up by this instance.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONArray> callback) {
        // An absent key returns the empty default, so a list that was never fetched and a stored
        // empty body both take the failure branch.
        String result = App.getInstance().getPreferences().getString(api, "");
        if (TextUtils.isEmpty(result)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject object = new JSONObject(result);
                if (object.optString("errorCode").equals("success")) {
                    // optJSONArray yields null when data is missing or is not an array, so
                    // onSuccess can receive null.
                    callback.onSuccess(object.optJSONArray("data"));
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
        // This runs after every branch, so callers get exactly one onStart per cache read,
        // delivered synchronously.
        callback.onStart();
    }

    @Override
    public void requestPost(RequestCallback<JSONArray> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The body is stored before parsing, so an error reply or unparseable text is
                // cached as well, and a later requestCache reproduces that same outcome.
                App.getInstance().getPreferencesEditor().putString(api, result);
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optString("errorCode").equals("success")) {
                        callback.onSuccess(object.optJSONArray("data"));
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
                    // Only the status code and message reach the caller; the body from getResult
                    // is only logged. A 404 whose message is M, for example, gives the failure
                    // text 网络故障->404->M.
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
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
