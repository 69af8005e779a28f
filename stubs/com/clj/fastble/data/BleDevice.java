package com.clj.fastble.data;

/**
 * Stand-in for FastBle 2.3.x's BleDevice (not served by any registry): a device seen by a scan,
 * by its advertised name and its MAC address. BleManager finds a connection by the address.
 */
public class BleDevice {

    private final String name;
    private final String mac;

    public BleDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }
}
