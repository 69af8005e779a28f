/*
 * Requests the school region list as a JSON array and delivers it to a RequestCallback, either
 * live through an asynchronous xUtils POST or replayed from app preferences. requestPost saves
 * each received body under the endpoint string before parsing it, and requestCache reads that same
 * key, so the cache path has data only after a POST has delivered a body. Both paths test
 * errorCode against "success" and pass on either the data array or the server's code and message.
 * Unparseable text becomes onError with an empty code, and onStart comes last on each path.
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

public class GetSchoolRegionListModel extends HttpModel<JSONArray> {
    private final String TAG = getClass().getSimpleName();
    /**
     * This string is also the preferences key of the cached body, so the cache holds one reply per
     * endpoint: the most recent one.
     */
    private final String api = "https://app.rental.example/ebike-trip/getSchoolRegionList";

    public GetSchoolRegionListModel() {
        setUrl(api);
        // The header value is fixed at construction, so a new login token takes effect only in a
        // new instance.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONArray> callback) {
        String result = App.getInstance().getPreferences().getString(api, "");
        // TextUtils.isEmpty treats both null and the empty default as no cache.
        if (TextUtils.isEmpty(result)) {
            callback.onFailure("请求故障");
            LogUtil.log(TAG + "请求缓存", "故障");
        } else {
            try {
                JSONObject object = new JSONObject(result);
                if (object.optString("errorCode").equals("success")) {
                    // If data is missing or is not an array, optJSONArray returns null, and that
                    // null is what onSuccess receives.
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
        callback.onStart();
    }

    @Override
    public void requestPost(RequestCallback<JSONArray> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Because storing comes before the parse, a reply whose errorCode is not success
                // is cached, and requestCache later replays it as the same onError.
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
                    // The caller sees the code and message, while the error body from getResult
                    // goes only to the log.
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
                // xUtils calls this after every outcome, so it is the single place the callback's
                // onStart fires for a POST.
                callback.onStart();
                LogUtil.log(TAG + "POST请求", "结束");
            }
        });
    }
}
