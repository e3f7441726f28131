/*
 * Callback for one read: a start signal, then either the bytes read or a failure.
 */
package ble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleReadCallback extends BleCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);

    public abstract void onStartRead();

}
