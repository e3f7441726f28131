/*
 * Mode-selection screen: it highlights the mode passed in by the caller and returns the chosen
 * mode as an activity result. Four buttons carry mode indices 0, 2, 3 and 4 as tags. A click on
 * one of them selects it, then triggers the hidden back button, whose handler sets result code 1
 * with modeIndex and finishes. A listener on the FitnessService singleton keeps the BLE and
 * battery icons current; it is added in setupViews and removed in onDestroy. The BLE button opens
 * the scan screen, and its result re-attaches the BLE listener.
 */
package com.talronex.k23c.ui.activity;

import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.emsmaster.R;
import com.talronex.k23c.fitness.service.DeviceConfig;
import com.talronex.k23c.fitness.service.FitnessService;

public class K23CModeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code offered to callers that start this screen for a result; this class never reads
     * it.
     */
    public static final int REQUEST_CODE_MODE = 1001;

    /**
     * Package-visible so the generated binding class can assign these fields during
     * ButterKnife.bind.
     */
    @BindView(R.id.btnBack) ImageButton btnBack;
    @BindView(R.id.imgBattery) ImageView imgBattery;
    @BindView(R.id.btnBle) ImageButton btnBle;
    @BindView(R.id.btnMode1) Button btnMode1;
    @BindView(R.id.btnMode3) Button btnMode3;
    @BindView(R.id.btnMode4) Button btnMode4;
    @BindView(R.id.btnMode5) Button btnMode5;

    /**
     * Integer.MIN_VALUE means no index has been set yet, so onCreate reads the intent extra only
     * in that case; afterwards the field holds the selected tag.
     */
    int modeIndex = Integer.MIN_VALUE;
    /**
     * Only the BLE and device-status callbacks touch this screen; the other callbacks are left
     * empty.
     */
    private FitnessService.ServiceListener serviceListener = new FitnessService.ServiceListener() {
        @Override
        public void onDeviceActiveChanged(boolean active) {

        }

        @Override
        public void onBleStatusChanged(String name, boolean connected) {
            updateBleStatus(name, connected);
        }

        @Override
        public void onDeviceKeyPressed(int add, int dec) {

        }

        @Override
        public void onDeviceActionChanged(int action) {

        }

        @Override
        public void onDeviceStatusChanged(boolean online, int batteryLevel) {
            updateBattery(online, batteryLevel);
        }

        @Override
        public void onDeviceStrengthChanged() {

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_k23c_mode);
        // Binding must follow setContentView because the lookups search the views already in the
        // window.
        ButterKnife.bind(this);

        // Falls back to 0, which selects btnMode1, when the launching intent has no modeIndex
        // extra.
        if (modeIndex == Integer.MIN_VALUE) {
            modeIndex = getIntent().getIntExtra("modeIndex", 0);
        }

        setupViews();
    }

    @Override
    protected void onDestroy() {
        getFitnessService().removeServiceListener(serviceListener);
        super.onDestroy();
    }

    /**
     * Clears all four highlights, then selects the button matching the index: 0 selects btnMode1,
     * 2 selects btnMode3, 3 selects btnMode4 and 4 selects btnMode5. Any other value, such as 1,
     * is still stored but leaves no button highlighted.
     */
    private void selectMode(int modeIndex) {
        this.modeIndex = modeIndex;
        btnMode1.setSelected(false);
        btnMode3.setSelected(false);
        btnMode4.setSelected(false);
        btnMode5.setSelected(false);
        switch (modeIndex) {
            case 4:
                btnMode5.setSelected(true);
                break;
            case 3:
                btnMode4.setSelected(true);
                break;
            case 2:
                btnMode3.setSelected(true);
                break;
            case 0:
                btnMode1.setSelected(true);
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        // The back button is hidden but keeps its listener, because mode clicks reuse its handler
        // through performClick to return the result.
        btnBack.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(this);
        btnBle.setOnClickListener(this);
        btnMode1.setOnClickListener(this);
        btnMode3.setOnClickListener(this);
        btnMode4.setOnClickListener(this);
        btnMode5.setOnClickListener(this);

        // Each tag is the mode index sent back to the caller; no button here carries index 1.
        btnMode1.setTag(0);
        btnMode3.setTag(2);
        btnMode4.setTag(3);
        btnMode5.setTag(4);
        selectMode(modeIndex);

        // refreshStatus paints the current BLE and battery state right away instead of waiting for
        // the listener's next event.
        getFitnessService().addServiceListener(serviceListener);
        refreshStatus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the hardware back key, so the screen closes only through a mode button; other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected DeviceConfig getDeviceConfig() {
        return getFitnessService().getK23Config();
    }

    protected FitnessService getFitnessService() {
        return FitnessService.getInstance();
    }

    /**
     * When the service has no K23 config, both updates are skipped and the icons keep their layout
     * state.
     */
    protected void refreshStatus() {
        DeviceConfig deviceConfig = getDeviceConfig();
        if (deviceConfig != null) {
            updateBleStatus(getFitnessService().getBleName(), getFitnessService().isConnected());
            updateBattery(deviceConfig.isConnected(), deviceConfig.getBatteryLevel());
        }
    }

    protected void updateBleStatus(String name, boolean connected) {
        if (connected) {
            btnBle.setSelected(true);
        } else {
            btnBle.setSelected(false);
        }
    }

    /**
     * Battery levels 3, 2 and 1 map to their own drawables; any other level, including 0 or a
     * negative one, maps to battery_0. The drawable is set even when the icon is hidden with GONE
     * because the device is offline.
     */
    protected void updateBattery(boolean online, int batteryLevel) {
        int batteryResId;
        switch (batteryLevel) {
            case 3:
                batteryResId = R.drawable.app_ic_battery_3;
                break;
            case 2:
                batteryResId = R.drawable.app_ic_battery_2;
                break;
            case 1:
                batteryResId = R.drawable.app_ic_battery_1;
                break;
            default:
                batteryResId = R.drawable.app_ic_battery_0;
        }

        imgBattery.setVisibility(online ? View.VISIBLE : View.GONE);
        imgBattery.setImageResource(batteryResId);
    }

    private final static int REQUEST_CODE_SCAN = 1002;
    private void openEntryScan() {
        Intent intent = new Intent(this, EntryScanActivity.class);
        intent.putExtra("entry", 4);
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs whatever result code the scan screen returns: it re-attaches the service's BLE
        // listener, then refreshes the BLE icon from the service's current state.
        if (requestCode == REQUEST_CODE_SCAN) {
            getFitnessService().attachBleListener();
            updateBleStatus(getFitnessService().getBleName(), getFitnessService().isConnected());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBle:
                openEntryScan();
                break;
            case R.id.btnBack:
                // Result code 1 carries the current modeIndex, and modeChange is put as false on
                // this path.
                Intent intent = new Intent();
                intent.putExtra("modeIndex", modeIndex);
                intent.putExtra("modeChange", false);
                setResult(1, intent);
                finish();
                break;
            case R.id.btnMode1:
            case R.id.btnMode3:
            case R.id.btnMode4:
            case R.id.btnMode5:
                // The tags were set as Integer values in setupViews, so this unboxing cast holds.
                // Picking the already selected mode skips selectMode but still returns a result.
                int tag = (int) v.getTag();
                if (modeIndex != tag) {
                    selectMode(tag);
                }
                // Hands off to the back-button case, so the chosen index is returned and the
                // activity finishes.
                btnBack.performClick();
                break;
        }
    }
}
