/*
 * Covers the customer service centre: the list of help titles, the answer screen for one title,
 * agreement titles that open the protocol web page, and the call button, which depends on the time
 * of day. clockShows moves the JVM default time zone, and DateUtil's shared formatter with it, so
 * the phone's local hour is the one asked for. The @After method puts both back, so later tests
 * are not affected by the zone.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import com.quariria.customer.util.DateUtil;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: the customer service centre and its help answers. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCentreTest {

    /**
     * The default zone is captured when the test instance is created, before any clockShows call,
     * so restoreZone can return to it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /** Puts the phone in the time zone where it is now hour o'clock. */
    private static void clockShows(int hour) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset (hour - utc + 36) % 24 - 12 stays within -12 to +11, and the +36 keeps the
        // left side positive. For example, at 03 UTC asking for 12 gives 45 % 24 - 12 = +9, and
        // "GMT+09:00" is noon. At 20 UTC asking for 21 gives +1.
        TimeZone there = TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", (hour - utc + 36) % 24 - 12));
        TimeZone.setDefault(there);
        // DateUtil.dateFormat keeps its own zone, so changing the JVM default alone would not move
        // it.
        DateUtil.dateFormat.setTimeZone(there);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        DateUtil.dateFormat.setTimeZone(zone);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void serviceCentreListsTheHelpTitlesAndDialsTheServicePhone() throws Exception {
        Backend.readyToRent("13800013001");
        MainActivity main = Backend.openMain();
        Backend.tap(main.findViewById(R.id.iv_repair));
        ServerActivity server = Robolectric.buildActivity(ServerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("客服中心", text(server, R.id.tv_title));
        RecyclerView issues = server.findViewById(R.id.rv_list);
        // The adapter holds 26 help titles, and the first row's title is also what the detail
        // intent carries.
        assertEquals(26, issues.getAdapter().getItemCount());
        assertEquals("电单车如何收费？", ((TextView) issues.getChildAt(0).findViewById(R.id.tv_titie)).getText());
        issues.getChildAt(0).performClick();
        Intent detail = shadowOf(server).getNextStartedActivity();
        assertEquals(ServerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("电单车如何收费？", detail.getStringExtra("title"));

        // Noon falls inside the service hours, so the call button starts a dial intent; the wait
        // peeks so that the intent stays queued for the check below.
        clockShows(12);
        Backend.tap(server.findViewById(R.id.btn_call));
        Backend.waitUntil(() -> shadowOf(server).peekNextStartedActivity() != null);
        Intent dial = shadowOf(server).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:4008001234"), dial.getData());
    }

    @Test
    public void helpAnswersShowTheirTextAndAgreementsOpenTheProtocolPage() throws Exception {
        Intent help = new Intent(RuntimeEnvironment.getApplication(), ServerDetailActivity.class);
        ServerDetailActivity answer = Robolectric.buildActivity(ServerDetailActivity.class,
                new Intent(help).putExtra("title", "保证金退还需要多久？")).setup().get();
        assertEquals("问题：保证金退还需要多久？", text(answer, R.id.tv_server_title));
        assertEquals("目前保证金充值只支持支付宝渠道，退款会即时返还到支付宝内。", text(answer, R.id.tv_info));

        // An agreement title makes the answer screen finish at once and start the protocol page
        // for that agreement.
        ServerDetailActivity agreement = Robolectric.buildActivity(ServerDetailActivity.class,
                new Intent(help).putExtra("title", "租赁服务协议")).setup().get();
        assertTrue(agreement.isFinishing());
        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class,
                shadowOf(agreement).getNextStartedActivity()).setup().get();
        assertEquals("租赁服务协议", text(protocol, R.id.tv_title));
        assertEquals("http://www.rental-app.example/app/rent.html",
                shadowOf((WebView) protocol.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void callingOutsideBusinessHoursShowsTheNumberAndHoursInstead() throws Exception {
        Backend.login("13800013002");
        ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
        // 21:00 is outside the 9:00-18:00 hours that the toast names, so the button shows the
        // toast and starts nothing.
        clockShows(21);
        Backend.tap(server.findViewById(R.id.btn_call));
        Backend.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("客服电话4008001234，服务时间每天9:00-18:00", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(server).getNextStartedActivity());
    }
}
