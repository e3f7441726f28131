/*
 * A parsed status frame whose length is 10 bytes, or 11 with the split checksum.
 */
package com.talronex.k21.fitness.service;

/**
 * Status packet.
 */
class StatusPacket extends Packet {
    /**
     * four
     */
    static final byte CODE_FOUR = 0x04;
    /**
     * Set only when parseStatus marks the packet valid, so check isValid before reading it.
     */
    StatusInfo status;

    public StatusPacket() {

    }

    @Override
    public int getLength() {
        return 0x0A + (extended ? 1 : 0);
    }

    public StatusInfo getStatus() {
        return status;
    }

    @Override
    public int getType() {
        return PacketCodec.CODE_TWO;
    }
}
