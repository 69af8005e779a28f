/*
 * Calls the voice car-finding endpoint. The constructor fixes the URL and attaches the session's
 * login token. requestPost sends the request through xUtils, and requestCache replays the last
 * stored response. Both methods share one preferences entry keyed by the API URL and the same
 * parsing: an errorCode of "success" yields the data object, any other code yields onError with
 * code and message, and unparsable text yields onError with an empty code.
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

/**
 * 语音查车
 */
public class VoiceFindCarModel extends HttpModel<JSONObject> {

    private final String TAG = getClass().getSimpleName();
    private final String api = "https://app.vehicle-service.example/ebike-trip/voiceFindCar";

    public VoiceFindCarModel() {
        super();
        setUrl(api);
        // A null or empty token means no token header is sent, because addHeader skips empty
        // values.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(final RequestCallback<JSONObject> callback) {
        // Reads the raw body that requestPost stored under the API URL, with "" as the default
        // when nothing is there.
        String result = App.getInstance().getPreferences().getString(api, "");
        if (TextUtils.isEmpty(result)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject jo = new JSONObject(result);
                // optString returns "" for a missing errorCode, so such a reply takes the error
                // branch.
                if (jo.optString("errorCode").equals("success")) {
                    callback.onSuccess(jo.optJSONObject("data"));
                    LogUtil.log(TAG + "请求缓存成功", jo.toString());
                } else {
                    callback.onError(jo.optString("errorCode"), jo.optString("errorMsg"));
                    LogUtil.log(TAG + "请求缓存失败", jo.optString("errorCode") + "：" + jo.optString("errorMsg"));
                }
            } catch (JSONException e) {
                callback.onError("", "数据解析失败");
                LogUtil.log(TAG + "请求缓存错误", "数据解析失败：" + result);
            }
        }
        // Runs after whichever outcome callback fired above, including the empty-cache case.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The raw body is stored before parsing, so error replies and unparsable text also
                // replace what requestCache later replays.
                App.getInstance().getPreferencesEditor().putString(api, result);
                try {
                    JSONObject jo = new JSONObject(result);
                    if (jo.optString("errorCode").equals("success")) {
                        callback.onSuccess(jo.optJSONObject("data"));
                        LogUtil.log(TAG + "请求成功", jo.toString());
                    } else {
                        callback.onError(jo.optString("errorCode"), jo.optString("errorMsg"));
                        LogUtil.log(TAG + "请求失败", jo.optString("errorCode") + "：" + jo.optString("errorMsg"));
                    }
                } catch (JSONException e) {
                    callback.onError("", "数据解析失败");
                    LogUtil.log(TAG + "请求错误", "数据解析失败：" + result);
                }
            }

            @Override
            public void onError(Throwable e, boolean b) {
                // For an HttpException, the status code and message reach the callback, for
                // example 500 with message m gives "网络故障->500->m"; the response body is only
                // logged.
                if (e instanceof HttpException) {
                    HttpException ex = (HttpException) e;
                    int code = ex.getCode();
                    String msg = ex.getMessage();
                    String result = ex.getResult();
                    callback.onFailure("网络故障->" + code + "->" + msg);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + code + "->" + msg + "->" + result);
                } else {
                    callback.onFailure("其他故障->" + e.getMessage());
                    LogUtil.log(TAG + "POST请求", "其他故障->" + e.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException e) {
                callback.onFailure("已取消");
                LogUtil.log(TAG + "POST请求", "已取消");
            }

            @Override
            public void onFinished() {
                // xUtils calls this after success, error or cancellation, so onStart comes last
                // here, as it does in requestCache.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
