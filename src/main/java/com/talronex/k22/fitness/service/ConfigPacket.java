package com.talronex.k22.fitness.service;

class ConfigPacket extends BaseDeviceItem {
    static final byte TYPE_CONFIG = 16;

    private DeviceConfig deviceConfig;


    @Override
    public int getFrameLength() {
        return 22 + (this.splitChecksum ? 1 : 0);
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
            // The checksum form follows the device's last status frame. A null config leaves
            // splitChecksum unchanged.
            this.splitChecksum = deviceConfig.splitChecksum;
        }
    }

}
