/*
 * Static helpers that switch the default Bluetooth adapter on or off and report whether it is on,
 * turning every exception into a silent no-op or false.
 */
package com.talronex.common.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class BluetoothUtils {
    public static void disableBluetooth(Context context) {
        try {
            // From Android 12, without BLUETOOTH_CONNECT granted the call does nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // The result of disable() is ignored, and the change happens asynchronously, so
                // isBluetoothEnabled may still report true right after this returns.
                bluetoothAdapter.disable();
            }
        } catch (Exception ex) {
        }
    }

    public static boolean isBluetoothEnabled() {
        try {
            // getDefaultAdapter returns null on hardware without Bluetooth; the resulting
            // NullPointerException is caught and reported as false.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            return bluetoothAdapter.isEnabled();
        } catch (Exception ex) {
            return false;
        }
    }

    public static void enableBluetooth(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.enable();
            }
        } catch (Exception ex) {
        }
    }
}
