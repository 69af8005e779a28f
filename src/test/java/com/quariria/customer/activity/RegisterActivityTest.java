/*
 * Follows registration from the log-in screen to the main screen. Log-in starts the register
 * screen for a result; the test fills in the phone and the SMS code that the server issued, and
 * checks that registering saves the session and returns RESULT_OK. It then hands that result back
 * to log-in, which opens the main screen flagged as a new registration, and waits until the server
 * records a device for the phone.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.quariria.backend.BackendServer;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void registerThenBackToLogInWhichGoesOnToMain() throws Exception {
        BackendServer server = Backend.server();
        String phone = "13800005020";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Backend.tap(login.findViewById(R.id.tv_register));
        // The register screen is built from the intent that log-in started for a result, so the
        // same intent can be used to return the result at the end.
        ShadowActivity.IntentForResult link = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, link.intent).setup().get();

        ((EditText) register.findViewById(R.id.et_telephone)).setText(phone);
        TextView getCode = register.findViewById(R.id.tv_get_verify_code);
        Backend.tap(getCode);
        // The code button turns disabled once the request is made, so the server has the
        // "P_SMS_002" code by the time it is read.
        Backend.waitUntil(() -> !getCode.isEnabled());
        ((EditText) register.findViewById(R.id.et_verify_code)).setText(server.smsCode(phone, "P_SMS_002"));
        Backend.tap(register.findViewById(R.id.btn_register));
        Backend.waitUntil(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // the session is saved: the app's next request is this user's
        assertEquals(phone, ((JSONObject) Backend.post("GetUserInfoModel")).getString("userName"));

        // The null result data is enough, because log-in only checks RESULT_OK before starting the
        // main screen with the "register" extra.
        shadowOf(login).receiveResult(link.intent, Activity.RESULT_OK, null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("register", false));
        // The device list starts empty, and the wait ends when the main screen's start-up
        // registers the device with the server.
        Backend.waitUntil(() -> !server.devices(phone).isEmpty());
    }
}
