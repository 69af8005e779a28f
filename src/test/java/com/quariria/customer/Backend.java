package com.quariria.customer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.quariria.backend.BackendServer;
import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.config.App;
import com.quariria.customer.model.HttpModel;
import com.quariria.customer.model.ModelFactory;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import java.util.function.BooleanSupplier;

/** The backend replacement, one at a time per test JVM, and waiting for the app's callbacks. */
public final class Backend {
    private static BackendServer server;

    private Backend() {
    }

    /**
     * The running server. A test class in another Robolectric sandbox (another config) has its own
     * copy of this class, so the one port goes to whichever sandbox asks: the JVM-wide properties
     * hold the current server and how to stop it. Also forgets FileProvider's roots, which outlive a
     * test while each test has its own files directory.
     */
    public static synchronized BackendServer server() throws Exception {
        java.util.Properties jvm = System.getProperties();
        if (server == null || jvm.get("backend.server") != server) {
            Object stop = jvm.get("backend.stop");
            if (stop instanceof Runnable) {
                ((Runnable) stop).run();
            }
            server = BackendServer.start(System.getProperty("test.tls.dir"));
            jvm.put("backend.server", server);
            jvm.put("backend.stop", (Runnable) server::stop);
        }
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        return server;
    }

    /** Runs main-looper tasks (xUtils posts its callbacks there) until done holds, at most 20 s. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("not reached in 20 s", done.getAsBoolean());
    }

    /** Posts through a model as the presenters do and returns data, or "error:code:msg". */
    public static Object post(String model, String... params) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        HttpModel request = ModelFactory.create("com.quariria.customer.model." + model);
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
        waitUntil(ended::get);
        return result.get();
    }

    /** Logs phone in through the SMS code and keeps the session as LoginActivity does. */
    public static void login(String phone) throws Exception {
        BackendServer server = server();
        post("SendSmsCodeModel", "phone", phone, "smsType", "P_SMS_001", "sendType", "0");
        JSONObject data = (JSONObject) post("LoginModel", "userName", phone,
                "smsCode", server.smsCode(phone, "P_SMS_001"), "loginType", "2");
        App.getInstance().getUserSession().setUserName(phone);
        App.getInstance().getUserSession().setLoginToken(data.optString("loginToken"));
        App.getInstance().getUserSession().setUserId(data.optString("id"));
    }

    /** Does what Alipay does once an order string is paid: posts the notification to the server. */
    public static String notifyPaid(String orderInfo) throws Exception {
        String tradeNo = orderInfo.replaceAll(".*out_trade_no=([^&]*).*", "$1");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(BackendServer.NOTIFY_URL).openConnection();
        c.setDoOutput(true);
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(("out_trade_no=" + tradeNo + "&trade_status=TRADE_SUCCESS").getBytes("UTF-8"));
        }
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return in.nextLine();
        }
    }

    /** A logged-in user who has paid the deposit and passed real-name verification at school 1. */
    public static void readyToRent(String phone) throws Exception {
        login(phone);
        notifyPaid((String) post("CreateDepositOrderModel", "payType", "1"));
        post("AuthUserRealModel", "realName", "张三", "idNo", "110101199001011234", "schoolId", "1");
    }

    /** A person's tap on view: xUtils drops an @Event click that comes within 300 ms of the last one. */
    public static void tap(android.view.View view) throws InterruptedException {
        Thread.sleep(310);
        view.performClick();
    }

    /** A finger pulling the SmartRefreshLayout's list down from its top, which starts a refresh. */
    public static void pullDown(android.view.View refreshLayout) {
        long t = android.os.SystemClock.uptimeMillis();
        refreshLayout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        refreshLayout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, 100, 300, 0));
        refreshLayout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, 100, 400, 0));
    }
}
