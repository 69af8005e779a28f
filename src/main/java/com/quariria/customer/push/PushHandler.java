/*
 * Handles Android Messages that carry push payloads. For what 0 it logs the text, parses it as
 * JSON, and switches on its type field. Advert messages show a notification to anyone. The three
 * account messages act only when userFlag equals the session's user id: they refetch user info and
 * then notify. Other what values, and types that match no case, do nothing.
 */
package com.quariria.customer.push;

import android.os.Handler;
import android.os.Message;

import com.quariria.customer.bean.UserInfo;
import com.quariria.customer.config.App;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.util.Notifications;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHandler extends Handler {

    /**
     * Log tag for every line this handler writes.
     */
    private String tag = "个推";

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            // msg.obj is turned into text with toString before parsing, so any object whose string
            // form is JSON works.
            String jsonData = msg.obj.toString();
            LogUtil.log(tag, "透传数据：" + jsonData);
            try {
                Notifications notifications = App.getInstance().getNotifications();
                UserInfo userInfo = App.getInstance().getUserSession();
                // Text that is not valid JSON throws JSONException, which lands in the empty
                // catch, so no notification is shown.
                JSONObject data = new JSONObject(jsonData);
                switch (data.optString("type")) {
                    case "APP_ADVERT_NOTIFY": // App广告推送
                        // Shown without a userFlag check. The url goes to showWithContentIntent
                        // along with the title.
                        notifications.showWithContentIntent(3, "最新消息",
                                data.optString("title"), data.optString("url"));
                        break;
                    case "FREE_DEPOSIT_AUTH_NOTIFY": // 免押认证结果推送
                        // Only acts when userFlag matches the logged-in user's id exactly. On a
                        // match it refetches user info with the flag true, then notifies with the
                        // payload's title and desc.
                        if (userInfo.getUserId().equals(data.optString("userFlag"))) {
                            userInfo.fetchUserInfoAndBroadcast(true);
                            notifications.showImmediate(0,
                                    data.optString("title"), data.optString("desc"));
                        }
                        break;
                    case "REAL_AUTH_NOTIFY": // 实名认证结果推送
                        if (userInfo.getUserId().equals(data.optString("userFlag"))) {
                            userInfo.fetchUserInfoAndBroadcast(true);
                            notifications.showImmediate(0,
                                    data.optString("title"), data.optString("desc"));
                        }
                        break;
                    case "REFUND_NOTIFY": // 退款结果推送
                        if (userInfo.getUserId().equals(data.optString("userFlag"))) {
                            userInfo.fetchUserInfoAndBroadcast(true);
                            // User info is refetched for any refund message for this user, but a
                            // notification appears only when result is true. The text wraps
                            // content.orderNum and content.refundAmount in fixed words, and
                            // optDouble makes a refund of 12 read "12.0".
                            if (data.optBoolean("result")) { // 成功
                                notifications.showImmediate(2, data.optString("title"),
                                        "订单" + data.optJSONObject("content").optString("orderNum") +
                                        "退款" + data.optJSONObject("content").optDouble("refundAmount") + "元成功");
                            }
                        }
                        break;
                }
            } catch (JSONException e) {
            }
        }
    }
}
