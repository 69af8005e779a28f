package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import com.clj.fastble.utils.HexUtil;
import com.garvatec.ble.toolbox.protocol.Rk4103ApiService;
import com.garvatec.ble.toolbox.protocol.model.RemoteControlResult;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import com.quariria.customer.config.App;
import com.quariria.customer.util.TripleDesUtil;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import rx.Observable;

/** Unlocking and locking a ride's bike over Bluetooth from the riding panel; Robolectric's Bluetooth plays the bike. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBluetoothTest {

    /**
     * A bike beside the phone: it advertises its name to every scan, takes each connection, and
     * answers on a characteristic what is written to it there. It keeps what it was sent.
     */
    private static final class Bike {
        private final BluetoothDevice device;
        private final Queue<String[]> received = new ConcurrentLinkedQueue<>();
        private final Queue<BluetoothGatt> connecting = new ConcurrentLinkedQueue<>();
        private final Queue<Runnable> replies = new ConcurrentLinkedQueue<>();
        /** Characteristics whose writes fail, as when the link drops during the write. */
        private final Set<String> refused = ConcurrentHashMap.newKeySet();

        Bike(String mac, String name, String service, BiFunction<String, byte[], byte[]> answer, String... characteristics) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            shadowOf(device).setName(name);
            BluetoothGattService gattService = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String characteristic : characteristics) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(characteristic),
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
                gattService.addCharacteristic(c);
            }
            shadowOf(device).setGattConnectionInterceptor(gatt -> {
                shadowOf(gatt).addDiscoverableService(gattService);
                gattService.getCharacteristics().forEach(shadowOf(gatt)::allowCharacteristicNotification);
                BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
                // between the phone and the bike: what the phone writes reaches the bike
                shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                        app.onConnectionStateChange(g, status, newState);
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt g, int status) {
                        app.onServicesDiscovered(g, status);
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                        app.onDescriptorWrite(g, descriptor, status);
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        String to = c.getUuid().toString().substring(4, 8);
                        if (refused.contains(to)) {
                            app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
                            return;
                        }
                        byte[] written = c.getValue().clone();
                        received.add(new String[]{to, HexUtil.formatHexString(written)});
                        app.onCharacteristicWrite(g, c, status);
                        byte[] reply = answer.apply(to, written);
                        replies.add(() -> {
                            c.setValue(reply);
                            app.onCharacteristicChanged(g, c, reply);
                        });
                    }
                });
                connecting.add(gatt);
            });
        }

        static UUID uuid(String shortOrFull) {
            return UUID.fromString(shortOrFull.length() > 4 ? shortOrFull : "0000" + shortOrFull + "-0000-1000-8000-00805f9b34fb");
        }

        /** A moment of the bike's life: it advertises (twice: a bike advertises many times a second), lets in who connects, and answers what it got. */
        void play() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
            }
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, -60, new byte[0]);
                scan.onLeScan(device, -60, new byte[0]);
            }
            for (BluetoothGatt gatt; (gatt = connecting.poll()) != null; ) {
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
            for (Runnable reply; (reply = replies.poll()) != null; ) {
                reply.run();
            }
        }

        /** The values written to a characteristic, in hex. */
        List<String> written(String characteristic) {
            List<String> values = new ArrayList<>();
            for (String[] write : received) {
                if (write[0].equals(characteristic)) {
                    values.add(write[1]);
                }
            }
            return values;
        }
    }

    /** The phone's Bluetooth LE, switched on or off; the app may connect. */
    private static void bluetooth(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** Time goes on (the app's timers and its requests) while the bike plays, until done, for at most 30 s. */
    private static void playUntil(Bike bike, BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            bike.play();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** As playUntil, until the screen shows toast. */
    private static void playUntil(Bike bike, String toast) throws InterruptedException {
        playUntil(bike, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Taps a riding-panel button and, in the warning it shows, the Bluetooth try. */
    private static void tryBluetooth(MainActivity main, int id) throws Exception {
        MainScreen.tap(main.findViewById(id));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** The server's lock state of the bike, once the app's upload of the Bluetooth operation has reached it. */
    private static void lockStatusBecomes(String carNum, int lockStatus) throws Exception {
        Backend.waitUntil(() -> {
            try {
                return Backend.server().bike(carNum).getInt("lockStatus") == lockStatus;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void giveBack(String orderNum, String carNum) throws Exception {
        JSONObject bike = Backend.server().bike(carNum);
        Backend.post("SubmitRentOrderModel", "orderNum", orderNum, "userCoordFlag", "0",
                "carLng", bike.getString("longitude"), "carLat", bike.getString("latitude"));
        assertEquals(1, Backend.server().rentOrder(orderNum).getInt("status"));
    }

    @Test
    public void aFastBleBikeUnlocksAndLocksFromTheRidingPanel() throws Exception {
        Backend.readyToRent("13800015002");
        String orderNum = MainScreen.ride("100002", 0);
        bluetooth(true);
        // the bike answers its commands (bleCommond o2, c1) with the replies MainActivity waits for
        Bike bike = new Bike("AA:BB:CC:10:00:02", "EB100002", "1866",
                (to, written) -> HexUtil.hexStringToBytes(Arrays.equals(written, HexUtil.hexStringToBytes("a5020101"))
                        ? "656e643a31" : "656e643a32"), "2a23");
        MainActivity main = MainScreen.open(120.1510, 30.2800);
        tryBluetooth(main, R.id.iv_unlock);
        playUntil(bike, "解锁成功");
        lockStatusBecomes("100002", 0);
        tryBluetooth(main, R.id.iv_lock);
        playUntil(bike, "锁车成功");
        lockStatusBecomes("100002", 1);
        assertEquals(Arrays.asList("a5020101", "a5020100"), bike.written("2a23"));
        giveBack(orderNum, "100002");
    }

    @Test
    public void aGarvatecBikeUnlocksAndLocksFromTheRidingPanel() throws Exception {
        Backend.readyToRent("13800015003");
        String orderNum = MainScreen.ride("100003", 0);
        bluetooth(true);
        // the bike lets in an auth code that is its name sealed with its key (result 0, its address);
        // it does each key function (result 0)
        Bike bike = new Bike("AA:BB:CC:10:00:03", "RK100003", "9900", (to, written) -> {
            if (!to.equals("9901")) {
                return new byte[]{0};
            }
            try {
                String name = new String(TripleDesUtil.decryptEcb("K7Q2VN8XP4RT6WZL3MHC9JDB".getBytes(), written));
                return new byte[]{(byte) (name.startsWith("RK100003") ? 0 : 1), (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0x10, 0x00, 0x03};
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, "9901", "9903", "9904", "9905", "9906", "9908", "9909");
        MainActivity main = MainScreen.open(120.1500, 30.2770);
        tryBluetooth(main, R.id.iv_unlock);
        playUntil(bike, "解锁成功");
        lockStatusBecomes("100003", 0);
        tryBluetooth(main, R.id.iv_lock);
        playUntil(bike, "临时锁车成功");
        lockStatusBecomes("100003", 1);
        // powerOn, then forcePowerOff, each after its own connection and authentication
        assertEquals(Arrays.asList("04", "08"), bike.written("9906"));
        assertEquals(2, bike.written("9901").size());
        // two commands started together (in one millisecond) each get their answer
        Rk4103ApiService api = App.getInstance().getApiService();
        Observable<RemoteControlResult> on = api.powerOn("AA:BB:CC:10:00:03"), off = api.forcePowerOff("AA:BB:CC:10:00:03");
        Queue<RemoteControlResult> answers = new ConcurrentLinkedQueue<>();
        on.subscribe(answers::add);
        off.subscribe(answers::add);
        playUntil(bike, () -> answers.size() == 2);
        assertEquals(2, answers.size());
        App.getInstance().getBluetoothClient().disconnect();
        // a bike that fails the auth code's write, then one that advertises but lets no one in,
        // fails the unlock at once, not after the 35 s bound (the latter tried twice: the scan may
        // stop before it takes the bike's second advertisement)
        bike.refused.add("9901");
        tryBluetooth(main, R.id.iv_unlock);
        playUntil(bike, "解锁失败");
        shadowOf(bike.device).setGattConnectionInterceptor(gatt -> { });
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            tryBluetooth(main, R.id.iv_unlock);
            playUntil(bike, "解锁失败");
        }
        giveBack(orderNum, "100003");
    }

    @Test
    public void withBluetoothOffTheAppAsksToTurnItOn() throws Exception {
        Backend.readyToRent("13800015004");
        String orderNum = MainScreen.ride("100002", 0);
        bluetooth(false);
        MainActivity main = MainScreen.open(120.1510, 30.2800);
        tryBluetooth(main, R.id.iv_unlock);
        Backend.confirm("请打开蓝牙");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(1, Backend.server().bike("100002").getInt("lockStatus"));
        giveBack(orderNum, "100002");
    }
}
