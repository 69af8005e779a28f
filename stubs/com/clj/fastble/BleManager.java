/*
 * Keeps at most one running Scan in the scan field and one Connection per MAC address in
 * connections. Framework events are posted to the shared main-thread handler and dropped once
 * their scan or connection is no longer the current one, which is how destroy and a reconnect to
 * the same address silence older callbacks.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for FastBle 2.3.x's BleManager (not served by any registry): BLE scanning, connecting,
 * notifications and writes over android.bluetooth. One scan runs at a time, filtered by the scan
 * rule's names and stopped at its timeout. A connection is kept by device address from the scan
 * until it drops; it succeeds once the device's services are discovered. Every callback reaches
 * the app on the main thread.
 */
public class BleManager {

    /** The descriptor a client writes to have a characteristic's changes sent to it. */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Scan scan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(BleScanCallback callback) {
        startScan(new Scan(callback, null));
    }

    /**
     * Scans until the first device that meets the scan rule, then connects to it.
     */
    public void scanAndConnect(BleScanAndConnectCallback callback) {
        startScan(new Scan(null, callback));
    }

    /**
     * Turns on notification of the characteristic's changes: locally, then on the device through
     * its client characteristic configuration descriptor.
     */
    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, final BleNotifyCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, notifyUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        final String failure;
        if (connection == null) {
            failure = "device not connected";
        } else if (descriptor == null) {
            failure = "characteristic does not notify";
        } else if (!connection.gatt.setCharacteristicNotification(characteristic, true)) {
            failure = "notification could not be set";
        } else {
            connection.notifyCallbacks.put(characteristic.getUuid(), callback);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (connection.gatt.writeDescriptor(descriptor)) {
                return;
            }
            connection.notifyCallbacks.remove(characteristic.getUuid());
            failure = "descriptor write failed";
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onNotifyFailure(new BleException(failure));
            }
        });
    }

    /**
     * FastBle's write splits data longer than 20 bytes into packets by default and calls
     * onWriteSuccess for each packet with its index and count. This stub sends the whole array in
     * one characteristic write and reports success once, as 1 of 1.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, final BleWriteCallback callback) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, writeUuid);
        final String failure;
        if (connection == null) {
            failure = "device not connected";
        } else if (characteristic == null) {
            failure = "characteristic not found";
        } else {
            connection.writeCallback = callback;
            connection.writeData = data;
            characteristic.setValue(data);
            if (connection.gatt.writeCharacteristic(characteristic)) {
                return;
            }
            connection.writeCallback = null;
            failure = "characteristic write failed";
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onWriteFailure(new BleException(failure));
            }
        });
    }

    /**
     * Asks the device to drop the connection; onDisConnected follows with isActiveDisConnected set.
     */
    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Connection connection : connections.values()) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    /**
     * Stops the scan and closes every connection at once; callbacks still on their way are dropped.
     */
    public void destroy() {
        if (scan != null) {
            scan.stop();
        }
        for (Connection connection : connections.values()) {
            connection.gatt.close();
        }
        connections.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private void startScan(final Scan newScan) {
        BluetoothAdapter adapter = adapter();
        final boolean started = scan == null && adapter != null && adapter.isEnabled()
                && adapter.getBluetoothLeScanner() != null;
        // Posted first, so it reaches the app before any device found.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (newScan.scanCallback != null) {
                    newScan.scanCallback.onScanStarted(started);
                } else {
                    newScan.connectCallback.onScanStarted(started);
                }
            }
        });
        if (started) {
            scan = newScan;
            newScan.scanner = adapter.getBluetoothLeScanner();
            newScan.scanner.startScan(newScan);
            handler.postDelayed(newScan, scanRule.getScanTimeOut());
        }
    }

    private void connect(BluetoothDevice device, BleDevice bleDevice, BleScanAndConnectCallback callback) {
        callback.onStartConnect();
        Connection connection = new Connection(bleDevice, callback);
        Connection old = connections.put(bleDevice.getMac(), connection);
        if (old != null) {
            old.gatt.close();
        }
        connection.gatt = device.connectGatt(context, false, connection);
        if (connection.gatt == null) {
            connections.remove(bleDevice.getMac());
            callback.onConnectFail(bleDevice, new BleException("connection could not be started"));
        }
    }

    /**
     * A running scan. As a Runnable it is the timeout.
     */
    private final class Scan extends ScanCallback implements Runnable {

        private final BleScanCallback scanCallback;
        private final BleScanAndConnectCallback connectCallback;
        private final List<BleDevice> devices = new ArrayList<>();
        private BluetoothLeScanner scanner;

        Scan(BleScanCallback scanCallback, BleScanAndConnectCallback connectCallback) {
            this.scanCallback = scanCallback;
            this.connectCallback = connectCallback;
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    found(result);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Ends the scan as its timeout would, with what was found so far.
            handler.post(this);
        }

        @Override
        public void run() {
            if (scan != this) {
                return;
            }
            stop();
            if (scanCallback != null) {
                scanCallback.onScanFinished(devices);
            } else {
                connectCallback.onScanFinished(null);
            }
        }

        private void found(ScanResult result) {
            if (scan != this) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            String name = result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null
                    ? result.getScanRecord().getDeviceName() : device.getName();
            if (!scanRule.matches(name)) {
                return;
            }
            BleDevice bleDevice = new BleDevice(name, device.getAddress());
            if (connectCallback != null) {
                stop();
                connectCallback.onScanning(bleDevice);
                connectCallback.onScanFinished(bleDevice);
                connect(device, bleDevice, connectCallback);
                return;
            }
            scanCallback.onLeScan(bleDevice);
            for (BleDevice seen : devices) {
                if (seen.getMac().equals(bleDevice.getMac())) {
                    return;
                }
            }
            devices.add(bleDevice);
            scanCallback.onScanning(bleDevice);
        }

        private void stop() {
            scanner.stopScan(this);
            handler.removeCallbacks(this);
            scan = null;
        }
    }

    /**
     * One device's connection. The framework calls it on its own thread, so each event is handed
     * to the main thread, where it is dropped once the connection has been let go.
     */
    private final class Connection extends BluetoothGattCallback {

        private final BleDevice bleDevice;
        private final BleScanAndConnectCallback callback;
        private final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        private BluetoothGatt gatt;
        private boolean connected;
        private boolean activeDisconnect;
        private BleWriteCallback writeCallback;
        private byte[] writeData;

        Connection(BleDevice bleDevice, BleScanAndConnectCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        private void onMain(final Runnable event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connections.get(bleDevice.getMac()) == Connection.this) {
                        event.run();
                    }
                }
            });
        }

        private void letGo() {
            connections.remove(bleDevice.getMac());
            gatt.close();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!Connection.this.gatt.discoverServices()) {
                            letGo();
                            callback.onConnectFail(bleDevice, new BleException("service discovery could not be started"));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        letGo();
                        if (connected) {
                            callback.onDisConnected(activeDisconnect, bleDevice, Connection.this.gatt, status);
                        } else {
                            callback.onConnectFail(bleDevice, new BleException("connection failed, gatt status " + status));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        connected = true;
                        callback.onConnectSuccess(bleDevice, Connection.this.gatt, status);
                    } else {
                        letGo();
                        callback.onConnectFail(bleDevice, new BleException("service discovery failed, gatt status " + status));
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback notifyCallback = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
                    if (notifyCallback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notifyCallback.onNotifySuccess();
                    } else {
                        notifyCallbacks.remove(descriptor.getCharacteristic().getUuid());
                        notifyCallback.onNotifyFailure(new BleException("descriptor write failed, gatt status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic.getUuid(), value);
        }

        private void changed(final UUID uuid, final byte[] value) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
                    if (notifyCallback != null) {
                        notifyCallback.onCharacteristicChanged(value);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    BleWriteCallback done = writeCallback;
                    writeCallback = null;
                    if (done == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        done.onWriteSuccess(1, 1, writeData);
                    } else {
                        done.onWriteFailure(new BleException("characteristic write failed, gatt status " + status));
                    }
                }
            });
        }
    }
}
