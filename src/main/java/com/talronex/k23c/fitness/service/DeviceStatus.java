/*
 * Status values decoded from a status frame; FrameCodec.parseStatus writes the package-private
 * fields directly, and callers read them through the getters.
 */
package com.talronex.k23c.fitness.service;

/**
 * 设备工作状态
 */

public class DeviceStatus {
     boolean active=false;
     int state=0;
     /**
      * Stays null when the status data is shorter than six bytes; serialNumber likewise stays null
      * below fifteen.
      */
     String version;
     int deviceType;
     String serialNumber;
     int sensorRev;
     int protocolRev;

    public int getState() {
        return state;
    }

    public int getProtocolRev() {
        return protocolRev;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getSensorRev() {
        return sensorRev;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getVersion() {
        return version;
    }

    public boolean isActive() {
        return active;
    }
}
