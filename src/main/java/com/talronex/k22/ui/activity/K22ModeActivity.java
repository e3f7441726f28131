/*
 * Shows a mode picker for the device. Four buttons choose mode index 0 to 3; each choice swaps the
 * body image and mode label, and picking one returns the index to the caller as the activity
 * result. The screen also shows a countdown clock, a battery icon and Bluetooth state.
 * FitnessService listener callbacks refresh these, and while the device is active a background
 * timer posts clock updates to the UI thread. Two buttons step the current mode's training time
 * within 1 to 30. onCreate starts the timer and registers the listener, and onDestroy stops and
 * removes both.
 */
package com.talronex.k22.ui.activity;

import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.emsmaster.R;
import com.talronex.k22.config.DeviceModeManager;
import com.talronex.k22.fitness.service.DeviceConfig;
import com.talronex.k22.fitness.service.DeviceMode;
import com.talronex.k22.fitness.service.FitnessService;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class K22ModeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code a caller can use when starting this screen; nothing in this class reads it.
     */
    public static final int REQUEST_MODE = 1001;

    @BindView(R.id.btnBack) ImageButton btnBack;
    @BindView(R.id.imgBattery) ImageView imgBattery;
    @BindView(R.id.btnBle) ImageButton btnBle;
    @BindView(R.id.tvwClock) TextView tvwClock;
    @BindView(R.id.btnTimeInc) RepeatClickImageButton btnTimeInc;
    @BindView(R.id.btnTimeDec) RepeatClickImageButton btnTimeDec;
    @BindView(R.id.imgBody) ImageView imgBody;
    @BindView(R.id.tvwMode) TextView tvwMode;

    @BindView(R.id.btnModeA) Button btnModeA;
    @BindView(R.id.btnModeB) Button btnModeB;
    @BindView(R.id.btnModeC) Button btnModeC;
    @BindView(R.id.btnModeD) Button btnModeD;

    /**
     * Non-null only between startTimer and stopTimer; the null checks in both make repeated calls
     * do nothing extra.
     */
    private Timer timer;
    
    /**
     * Integer.MIN_VALUE marks an index not chosen yet, so onCreate can tell whether to take it
     * from the launching intent.
     */
    int modeIndex = Integer.MIN_VALUE;
    
    /**
     * Registered in initViews and removed in onDestroy; each callback redraws only the part of the
     * screen it concerns, and key and active-state events are ignored here.
     */
    private FitnessService.ServiceListener serviceListener = new FitnessService.ServiceListener() {

        @Override
        public void onDeviceKeyPressed(int strengthAdd, int strengthSub) { }

        @Override
        public void onDeviceActiveChanged(boolean isActive) {
        }

        @Override
        public void onDeviceStatusChanged(boolean connected, int batteryLevel) {
            updateBattery();
        }

        @Override
        public void onDeviceActionChanged(int action) {
            updateClock();
        }

        @Override
        public void onBleStatusChanged(String status, boolean connected) {
            updateBleStatus();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_k22_mode);
        ButterKnife.bind(this);

        // Only the sentinel is replaced; the intent extra defaults to 0, so a launch without it
        // selects the first mode.
        if (modeIndex == Integer.MIN_VALUE) {
            modeIndex = getIntent().getIntExtra("modeIndex", 0);
        }

        // Timer ticks post their work to the UI thread, so none of it can run before initViews
        // below finishes on this thread.
        startUpdates();

        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1002 is the request code openScanActivity uses. Whatever the scan screen returned, the
        // Bluetooth listener is bound again and the button redrawn. Other results, such as the
        // parameter screen's, go straight to the superclass.
        if (requestCode == 1002) {
            FitnessService fs = getFitnessService();
            fs.bindBleListener();

            updateBleStatus();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing the hardware back key means leaving normally goes through the back button's
        // handler, which sets a result before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops ticks that would post clock updates to a destroyed activity;
        // the listener is removed for the same reason.
        stopTimer();
        getFitnessService().removeServiceListener(serviceListener);

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Result code 1 carries the modeIndex held now; modeChange is put as false on this path in
        // every case.
        case R.id.btnBack: {
            Intent intentResult = new Intent();
            intentResult.putExtra("modeIndex", modeIndex);
            intentResult.putExtra("modeChange", false);

            setResult(1, intentResult);

            finish();
            break;
        }

        case R.id.btnModeA:
        case R.id.btnModeB:
        case R.id.btnModeC:
        case R.id.btnModeD:
            // The tag is the Integer 0 to 3 set in initViews, unboxed here. The index is
            // re-applied only when it differs, and the screen closes either way.
            int selectedIndex = (int) v.getTag();
            if (modeIndex != selectedIndex) {
                setModeIndex(selectedIndex);
            }
            // performClick runs the listener even though initViews made this button invisible.
            btnBack.performClick();
            break;

        case R.id.btnBle:
            openScanActivity();
            break;

        case R.id.tvwMode:
            // Parameter editing opens only in test builds; tapping the label does nothing
            // otherwise.
            if (MeridaApplication.isTestBuild) {
                openParamActivity();
            }
            break;

        case R.id.btnTimeInc:
            increaseTrainTime();
            break;

        case R.id.btnTimeDec:
            decreaseTrainTime();
            break;

        default:
            break;
        }
    }

    protected FitnessService getFitnessService() {
        return FitnessService.getInstance();
    }

    protected DeviceConfig getDeviceConfig() {
        return getFitnessService().getK22Config();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Hidden because leaving happens through a mode choice; the listener is still set so that
        // performClick from a mode button reaches onClick.
        btnBack.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(this);
        btnTimeInc.setOnClickListener(this);
        btnTimeDec.setOnClickListener(this);
        btnBle.setOnClickListener(this);
        tvwMode.setOnClickListener(this);
        
        btnModeA.setOnClickListener(this);
        btnModeB.setOnClickListener(this);
        btnModeC.setOnClickListener(this);
        btnModeD.setOnClickListener(this);

        // These tags are the mode indexes read back in onClick, so their order must match the
        // cases in setModeIndex.
        btnModeA.setTag(0);
        btnModeB.setTag(1);
        btnModeC.setTag(2);
        btnModeD.setTag(3);
        
        // Applies the index from onCreate to the buttons, image and label before the first
        // refresh.
        setModeIndex(modeIndex);
        
        getFitnessService().addServiceListener(serviceListener);

        refreshAll();
    }

    private void startUpdates() {
        startTimer();
    }
    
    /**
     * Clears all four selections, then selects one. An index outside 0 to 3 leaves every button
     * unselected and the image and label as they were.
     */
    private void setModeIndex(int modeIndex) {
        this.modeIndex = modeIndex;

        btnModeA.setSelected(false);
        btnModeB.setSelected(false);
        btnModeC.setSelected(false);
        btnModeD.setSelected(false);

        switch (modeIndex) {
        case 0:
            btnModeA.setSelected(true);
            
            imgBody.setImageResource(R.drawable.k22_body_a);
            tvwMode.setText(R.string.k22_mode_a);
            break;

        case 1:
            btnModeB.setSelected(true);
            
            imgBody.setImageResource(R.drawable.k22_body_b);
            tvwMode.setText(R.string.k22_mode_b);
            break;

        case 2:
            btnModeC.setSelected(true);
            
            imgBody.setImageResource(R.drawable.k22_body_c);
            tvwMode.setText(R.string.k22_mode_c);
            break;

        case 3:
            btnModeD.setSelected(true);
            
            imgBody.setImageResource(R.drawable.k22_body_d);
            tvwMode.setText(R.string.k22_mode_d);
            break;
        }
        
    }

    private void startTimer() {
        if (timer == null) {
            // A daemon timer, so it does not keep the process alive; the first tick comes after
            // 1000 ms, then one every 250 ms.
            timer = new Timer(true);
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    onTimerTick();
                }

            }, 1000, 250);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the timer thread, which must not touch views, so the redraw is posted to the UI
     * thread. While the device is inactive nothing is posted and the clock stays as last drawn.
     */
    private void onTimerTick() {
        if (isDeviceActive()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateClock();
                }
            });
        }
    }

    public boolean isDeviceActive() {
        return getDeviceConfig().isActive();
    }
    
    private void increaseTrainTime() {
        DeviceMode currentMode = DeviceModeManager.getCurrentMode();
        // Caps the current mode's training time at 30: at 29 a tap gives 30, and at 30 the tap is
        // ignored and the clock is not redrawn.
        if (currentMode.getTrainTime() + 1 <= 30) {
            currentMode.setTrainTime(currentMode.getTrainTime() + 1);
            
            updateClock();
        }
        
    }
    
    private void decreaseTrainTime() {
        DeviceMode currentMode = DeviceModeManager.getCurrentMode();
        // Floor of 1, mirroring the cap: 2 becomes 1, and 1 stays 1.
        if (currentMode.getTrainTime() - 1  >=  1 ) {
            currentMode.setTrainTime(currentMode.getTrainTime() - 1);
            
            updateClock();
        }
    }

    private void openScanActivity() {
        Intent intent = new Intent(this, EntryScanActivity.class);
        intent.putExtra("entry", 3);
        // Request code 1002 lets onActivityResult rebind the Bluetooth listener when the scan
        // screen returns.
        startActivityForResult(intent, 1002);
    }

    private void openParamActivity() {
        Intent intent = new Intent(this, K22ParamActivity.class);
        // Passes the held index, although the parameter screen takes its mode from
        // DeviceModeManager instead.
        intent.putExtra("modeIndex", modeIndex);
        startActivityForResult(intent, K22ParamActivity.REQUEST_PARAM);
    }

    /**
     * Redraws everything that listener callbacks otherwise update one piece at a time.
     */
    protected void refreshAll() {
        updateBleStatus();
        updateClock();
        updateBattery();
    }

    protected void updateBleStatus() {
        FitnessService fs = getFitnessService();
        if (fs.isConnected()) {
            btnBle.setSelected(true);
        } else {
            btnBle.setSelected(false);
        }
    }

    protected void updateClock() {
        // Shows the config's remaining time as minutes and seconds: 0 or less gives 00:00, 45
        // gives 00:45 and 125 gives 02:05. From 100 minutes the minutes take three digits, so 6000
        // gives 100:00. Locale.ENGLISH keeps the digits ASCII.
        int seconds = getDeviceConfig().getInvertedTime();

        String timeText;
        if (seconds <= 0) {
            timeText = "00:00";
        } else if (seconds < 60) {
            timeText = String.format(Locale.ENGLISH, "00:%02d", seconds);
        } else {
            timeText = String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
        }

        tvwClock.setText(timeText);
    }

    protected void updateBattery() {
        DeviceConfig config = getDeviceConfig();
        // A missing config leaves the icon and its visibility untouched.
        if (config == null) {
            return;
        }

        int resId;
        int batteryLevel = config.getBatteryLevel();
        // Levels 1 to 3 pick their own icon; any other value, including 0, negatives or larger
        // numbers, shows the level-0 icon.
        switch (batteryLevel) {
        case 1:
            resId = R.drawable.app_ic_battery_1;
            break;

        case 2:
            resId = R.drawable.app_ic_battery_2;
            break;

        case 3:
            resId = R.drawable.app_ic_battery_3;
            break;

        default:
            resId = R.drawable.app_ic_battery_0;
        }

        // While disconnected the icon is removed from layout with GONE, not merely hidden.
        imgBattery.setVisibility(config.isConnected() ? View.VISIBLE : View.GONE);
        imgBattery.setImageResource(resId);
    }
}
