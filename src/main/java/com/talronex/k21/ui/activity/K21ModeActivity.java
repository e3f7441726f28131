/*
 * Lets the user pick one of four device modes and returns the choice to the caller. onCreate reads
 * the starting index from the "modeIndex" extra and binds views. initViews then labels the buttons
 * from DeviceModeManager, highlights the current one and registers serviceListener with the
 * FitnessService singleton, and onDestroy removes that listener. A mode tap moves the highlight
 * and triggers the hidden back button, whose listener returns result code 1 with the index. While
 * open, the screen mirrors the Bluetooth and battery state pushed by the service.
 */
package com.talronex.k21.ui.activity;

import androidx.annotation.NonNull;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.emsmaster.R;
import com.talronex.k21.config.DeviceModeManager;
import com.talronex.k21.fitness.service.DeviceConfig;
import com.talronex.k21.fitness.service.FitnessService;

public class K21ModeActivity extends AppCompatActivity {
    public static final int REQUEST_CODE_MODE = 1001;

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
     * Index 0–3 of the chosen mode; seeded from the intent, changed by mode taps and sent back in
     * the "modeIndex" result extra.
     */
    private int modeIndex;
    private int selectedTextColor, normalTextColor;
    /**
     * Button currently drawn as selected; initViews sets it only when the incoming modeIndex
     * matches one of the four buttons, and each tap on another button swaps it.
     */
    private Button selectedButton;

    /**
     * 模式按钮点击监听器
     */
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        // The tag is the Integer position set in initViews. Tapping the already selected button
        // skips the highlight swap but still returns, so every tap closes the screen.
        @Override
        public void onClick(View v) {
            // 获取位置
            int index = (int) v.getTag();
            // 保存
            if (modeIndex != index) {
                modeIndex = index;
                // Relies on selectedButton being non-null, which holds only when the starting
                // modeIndex was 0–3.
                selectedButton.setSelected(false);
                selectedButton.setTextColor(normalTextColor);
                selectedButton = (Button) v;
                selectedButton.setSelected(true);
                selectedButton.setTextColor(selectedTextColor);
            }
            // 点击返回
            btnBack.performClick();
        }
    };

    /**
     * 服务状态监听器
     */
    private FitnessService.ServiceListener serviceListener = new FitnessService.ServiceListener() {
        @Override
        public void onDeviceActiveChanged(boolean active) {
        }

        @Override
        public void onDeviceStatusChanged(boolean connected, int battery) {
            updateBatteryStatus(connected, battery);
        }

        @Override
        public void onDeviceActionChanged(int action) {
        }

        @Override
        public void onDeviceGearChanged(int gear) {
        }

        @Override
        public void onBleStatusChanged(String bleName, boolean connected) {
            updateBleStatus(bleName, connected);
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // 返回按钮
        btnBack.setVisibility(View.INVISIBLE);
        // The button is invisible, yet performClick from modeClickListener still runs this
        // listener. That makes it the single path that sets result code 1 with the "modeIndex"
        // extra and finishes.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("modeIndex", modeIndex);
                setResult(1, intent);
                finish();
            }
        });
        // 蓝牙状态按钮
        btnBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBleScan();
            }
        });
        // 初始化模式
        selectedTextColor = ContextCompat.getColor(this, R.color.colorMainBtnFont);
        normalTextColor = ContextCompat.getColor(this, R.color.colorMainBtnFont);
        // The array order ties each button to its index 0–3, which is used as its tag, its label
        // lookup and the value returned.
        Button[] buttons = new Button[]{btnMode1, btnMode2, btnMode3, btnMode4};
        for (int index = 0; index < buttons.length; index++) {
            Button button = buttons[index];
            if (index == modeIndex) {
                button.setSelected(true);
                button.setTextColor(selectedTextColor);
                selectedButton = button;
            } else {
                button.setTextColor(normalTextColor);
            }
            // 更新按钮属性
            button.setTag(index);
            // 初始化数据
            button.setText(DeviceModeManager.getMode(index).getName());
            // 点击事件
            button.setOnClickListener(modeClickListener);
        }
        // Registered here and removed in onDestroy. refreshStatus then paints the current state,
        // so the screen is correct before the first callback arrives.
        getFitnessService().addServiceListener(serviceListener);
        refreshStatus();
    }

    private void startBleScan() {
        Intent intent = new Intent(this, EntryScanActivity.class);
        intent.putExtra("entry", 2);
        // 1002 is the request code that onActivityResult matches to re-register the BLE listener.
        startActivityForResult(intent, 1002);
    }

    protected DeviceConfig getDeviceConfig() {
        return getFitnessService().getK21Config();
    }

    protected FitnessService getFitnessService() {
        return FitnessService.getInstance();
    }

    /**
     * 刷新状态
     */
    protected void refreshStatus() {
        // Nothing is updated when the service has no device config, so the Bluetooth button and
        // battery icon keep their layout defaults.
        DeviceConfig k21Config = getDeviceConfig();
        if (k21Config != null) {
            updateBleStatus(getFitnessService().getBleName(), getFitnessService().isConnected());
            updateBatteryStatus(k21Config.isConnected(), k21Config.getBatteryLevel());
        }
    }

    /**
     * 根据服务返回的状态来更新蓝牙按钮状态
     */
    protected void updateBleStatus(String bleName, boolean isConnected) {
        if (isConnected) {
            btnBle.setSelected(true);
        } else {
            btnBle.setSelected(false);
        }
    }

    /**
     * 根据服务返回的状态来更新电池图标和状态
     */
    protected void updateBatteryStatus(boolean online, int batteryState) {
        // Any state other than the three named constants falls back to the empty-battery icon.
        // When offline the icon is hidden with GONE, but its image is still updated.
        int battery = R.drawable.app_ic_battery_0;
        switch (batteryState) {
            case FitnessService.BATTERY_LOWER:
                battery = R.drawable.app_ic_battery_1;
                break;
            case FitnessService.BATTERY_LOW:
                battery = R.drawable.app_ic_battery_2;
                break;
            case FitnessService.BATTERY_FULL:
                battery = R.drawable.app_ic_battery_3;
                break;
        }
        imgBattery.setVisibility(online ? View.VISIBLE : View.GONE);
        imgBattery.setImageResource(battery);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs whatever the result code is, so leaving the scan screen with back also re-registers
        // and refreshes.
        if (requestCode == 1002) {
            // 重新注册蓝牙监听
            getFitnessService().registerBleListener();
            updateBleStatus(getFitnessService().getBleName(), getFitnessService().isConnected());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_k21_mode);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        // Defaults to 0 when the caller passes no extra. It must be read before initViews, which
        // uses it to choose the highlighted button.
        modeIndex = intent.getIntExtra("modeIndex", 0);

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Pairs with addServiceListener in initViews so the singleton service stops calling into
        // this finished activity.
        getFitnessService().removeServiceListener(serviceListener);
        super.onDestroy();
    }
}
