/*
 * Checks three rules the backend replacement enforces by itself, posting to it through the app's
 * model classes by name. An SMS login code only works for the phone it was sent to and with its
 * exact value. A ride's fare follows its elapsed minutes, and a return outside the area is
 * refused. An Alipay top-up credits nothing until its notification arrives. Each test reaches the
 * server through Backend.server() and reads the results back with further posts or with the
 * server's own accessors.
 */
package com.quariria.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quariria.backend.BackendServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The flows the backend replacement decides by itself, through the app's own models. */
@RunWith(RobolectricTestRunner.class)
public class ServerFlowsTest {

    @Test
    public void loginChecksTheSmsCode() throws Exception {
        BackendServer server = Backend.server();
        Backend.post("SendSmsCodeModel", "phone", "13800000011", "smsType", "P_SMS_001", "sendType", "0");
        String code = server.smsCode("13800000011", "P_SMS_001");
        // Picks a code that surely differs from the sent one: if the sent code is 0000 the wrong
        // one is 1111, otherwise 0000.
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertTrue(String.valueOf(Backend.post("LoginModel", "userName", "13800000011", "smsCode", wrong, "loginType", "2")).startsWith("error:"));
        // a code sent to another phone does not log this one in
        assertTrue(String.valueOf(Backend.post("LoginModel", "userName", "13800000012", "smsCode", code, "loginType", "2")).startsWith("error:"));
        // Only the matching phone and code succeed, and the answer is then a JSONObject rather
        // than an error string, so the cast holds.
        JSONObject data = (JSONObject) Backend.post("LoginModel", "userName", "13800000011", "smsCode", code, "loginType", "2");
        assertTrue(data.getString("loginToken").length() > 0);
    }

    @Test
    public void rideFareIsComputedFromItsMinutesAndReturnOutsideTheAreaIsRefused() throws Exception {
        BackendServer server = Backend.server();
        Backend.readyToRent("13800000013");
        JSONObject order = (JSONObject) Backend.post("CreateRentOrderModel", "carNum", "100004");
        String orderNum = order.getString("orderNum");
        // Moves the server's clock on, so the ride spans 45 minutes without the test waiting for
        // them.
        server.advanceMinutes(45);
        // school 1's area does not hold (120.1600, 30.2900)
        assertEquals("error:fail:电单车不在还车区域！", Backend.post("SubmitRentOrderModel", "orderNum", orderNum,
                "userCoordFlag", "1", "carLng", "120.16", "carLat", "30.29", "userLng", "120.16", "userLat", "30.29"));
        // A return inside the area is accepted; its answer is not checked here, the order is read
        // back instead.
        Backend.post("SubmitRentOrderModel", "orderNum", orderNum, "userCoordFlag", "1",
                "carLng", "120.15", "carLat", "30.28", "userLng", "120.15", "userLat", "30.28");
        JSONObject ended = (JSONObject) Backend.post("QueryRentOrderModel", "orderNum", orderNum);
        assertEquals(1, ended.getInt("status"));
        // bike 100004: 1 yuan per started 30 minutes, so 45 minutes cost 2
        assertEquals(2.0, ended.getDouble("orderAmount"), 0.001);
    }

    @Test
    public void alipayTopUpIsUnpaidUntilItsNotification() throws Exception {
        Backend.login("13800000014");
        String orderInfo = (String) Backend.post("CreateRechargeOrderModel", "cardId", "3", "payType", "1");
        assertTrue(orderInfo.contains("notify_url=" + BackendServer.NOTIFY_URL));
        // Creating the recharge order credits nothing, so the balance is still zero before the
        // notification.
        assertEquals(0.0, ((JSONObject) Backend.post("GetUserInfoModel")).getDouble("balanceAccount"), 0.001);
        assertEquals("success", Backend.notifyPaid(orderInfo));
        JSONObject user = (JSONObject) Backend.post("GetUserInfoModel");
        // card 3: 50 yuan with 5 given
        assertEquals(50.0, user.getDouble("balanceAccount"), 0.001);
        assertEquals(5.0, user.getDouble("freeAccount"), 0.001);
    }
}
