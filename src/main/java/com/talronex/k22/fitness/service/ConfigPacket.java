package com.talronex.k22.fitness.service;

class ConfigPacket extends BaseDeviceItem {
    static final byte TYPE_CONFIG = 16;

    private DeviceConfig deviceConfig;


    @Override
    public int getMaxValue() {
        return 22 + (this.dirty ? 1 : 0);
    }

    @Override
    public int getMinValue() {
        return 1;
    }

    public DeviceConfig getDeviceConfig() {
        return this.deviceConfig;
    }

    public void setDeviceConfig(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
        if (deviceConfig != null) {
            // The checksum form follows the device's last acknowledgement. A null config leaves
            // dirty unchanged.
            this.dirty = deviceConfig.ackReceived;
        }
    }

}
