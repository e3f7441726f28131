/*
 * The result of FrameCodec.parseStatus. status is set, and enabled marked, only when the checksum
 * passes and there are at least 4 data bytes. The frame is 10 bytes, or 11 in split form.
 */
package com.talronex.k22.fitness.service;

class StatusPacket extends BaseDeviceItem {

    static final byte TYPE_STATUS = 4;

    DeviceStatus status;


    @Override
    public int getFrameLength() {
        return 10 + (this.splitChecksum ? 1 : 0);
    }


    @Override
    public int getMinValue() {
        return 2;
    }

    public DeviceStatus getStatus() {
        return this.status;
    }
}
