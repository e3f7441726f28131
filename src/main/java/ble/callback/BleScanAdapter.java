/*
 * Partial scan callback that adds an empty onLeScan and an abstract onScanFinished taking the full
 * result list.
 */
package ble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanAdapter implements BleScanCallback {

    public void onLeScan(BleDevice bleDevice) {

    }

    public abstract void onScanFinished(List<BleDevice> scanResultList);

}
