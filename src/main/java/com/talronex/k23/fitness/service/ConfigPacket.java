/*
 * Describes the outbound configuration frame and carries the DeviceConfig that
 * PacketCodec.encodeConfig serialises.
 */
package com.talronex.k23.fitness.service;

/**
 * 配置数据包
 */
class ConfigPacket extends Packet {
    static final byte CMD_CONFIG = 0x10;
    private DeviceConfig config;

    @Override
    public int getLength() {
        return 22 + (extendedChecksum ? 1 : 0);
    }

    /**
     * 获取设备的配置信息
     *
     * @return config
     */
    public DeviceConfig getConfig() {
        return config;
    }

    /**
     * 设置设备的配置信息，该函数仅供内部调用。
     *
     * @param config device k23 config
     */
    public void setConfig(DeviceConfig config) {
        this.config = config;
        // A null config leaves extendedChecksum unchanged; otherwise the frame follows the
        // checksum form the device last sent.
        if (config != null) {
            extendedChecksum = config.sessionStarted;
        }
    }

    @Override
    public int getType() {
        return 1;
    }
}
