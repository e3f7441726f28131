/*
 * Callback reporting the MTU value that was set, or the failure when setting it.
 */
package ble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleMtuCallback extends BleCallback {

    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onSetMTUSuccess(int mtu);

}
