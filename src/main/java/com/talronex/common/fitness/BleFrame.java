/*
 * Base for frame descriptions, with four frame type codes. Subclasses give the length and opcode.
 * The constructor leaves valid and enabled false, and name stays null until a subclass sets it.
 */
package com.talronex.common.fitness;

abstract class BleFrame {
    static final int TYPE_DATA = 0x02;
    static final int TYPE_ACK = 0x03;
    static final int TYPE_END = 0x05;
    static final int TYPE_HEADER = 0x06;

    private byte type;
    boolean valid;
    boolean enabled;
    String name;

    BleFrame() {
        // Set defaults
        valid = false;
        enabled = false;
    }

    public String getName() {
        return name;
    }

    public byte getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract int getLength();

    public abstract int getOpcode();

    public void setType(byte type) {
        this.type = type;
    }
}
