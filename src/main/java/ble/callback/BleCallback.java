/*
 * Abstract base giving each callback a Handler and a string tag, both held as set and returned
 * unchanged by plain accessors.
 */
package ble.callback;

import android.os.Handler;

public abstract class BleCallback {

    private Handler handler;

    private String tag;

    public BleCallback() {
    }

    public Handler getHandler() {
        return handler;
    }

    public String getTag() {
        return tag;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
