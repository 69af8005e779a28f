/*
 * Tests the trip list, the trip detail screen and the refund request, starting from a ride made
 * directly through the backend API. returnedRide sets up a user, tops up their balance, rents bike
 * 100004, advances the server clock ten minutes and returns the bike; paidRide then pays for it
 * from the balance. The detail helper builds RouteDetailActivity with the same extras the list
 * passes, and refund taps the detail's refund button and builds the screen it starts. Results are
 * passed back by hand from refund to detail and from detail to list, as Robolectric does not do
 * this itself.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.quariria.backend.BackendServer;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: trips, trip detail and the ride refund request, from a paid ride. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    /** A 10-minute ride on bike 100004, returned inside school 1's area (status 1), with 10 yuan topped up. */
    private static String returnedRide(String phone) throws Exception {
        BackendServer server = Backend.server();
        Backend.readyToRent(phone);
        // Recharge card "1" is paid through notifyPaid, so the ride's fee can later be paid from
        // the balance.
        Backend.notifyPaid((String) Backend.post("CreateRechargeOrderModel", "cardId", "1", "payType", "1"));
        String orderNum = ((JSONObject) Backend.post("CreateRentOrderModel", "carNum", "100004")).getString("orderNum");
        // The server clock moves forward ten minutes, so the trip is billed as ten minutes; the
        // list shows "0小时10分钟" and "1.0元".
        server.advanceMinutes(10);
        Backend.post("SubmitRentOrderModel", "orderNum", orderNum, "userCoordFlag", "1",
                "carLng", "120.15", "carLat", "30.28", "userLng", "120.15", "userLat", "30.28");
        return orderNum;
    }

    private static String paidRide(String phone) throws Exception {
        String orderNum = returnedRide(phone);
        // payType "0" is the payment that the detail screen shows as "余额支付".
        Backend.post("PayRentOrderModel", "orderNum", orderNum, "payType", "0");
        return orderNum;
    }

    /** The detail screen as the trip list opens it, with the row of this order. */
    private static RouteDetailActivity detail(String orderNum) throws Exception {
        // The "route" extra is the order JSON from QueryRentOrderModel as a string, and "position"
        // is 0, the row's index in a one-ride list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteDetailActivity.class)
                .putExtra("position", 0).putExtra("route", Backend.post("QueryRentOrderModel", "orderNum", orderNum).toString());
        return Robolectric.buildActivity(RouteDetailActivity.class, intent).setup().get();
    }

    /** Taps the detail's refund button and opens the refund screen it starts. */
    private static RefundRentActivity refund(RouteDetailActivity detail) throws Exception {
        // The visibility is checked first, so a hidden refund button fails the test here and not
        // as a missing screen later.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_refund).getVisibility());
        Backend.tap(detail.findViewById(R.id.btn_refund));
        Backend.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(RefundRentActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity screen, int id) {
        // Searching from the decor view lets one helper read both whole screens and single list
        // rows.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tripListShowsTheRidesAndRefreshesOnPull() throws Exception {
        String orderNum = returnedRide("13800011001");
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        Backend.tap(personal.findViewById(R.id.cl_4));
        RouteListActivity list = Robolectric.buildActivity(RouteListActivity.class,
                shadowOf(personal).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_list);
        // The user has exactly one ride, so the list is ready when it has one child.
        Backend.waitUntil(() -> rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        assertEquals("待支付", text(row, R.id.tv_pay_state));
        assertEquals("车辆编号:100004", text(row, R.id.tv_car_number));
        assertEquals("用车时长:0小时10分钟", text(row, R.id.tv_use_time));
        assertEquals("本次花费:1.0元", text(row, R.id.tv_money));

        // The ride is paid on the server, not in the list, so only a pull-to-refresh reload can
        // change the row to "支付成功".
        Backend.post("PayRentOrderModel", "orderNum", orderNum, "payType", "0");
        Backend.pullDown(list.findViewById(R.id.rl_data));
        Backend.waitUntil(() -> text(rows.getChildAt(0), R.id.tv_pay_state).equals("支付成功"));

        rows.getChildAt(0).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(RouteDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the row's order as JSON, and its orderNum identifies the ride.
        assertEquals(orderNum, new JSONObject(detail.getStringExtra("route")).getString("orderNum"));
    }

    @Test
    public void tripDetailShowsThePaymentAndTheRefundState() throws Exception {
        String orderNum = paidRide("13800011002");
        RouteDetailActivity paid = detail(orderNum);
        assertEquals(orderNum, text(paid, R.id.tv_order));
        assertEquals("100004", text(paid, R.id.tv_car_number));
        assertEquals("支付成功", text(paid, R.id.tv_pay_state));
        assertEquals("1.0元", text(paid, R.id.tv_real_money));
        assertEquals("余额支付", text(paid, R.id.tv_pay_type));
        assertEquals(View.VISIBLE, paid.findViewById(R.id.btn_refund).getVisibility());

        // the back office grants a refund applied for elsewhere
        Backend.post("ApplyRefundRentOrderModel", "orderNum", orderNum, "reason", "重复扣费", "proofPicPath", "x");
        Backend.server().reviewRefund(orderNum, 1.0, "");
        RouteDetailActivity refunded = detail(orderNum);
        assertEquals("交易结束", text(refunded, R.id.tv_pay_state));
        assertEquals("退款成功", text(refunded, R.id.tv_refund_state));
        assertEquals("1.0元", text(refunded, R.id.tv_refund_money));
        assertEquals(View.GONE, refunded.findViewById(R.id.btn_refund).getVisibility());
    }

    @Test
    public void refundRequestWithCausesRemarkAndPhotoIsAppliedAndTheListFollows() throws Exception {
        String orderNum = paidRide("13800011003");
        RouteListActivity list = Robolectric.buildActivity(RouteListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_list);
        Backend.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        RouteDetailActivity detail = Robolectric.buildActivity(RouteDetailActivity.class, opened).setup().get();
        RefundRentActivity refund = refund(detail);
        assertEquals("其他原因", text(refund, R.id.tv_error6));
        // Causes 1 and 3 are ticked, and they appear in the saved reason joined by a comma and
        // followed by the remark, as checked below.
        Backend.tap(refund.findViewById(R.id.tv_error1));
        Backend.tap(refund.findViewById(R.id.tv_error3));
        ((EditText) refund.findViewById(R.id.et_error)).setText("停在楼下");

        // first and second photo slots: the sheet's album item, a picked photo, confirm the upload;
        // then the first photo is deleted, so only the second one is sent
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 JPEG is served as the picked photo for both slots.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // Each pair is {slot tapped, slot that should appear}; the next slot becoming visible is
        // the signal that the upload has finished.
        for (int[] slot : new int[][]{{R.id.iv_add1, R.id.iv_add2}, {R.id.iv_add2, R.id.iv_add3}}) {
            Backend.tap(refund.findViewById(slot[0]));
            ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
            Intent pick = shadowOf(refund).getNextStartedActivity();
            Uri photo = Uri.parse("content://media/external/images/media/" + slot[0]);
            shadowOf(refund.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
            shadowOf(refund).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Backend.waitUntil(() -> refund.findViewById(slot[1]).getVisibility() == View.VISIBLE);
        }
        // Tapping the filled first slot opens its sheet, and item 2 deletes its photo, so only the
        // second photo is sent with the request.
        Backend.tap(refund.findViewById(R.id.iv_add1));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, 2, 2);

        Backend.tap(refund.findViewById(R.id.btn_refund));
        Backend.waitUntil(refund::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(refund).getResultCode());
        JSONObject order = Backend.server().rentOrder(orderNum);
        // The order's status moves from the 3 a paid ride has (see the last test) to 4, and the
        // proof path is the server's upload of the second photo.
        assertEquals(4, order.getInt("status"));
        assertEquals("车辆故障无法骑行,费用计算有误,备注:停在楼下", order.getString("refundReason"));
        assertTrue(order.getString("refundProofPicPath").startsWith("https://app.rental-service.example/upload/proof_file/"));

        // The refund screen's result is passed back to the detail screen, which shows the toast
        // and reloads the order to show the review state.
        shadowOf(detail).receiveResult(refund.getIntent(), Activity.RESULT_OK, null);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Backend.waitUntil(() -> text(detail, R.id.tv_pay_state).equals("退款审核中"));

        // the title bar's arrow hands the reloaded order back to its row, as the back key does
        Backend.tap(detail.findViewById(R.id.iv_title_back));
        assertTrue(detail.isFinishing());
        shadowOf(list).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        Backend.waitUntil(() -> text(rows.getChildAt(0), R.id.tv_pay_state).equals("退款审核中"));
    }

    @Test
    public void refundWithNoCauseTickedIsNotSent() throws Exception {
        String orderNum = paidRide("13800011004");
        RefundRentActivity refund = refund(detail(orderNum));
        Backend.tap(refund.findViewById(R.id.btn_refund));
        // The toast asks for a cause, and the order keeps status 3 because nothing was sent to the
        // server.
        assertEquals("请选择故障原因", ShadowToast.getTextOfLatestToast());
        assertEquals(3, Backend.server().rentOrder(orderNum).getInt("status"));
    }
}
