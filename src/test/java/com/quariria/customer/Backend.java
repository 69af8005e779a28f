package com.quariria.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.quariria.backend.BackendServer;
import com.quariria.customer.activity.ChooseSchoolsActivity;
import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.activity.MainActivity;
import com.quariria.customer.config.App;
import com.quariria.customer.model.HttpModel;
import com.quariria.customer.model.ModelFactory;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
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


    /** A finger pulling the SmartRefreshLayout's list down from its top, which starts a refresh. */
    public static void pullDown(android.view.View refreshLayout) {
        long t = android.os.SystemClock.uptimeMillis();
        refreshLayout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        refreshLayout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, 100, 300, 0));
        refreshLayout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** Loads the user into the session, as the main screen does before the wallet is opened. */
    public static void loadSession() throws Exception {
        App.getInstance().getUserSession().updateFromJson((JSONObject) post("GetUserInfoModel"));
    }

    /** Waits until from has started a screen of this type, then builds and shows it from that intent. */
    public static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands what a finished screen set as its result back to the screen that started it. */
    public static void returnTo(Activity from, Activity screen) {
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Waits (the clock runs on, as for the payment check's 5 s) for a dialog saying message, and taps its OK. */
    public static void confirm(String message) throws Exception {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long lastTap;

    /**
     * Taps as a person does, not in the same breath as the tap before: xUtils drops an @Event tap
     * within 0.3 s of the last one, ClickUtils.isFastClick within 1 s.
     */
    public static void tap(android.view.View view) throws InterruptedException {
        Thread.sleep(Math.max(300, lastTap + 1000 - System.currentTimeMillis()));
        view.performClick();
        lastTap = System.currentTimeMillis();
    }

    public static void tap(Activity screen, int id) throws InterruptedException {
        tap(screen.findViewById(id));
    }

    /**
     * Taps the school field with location allowed, the phone standing in school 1 of city: its GPS
     * gives the fixes the screen waits for, its geocoder (CityGeocoder, in the test's config) names
     * the city.
     */
    public static void locateIn(Activity screen, int field, String city) throws InterruptedException {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CityGeocoder.city = city;
        LocationManager locationManager = (LocationManager) screen.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(screen, field);
        // a fix every 10 s until the screen, located, opens the school chooser
        waitUntil(() -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLongitude(120.15);
            fix.setLatitude(30.28);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
    }

    /** Picks the school at row in the chooser that screen has opened. */
    public static void chooseSchool(Activity screen, int row) throws Exception {
        ChooseSchoolsActivity chooser = open(screen, ChooseSchoolsActivity.class);
        RecyclerView schools = chooser.findViewById(R.id.rl_school);
        waitUntil(() -> schools.getChildCount() > row);
        schools.getChildAt(row).performClick();
        returnTo(screen, chooser);
    }

    /** A small JPEG photo, as the album or the camera gives. */
    public static File photo(File file) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * The person pays in Alipay the order string the app was last given by model (as the app logs
     * each reply): Alipay's notification of it goes to the server.
     */
    public static void paidInAlipay(String model) throws Exception {
        List<ShadowLog.LogItem> replies = ShadowLog.getLogsForTag(model + "请求成功");
        notifyPaid(new JSONObject(replies.get(replies.size() - 1).msg).getString("data"));
    }

    /** Opens the main screen of the session's user, who allows what it asks for (location, storage, phone). */
    public static MainActivity openMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The phone's geocoder, which Robolectric leaves empty: it names the city a test stands in. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        static String city;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality(city);
            return Collections.singletonList(address);
        }
    }
}
