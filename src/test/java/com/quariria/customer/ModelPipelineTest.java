package com.quariria.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quariria.backend.BackendServer;
import com.quariria.customer.config.App;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelPipelineTest {

    @Test
    public void modelPostsItsParametersAndTheSessionToken() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        BackendServer server = Backend.server();
        // the phone reaches the server as a body parameter: it keeps a code for it
        assertTrue(Backend.post("SendSmsCodeModel", "phone", "13800000001", "smsType", "P_SMS_001", "sendType", "0") instanceof JSONObject);
        assertNotNull(server.smsCode("13800000001", "P_SMS_001"));
        // without a token the user's own data is refused; with the session's token it is answered
        assertEquals("error:token_invalid", String.valueOf(Backend.post("GetUserInfoModel")).substring(0, 19));
        Backend.login("13800000001");
        assertEquals("13800000001", ((JSONObject) Backend.post("GetUserInfoModel")).getString("userName"));
    }
}
