package com.talronex.k23.fitness.service;

/**
 * 存储设备状态信息，如序列号、佩戴状态、版本号等。该类只有在接收到PacketCodec.parseStatus函数返回的数据包后才会有数据。
 */
public class StatusInfo {

    int battery = 0;
    boolean worn = false;
    String serial;
    String version;
    int model;
    int strength;
    int frequency;

    /**
     * 获取设备的电池电量
     *
     * @return 电池电量
     */
    public int getBattery() {
        return battery;
    }

    /**
     * 获取当前工作频率
     *
     * @return 当前工作频率
     */
    public int getFrequency() {
        return frequency;
    }

    /**
     * 获取设备的序列号信息
     *
     * @return 设备序列号
     */
    public String getSerial() {
        return serial;
    }

    /**
     * 获取当前工作强度
     *
     * @return 当前工作强度
     */
    public int getStrength() {
        return strength;
    }

    /**
     * 获取设备的锁定级别
     *
     * @return 锁定级别
     */
    public int getModel() {
        return model;
    }

    /**
     * 获取设备当前的版本号
     *
     * @return 设备版本号
     */
    public String getVersion() {
        return version;
    }

    /**
     * 获取设备的佩戴状态
     *
     * @return 是否佩戴
     */
    public boolean isWorn() {
        return worn;
    }

}
