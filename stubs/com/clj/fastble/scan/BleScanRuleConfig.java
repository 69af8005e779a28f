package com.clj.fastble.scan;

/**
 * Stand-in for FastBle 2.3.x's BleScanRuleConfig (not served by any registry): which devices a
 * scan reports and how long it runs. With no names every device is reported; otherwise a device
 * whose advertised name equals one of them, or with fuzzy on contains one of them.
 */
public class BleScanRuleConfig {

    private final String[] deviceNames;
    private final boolean fuzzy;
    private final long scanTimeOut;

    private BleScanRuleConfig(Builder builder) {
        deviceNames = builder.deviceNames;
        fuzzy = builder.fuzzy;
        scanTimeOut = builder.scanTimeOut;
    }

    public boolean matches(String name) {
        if (deviceNames == null || deviceNames.length == 0) {
            return true;
        }
        if (name == null) {
            return false;
        }
        for (String deviceName : deviceNames) {
            if (fuzzy ? name.contains(deviceName) : name.equals(deviceName)) {
                return true;
            }
        }
        return false;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private String[] deviceNames;
        private boolean fuzzy;
        private long scanTimeOut = 10000;

        public Builder setDeviceName(boolean fuzzy, String... names) {
            this.fuzzy = fuzzy;
            this.deviceNames = names;
            return this;
        }

        public Builder setScanTimeOut(long scanTimeOut) {
            this.scanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(this);
        }
    }
}
