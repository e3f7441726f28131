/*
 * Carries a DeviceConfig to FrameCodec.encodeConfigPacket, sized for sixteen data bytes plus the
 * checksum.
 */
package com.talronex.k23c.fitness.service;

/**
 * 下发参数指令
 */

class ConfigPacket extends DevicePacket {
    static final byte CMD_CONFIG=0x10;
    private DeviceConfig config;

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getLength() {
        return HEADER_SIZE+16+(nibbleChecksum?1:0);
    }

    public DeviceConfig getConfig() {
        return config;
    }

    public void setConfig(DeviceConfig config) {
        this.config = config;
        if(config!=null){
            // The config's lastAck decides the checksum form; a null config leaves nibbleChecksum
            // unchanged.
            nibbleChecksum = config.lastAck;
        }
    }
}
