/*
 * Scan screen that turns a BLE connection into a product launch. When the connector reports a
 * protocol number, the listener maps it to one of four families. The matching launch method
 * records the device under "name@mac" with that protocol in BleCache and then either opens the
 * family's screen or clicks back. The `entry` intent extra sets the mode. In mode 0 the screen
 * hides back, scans at once and auto-connects devices already in the cache. In modes 1 to 4, a
 * device of the matching family returns through back, and any other family's screen opens as a new
 * task. `connectionHandled` blocks a second launch until onRestart resets it.
 */
package com.talronex.common.ui.activity;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.clj.fastble.data.BleDevice;
import com.talronex.common.app.MeridaApplication;
import com.talronex.common.config.BleCache;
import com.talronex.common.fitness.BleConnector;
import com.talronex.emsmaster.R;
import com.talronex.k16.config.DeviceModes;
import com.talronex.k16.fitness.service.FitnessService;
import com.talronex.k16.ui.activity.K16EntryActivity;
import com.talronex.k21.ui.activity.K21MainActivity;
import com.talronex.k22.ui.activity.K22MainActivity;
import com.talronex.k23.ui.activity.K23MainActivity;
import com.talronex.k23c.ui.activity.K23CMainActivity;
import com.talronex.k23.config.DeviceModeFactory;

public class EntryScanActivity extends ScanActivity {

    /**
     * Read from the "entry" extra with a default of 0. Values 1, 2, 3 and 4 match K16, K21, K22
     * and K23 respectively in the launch methods.
     */
    protected int entryMode;

    private BleCache bleCache;

    /**
     * Set first thing by every launch method. It stays true while a product screen is open, so
     * repeated connection callbacks cannot start a second launch.
     */
    private boolean connectionHandled = false;

