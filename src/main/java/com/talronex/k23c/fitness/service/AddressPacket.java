/*
 * Holds the address and address type that FrameCodec.encodeAddressPacket writes into an outgoing
 * address frame, plus the checksum form inherited from DevicePacket.
 */
package com.talronex.k23c.fitness.service;

/**
 * 地址数据
 */

class AddressPacket extends DevicePacket{
    static final byte CMD_SET_ADDRESS=0x8;

    private byte[] addressBytes;
    private int addressType;

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getLength() {
        // Eight data bytes (a constant, the type, six address bytes) give 14 bytes, or 15 with the
        // two-byte nibble checksum.
        return HEADER_SIZE+8+(nibbleChecksum?1:0);
    }

    public byte[] getAddressBytes() {
        return addressBytes;
    }

    public int getAddressType() {
        return addressType;
    }

    public void setAddressBytes(byte[] addressBytes) {
        this.addressBytes = addressBytes;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }
}
