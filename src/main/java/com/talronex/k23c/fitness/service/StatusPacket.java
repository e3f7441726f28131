/*
 * Result of FrameCodec.parseStatus: the decoded DeviceStatus, or null when the checksum or length
 * check failed.
 */
package com.talronex.k23c.fitness.service;

/**
 * 状态数据
 */

class StatusPacket extends DevicePacket{
    DeviceStatus status;
    static final byte CMD_STATUS=0x4;

    @Override
    public int getType() {
        return TYPE_STATUS;
    }

    @Override
    public int getLength() {
        return HEADER_SIZE+4+(nibbleChecksum?1:0);
    }

    public DeviceStatus getStatus() {
        return status;
    }
}
