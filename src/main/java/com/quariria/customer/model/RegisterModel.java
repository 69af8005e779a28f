/*
 * Wraps one POST endpoint, the register URL, with a stored-reply fallback. requestPost posts the
 * base class's params via xUtils, saves the raw reply in preferences keyed by the URL, then parses
 * it and sends the result to onSuccess, onError or onFailure of the callback. requestCache reads
 * back the last saved text for that key and runs it through the same parsing. On both paths
 * callback.onStart is called last, after the outcome callback. The login token header is taken
 * once, at construction.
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

public class RegisterModel extends BaseRequestModel<JSONObject> {

    /**
     * Doubles as the request URL and as the preferences key that requestPost writes and
     * requestCache reads.
     */
    private final String api="https://app.service.example/ebike-trip/register";
    private final String TAG=getClass().getSimpleName();

    public RegisterModel(){
        this.setUrl(api);
        // The token is fetched from the session only here, so a later change to it does not reach
        // this instance's header.
        addHeader("X-APP-TOKEN", App.getInstance().getUserSession().getLoginToken());
    }

    @Override
    public void requestCache(RequestCallback<JSONObject> callback) {
        String cache = App.getInstance().getPreferences().getString(api,"");//必须指定默认值，否则缓存为null时会用null过滤掉缓存
        if (TextUtils.isEmpty(cache)){
            callback.onFailure("请求故障");
            LogUtil.log(TAG+"请求缓存","故障");
        }else {
            try {
                JSONObject json=new JSONObject(cache);
                // A missing errorCode reads as "" and goes to onError with an empty code; a data
                // field that is absent or not an object makes optJSONObject pass null to
                // onSuccess.
                if (json.optString("errorCode").equals("success")){
                    callback.onSuccess(json.optJSONObject("data"));//成功的时候永远不传错误码和错误信息
                    LogUtil.log(TAG+"请求缓存成功",json.toString());
                }else {
                    callback.onError(json.optString("errorCode"),json.optString("errorMsg"));
                    LogUtil.log(TAG+"请求缓存失败",json.optString("errorCode")+"："+json.optString("errorMsg"));
                }
            }catch (JSONException e){
                // Saved text that does not parse as a JSON object ends here with an empty error
                // code.
                callback.onError("","数据解析失败");
                LogUtil.log(TAG+"请求缓存错误","数据解析失败："+cache);
            }
        }
        // Reached on every path, an empty cache included, once the outcome callback has run.
        callback.onStart();
    }

    @Override
    public void requestPost(final RequestCallback<JSONObject> callback) {
        x.http().post(getParams(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String data) {
                // Saved ahead of parsing, so error replies and non-JSON bodies are stored too and
                // replayed by requestCache.
                App.getInstance().getPreferencesEditor().putString(api,data);
                try {
                    JSONObject json=new JSONObject(data);
                    if (json.optString("errorCode").equals("success")){
                        callback.onSuccess(json.optJSONObject("data"));//同上
                        LogUtil.log(TAG+"请求成功",json.toString());
                    }else {
                        callback.onError(json.optString("errorCode"),json.optString("errorMsg"));
                        LogUtil.log(TAG+"请求失败",json.optString("errorCode")+"："+json.optString("errorMsg"));
                    }
                }catch (JSONException e){
                    callback.onError("","数据解析失败");
                    LogUtil.log(TAG+"请求错误","数据解析失败："+data);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // An HTTP status failure such as 404 yields 网络故障->404->message for the callback;
                // the body in result is only logged.
                if (throwable instanceof HttpException){
                    HttpException ex=(HttpException)throwable;
                    int code=ex.getCode();
                    String msg=ex.getMessage();
                    String result=ex.getResult();
                    callback.onFailure("网络故障->"+code+"->"+msg);
                    LogUtil.log(TAG+"POST请求","网络故障->"+code+"->"+msg+"->"+result);
                }else {
                    // A null getMessage concatenates as the text null.
                    callback.onFailure("其他故障->"+throwable.getMessage());
                    LogUtil.log(TAG+"POST请求","其他故障->"+throwable.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException e) {
                callback.onFailure("已取消");
                LogUtil.log(TAG+"POST请求","已取消");
            }

            @Override
            public void onFinished() {
                // xUtils runs onFinished after whichever of onSuccess, onError or onCancelled
                // fired, so onStart comes after the outcome here as well.
                callback.onStart();
                LogUtil.log(TAG+"POST请求","结束");
            }
        });
    }

}
