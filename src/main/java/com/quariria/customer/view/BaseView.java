package com.quariria.customer.view;

import android.content.Context;

import com.quariria.customer.bean.UserInfo;
import com.quariria.customer.callback.DialogListener;

/**
 * 用途：最基础的View接口
 */

public interface BaseView {
    /**
     * 发送一个普通POST请求
     * @param url 请求url
     * @param paramsName 参数名
     * @param paramsValue 参数值
     * @param tag 标记
     * @param dialogListener 回调监听
     */
    void postRequest(String url, String paramsName, String paramsValue, String tag, DialogListener dialogListener);
    /**
     * Variant of postRequest that takes all parameters as one string and has no tag argument.
     */
    void postRequestWithParams(String url, String params, DialogListener dialogListener);
    /**
     * Same arguments as postRequest, plus enableCache to choose whether this request may use the
     * cache.
     */
    void postRequestCached(String url, String paramsName, String paramsValue, String tag, boolean enableCache, DialogListener dialogListener);
    /**
     * 显示简短的Toast信息
     * @param msg 消息内容
     */
    void showToast(String msg);
    /**
     * 显示JSON的Status错误Toast消息
     * @param status json status
     */
    void showStatusCode(int status) ;
    /**
     * Shows a failure given as text, unlike showStatusCode, which takes a JSON status number.
     */
    void showError(String msg);
    /**
     * Shows a plain message text rather than an error.
     */
    void showMessage(String msg);
    /**
     * 显示Toast Dialog
     */
    void showLoading();
    /**
     * 隐藏Toast Dialog
     */
    void hideLoading();
    /**
     * 返回Context
     * @return Context
     */
    Context getContext();
    /**
     * 重新登录
     */
    void onLoginExpired();
    /**
     * 网络错误
     */
    void onNetworkError();

    /**
     * 结束View
     */
    void finishView();

    /**
     * Returns a UserInfo object, whatever the method name suggests.
     */
    UserInfo getRequestManager();
}
