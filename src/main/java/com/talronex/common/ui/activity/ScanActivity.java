/*
 * Runs a BLE scan through the BleConnector singleton, adds each found device to the DeviceAdapter
 * behind the list, and connects a device either automatically, when the subclass's isTargetDevice
 * accepts it, or when the user taps connect on its row. Either way the scan is cancelled before
 * the connection starts. On success the subclass's saveLastDevice gets the device name and MAC,
 * and on failure btnBack's earlier visibility comes back. onCreate binds the views before
 * initViews, which sets listeners on them and on the adapter.
 */
package com.talronex.common.ui.activity;

import androidx.annotation.Nullable;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.clj.fastble.data.BleDevice;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.fitness.IBleConnector;
import com.talronex.common.ui.widget.DeviceAdapter;
import com.talronex.emsmaster.R;

import java.util.List;

/**
 * Scan screen: lists the devices found with a connect or disconnect button per row; subclasses
 * decide which device is connected by itself and what is kept after a connection.
 */
public abstract class ScanActivity extends AppCompatActivity {

    protected Button btnBack;
    protected Button btnScan;
    ListView lvwDevices;

    DeviceAdapter deviceAdapter;

    /**
     * Asked for every found device; returning true cancels the scan and connects that device with
     * no tap needed.
     */
    protected abstract boolean isTargetDevice(BleDevice bleDevice);

    /**
     * Receives the name and MAC of the device reported by the connect callback.
     */
    protected abstract void saveLastDevice(String deviceName, String deviceAddress);

    /**
     * Every scan, connect and disconnect call goes through this method, so a subclass can override
     * it to use another connector.
     */
    protected BleConnector getBleConnector() {
        return BleConnector.getInstance();
    }

    protected void stopScan() {
        getBleConnector().cancelScan();
    }

    protected void connectDevice(BleDevice bleDevice) {
        // btnBack stays hidden while connecting; a subclass acts on a connection only then.
        final int backVisibility = btnBack.getVisibility();
        btnBack.setVisibility(View.INVISIBLE);

        getBleConnector().connect(bleDevice, new IBleConnector.ConnectCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onConnected(BleDevice device) {
                saveLastDevice(device.getName(), device.getMac());
                deviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(BleDevice device) {
                // Only a failure restores btnBack, to the visibility captured before the connect;
                // after a success it stays invisible.
                btnBack.setVisibility(backVisibility);
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    private void startScan() {
        // Devices that are no longer connected are dropped first, so the list keeps connected rows
        // and gains only fresh scan results.
        deviceAdapter.removeDisconnectedDevices();
        deviceAdapter.notifyDataSetChanged();

        getBleConnector().scan(new IBleConnector.ScanCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFound(BleDevice device) {
                deviceAdapter.add(device);
                deviceAdapter.notifyDataSetChanged();

                // The device is listed before the check, so an auto-connected device already has a
                // row when the adapter refreshes.
                if (isTargetDevice(device)) {
                    stopScan();
                    connectDevice(device);
                }
            }

            @Override
            public void onFinished(List<BleDevice> results) {
            }
        });
    }

    private void initViews() {
        deviceAdapter = new DeviceAdapter(this);
        deviceAdapter.setOnDeviceClickListener(new DeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onDisconnectClick(BleDevice device) {
                getBleConnector().disconnect(device);
                // A user disconnect: no auto-reconnect to the held device.
                getBleConnector().disconnect();
                deviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onConnectClick(BleDevice device) {
                // The scan is cancelled before connecting, in the same order as the auto-connect
                // path.
                stopScan();
                connectDevice(device);
            }
        });
        lvwDevices.setAdapter(deviceAdapter);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_scan);

        btnBack = findViewById(R.id.btnBack);
        btnScan = findViewById(R.id.btnScan);
        lvwDevices = findViewById(R.id.lvwDevices);

        initViews();
    }
}
