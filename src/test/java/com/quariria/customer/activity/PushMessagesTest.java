/*
 * Checks how the app reacts to Getui push messages: the notification it posts, the refresh of the
 * main screen's banner, the advert page a notification opens, the push tag set for the user's
 * school, and pushes meant for another user. The push helper registers the app's intent service,
 * sends the JSON payload, and runs the service intent by hand, because Robolectric does not run
 * started services on its own. The notifications are then read from the shadow NotificationManager
 * by the id the app posted them under.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import com.igexin.sdk.PushManager;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import com.quariria.customer.config.App;
import com.quariria.customer.service.GTPushIntentService;
import com.quariria.customer.wxapi.WXPayEntryActivity;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages, their notifications, the pushed web page, the push tag and the WeChat pay callback (issue 14). */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /** Getui hands the payload to the service registered on start, which Android then runs. */
    private static void push(JSONObject payload) {
        Application app = RuntimeEnvironment.getApplication();
        PushManager.getInstance().registerPushIntentService(app, GTPushIntentService.class);
        PushManager.getInstance().sendMessage(app, payload.toString().getBytes());
        // Every push adds a started-service intent, so the last one in the list belongs to this
        // send.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // handleIntent runs the service's work on the test thread, and idling the main looper then
        // lets the UI updates it posts take effect.
        Robolectric.buildIntentService(GTPushIntentService.class, started.get(started.size() - 1)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aReviewResultPushedToTheUserIsNotifiedAndRefreshesTheMainScreen() throws Exception {
        Backend.login("13800014001");
        // The deposit is paid and a real-name application is filed, so the main banner starts in
        // its waiting state.
        Backend.notifyPaid((String) Backend.post("CreateDepositOrderModel", "payType", "1"));
        Backend.post("ApplyUserRealAuthModel", "realName", "张三", "idNo", "110101199001011234",
                "schoolId", "1", "proofPicPath", "proof.jpg");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView banner = main.findViewById(R.id.tv_msg_title);
        Backend.waitUntil(() -> main.getString(R.string.wait_priority).equals(banner.getText().toString()));
        // The server rejects the application with a reason, and the push only tells the app to
        // reload. The banner text "身份认证失败：照片不清晰" therefore comes from the server, not from the
        // payload.
        Backend.server().reviewRealAuth("13800014001", false, "照片不清晰");
        // userFlag carries the current user's id, so the app accepts the message.
        push(new JSONObject().put("type", "REAL_AUTH_NOTIFY").put("userFlag", App.getInstance().getUserSession().getUserId())
                .put("title", "实名认证结果").put("desc", "实名认证未通过"));
        Backend.waitUntil(() -> "身份认证失败：照片不清晰".equals(banner.getText().toString()));
        Notification shown = notifications().getNotification(0);
        assertEquals("实名认证结果", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("实名认证未通过", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theAdvertNotificationOpensItsPage() throws Exception {
        String url = "https://www.rental-app.example/app/spring.html";
        push(new JSONObject().put("type", "APP_ADVERT_NOTIFY").put("title", "春季骑行优惠").put("url", url));
        Notification shown = notifications().getNotification(3);
        assertEquals("春季骑行优惠", shown.extras.getString(Notification.EXTRA_TEXT));
        // Sending the PendingIntent starts an activity from the application, and that intent is
        // used to build the WebActivity.
        shown.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, opened).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void theWeChatPayCallbackCloses() {
        // The pay callback screen finishes during setup, without user action.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().isFinishing());
    }

    @Test
    public void thePushTagIsSetOnceForTheSchool() throws Exception {
        Backend.readyToRent("13800014002");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The "isSetTag" preference is written once the tag is applied, and the tag set stored
        // under "getui" holds the single school id "1".
        Backend.waitUntil(() -> App.getInstance().getPreferences().getBoolean("isSetTag", false));
        assertEquals(Collections.singleton("1"), App.getInstance().getSharedPreferences("getui", Context.MODE_PRIVATE)
                .getStringSet("tags", null));
        // the app opened again loads the user and leaves the tag as it is
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView banner = again.findViewById(R.id.tv_msg_title);
        Backend.waitUntil(() -> banner.getText().toString().startsWith("临时停放"));
        // The short sleep gives a late second tag call time to log before the count is read.
        // Exactly one "个推标签" log line means the second launch did not set the tag again.
        Thread.sleep(300);
        assertEquals(1, ShadowLog.getLogsForTag("个推标签").size());
    }

    @Test
    public void aMessageForAnotherUserIsIgnored() throws Exception {
        Backend.login("13800014003");
        // The id of the first user is kept, and then another user logs in, so the push below is
        // addressed to someone who is no longer the session user.
        String other = App.getInstance().getUserSession().getUserId();
        Backend.login("13800014004");
        push(new JSONObject().put("type", "FREE_DEPOSIT_AUTH_NOTIFY").put("userFlag", other)
                .put("title", "免押认证结果").put("desc", "免押认证已通过"));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}
