/*
 * Drives MainActivity's map screen under Robolectric against the Backend test server. Each test
 * sets up its own phone number, opens the screen through MainScreen.open at a simulated GPS fix,
 * acts through MainScreen's paced taps and settles, then checks views, toasts and the intents the
 * screen starts. Robolectric only records a started activity, so a test builds the next screen
 * itself from getNextStartedActivity and hands its result back with receiveResult, in the order a
 * phone would.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import com.quariria.customer.camera.CameraPreview;
import com.quariria.customer.util.MapManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's first half: the map, a bike's details, scanning or typing its number, the gate. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMapTest {

    // The phone stands in school 2's return area, 147 m from bike 200002
    private static final double LNG = 120.0700;
    private static final double LAT = 30.2700;
    /**
     * Markers are found by exact LatLng equality, so this must equal to the last digit the
     * position MapManager gives bike 200002's marker.
     */
    private static final LatLng BIKE = new LatLng(30.2710, 120.0710);

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The account is readied before the screen opens because MainActivity reads its state during
     * the first loads; with only a login it starts the deposit screen instead, as the last test
     * shows.
     */
    private static MainActivity openReady(String phone) throws Exception {
        Backend.readyToRent(phone);
        return MainScreen.open(LNG, LAT);
    }

    /**
     * Returns null when no marker sits exactly at BIKE, which the first test asserts against.
     */
    private static Marker bikeMarker(MainActivity main) throws Exception {
        for (Marker marker : MainScreen.markers(main)) {
            if (BIKE.equals(marker.getPosition())) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void theMapShowsThePhoneTheBikesNearItAndTheReturnAreas() throws Exception {
        MainActivity main = openReady("13800006001");
        MapManager map = MainScreen.mapManager(main);
        // MainScreen.open takes (lng, lat) but LatLng takes latitude first, hence the swapped
        // order here.
        assertEquals(new LatLng(LAT, LNG), map.getCurrentLatLng());
        assertTrue(bikeMarker(main) != null);
        assertEquals(4, map.getRoutePoints().get(0).size());
        MainScreen.tap(main.findViewById(R.id.iv_refresh));
        // runOneTask runs just one queued task, catching the refresh animation while it runs;
        // settle then lets the reload finish, after which the background is no longer an
        // AnimationDrawable.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(((AnimationDrawable) main.findViewById(R.id.iv_refresh).getBackground()).isRunning());
        MainScreen.settle();
        assertFalse(main.findViewById(R.id.iv_refresh).getBackground() instanceof AnimationDrawable);
    }

    @Test
    public void aTappedBikeShowsItsFareRangeAndWalkAndRings() throws Exception {
        MainActivity main = openReady("13800006002");
        // AMap draws no markers to touch here, so the map's own marker-click listener is called
        // directly with the bike's marker.
        MainScreen.tap(MainScreen.map(main), bikeMarker(main));
        MainScreen.settle();
        assertEquals("NO.200002", text(main, R.id.tv_click_car_number));
        assertEquals("计费标准:2元/30分钟", text(main, R.id.tv_click_car_rent_money));
        assertEquals("续航约60km", text(main, R.id.tv_click_car_battery));
        assertEquals("147m/2分钟", text(main, R.id.tv_click_car_walk));
        MainScreen.tap(main.findViewById(R.id.iv_click_car_voice));
        MainScreen.settle();
        assertEquals("发送命令成功", ShadowToast.getTextOfLatestToast());
        MainScreen.tap(main.findViewById(R.id.iv_click_car_rent_money));
        // Tapping the fare starts the daily-cap screen, built here from the intent main recorded.
        Activity rule = Robolectric.buildActivity(ShowDayRentMsgActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("每24小时最高收费30.0元", text(rule, R.id.tv_msg));
    }

    @Test
    public void aScannedQrCodeLoadsItsBike() throws Exception {
        MainActivity main = openReady("13800006003");
        ZbarActivity scanner = MainScreen.openScanner(main);
        MainScreen.tap(scanner.findViewById(R.id.iv_light));
        Camera camera = ((CameraPreview) scanner.findViewById(R.id.cp_scan)).getCameraManager().open();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // showCode paints the URL as a QR code into a preview frame and feeds it to the camera
        // callback; the number at the URL's end is the bike the panel then shows.
        MainScreen.showCode(main, scanner, "http://www.rental-one.example/index.php/download/200002");
        assertTrue(scanner.isFinishing());
        assertEquals("NO.200002", text(main, R.id.tv_search_car_car_number));
        assertEquals("2元/30分钟", text(main, R.id.tv_search_car_price));
    }

    @Test
    public void aTypedNumberLoadsItsBikeAndAnEmptyOneIsRefused() throws Exception {
        MainActivity main = openReady("13800006004");
        ZbarActivity scanner = MainScreen.openScanner(main);
        MainScreen.tap(scanner.findViewById(R.id.iv_hand));
        // The hand-entry tap leaves a result on the scanner; passing it to main is what makes main
        // start the typing screen read next.
        shadowOf(main).receiveResult(scanner.getIntent(), Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Intent typing = shadowOf(main).getNextStartedActivity();
        InputCarNumberActivity input = Robolectric.buildActivity(InputCarNumberActivity.class, typing).setup().get();
        // An empty confirm only toasts and keeps the input screen open, so the same activity takes
        // the second entry, whose surrounding spaces still load bike 200002.
        MainScreen.tap(input.findViewById(R.id.btn_confirm));
        assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());
        ((EditText) input.findViewById(R.id.et_car_number)).setText(" 200002 ");
        MainScreen.tap(input.findViewById(R.id.btn_confirm));
        shadowOf(main).receiveResult(typing, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        MainScreen.settle();
        assertEquals("NO.200002", text(main, R.id.tv_search_car_car_number));
    }

    @Test
    public void goingToRentAsksForTheDepositVerificationOrShowsTheReview() throws Exception {
        // With only a login the screen at once starts the deposit screen asking 199.0; each later
        // step moves the server one stage and reopens: a paid deposit leads to ID verification, a
        // submitted application to the under-review toast, a rejection to a dialog titled with the
        // reason.
        Backend.login("13800006005");
        MainActivity main = MainScreen.open(LNG, LAT);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RechargeBondActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(199.0, next.getDoubleExtra("bond_amount", 0), 0.001);

        Backend.notifyPaid((String) Backend.post("CreateDepositOrderModel", "payType", "1"));
        main = MainScreen.open(LNG, LAT);
        assertEquals(VerifyIdCardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Backend.post("ApplyUserRealAuthModel", "realName", "李四", "idNo", "110101199001011234", "schoolId", "2",
                "proofPicPath", "https://app.rental-service.example/upload/idcard_file/a.jpg");
        MainScreen.open(LNG, LAT);
        assertEquals("正在审核中，请等待审核通过", ShadowToast.getTextOfLatestToast());

        Backend.server().reviewRealAuth("13800006005", false, "照片不清晰");
        main = MainScreen.open(LNG, LAT);
        assertEquals("身份认证失败：照片不清晰", text(main, R.id.tv_msg_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
