/*
 * Posts HttpModel's parameters to the address in api, with the session token in the X-APP-TOKEN
 * header, and turns the JSON reply into RequestCallback calls that carry a String. Each reply body
 * received through onSuccess is put under the api string in the preferences editor, and
 * requestCache parses that same entry to replay the last reply. An errorCode of "success" passes
 * the data field as text to onSuccess; any other code goes to onError with errorCode and errorMsg.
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
 * 支付租赁单
 */

public class PayRentOrderModel extends HttpModel<String> {

    private final String TAG = getClass().getSimpleName();
    private final String api = "https://api.example/ebike-trip/payRentOrder";

    public PayRentOrderModel() {
        setUrl(api);
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<String> callback) {
        // A missing entry reads as "", which TextUtils.isEmpty treats the same as an empty stored
        // body.
        String cache = App.getInstance().getPreferences().getString(api, "");
        if (TextUtils.isEmpty(cache)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(cache);
                String data;
                // optString returns "" when errorCode is absent, so such a reply falls to onError
                // with an empty code and message.
                if (jsonObject.optString("errorCode").equals("success")) {
                    // optString yields text for any data value: a string as is, an object or
                    // number as its JSON text, and "" when data is absent; for example, "data":12
                    // gives onSuccess("12").
                    data = jsonObject.optString("data");
                    callback.onSuccess(data);
                    LogUtil.log(TAG + "请求缓存成功", jsonObject.toString());
                } else {
                    callback.onError(jsonObject.optString("errorCode"), jsonObject.optString("errorMsg"));
                    LogUtil.log(TAG + "请求缓存失败", jsonObject.optString("errorCode") + "：" + jsonObject.optString("errorMsg"));
                }
            } catch (JSONException e) {
                callback.onError("", "数据解析失败");
                // Reached when the stored text is not a JSON object; the raw text is written only
                // to the log.
                LogUtil.log(TAG + "请求缓存错误", "数据解析失败：" + cache);
            }
        }
        // onStart follows onSuccess, onError or onFailure in every branch above.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<String> callback) {
        // The call is asynchronous: this method returns at once, and results come through the
        // callback below.
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The body is stored even when errorCode is not "success", so a failed reply can
                // be replayed later by requestCache.
                App.getInstance().getPreferencesEditor().putString(api, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String data;
                    if (jsonObject.optString("errorCode").equals("success")) {
                        data = jsonObject.optString("data");
                        callback.onSuccess(data);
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
                if (ex instanceof HttpException) {
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    final String result = httpEx.getResult();
                    callback.onFailure("网络故障->" + responseCode + "->" + responseMsg);
                    LogUtil.log(TAG + "POST请求", "网络故障->" + responseCode + "->" + responseMsg + "->" + result);
                } else {
                    // Any Throwable other than HttpException is reported by its message alone; a
                    // null message prints as "null".
                    callback.onFailure("其他故障->" + ex.getMessage());
                    LogUtil.log(TAG + "POST请求", "其他故障->" + ex.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Cancellation reaches the caller through onFailure, the same channel as network
                // faults.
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
