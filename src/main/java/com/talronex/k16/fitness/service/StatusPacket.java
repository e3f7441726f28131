/*
 * Decoded incoming status frame: status is set and valid is true only when decodeStatus passed the
 * checksum and found a body length of at least 4.
 */
package com.talronex.k16.fitness.service;

class StatusPacket extends Packet {

    static final byte FLAG_STATUS = 0x04;

    DeviceStatus status;

    @Override
    public int getType() {
        return PacketCodec.MODE_SET;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    @Override
    public int getLength() {
        return 10 + (hexChecksum ? 1 : 0);
    }


}
