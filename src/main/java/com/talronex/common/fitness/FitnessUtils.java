/*
 * Asks the BLE library directly whether the given device is connected.
 */
package com.talronex.common.fitness;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

public final class FitnessUtils {
    public static boolean isDeviceConnected(IBleConnector connector, BleDevice bleDevice) {
        return BleManager.getInstance().isConnected(bleDevice);
    }
}
