/*
 * Contract that BleConnector implements: connection queries, scanning, manual connect, adopting a
 * device, and writing bytes. It also defines the callbacks for open scans, manual connects and
 * scan-and-connect.
 */
package com.talronex.common.fitness;

import androidx.annotation.NonNull;

import androidx.annotation.Keep;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public interface IBleConnector {
    int STATE_IDLE = 0;
    int STATE_SCANNING = 1;
    int STATE_CONNECTING = 2;
    int STATE_CONNECTED = 3;
    int STATE_ERROR = 4;

    String getBleMAC();
    String getBleName();
    boolean isBusy();
    boolean isConnected();
    boolean isConnected(BleDevice device);
    boolean isScanning();
    void cancelScan();
    void connect(@NonNull final BleDevice bleDevice, @NonNull final ConnectCallback callback);
    void disconnect();
    void disconnect(BleDevice bleDevice);
    void setDevice(BleDevice device);
    void scan(@NonNull final ScanCallback callback);
    /**
     * In BleConnector the bytes are sent only while connected and after both characteristics were
     * found; otherwise they are dropped.
     */
    void write(byte[] hex);

    @Keep
    interface ScanCallback {
        void onStart();
        void onFound(BleDevice device);
        void onFinished(List<BleDevice> results);
    }

    @Keep
    interface ConnectCallback {
        void onStart();
        void onConnected(BleDevice device);
        void onFailed(BleDevice device);
    }

    /**
     * Used by BleConnector.scanAndConnect, where onDisconnected is called when the scan ends.
     */
    interface AutoConnectCallback {
        void onScanStarted();
        void onConnecting();
        void onConnected(BleDevice device);
        void onFailed(BleDevice device);
        void onDisconnected();
    }
}
