package com.quariria.customer.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.autonavi.amap.mapcore.interfaces.IAMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import com.quariria.customer.camera.CameraPreview;
import com.quariria.customer.util.MapManager;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The logged-in map screen of a phone standing at a place, and the taps its tests need. */
final class MainScreen {

    private MainScreen() {
    }

    /** The phone's position, as its GPS reports it. */
    private static void standAt(double lng, double lat) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lng);
        fix.setLatitude(lat);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
    }

    /** MainActivity as the logged-in phone opens it at (lng, lat), once its first loads are done. */
    static MainActivity open(double lng, double lat) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        standAt(lng, lat);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** The logged-in user rents bike carNum; after minutes (0: still riding) it is returned where it stands. */
    static String ride(String carNum, int minutes) throws Exception {
        String orderNum = ((JSONObject) Backend.post("CreateRentOrderModel", "carNum", carNum)).getString("orderNum");
        if (minutes > 0) {
            Backend.server().advanceMinutes(minutes);
            JSONObject bike = Backend.server().bike(carNum);
            Backend.post("SubmitRentOrderModel", "orderNum", orderNum, "userCoordFlag", "0",
                    "carLng", bike.getString("longitude"), "carLat", bike.getString("latitude"));
        }
        return orderNum;
    }

    /** Lets the app's timers run for ms, then waits out its requests. */
    static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Backend.waitUntil(() -> true);
    }

    /** A person's tap, a second after the one before (the app drops quicker ones by the wall clock). */
    static void tap(View view) throws InterruptedException {
        Thread.sleep(1000);
        idle(1000);
        view.performClick();
    }

    /** Waits until the server has answered and the screen has taken the answers (600 ms timers). */
    static void settle() throws InterruptedException {
        for (int k = 0; k < 4; k++) {
            Thread.sleep(300);
            idle(700);
        }
    }

    /** settle() until done holds, for at most 20 rounds: a chain of requests takes one round each. */
    static void settleUntil(BooleanSupplier done) throws InterruptedException {
        for (int k = 0; k < 20 && !done.getAsBoolean(); k++) {
            Thread.sleep(300);
            idle(700);
        }
    }

    static MapManager mapManager(MainActivity main) throws Exception {
        return (MapManager) fieldOfType(main, MapManager.class);
    }

    static AMap map(MainActivity main) {
        return ((MapView) main.findViewById(R.id.map)).getMap();
    }

    /** The bike markers MapManager has put on the map. */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(MainActivity main) throws Exception {
        Field field = MapManager.class.getDeclaredField("markers");
        field.setAccessible(true);
        return (List<Marker>) field.get(mapManager(main));
    }

    /** The phone's back camera, and its speaker for the scanner's beep. */
    private static void haveCamera() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Taps scan on the map screen and opens the scanner it asks for, on the phone's camera. */
    static ZbarActivity openScanner(MainActivity main) throws Exception {
        tap(main.findViewById(R.id.ll_qr));
        settle();
        haveCamera();
        return Robolectric.buildActivity(ZbarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The scanner's camera sees a QR code of text; what the scanner answers goes back to main. */
    static void showCode(MainActivity main, ZbarActivity scanner, String text) throws Exception {
        Camera camera = ((CameraPreview) scanner.findViewById(R.id.cp_scan)).getCameraManager().open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(main).receiveResult(scanner.getIntent(), Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        settle();
    }

    /** Taps the marker: what the map does with a tap on it (AMap draws nothing here to tap). */
    static void tap(AMap map, Marker marker) throws Exception {
        Object delegate = fieldOfType(map, IAMap.class);
        ((AMap.OnMarkerClickListener) fieldOfType(delegate, AMap.OnMarkerClickListener.class)).onMarkerClick(marker);
    }

    private static Object fieldOfType(Object owner, Class<?> type) throws IllegalAccessException {
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (field.getType() == type) {
                field.setAccessible(true);
                return field.get(owner);
            }
        }
        return null;
    }

    /** The latest dialog's positive button is tapped. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
