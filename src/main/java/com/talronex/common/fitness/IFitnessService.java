/*
 * Contract for a fitness service that adds lifecycle calls (init, start, stop, isActive) to the
 * same connection calls. FitnessServiceHelper offers static versions of the connection calls.
 */
package com.talronex.common.fitness;

import androidx.annotation.NonNull;

import android.app.Application;

import androidx.annotation.Keep;

import com.clj.fastble.data.BleDevice;

@Keep
public interface IFitnessService {
    String getBleMAC();
    String getBleName();
    boolean isActive();
    boolean isConnected();
    boolean isConnected(BleDevice bleDevice);
    void cancelScan();
    void connect(@NonNull final BleDevice bleDevice, @NonNull final IBleConnector.ConnectCallback callback);
    void disconnect();
    void disconnect(BleDevice bleDevice);
    void init(@NonNull Application app);
    void scan(@NonNull IBleConnector.ScanCallback callback);
    void start();
    void stop();
}
