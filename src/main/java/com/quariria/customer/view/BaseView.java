package com.quariria.customer.view;

import android.content.Context;

import com.quariria.customer.bean.UserInfo;
import com.quariria.customer.callback.DialogListener;

/**
 * 用途：最基础的View接口
 */

public interface BaseView {
    /**
     * 显示一个对话框
     * @param title 标题
     * @param msg 内容
     * @param ok 确定按钮
     * @param cancel 取消按钮，为空时只有确定按钮
     * @param listener 回调监听
     */
    void showDialog(String title, String msg, String ok, String cancel, DialogListener listener);
    /**
     * Variant of showDialog with the one button "确定".
     */
    void showDialog(String title, String msg, DialogListener listener);
    /**
     * Same arguments as showDialog, plus cancelable to let the user close the dialog without
     * choosing a button.
     */
    void showDialog(String title, String msg, String ok, String cancel, boolean cancelable, DialogListener listener);
    /**
     * 显示简短的Toast信息
     * @param msg 消息内容
     */
    void showToast(String msg);
    /**
     * 下载进度前进
     * @param percent 自上次以来增加的百分点
     */
    void addDownloadProgress(int percent) ;
    /**
     * Shows loading with a text, such as "上传图片中".
     */
    void showLoading(String msg);
    /**
     * Opens the download progress dialog with msg as its text.
     */
    void showDownloadDialog(String msg);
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
     * 关闭下载进度
     */
    void hideDownloadDialog();

    /**
     * 刷新View
     */
    void refreshView();

    /**
     * Returns a UserInfo object, whatever the method name suggests.
     */
    UserInfo getRequestManager();
}
