/*
 * POSTs to one JSON endpoint via xUtils and saves each raw reply in preferences under the API URL,
 * which requestCache reads to answer offline. Both paths share one parse: errorCode "success"
 * passes data to onSuccess, any other value passes errorCode and errorMsg to onError, and
 * unparsable text calls onError with an empty code. requestCache has nothing to return until a
 * reply has been stored, and both paths finish with onStart.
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

public class GetAppNewVerModel extends HttpModel<JSONObject> {

    private final String TAG = getClass().getSimpleName();

    /**
     * Also the preferences key, so every instance shares a single cached reply and the latest one
     * wins regardless of parameters.
     */
    private final String api = "https://app.service.example/ebike-trip/getAppNewVer";

    public GetAppNewVerModel() {
        setUrl(api);
        // Captured once at construction, so a token change afterwards does not affect requests
        // from this instance.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONObject> callback) {
        String str = App.getInstance().getPreferences().getString(api, "");
        if (TextUtils.isEmpty(str)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(str);
                if (jsonObject.optString("errorCode").equals("success")) {
                    // optJSONObject returns null when data is missing or not an object, so
                    // onSuccess may be handed null.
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
        // Placed after all branches, so onStart comes after the result, the same order onFinished
        // gives in requestPost.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The raw response is stored under the API URL for requestCache
                App.getInstance().getPreferencesEditor().putString(api, result);
                // The reply was stored before this parse, so error envelopes and malformed bodies
                // are cached and replayed unchanged by requestCache.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optString("errorCode").equals("success")) {
                        callback.onSuccess(jsonObject.optJSONObject("data"));
                        LogUtil.log(TAG + "请求成功", jsonObject.toString());
                    } else {
                        callback.onError(jsonObject.optString("errorCode"), jsonObject.optString("errorMsg"));
                        LogUtil.log(TAG + "请求失败", jsonObject.optString("errorCode") + "：" + jsonObject.optString("errorMsg"));
                    }
                } catch (JSONException e) {
                    callback.onError("", "数据解析失败");
                    LogUtil.log(TAG + "请求错误", "数据解析失败：" + result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Only HttpException holds a status code; its body is logged but not forwarded, so
                // a 503 with message m reaches onFailure ending ->503->m.
                if (ex instanceof HttpException) {
                    HttpException httpException = (HttpException) ex;
                    int code = httpException.getCode();
                    String message = httpException.getMessage();
                    String result = httpException.getResult();
                    callback.onFailure("网络故障->" + code + "->" + message);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + code + "->" + message + "->" + result);
                } else {
                    // A null getMessage is concatenated as the text null.
                    callback.onFailure("其他故障->" + ex.getMessage());
                    LogUtil.log(TAG + "POST请求", "其他故障->" + ex.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // Called by xUtils after the outcome callback, so onStart here is the last
                // callback of the request.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
