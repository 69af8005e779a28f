/*
 * Posts to one JSON endpoint through xUtils and keeps the raw reply in preferences under the API
 * URL, where requestCache can read it back without the network. Both paths read the same envelope.
 * An errorCode of "success" hands the data object to onSuccess. Any other code goes to onError
 * with errorCode and errorMsg, and unparsable text goes to onError with an empty code. Both paths
 * end by calling onStart.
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

public class GetAccountFlowListModel extends HttpModel<JSONObject> {

    private final String TAG = getClass().getSimpleName();

    /**
     * Doubles as the preferences key, so every instance shares one cache slot, and each stored
     * reply replaces the previous one whatever parameters produced it.
     */
    private final String api = "https://app.service.example/ebike-trip/getAccountFlowList";

    public GetAccountFlowListModel() {
        setUrl(api);
        // The token is read once here, so a later login or token change does not reach an instance
        // that was already built.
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
                    // optJSONObject yields null when data is missing or is not an object, so
                    // onSuccess can receive null.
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
        // Runs after every branch above, so onStart follows the result, mirroring onFinished in
        // requestPost.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The raw response is stored under the API URL for requestCache
                App.getInstance().getPreferencesEditor().putString(api, response);
                // Storing happens before parsing, so error envelopes and malformed text are cached
                // too; a stored {"errorCode":"E1","errorMsg":"busy"} makes the next requestCache
                // call onError("E1", "busy").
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
                // Only HttpException carries a status code; its body is logged but not passed on,
                // so a 500 with message m reaches onFailure as text ending in ->500->m.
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
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after the outcome callback, so onStart here comes last,
                // as it does in requestCache.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
