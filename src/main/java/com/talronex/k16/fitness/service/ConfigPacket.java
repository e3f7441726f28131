/*
 * Outgoing settings frame: carries a DeviceConfig for PacketCodec.encodeConfig and reports a
 * 24-byte length, or 25 when the checksum is sent as two nibble bytes.
 */
package com.talronex.k16.fitness.service;

/**
 * 发送设置，
 * Repeat H: 重复频率
 * Pulse W:脉宽
 */
class ConfigPacket extends Packet {
    static final byte TYPE_CONFIG = 0x12;

    private DeviceConfig config;

    public ConfigPacket() {
    }

    @Override
    public int getType() {
        return PacketCodec.MODE_QUERY;
    }

    @Override
    public int getLength() {
        return 24 + (hexChecksum ? 1 : 0);
    }

    public DeviceConfig getConfig() {
        return config;
    }

    /**
     * Copies the config's checksum form so that getLength matches the encoded size; a null config
     * leaves the current flag as it is.
     */
    public void setConfig(DeviceConfig config) {
        this.config = config;
        if(config != null){
            this.hexChecksum = config.hexChecksum;
        }
    }


}
