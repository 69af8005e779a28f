/*
 * Sends the model's parameters as a POST to one fixed endpoint and maps the JSON reply onto the
 * callback, or replays the last stored reply from preferences without touching the network. Both
 * paths apply one rule: errorCode "success" passes the "data" object to onSuccess, any other code
 * goes to onError, and unparsable text goes to onError with an empty code. onStart is called after
 * the outcome in each path.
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

public class SubmitRentOrderModel extends HttpModel<JSONObject> {

	private final String TAG = getClass().getSimpleName();
	/**
	 * The same URL is the preferences key under which requestPost stores each raw reply and
	 * requestCache reads it back.
	 */
	private final String api = "https://app.rental-service.example/ebike-trip/submitRentOrder";

	public SubmitRentOrderModel( ) {
		this.setUrl(api);
		this.addHeader("X-APP-TOKEN",App.getInstance().getUserSession().getLoginToken());
	}

	@Override
	public void requestCache(final RequestCallback<JSONObject> callback){
		String responseString = App.getInstance().getPreferences().getString(api, "");
		if(TextUtils.isEmpty(responseString)) {
			callback.onFailure("请求故障");
			LogUtil.log(TAG+"请求缓存", "故障");
		} else {
			try {
				JSONObject json = new JSONObject(responseString);
				if(json.optString("errorCode").equals("success")) {
					// optJSONObject gives null when "data" is absent or not an object, so a stored
					// {"errorCode":"success"} reaches onSuccess with null.
					callback.onSuccess(json.optJSONObject("data"));
					LogUtil.log(TAG+"请求缓存成功", json.toString());
				} else {
					callback.onError(json.optString("errorCode"), json.optString("errorMsg"));
					LogUtil.log(TAG+"请求缓存失败", json.optString("errorCode") + "：" + json.optString("errorMsg"));
				}
			} catch (JSONException e) {
				callback.onError("", "数据解析失败");
				LogUtil.log(TAG+"请求缓存错误", "数据解析失败：" + responseString);
			}
		}
		callback.onStart();
	}

	@Override
	public void requestPost(final RequestCallback<JSONObject> callback) {
		 x.http().post(getParams(), new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				// Stored before parsing, so a reply with a failing errorCode or broken JSON is
				// also what requestCache will replay later.
				App.getInstance().getPreferencesEditor().putString(api, result);
				try {
					JSONObject json = new JSONObject(result);
					if (json.optString("errorCode").equals("success")) {
						callback.onSuccess(json.optJSONObject("data"));
						LogUtil.log(TAG+"请求成功", json.toString());
					} else {
						callback.onError(json.optString("errorCode"), json.optString("errorMsg"));
						LogUtil.log(TAG+"请求失败", json.optString("errorCode")+"："+json.optString("errorMsg"));
					}
				} catch (JSONException e) {
					callback.onError("", "数据解析失败");
					LogUtil.log(TAG+"请求错误", "数据解析失败："+result);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (ex instanceof HttpException){
					HttpException httpException = (HttpException) ex;
					int errorCode = httpException.getCode();
					String message = httpException.getMessage();
					String result = httpException.getResult();
					callback.onFailure("网络故障->"+errorCode+"->"+message);
					LogUtil.log(TAG+"POST请求", "网络故障->" + errorCode + "->"+message + "->" + result);
				} else {
					callback.onFailure("其他故障->"+ex.getMessage());
					LogUtil.log(TAG+"POST请求", "其他故障->" + ex.getMessage());
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				callback.onFailure("已取消");
				LogUtil.log(TAG+"POST请求", "已取消");
			}

			@Override
			public void onFinished() {
				// xUtils calls this after onSuccess, onError or onCancelled, so onStart again
				// arrives after the outcome, as in requestCache.
				callback.onStart();
				LogUtil.log(TAG+"POST请求", "结束");
			}
		});
	}

}
