/*
 * Covers logging in with an SMS code on LoginActivity against the backend replacement. The first
 * test goes from the welcome screen through the voice code's 60-second countdown to a login. That
 * login stores the token and user in preferences, registers a device on the server, and makes
 * later requests carry the token. The other tests check three things: a ten-digit phone is refused
 * without sending a code, the agreement link opens its page, and a token replaced by a newer login
 * clears the session and leads back to LoginActivity.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.quariria.backend.BackendServer;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import com.quariria.customer.config.App;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void logInBySmsCodeFromTheLauncher() throws Exception {
        BackendServer server = Backend.server();
        String phone = "13800005010";
        SharedPreferences preferences = App.getInstance().getPreferences();
        // With the guide marked as seen and no one logged in, the welcome screen goes on to
        // LoginActivity.
        preferences.edit().putBoolean("isGuide", false).apply();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Backend.waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();

        ((EditText) login.findViewById(R.id.et_telephone)).setText(phone);
        TextView voice = login.findViewById(R.id.tv_song_verify);
        // The voice-code button disables itself while its countdown runs, so the wait ends once
        // the send has been answered.
        Backend.tap(voice);
        Backend.waitUntil(() -> !voice.isEnabled());
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("剩余60秒", voice.getText().toString());
        // Advancing the looper by the full 60 seconds ends the countdown and enables the button
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(voice.isEnabled());
        assertEquals("重新发送", voice.getText().toString());

        ((EditText) login.findViewById(R.id.et_verify_code)).setText(server.smsCode(phone, "P_SMS_001"));
        Backend.tap(login.findViewById(R.id.btn_login));
        // Also waits for the device registration, which can reach the server after MainActivity
        // has been started.
        Backend.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null && !server.devices(phone).isEmpty());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // With true as the default, the check only passes if the extra is present and false.
        assertFalse(main.getBooleanExtra("register", true));
        assertTrue(login.isFinishing());
        // The token in the session and the one saved in preferences must be the same.
        assertEquals(App.getInstance().getUserSession().getLoginToken(), preferences.getString("loginToken", ""));
        assertEquals(phone, new JSONObject(preferences.getString("user", "")).getString("userName"));
        assertEquals("8001", server.devices(phone).get(0).getString("appId"));
        // later requests carry the token: the server answers with this user
        assertEquals(preferences.getString("userId", ""), ((JSONObject) Backend.post("GetUserInfoModel")).getString("id"));
    }

    @Test
    public void aPhoneThatIsNotElevenDigitsIsRefusedAndNothingIsSent() throws Exception {
        BackendServer server = Backend.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_telephone)).setText("1380000501");
        Backend.tap(login.findViewById(R.id.tv_verify));
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.tv_verify).isEnabled());
        // No code is stored for the short phone, which shows that no send reached the server.
        assertNull(server.smsCode("1380000501", "P_SMS_001"));
    }

    @Test
    public void theAgreementLinkOpensItsPage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Backend.tap(login.findViewById(R.id.tv_rent_protocol));
        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("注册服务协议", ((TextView) protocol.findViewById(R.id.tv_title)).getText().toString());
        // The protocol page loads its fixed agreement address into the WebView.
        assertEquals("http://www.rental-app.example/app/register.html", shadowOf(protocol.<android.webkit.WebView>findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsLeadsBackToLogIn() throws Exception {
        BackendServer server = Backend.server();
        String phone = "13800005011";
        Backend.login(phone);
        // the same user logs in on another phone: this session's token is no longer known
        Backend.post("SendSmsCodeModel", "phone", phone, "smsType", "P_SMS_001", "sendType", "0");
        Backend.post("LoginModel", "userName", phone, "smsCode", server.smsCode(phone, "P_SMS_001"), "loginType", "2");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // The deposit button's request carries the old token, and its refusal starts the way back
        // to login.
        Backend.tap(wallet.findViewById(R.id.cl_bond));
        Backend.waitUntil(() -> shadowOf(wallet).peekNextStartedActivity() != null);
        Intent next = shadowOf(wallet).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK empties the task, so going back does not reach the wallet.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(App.getInstance().getUserSession().isLoggedIn());
        // The stored token is set to an empty string rather than removed, while the user entry is
        // removed altogether.
        assertEquals("", App.getInstance().getPreferences().getString("loginToken", null));
        assertFalse(App.getInstance().getPreferences().contains("user"));
    }
}
