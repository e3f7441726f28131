/*
 * Holds the mode and 6-byte payload of an outgoing data frame for FrameCodec.encodeDataPacket. The
 * frame is 14 bytes long, or 15 when splitChecksum asks for a two-byte checksum.
 */
package com.talronex.k22.fitness.service;

class DataPacket extends BaseDeviceItem {
    static final byte TYPE_DATA = 8;

    private int mode;
    private byte[] payload;

    @Override
    public int getFrameLength() {
        return 14 + (this.splitChecksum ? 1 : 0);
    }

    @Override
    public int getMinValue() {
        return 1;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public int getMode() {
        return this.mode;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
