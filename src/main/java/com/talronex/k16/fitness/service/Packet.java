/*
 * Base for frames in both directions: it keeps the protocol byte written at offset 2, the decode
 * error and valid flag, and whether the checksum is split into two nibble bytes, which subclasses
 * add to their getLength.
 */
package com.talronex.k16.fitness.service;

abstract class Packet {
    /**
     * Bytes before the body: the length byte at offset 3 is followed by its complement, and index
     * 5 holds a command byte in outgoing frames.
     */
    static final int HEADER_LENGTH = 6;
    static final int OFFSET_PROTOCOL = 2;
    static final int OFFSET_LENGTH = 3;
    static final int OFFSET_CHECKSUM = 5;
    private byte protocol;
    String error;
    boolean hexChecksum = false;

    boolean valid = false;

    public abstract int getType();

    public String getError() {
        return error;
    }

    public abstract int getLength();

    public byte getProtocol() {
        return protocol;
    }

    public boolean isValid() {
        return valid;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }


}
