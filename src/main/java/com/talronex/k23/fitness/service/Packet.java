/*
 * Common state of every frame: the protocol byte, the validity flag and error text set by parsing,
 * and extendedChecksum, which makes each subclass's getLength one byte longer for the split
 * checksum.
 */
package com.talronex.k23.fitness.service;

/**
 * 通信数据包
 */
abstract class Packet {
    static final int TYPE_QUERY = 2;
    static final int TYPE_CONFIG = 3;
    static final int TYPE_PAYLOAD = 5;
    /**
     * Frame bytes beyond the data length; getFrameLength returns bytes[3] plus this.
     */
    static final int OVERHEAD_SIZE = 6;

    /**
     * 是否使用双字节校验码（校验值的高4位和低4位分别存放）
     */
    boolean extendedChecksum = false;
    boolean valid = false;
    String errorMessage;
    private byte protocol;

    public String getErrorMessage() {
        return errorMessage;
    }

    public byte getProtocol() {
        return protocol;
    }

    public boolean isValid() {
        return valid;
    }

    public abstract int getLength();

    public abstract int getType();

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }
}
