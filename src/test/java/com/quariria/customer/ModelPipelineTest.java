package com.quariria.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quariria.backend.BackendServer;
import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.config.App;
import com.quariria.customer.model.ModelFactory;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelPipelineTest {

    /** Posts through a model as the presenters do and returns data, or "error:code:msg". */
    static Object post(String model, String... params) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        com.quariria.customer.model.HttpModel request = ModelFactory.create("com.quariria.customer.model." + model);
        for (int i = 0; i < params.length; i += 2) {
            request.addBodyParameter(params[i], params[i + 1]);
        }
        AtomicReference<Boolean> ended = new AtomicReference<>(false);
        request.requestPost(new RequestCallback<Object>() {
            @Override public void onStart() { ended.set(true); }
            @Override public void onSuccess(Object data) { result.set(data == null ? "" : data); }
            @Override public void onFailure(String response) { result.set("failure:" + response); }
            @Override public void onError(String type, String message) { result.set("error:" + type + ":" + message); }
        });
        Backend.waitUntil(ended::get);
        return result.get();
    }

    /** Logs phone in through the SMS code and keeps the session as LoginActivity does. */
    static void login(String phone) throws Exception {
        BackendServer server = Backend.server();
        post("SendSmsCodeModel", "phone", phone, "smsType", "P_SMS_001", "sendType", "0");
        JSONObject data = (JSONObject) post("LoginModel", "userName", phone,
                "smsCode", server.smsCode(phone, "P_SMS_001"), "loginType", "2");
        App.getInstance().getUserSession().setUserName(phone);
        App.getInstance().getUserSession().setLoginToken(data.optString("loginToken"));
        App.getInstance().getUserSession().setUserId(data.optString("id"));
    }

    @Test
    public void modelPostsItsParametersAndTheSessionToken() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        BackendServer server = Backend.server();
        // the phone reaches the server as a body parameter: it keeps a code for it
        assertTrue(post("SendSmsCodeModel", "phone", "13800000001", "smsType", "P_SMS_001", "sendType", "0") instanceof JSONObject);
        assertNotNull(server.smsCode("13800000001", "P_SMS_001"));
        // without a token the user's own data is refused; with the session's token it is answered
        assertEquals("error:token_invalid", String.valueOf(post("GetUserInfoModel")).substring(0, 19));
        login("13800000001");
        assertEquals("13800000001", ((JSONObject) post("GetUserInfoModel")).getString("userName"));
    }
}
