/*
 * Base for device frames: the address, the parse outcome (ok and error, set by FrameCodec) and
 * nibbleChecksum, which makes subclasses' getLength add one byte and makes encoders write two
 * checksum bytes.
 */
package com.talronex.k23c.fitness.service;

abstract class DevicePacket {
    String error;
    private byte address;
    boolean nibbleChecksum=false;
    boolean ok=false;

    public abstract int getType();

    public String getError() {
        return error;
    }

    public byte getAddress() {
        return address;
    }

    public boolean isOk() {
        return ok;
    }

    public void setAddress(byte address) {
        this.address = address;
    }

    public abstract int getLength();

    //状态应答
    static final int TYPE_STATUS=2;
    //下发参数
    static final int TYPE_CONFIG=3;
    //地址信息
    static final int TYPE_ADDRESS=5;
    //帧中除数据外的字节数
    static final int HEADER_SIZE=6;

}
