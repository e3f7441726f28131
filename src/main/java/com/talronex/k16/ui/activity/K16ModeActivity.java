/*
 * Shows a four-button mode picker with Bluetooth and battery indicators, and returns the chosen
 * mode to the caller as an activity result. After the views are bound, the starting mode comes
 * from the launching intent. initViews then wires the clicks, highlights that mode, registers a
 * listener on the shared FitnessService and pulls the current device state. A mode tap finishes
 * with a result intent carrying modeIndex, and the Bluetooth button opens a scan screen whose
 * return refreshes the Bluetooth indicator.
 */
package com.talronex.k16.ui.activity;

import androidx.annotation.NonNull;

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
import com.talronex.k16.fitness.service.DeviceConfig;
import com.talronex.k16.fitness.service.FitnessService;

public class K16ModeActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int MODE_REQUEST_CODE = 1001;
    /**
     * Integer.MIN_VALUE marks the mode as not yet set, and onCreate replaces it with the intent's
     * value.
     */
    int modeIndex = Integer.MIN_VALUE;
    @BindView(R.id.btnBack)
    ImageButton btnBack;
    @BindView(R.id.imgBattery)
    ImageView imgBattery;
    @BindView(R.id.btnBle)
    ImageButton btnBle;
    @BindView(R.id.btnMode1)
    Button btnMode1;
    @BindView(R.id.btnMode2)
    Button btnMode2;
    @BindView(R.id.btnMode3)
    Button btnMode3;
    @BindView(R.id.btnMode4)
    Button btnMode4;


    /**
     * Clears all four buttons before selecting the one for index, so exactly one shows as selected
     * for 0 to 3 and none for any other value, while modeIndex still takes the value given.
     */
    private void setMode(int index) {
        modeIndex = index;
        btnMode1.setSelected(false);
        btnMode2.setSelected(false);
        btnMode3.setSelected(false);
        btnMode4.setSelected(false);
        switch (index) {
            case 0:
                btnMode1.setSelected(true);
                break;
            case 1:
                btnMode2.setSelected(true);
                break;
            case 2:
                btnMode3.setSelected(true);
                break;
            case 3:
                btnMode4.setSelected(true);
                break;
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        btnBack.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(this);

        btnBle.setOnClickListener(this);

        btnMode1.setOnClickListener(this);
        btnMode2.setOnClickListener(this);
        btnMode3.setOnClickListener(this);
        btnMode4.setOnClickListener(this);

        // Tags hold each button's mode index, which onClick reads back, so they must stay aligned
        // with the cases in setMode.
        btnMode1.setTag(0);
        btnMode2.setTag(1);
        btnMode3.setTag(2);
        btnMode4.setTag(3);

        setMode(modeIndex);
        // Registering before the sync lets status changes that arrive afterward reach the views,
        // while the sync covers state already known.
        getFitnessService().addServiceListener(serviceListener);
        syncDeviceState();
    }

    private void openScanPage() {
        Intent scanIntent = new Intent(this, EntryScanActivity.class);
        scanIntent.putExtra("entry", 1);
        // Request code 1002 is the one onActivityResult checks before refreshing the Bluetooth
        // state.
        K16ModeActivity.this.startActivityForResult(scanIntent, 1002);
    }

    protected DeviceConfig getDeviceConfig() {
        return getFitnessService().getK13Config();
    }

    protected FitnessService getFitnessService() {
        return FitnessService.getInstance();
    }

    /**
     * When no config is available, both updates are skipped and the indicators stay as the layout
     * defines them.
     */
    protected void syncDeviceState() {
        DeviceConfig config = getDeviceConfig();
        if (config != null) {
            updateBleState(getFitnessService().getBleName(), getFitnessService().isConnected());
            updateBattery(config.isConnected(), config.getBatteryLevel());
        }
    }

    protected void updateBleState(String devName, boolean connected) {
        if (connected) {
            btnBle.setSelected(true);
        } else {
            btnBle.setSelected(false);
        }
    }

    protected void updateBattery(boolean connected, int battery) {
        // Levels 1 to 3 pick matching icons, and any other value, such as 0, 5 or -1, keeps the
        // level-0 icon. When not connected the icon is hidden, but its image is still set.
        int batteryRes = R.drawable.app_ic_battery_0;
        switch (battery) {
            case 1:
                batteryRes = R.drawable.app_ic_battery_1;
                break;
            case 2:
                batteryRes = R.drawable.app_ic_battery_2;
                break;
            case 3:
                batteryRes = R.drawable.app_ic_battery_3;
                break;
        }
        imgBattery.setVisibility(connected ? View.VISIBLE : View.GONE);
        imgBattery.setImageResource(batteryRes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1002:
                getFitnessService().attachBleListener();
                updateBleState(getFitnessService().getBleName(), getFitnessService().isConnected());
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                Intent backIntent = new Intent();
                backIntent.putExtra("modeIndex", modeIndex);
                backIntent.putExtra("modeChange", false);
                // Result code 1 is sent with modeChange false whether or not the mode changed, and
                // modeIndex carries the current selection.
                setResult(1, backIntent);
                finish();
                break;

            case R.id.btnBle:
                openScanPage();
                break;

            case R.id.btnMode1:
            case R.id.btnMode2:
            case R.id.btnMode3:
            case R.id.btnMode4:
                // The tag set in initViews gives the mode, so btnMode3 yields 2. If mode 0 was
                // active, setMode(2) runs and the result then carries modeIndex 2.
                int tagIndex = (int) v.getTag();
                if (modeIndex != tagIndex) {
                    setMode(tagIndex);
                }
                // Reuses the back branch, so a mode tap returns result code 1 with the current
                // modeIndex and finishes the activity.
                btnBack.performClick();
                break;
        }
    }

    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_k16_mode);
        ButterKnife.bind(this);
        // Takes the launching intent's modeIndex extra, or 0 when it is absent.
        if (modeIndex == Integer.MIN_VALUE) {
            modeIndex = getIntent().getIntExtra("modeIndex", 0);
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener added in initViews so the shared service stops calling into
        // this finished activity.
        getFitnessService().removeServiceListener(serviceListener);
        super.onDestroy();
    }

    private FitnessService.ServiceListener serviceListener = new FitnessService.ServiceListener() {
        @Override
        public void onDeviceStatusChanged(int address, boolean connected, int battery) {

            updateBattery(connected, battery);

        }

        @Override
        public void onBleStatusChanged(String address, boolean bleConnected) {
            updateBleState(address, bleConnected);
        }

        @Override
        public void onDeviceActiveChanged(int address, boolean active) {

        }

        @Override
        public void onDeviceGearChanged(int address, int gear) {

        }

        @Override
        public void onDeviceActionChanged(int address, int action) {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode ==
                KeyEvent.KEYCODE_BACK) {
            // Consuming the back key keeps the activity open, so it closes through a mode tap,
            // which sets a result first.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
