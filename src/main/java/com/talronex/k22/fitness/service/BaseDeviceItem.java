package com.talronex.k22.fitness.service;

/**
 * Common base for packet items: an error message, flags and a protocol byte, with subclasses
 * supplying the frame length.
 */
abstract class BaseDeviceItem {
    static final int SIZE_LIMIT = 6;
    static final int MIN_LIMIT = 2;
    static final int STEP_LIMIT = 3;
    static final int MAX_LEVEL = 5;

    String errorMessage;
    boolean splitChecksum = false;
    boolean enabled = false;

    private byte protocol;

    public abstract int getFrameLength();
    public abstract int getMinValue();

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public byte getProtocol() {
        return this.protocol;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }
}
