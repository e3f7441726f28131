/*
 * Joins the connection hooks with the scan callbacks, adding an empty onLeScan and an abstract
 * per-device onScanDevice.
 */
package ble.callback;

import com.clj.fastble.data.BleDevice;

public abstract class BleScanConnectCallback extends BleGattCallback implements BleScanCallback {

    public void onLeScan(BleDevice bleDevice) {

    }

    public abstract void onScanDevice(BleDevice bleDevice);

}
