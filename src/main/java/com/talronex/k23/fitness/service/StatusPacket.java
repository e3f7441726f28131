/*
 * Result of PacketCodec.parseStatus: protocol byte, checksum form and, when valid, the decoded
 * StatusInfo.
 */
package com.talronex.k23.fitness.service;

/**
 * 状态数据包
 */
class StatusPacket extends Packet {
    static final byte CMD_STATUS = 0x04;
    StatusInfo status;

    @Override
    public int getLength() {
        return 10 + (extendedChecksum ? 1 : 0);
    }

    public StatusInfo getStatus() {
        return status;
    }

    @Override
    public int getType() {
        return TYPE_QUERY;
    }
}
