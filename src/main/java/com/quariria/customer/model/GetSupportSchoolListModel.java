/*
 * Retrieves the list of supported schools as a JSON array, either from a live asynchronous xUtils
 * POST or from the last reply cached in app preferences. The endpoint string both addresses the
 * POST and keys the cache. requestPost overwrites the cache with every body it receives, and
 * requestCache reparses it on demand. On either path an errorCode of "success" passes the data
 * array to onSuccess, another or absent code goes to onError, malformed text goes to onError with
 * an empty code, and onStart is invoked after that outcome.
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

public class GetSupportSchoolListModel extends HttpModel<JSONArray> {
    private final String TAG = getClass().getSimpleName();
    /**
     * Changing this string changes the cache key too, leaving any body saved under the old value
     * unread.
     */
    private final String api = "https://app.rental.example/ebike-trip/getSupportSchoolList";

    public GetSupportSchoolListModel() {
        setUrl(api);
        // The token is fixed when the model is built, so a changed login token reaches requests
        // only through a newly built model.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONArray> callback) {
        String result = App.getInstance().getPreferences().getString(api, "");
        if (TextUtils.isEmpty(result)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject object = new JSONObject(result);
                // A missing errorCode reads as the empty string from optString, which fails the
                // equals test and goes to onError with an empty code.
                if (object.optString("errorCode").equals("success")) {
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
        // Every branch falls through to this call, so on the cache path the outcome is delivered
        // before onStart, in the same call.
        callback.onStart();
    }

    @Override
    public void requestPost(RequestCallback<JSONArray> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Writing before parsing means an error reply or non-JSON text also replaces the
                // cached body.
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
                    callback.onFailure("网络故障->" + code + "->" + status);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + code + "->" + status + "->" + result);
                } else {
                    // If the throwable has no message, getMessage returns null and the text ends
                    // in ->null.
                    callback.onFailure("其他故障->" + error.getMessage());
                    LogUtil.log(TAG + "POST请求", "其他故障->" + error.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // A cancel arrives as onFailure with its own message, not as onError.
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // This is the one place onStart fires for a POST, after whichever outcome came
                // first.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
