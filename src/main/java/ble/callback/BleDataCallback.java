/*
 * Callback for received data bytes, or for the failure that stopped them.
 */
package ble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleDataCallback extends BleCallback {

    public abstract void onFailure(BleException exception);

    public abstract void onDataReceived(byte[] data);

}
