/*
 * Sends an authenticated POST to a single endpoint and passes the data object of the JSON reply to
 * a RequestCallback. The constructor supplies the URL and the login-token header. requestPost
 * posts via xUtils and writes the raw reply into the preferences editor under the URL before
 * parsing it. requestCache later parses the preferences entry under that key the same way, and a
 * reply counts as success only when errorCode equals "success".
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

public class ApplyUserRealAuthModel extends HttpModel<JSONObject> {
    /**
     * Runtime simple class name, prefixed to every log label.
     */
    private final String TAG = getClass().getSimpleName();

    private final String api;

    public ApplyUserRealAuthModel() {
        api = "https://app.rental.example/trip/applyUserRealAuth";
        setUrl(api);
        // The token is fetched only when the model is constructed.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(final RequestCallback<JSONObject> callback) {
        String result = App.getInstance().getPreferences().getString(api, "");
        if (TextUtils.isEmpty(result)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                // Text that is not a JSON object throws here and is reported as onError with an
                // empty code.
                JSONObject object = new JSONObject(result);
                if (object.optString("errorCode").equals("success")) {
                    // Passes null when data is absent or is not an object.
                    callback.onSuccess(object.optJSONObject("data"));
                    LogUtil.log(TAG + "请求缓存成功", object.toString());
                } else {
                    // A missing errorCode or errorMsg is passed as an empty string.
                    callback.onError(object.optString("errorCode"), object.optString("errorMsg"));
                    LogUtil.log(TAG + "请求缓存失败", object.optString("errorCode") + "：" + object.optString("errorMsg"));
                }
            } catch (JSONException e) {
                callback.onError("", "数据解析失败");
                LogUtil.log(TAG + "请求缓存错误", "数据解析失败：" + result);
            }
        }
        // Runs on every branch, after the outcome.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Saved before the success check and parse, so this exact text, good or bad, is
                // what requestCache reads next.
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
                    // errorResult, the body xUtils attached to the failure, goes only to the log.
                    callback.onFailure("网络故障->" + responseCode + "->" + responseMsg);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + responseCode + "->" + responseMsg + "->" + errorResult);
                } else { // 其他错误
                    callback.onFailure("其他故障->" + ex.getMessage());
                    LogUtil.log(TAG + "POST请求", "其他故障->" + ex.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Cancellation is folded into onFailure.
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // onFinished follows each success, error or cancel, so onStart ends every live
                // request.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
