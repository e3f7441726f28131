/*
 * Device state decoded from a status frame by FrameCodec.parseStatus, which writes the
 * package-private fields directly. Fields that a short frame does not reach keep their defaults:
 * zero, false or null.
 */
package com.talronex.k22.fitness.service;

/**
 * 设备状态信息，由下位机状态帧解析得到
 */
public class DeviceStatus {

    /**
     * Set true when status byte 6 is 1 or 0xE1; any other value leaves it false.
     */
    boolean connected = false;
    int level = 0;
    String firmwareVersion;       // 固件版本字符串，如 "H01.01.00"
    int model;
    String serialNumber;       // 设备序列号（十六进制大写字符串）
    int strengthAdd;
    int strengthSub;

    public int getLevel() {
        return level;
    }

    public int getStrengthSub() {
        return strengthSub;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getStrengthAdd() {
        return strengthAdd;
    }

    public int getModel() {
        return model;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public boolean isConnected() {
        return connected;
    }
}
