package com.talronex.k21.fitness.service;

/**
 * Config packet.
 */
class ConfigPacket extends Packet {
    /**
     * eighteen
     */
    static final byte CODE_EIGHTEEN = 0x12;
    private DeviceConfig config;

    public ConfigPacket() {

    }

    @Override
    public int getLength() {
        // 24 bytes, or 25 with a split checksum, which matches the length byte 0x12 + 6.
        return 0x18 + (extended ? 1 : 0);
    }

    @Override
    public int getType() {
        return PacketCodec.CODE_ONE;
    }

    public DeviceConfig getConfig() {
        return config;
    }

    /**
     * The checksum form follows the config's extended flag. Setting a null config leaves extended
     * unchanged.
     */
    public void setConfig(DeviceConfig config) {
        this.config = config;
        if (config != null) {
            extended = config.extended;
        }
    }
}
