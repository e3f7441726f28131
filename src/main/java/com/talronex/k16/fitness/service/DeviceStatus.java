/*
 * Holds the values of one decoded status frame: PacketCodec.decodeStatus fills the package-private
 * fields, and FitnessService.applyStatus reads them through the getters.
 */
package com.talronex.k16.fitness.service;

public class DeviceStatus {
    boolean powerOn = false;
    /**
     * Null when the body length is under 6, empty when all three version bytes are zero, and
     * otherwise formatted like H01.02.03.
     */
    String version;
    /**
     * batteryLevel, time and the fields from gearSetting to strengthC stay 0 unless the body
     * length is at least 15.
     */
    int batteryLevel;
    int time;

    int gearSetting;
    int strengthA;
    int strengthB;
    int frequency;
    int pulseWidth;
    int strengthC;
    int mode = 0;

    public DeviceStatus() {

    }

    public int getMode() {
        return mode;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getStrengthC() {
        return strengthC;
    }

    public int getPulseWidth() {
        return pulseWidth;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getTime() {
        return time;
    }

    public int getStrengthB() {
        return strengthB;
    }

    public int getStrengthA() {
        return strengthA;
    }

    public int getGearSetting() {
        return gearSetting;
    }

    public String getVersion() {
        return version;
    }

    public boolean isPowerOn() {
        return powerOn;
    }
}
