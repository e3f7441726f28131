package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A small stand-in for the FastBle library, which can't be had, written from its callers: a found or
 * connected device. Name and MAC are read from the BluetoothDevice.
 */
public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device == null ? null : device.getName();
    }

    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    /** Name and MAC together; "" without a device. */
    public String getKey() {
        return device == null ? "" : device.getName() + device.getAddress();
    }

}
