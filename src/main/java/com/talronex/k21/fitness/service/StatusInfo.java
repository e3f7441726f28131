/*
 * Holds the values decoded from one status frame; parseStatus fills the package-private fields
 * directly. Fields that a short frame does not carry stay zero, and firmwareVersion stays null.
 */
package com.talronex.k21.fitness.service;

public class StatusInfo {
    boolean powerOn = false;
    int power = 0;
    String firmwareVersion;
    int count, gear, pulse, speed, distance, calories, time, battery;

    public StatusInfo() {

    }

    public int getPower() {
        return power;
    }

    public int getGear() {
        return gear;
    }

    public int getBattery() {
        return battery;
    }

    public int getTime() {
        return time;
    }

    public int getCalories() {
        return calories;
    }

    public int getCount() {
        return count;
    }

    public int getDistance() {
        return distance;
    }

    public int getSpeed() {
        return speed;
    }

    public int getPulse() {
        return pulse;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public boolean isPowerOn() {
        return powerOn;
    }
}
