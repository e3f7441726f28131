/*
 * Callback delivering a signal strength reading as an int, or a failure.
 */
package ble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleRssiCallback extends BleCallback {

    public abstract void onRssiFailure(BleException exception);

    public abstract void onRssiSuccess(int rssi);

}
