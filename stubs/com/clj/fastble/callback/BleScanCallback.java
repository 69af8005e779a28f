package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * Stand-in for FastBle 2.3.x's BleScanCallback (not served by any registry), called on the main
 * thread: whether the scan started, each device that meets the scan rule (onScanning once per
 * device, onLeScan for every advertisement), and at the timeout every device found.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);

    public void onLeScan(BleDevice bleDevice) {
    }
}
