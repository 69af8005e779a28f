/*
 * Declares an activity that adds nothing and inherits all behavior from the imported payment
 * callback base class.
 */
package com.quariria.customer.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
