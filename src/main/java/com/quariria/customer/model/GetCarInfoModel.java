/*
 * Requests one JSON endpoint by POST through xUtils and can replay its last raw reply from
 * preferences under the API URL. requestPost stores every reply it receives before parsing it, and
 * requestCache reads that entry, returning a failure while it is still empty. Both parse one
 * envelope: "success" in errorCode sends data to onSuccess, other codes send errorCode and
 * errorMsg to onError, and bad JSON sends an empty code. Each path ends with onStart.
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

public class GetCarInfoModel extends HttpModel<JSONObject> {

    private final String TAG = getClass().getSimpleName();

    /**
     * Serves as the cache key too, so all instances share one slot and each new reply overwrites
     * the previous one.
     */
    private final String api = "https://app.service.example/ebike-trip/getCarInfo";

    public GetCarInfoModel() {
        setUrl(api);
        // The header value is fixed when the model is built, so a later session change is not
        // reflected here.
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
                // optString gives an empty string when errorCode is missing, so such a reply is
                // routed to onError instead of throwing.
                if (jsonObject.optString("errorCode").equals("success")) {
                    // data that is absent or not an object becomes null through optJSONObject, and
                    // onSuccess receives that null.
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
        // Executes after every branch, so onStart comes after the result, matching onFinished
        // below.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The raw response is stored under the API URL for requestCache
                App.getInstance().getPreferencesEditor().putString(api, response);
                // Stored first, so a reply such as {"errorCode":"E1","errorMsg":"busy"} is cached
                // and replayed by requestCache as onError("E1", "busy").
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
                // Only HttpException carries a code; a 500 with message m gives onFailure text
                // ending ->500->m, while the body is only logged.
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
                // Cancellation shares onFailure with network faults and differs only in its
                // message.
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // Runs after the outcome callback, so onStart closes the request as in
                // requestCache.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