    /**
     * Installed on the connector in onCreate and installed again in onRestart. onPacketReceived
     * ignores all data.
     */
    private BleConnector.BleListener bleListener = new BleConnector.BleListener() {
        @Override
        public void onBleStatusChanged(String status, boolean connected) {
            // Only a connection ends the scan; the drop that every scan starts with must not.
            if (connected) {
                stopScan();
            }
            // Runs on every status change, connected or not, so the device rows always redraw with
            // the current link state.
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onDeviceConnected(BleDevice bleDevice, int protocol) {
            // In mode 0, onCreate hides the back button, so there only the flag can stop a launch.
            // While the button is visible, no connection launches anything.
            if (btnBack.getVisibility() == View.VISIBLE || connectionHandled) {
                return;
            }

            // Maps protocol numbers to families. 1, 2, 3, 161 and 163 go to K16, 4 to K22, 5 to
            // K23, and 32 and 45 to K21. For example, 161 calls `launchK16Entry`. Any other number
            // leaves the flag false and caches nothing, so a later connection can still launch.
            if (protocol == 1
                    || protocol == 2
                    || protocol == 3
                    || protocol == 161
                    || protocol == 163) {
                launchK16Entry(bleDevice, protocol);
                return;
            }

            if (protocol == 4) {
                launchK22Entry(bleDevice, protocol);
                return;
            }

            if (protocol == 5) {
                launchK23Entry(bleDevice, protocol);
                return;
            }

            if(protocol == 32
                    || protocol == 45) {
                launchK21Entry(bleDevice,protocol);
            }

        }

        @Override
        public void onPacketReceived(byte[] buffer) {

        }
    };

    /**
     * Java string concatenation turns a null name or MAC into the text "null", for example "null@"
     * followed by the MAC.
     */
    private String deviceKey(BleDevice bleDevice) {
        return bleDevice.getName() + "@" + bleDevice.getMac();
    }

    /**
     * Returns false for every device; only its side effect matters. In mode 0, a scanned device
     * whose key is already cached stops the scan and is connected at once. The protocol then
     * arrives through onDeviceConnected, as for any other connection.
     */
    @Override
    protected boolean isTargetDevice(BleDevice bleDevice) {
        if (0 == entryMode && null != bleCache.findItem(deviceKey(bleDevice))) {
            stopScan();
            connectDevice(bleDevice);
        }
        return false;
    }

    /**
     * Left empty on purpose: devices are remembered in bleCache by the launch methods instead.
     */
    @Override
    protected void saveLastDevice(String deviceName, String deviceAddress) {
        // do nothing
    }

    /**
     * The cache entry is saved before anything else, so a later mode-0 scan auto-connects this
     * device. Mode 1 only clicks back. Any other mode configures the K16 service with the protocol
     * the device reported, not the one from resources, and opens K16EntryActivity.
     */
    private void launchK16Entry(BleDevice bleDevice, int protocol) {
        connectionHandled = true;
        bleCache.addItem(deviceKey(bleDevice), protocol);
        bleCache.save(this);

        if (1 == entryMode) {
            btnBack.performClick();
        } else {
            DeviceModes.init(this);
            FitnessService.getInstance().start();
            FitnessService.getInstance().getK13Config().setMode(DeviceModes.getCurrentMode());
            FitnessService.getInstance().getK13Config().setLimitEnabled(getResources().getBoolean(R.bool.limited));
            FitnessService.getInstance().getK13Config().setProtocol(protocol);
            FitnessService.getInstance().getK13Config().setLimitTime(10 * 60, 60);
            Intent intent = new Intent(this, K16EntryActivity.class);
            // Mode 0 launches with no flags, so this screen stays below the product screen, which
            // is what onRestart relies on. Any other mode clears the task, so the product screen
            // becomes the new root. For example, mode 2 with a K16 device clears the task.
            if (0 != entryMode) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
        }
    }

    /**
     * Same steps as `launchK16Entry`. Mode 2 is this family's return-only mode, and the K21
     * service is given only the reported protocol.
     */
    private void launchK21Entry(BleDevice bleDevice, int protocol) {
        connectionHandled = true;
        bleCache.addItem(deviceKey(bleDevice), protocol);
        bleCache.save(this);

        if (2 == entryMode) {
            btnBack.performClick();
        } else {
            com.talronex.k21.config.DeviceModeManager.init(this);
            com.talronex.k21.fitness.service.FitnessService.getInstance().start();
            com.talronex.k21.fitness.service.FitnessService.getInstance().getK21Config().setProtocol(protocol);
            Intent intent = new Intent(this, K21MainActivity.class);
            if (0 != entryMode) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
        }
    }

    /**
     * Same steps as `launchK16Entry`. Mode 3 is this family's return-only mode, and the K22
     * service is given only the reported protocol.
     */
    private void launchK22Entry(BleDevice bleDevice, int protocol) {
        connectionHandled = true;
        bleCache.addItem(deviceKey(bleDevice), protocol);
        bleCache.save(this);

        if (3 == entryMode) {
            btnBack.performClick();
        } else {
            com.talronex.k22.config.DeviceModeManager.init(this);
            com.talronex.k22.fitness.service.FitnessService.getInstance().start();
            com.talronex.k22.fitness.service.FitnessService.getInstance().getK22Config().setProtocol(protocol);
            Intent intent = new Intent(this, K22MainActivity.class);
            if (0 != entryMode) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
        }
    }

    /**
     * Mode 4 is this family's return-only mode. Otherwise `useK23Classic` picks both the service
     * stack and the activity class, as in EntryActivity.
     */
    private void launchK23Entry(BleDevice bleDevice, int protocol) {
        connectionHandled = true;
        bleCache.addItem(deviceKey(bleDevice), protocol);
        bleCache.save(this);

        if (4 == entryMode) {
            btnBack.performClick();
        } else {
            if (MeridaApplication.useK23Classic) {
                com.talronex.k23c.config.K23ModeManager.init(this);
                com.talronex.k23c.fitness.service.FitnessService.getInstance().start();
                com.talronex.k23c.fitness.service.FitnessService.getInstance().getK23Config().setProtocol(protocol);
            } else {
                DeviceModeFactory.init(this);
                com.talronex.k23.fitness.service.FitnessService.getInstance().start();
                com.talronex.k23.fitness.service.FitnessService.getInstance().getK23Config().setProtocol(protocol);
            }
            Intent intent = new Intent(this, MeridaApplication.useK23Classic ? K23CMainActivity.class : K23MainActivity.class);
            if (0 != entryMode) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a product screen: the link's listener and the next connection are this screen's again,
        // and the rows show the link as it is now.
        connectionHandled = false;
        getBleConnector().setBleListener(bleListener);
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * bleCache is loaded before any scan starts because isTargetDevice reads it for each result.
     * In mode 0 the back button is hidden, which also lets onDeviceConnected proceed, and scanning
     * starts through a programmatic scan-button click.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LoginActivity starts this screen without the extra, so a start from login uses mode 0.
        entryMode = getIntent().getIntExtra("entry", 0);

        bleCache = new BleCache();
        bleCache.load(this);

        getBleConnector().setBleListener(bleListener);

        if (0 == entryMode) {
            btnBack.setVisibility(View.INVISIBLE);
            btnScan.performClick();
        }
    }
}
