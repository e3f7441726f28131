/*
 * Callback for a notification stream: a start signal, each data packet received, or a failure.
 */
package ble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback extends BleCallback {

    public abstract void onNotifyData(byte[] data);

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onNotifyStart();

}
