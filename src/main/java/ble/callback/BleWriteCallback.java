/*
 * Write callback: success reports current and total counts with the bytes just written, otherwise
 * a failure.
 */
package ble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback extends BleCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);

}
