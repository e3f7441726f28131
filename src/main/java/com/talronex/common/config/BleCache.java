/*
 * Keeps an in-memory list of known devices, each a MAC with a protocol number, which is read from
 * and written back to PreferenceStore as a whole. load must run before the other methods, because
 * the list is null until then. Changes stay in memory until save runs. MACs match ignoring case,
 * and addItem skips a MAC that is already present.
 */
package com.talronex.common.config;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public class BleCache {

    /**
     * Null until load runs; after load it is never null, because getBleList returns an empty list
     * when nothing is stored.
     */
    private List<BleItem> devices;

    public void addItem(String mac, int protocol) {
        // A MAC already present in any letter case keeps its existing entry and protocol, so the
        // new protocol is not stored.
        if (!containsMac(mac)) {
            devices.add(new BleItem(mac, protocol));
        }
    }

    public boolean containsMac(String mac) {
        return (findItem(mac) != null);
    }

    public BleItem findItem(String mac) {
        for (BleItem item : devices) {
            if (item.getMac().equalsIgnoreCase(mac)) {
                return item;
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    public void load(Context context) {
        devices = new PreferenceStore(context).getBleList();
    }

    @SuppressWarnings("unused")
    public void removeItem(String mac) {
        // Searches from the end and removes only the first match it meets.
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (devices.get(i).getMac().equalsIgnoreCase(mac)) {
                devices.remove(i);
                break;
            }
        }
    }

    public void save(Context context) {
        new PreferenceStore(context).saveBleList(devices);
    }

    @SuppressWarnings("WeakerAccess")
    public static class BleItem implements Serializable {
        private String mac;
        private int protocol;

        public BleItem(String mac, int protocol) {
            this.mac = mac;
            this.protocol = protocol;
        }

        public String getMac() {
            return mac;
        }

        @SuppressWarnings("unused")
        public int getProtocol() {
            return protocol;
        }
    }
}
