/*
 * Base for frame types. It holds the protocol byte, a parse error message, a valid flag set only
 * by a successful parse, and extended, which selects the two-nibble checksum and adds one byte to
 * getLength.
 */
package com.talronex.k21.fitness.service;

abstract class Packet {
    static final int CODE_TWO = 2;
    static final int CODE_THREE = 3;
    static final int CODE_FIVE = 5;
    static final int CODE_SIX = 6;
    private byte protocol;
    String message;
    boolean extended = false;
    boolean valid = false;

    public byte getProtocol() {
        return protocol;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }

    public abstract int getLength();

    public abstract int getType();

    public String getMessage() {
        return message;
    }

    public boolean isValid() {
        return valid;
    }
}
