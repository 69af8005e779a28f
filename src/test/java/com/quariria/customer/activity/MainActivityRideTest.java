/*
 * Carries a rental through MainActivity's riding and paying panels under Robolectric, against the
 * Backend test server. A test either rents by scanning and swiping on the screen or sets the ride
 * up on the server with MainScreen.ride, then opens the screen at a chosen GPS fix so MainActivity
 * resumes from that server state. Buttons that warn first go through tapAndConfirm, and screens
 * main starts are built from its recorded intents with their results fed back by receiveResult.
 * Assertions read both the views and the server's bike, order and user records.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import java.io.File;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's second half: rent, ride, return, forced return and pay, each from the state the one before leaves. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRideTest {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The user confirms the warning a riding-panel button asks about. */
    private static void tapAndConfirm(Activity main, int id) throws Exception {
        // tap waits a second first because the app drops quicker taps; settling after the confirm
        // lets the request and its answer land before the caller reads anything.
        MainScreen.tap(main.findViewById(id));
        MainScreen.confirm();
        MainScreen.settle();
    }

    /** The user swipes the selected bike's rent button across. */
    private static void swipeToRent(Activity main) throws Exception {
        View swipe = main.findViewById(R.id.swipe_rent);
        long now = SystemClock.uptimeMillis();
        // The swipe is a bare down at x 0 and an up at the view's full width 300 ms later, with no
        // move events between; y 10 keeps both inside the view.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, swipe.getWidth(), 10, 0));
        MainScreen.settle();
    }

    @Test
    public void swipingAScannedBikeRentsAndUnlocksIt() throws Exception {
        Backend.readyToRent("13800006011");
        MainActivity main = MainScreen.open(120.0690, 30.2690);
        MainScreen.showCode(main, MainScreen.openScanner(main), "http://www.rental-two.example/download.php/200001");
        swipeToRent(main);
        assertEquals("NO.200001", text(main, R.id.tv_car_number));
        assertEquals("续航约40km", text(main, R.id.tv_remain));
        // The pattern admits only 00:00:00 to 00:09:59, so the clock must count from this rent.
        assertTrue(text(main, R.id.tv_use_time).matches("00:0\\d:\\d\\d"));
        // On the server, status 1 and lockStatus 0 record the bike as rented and unlocked.
        assertEquals(1, Backend.server().bike("200001").getInt("status"));
        assertEquals(0, Backend.server().bike("200001").getInt("lockStatus"));
    }

    @Test
    public void aRideResumesAndUnlocksAndLocksByGps() throws Exception {
        Backend.readyToRent("13800006012");
        // Zero minutes leaves the order open, so opening the screen resumes the riding panel for
        // bike 100001 without a scan.
        MainScreen.ride("100001", 0);
        MainActivity main = MainScreen.open(120.1490, 30.2790);
        assertEquals("NO.100001", text(main, R.id.tv_car_number));
        tapAndConfirm(main, R.id.iv_unlock);
        // The app's timers run three seconds forward and its requests finish before the toast and
        // lock state are read.
        MainScreen.idle(3000);
        assertEquals("发送解锁成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Backend.server().bike("100001").getInt("lockStatus"));
        tapAndConfirm(main, R.id.tv_lock);
        MainScreen.idle(3000);
        assertEquals("发送临时锁车成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Backend.server().bike("100001").getInt("lockStatus"));
    }

    @Test
    public void aBikeRentedInTheAreaIsReturnedAtOnceWhereItStands() throws Exception {
        Backend.readyToRent("13800006013");
        // This is the spot the map tests place inside school 2's return area.
        MainActivity main = MainScreen.open(120.0700, 30.2700);
        MainScreen.showCode(main, MainScreen.openScanner(main), "http://www.rental-two.example/download.php/200003");
        swipeToRent(main);
        String orderNum = Backend.server().userInfo("13800006013").getString("unfinishedOrderNum");
        MainScreen.tap(main.findViewById(R.id.iv_return_car));
        MainScreen.confirm();
        // Returning chains several requests, so settleUntil keeps going, one round per request and
        // at most 20, until the pay panel shows.
        MainScreen.settleUntil(() -> main.findViewById(R.id.bs_pay_order).getVisibility() == View.VISIBLE);
        JSONObject order = Backend.server().rentOrder(orderNum);
        assertEquals(1, order.getInt("status"));
        // The bike ends at longitude 120.068, not the phone's 120.0700, so the phone's position
        // was not written onto it.
        assertEquals(120.068, Backend.server().bike("200003").getDouble("longitude"), 1e-9);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bs_pay_order).getVisibility());
        assertEquals("骑行时长:" + order.getString("rentUseDuration"), text(main, R.id.tv_rent_time));
    }

    @Test
    public void aBikeTwiceOutsideTheAreaIsReturnedByForceWithAPhoto() throws Exception {
        Backend.readyToRent("13800006014");
        String orderNum = MainScreen.ride("200004", 0);
        // 120.0800 lies outside the area, so the first return is refused with a
        // retry-in-15-seconds toast.
        MainActivity main = MainScreen.open(120.0800, 30.2700);
        tapAndConfirm(main, R.id.iv_return_car);
        assertEquals("电单车不在还车范围内,请15秒后重试", ShadowToast.getTextOfLatestToast());
        // The panel's other return button needs two confirms before main starts
        // ForceReturnCarActivity.
        tapAndConfirm(main, R.id.tv_return_car);
        MainScreen.confirm();
        MainScreen.settle();
        Intent forced = shadowOf(main).getNextStartedActivity();
        ForceReturnCarActivity report = Robolectric.buildActivity(ForceReturnCarActivity.class, forced).setup().get();
        MainScreen.settle();
        report.findViewById(R.id.rb_meter_close).performClick();
        report.findViewById(R.id.rb_lock_close).performClick();
        report.findViewById(R.id.rb_move_open).performClick();
        ((EditText) report.findViewById(R.id.et_error)).setText("车锁坏了");
        MainScreen.tap(report.findViewById(R.id.iv_add1));
        // The add-photo tap opens an action sheet; its first item starts an activity, and
        // answering that with the file URI of a bundled image supplies the photo.
        ListView items = ((ActionSheetDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.list);
        items.performItemClick(null, 0, 0);
        Intent album = shadowOf(report).getNextStartedActivity();
        File photo = new File("src/main/res/mipmap-xxhdpi/pic_recharge_bike.png");
        shadowOf(report).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        MainScreen.confirm();
        MainScreen.settle();
        MainScreen.tap(report.findViewById(R.id.btn_submit));
        MainScreen.settle();
        MainScreen.confirm();
        // Main gets only the report's result code, no data, and that is enough to bring up the pay
        // panel.
        shadowOf(main).receiveResult(forced, shadowOf(report).getResultCode(), null);
        MainScreen.settle();
        JSONObject order = Backend.server().rentOrder(orderNum);
        assertEquals(1, order.getInt("forced"));
        assertTrue(order.getString("troubleDesc").contains("仪表状态：熄灭；车锁状态：上锁；能否推行：可以推行；备注：车锁坏了"));
        // The stored proof is an https address, not the local file URI handed in.
        assertTrue(order.getString("proofPicPath").startsWith("https://"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bs_pay_order).getVisibility());
    }

    @Test
    public void aRideIsPaidFromTheBalanceWithACoupon() throws Exception {
        Backend.readyToRent("13800006015");
        Backend.notifyPaid((String) Backend.post("CreateRechargeOrderModel", "cardId", "1", "payType", "1"));
        Backend.post("ReceiveActivityCouponModel", "couponId", "3");
        // Recharge card 1 and coupon 3 are in place before this 31-minute ride, whose fare the
        // screen shows as 2.0.
        String orderNum = MainScreen.ride("200005", 31);
        MainActivity main = MainScreen.open(120.0720, 30.2680);
        assertEquals("2.0", text(main, R.id.tv_money));
        MainScreen.tap(main.findViewById(R.id.cl_coupon));
        Intent pick = shadowOf(main).getNextStartedActivity();
        CouponListActivity coupons = Robolectric.buildActivity(CouponListActivity.class, pick).setup().get();
        MainScreen.settle();
        ((RecyclerView) coupons.findViewById(R.id.rv_list)).getChildAt(0).performClick();
        shadowOf(main).receiveResult(pick, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
        // The coupon takes 1.0 off the 2.0 fare; the rest comes from the balance, which must end
        // at 9.0 with the order at status 3.
        assertEquals("立即付款1.0元", text(main, R.id.btn_pay));
        MainScreen.tap(main.findViewById(R.id.btn_pay));
        MainScreen.settle();
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.bs_pay_order).getVisibility());
        JSONObject order = Backend.server().rentOrder(orderNum);
        assertEquals(3, order.getInt("status"));
        assertEquals(1.0, order.getDouble("couponPayAmount"), 0.001);
        assertEquals(9.0, Backend.server().userInfo("13800006015").getDouble("balanceAccount"), 0.001);
    }

    @Test
    public void payingFromATooSmallBalanceIsRefused() throws Exception {
        Backend.readyToRent("13800006016");
        String orderNum = MainScreen.ride("200005", 1);
        MainActivity main = MainScreen.open(120.0720, 30.2680);
        MainScreen.tap(main.findViewById(R.id.cl_yu_e));
        // With no recharge the balance can't cover the fare, so choosing it is refused and the
        // order stays at status 1, awaiting payment.
        MainScreen.tap(main.findViewById(R.id.btn_pay));
        MainScreen.settle();
        assertEquals("账户余额不足", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Backend.server().rentOrder(orderNum).getInt("status"));
    }

    @Test
    public void alipayAnswersUnpaidAndTheRideStaysToPay() throws Exception {
        Backend.readyToRent("13800006017");
        String orderNum = MainScreen.ride("200005", 1);
        MainActivity main = MainScreen.open(120.0720, 30.2680);
        // with an empty balance Alipay is chosen
        MainScreen.tap(main.findViewById(R.id.btn_pay));
        // Backend.waitUntil polls for the failure toast rather than settling a fixed time.
        Backend.waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Backend.server().rentOrder(orderNum).getInt("status"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bs_pay_order).getVisibility());
    }
}
