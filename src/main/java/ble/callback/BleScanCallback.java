/*
 * Scan listener told whether scanning started and of each device found.
 */
package ble.callback;

import com.clj.fastble.data.BleDevice;

public interface BleScanCallback {

    void onScanStarted(boolean success);

    void onScanning(BleDevice bleDevice);

}
