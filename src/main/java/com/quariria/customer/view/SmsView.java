package com.quariria.customer.view;

/**
 * 用途：短信控件回调
 */

public interface SmsView extends BaseView {
    /**
     * 收到第一次短信
     * @param code code
     * @param smsContent 短信内容
     */
    void onFirstResult(String code, String smsContent);

    /**
     * 收到第二次短信
     * @param code code
     * @param smsContent 短信内容
     */
    void onSecondResult(String code, String smsContent);
    /**
     * Retry and cancel hooks; each implementing view decides what they do.
     */
    void onRetry();
    void onCancel();
}
