package com.quariria.customer.view;

/**
 * 用途：短信控件回调
 */

public interface SmsView extends BaseView {
    /**
     * 原手机号验证通过
     * @param phone 手机号
     * @param passToken 凭证
     */
    void onSmsCodeVerified(String phone, String passToken);

    /**
     * 验证码已发到新手机号
     * @param newPhone 新手机号
     * @param passToken 凭证
     */
    void onNewPhoneSmsSent(String newPhone, String passToken);
    /**
     * The code was sent to the current phone; then the phone number was changed.
     */
    void onSmsCodeSent();
    void onUserNameEdited();
}
