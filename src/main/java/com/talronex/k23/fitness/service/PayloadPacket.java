/*
 * Outbound payload frame holding an action code and data bytes; encodePayload writes them into a
 * 14-byte buffer, or 15 when extendedChecksum asks for the split checksum.
 */
package com.talronex.k23.fitness.service;

/**
 * 负载数据包
 */
class PayloadPacket extends Packet {
    static final byte SIZE_DEFAULT = 0x08;
    private byte[] data;
    private int action;

    @Override
    public int getLength() {
        return 14 + (extendedChecksum ? 1 : 0);
    }

    public byte[] getData() {
        return data;
    }

    public int getAction() {
        return action;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setAction(int action) {
        this.action = action;
    }

    @Override
    public int getType() {
        return 1;
    }
}
