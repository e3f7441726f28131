package com.clj.fastble.scan;

import android.text.TextUtils;

import com.clj.fastble.data.BleDevice;

/**
 * A small stand-in for the FastBle library, which can't be had, written from its callers: which
 * devices a scan reports. The no-argument rule lets every device pass.
 */
public class BleScanRuleConfig {

    private String deviceMac;
    private String[] deviceNames;
    private boolean fuzzy;

    public String getDeviceMac() {
        return deviceMac;
    }

    public String[] getDeviceNames() {
        return deviceNames;
    }

    /**
     * A device passes when its MAC equals the rule's (ignoring case), and its name equals one of the
     * names, or contains one when fuzzy; each test applies only if the rule sets it.
     */
    public boolean matches(BleDevice device) {
        if (!TextUtils.isEmpty(deviceMac) && !deviceMac.equalsIgnoreCase(device.getMac())) {
            return false;
        }
        if (deviceNames == null || deviceNames.length == 0) {
            return true;
        }
        String name = device.getName();
        for (String n : deviceNames) {
            if (name != null && n != null && (fuzzy ? name.contains(n) : name.equals(n))) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }

    }

}
