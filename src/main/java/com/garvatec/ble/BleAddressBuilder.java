package com.garvatec.ble;

import java.util.UUID;

/**
 * A request's target ("url") is "MAC/service UUID/characteristic UUID", each part kept exactly as
 * given, e.g. "AA:BB:CC:DD:EE:FF/00009900-.../00009906-...". '/' is used because MACs hold ':' and
 * UUIDs hold '-'.
 */
public class BleAddressBuilder {

    private static final String SEPARATOR = "/";

    public static String build(String macAddress, String serviceUuid, String characteristicUuid) {
        return macAddress + SEPARATOR + serviceUuid + SEPARATOR + characteristicUuid;
    }

    public static String getMacAddress(String target) {
        return target.split(SEPARATOR)[0];
    }

    /**
     * The characteristic UUID as text, as it was given to build.
     */
    public static String getUuidString(String target) {
        return target.split(SEPARATOR)[2];
    }

    public static UUID getCharacteristicUuid(String target) {
        return UUID.fromString(getUuidString(target));
    }
}
