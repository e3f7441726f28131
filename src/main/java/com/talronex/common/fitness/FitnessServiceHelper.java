/*
 * Static forwarders to the BleConnector singleton, so every caller works on the same connection
 * state and callbacks.
 */
package com.talronex.common.fitness;

import androidx.annotation.NonNull;

import com.clj.fastble.data.BleDevice;

public final class FitnessServiceHelper {
    public static void cancelScan(IFitnessService service) {
        BleConnector.getInstance().cancelScan();
    }

    public static void connect(IFitnessService service, @NonNull final BleDevice bleDevice,
                          @NonNull final IBleConnector.ConnectCallback callback) {
        BleConnector.getInstance().connect(bleDevice, callback);
    }

    /**
     * The user-level disconnect, which also turns off auto-reconnect and clears the stored name
     * and MAC.
     */
    public static void disconnect(IFitnessService service) {
        BleConnector.getInstance().disconnect();
    }

    /**
     * Only asks the library to drop this device's link; the stored MAC and auto-reconnect are
     * kept, so the timer may reconnect.
     */
    public static void disconnect(IFitnessService service, BleDevice bleDevice) {
        BleConnector.getInstance().disconnect(bleDevice);
    }

    public static String getBleMac(IFitnessService service) {
        return BleConnector.getInstance().getBleMAC();
    }

    public static String getBleName(IFitnessService service) {
        return BleConnector.getInstance().getBleName();
    }

    /**
     * Returns the flag BleConnector tracks, whereas the overload below asks the library about a
     * given device.
     */
    public static boolean isConnected(IFitnessService service) {
        return BleConnector.getInstance().isConnected();
    }

    public static boolean isConnected(IFitnessService service, BleDevice bleDevice) {
        return BleConnector.getInstance().isConnected(bleDevice);
    }

    public static void scan(IFitnessService service, @NonNull final IBleConnector.ScanCallback callback) {
        BleConnector.getInstance().scan(callback);
    }
}
