/*
 * Drives the main training screen: ten strength views, start and stop, the countdown clock, and
 * BLE and battery status, all backed by the DeviceConfig that the FitnessService singleton holds.
 * onCreate restores the saved config capture, then runs setupScreenAndTimer, then initUnits.
 * initUnits wires the click handlers, maps each view position to a unit index through unitOrder,
 * registers serviceListener and paints everything through refreshAll. User edits flow from the
 * view listeners and onClick into DeviceConfig, and syncConfig pushes them to the device only
 * while training is active and the main switch is on. Device events return through serviceListener
 * to the on...Updated methods, while a 250 ms timer refreshes the countdown during training;
 * onDestroy stops the timer and service, unregisters the listener and saves the capture.
 */
package com.talronex.k16.ui.activity;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.common.ui.activity.LoginActivity;
import com.talronex.common.utils.MessageUtils;
import com.talronex.emsmaster.R;
import com.talronex.k16.config.DeviceModes;
import com.talronex.k16.config.K16ConfigStore;
import com.talronex.k16.config.StrengthLimits;
import com.talronex.k16.fitness.service.DeviceConfig;
import com.talronex.k16.fitness.service.DeviceMode;
import com.talronex.k16.fitness.service.FitnessService;
import com.talronex.k16.ui.widget.BodyBackView;
import com.talronex.k16.ui.widget.BodyFrontView;
import com.talronex.k16.ui.widget.CCountdownView;
import com.talronex.k16.ui.widget.CStrengthView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main control screen.
 */
public class K16CMainActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.tvwClock)
    TextView tvwClock;
    @BindView(R.id.tvwBle)
    TextView tvwBle;
    @BindView(R.id.imgBle)
    ImageView imgBle;
    @BindView(R.id.imgBattery)
    ImageView imgBattery;
    @BindView(R.id.cvwCountdown)
    CCountdownView cvwCountdown;
    @BindView(R.id.btnDec)
    RepeatClickImageButton btnDec;
    @BindView(R.id.btnInc)
    RepeatClickImageButton btnInc;
    @BindView(R.id.btnReset)
    ImageButton btnReset;
    @BindView(R.id.btnActive)
    ImageButton btnActive;
    @BindView(R.id.btnReturn)
    ImageButton btnReturn;
    @BindView(R.id.btnAll)
    ImageButton btnAll;
    @BindView(R.id.btnMenu)
    ImageButton btnMenu;
    @BindView(R.id.svwUnit1)
    CStrengthView svwUnit1;
    @BindView(R.id.svwUnit2)
    CStrengthView svwUnit2;
    @BindView(R.id.svwUnit3)
    CStrengthView svwUnit3;
    @BindView(R.id.svwUnit4)
    CStrengthView svwUnit4;
    @BindView(R.id.svwUnit5)
    CStrengthView svwUnit5;
    @BindView(R.id.svwUnit6)
    CStrengthView svwUnit6;
    @BindView(R.id.svwUnit7)
    CStrengthView svwUnit7;
    @BindView(R.id.svwUnit8)
    CStrengthView svwUnit8;
    @BindView(R.id.svwUnit9)
    CStrengthView svwUnit9;
    @BindView(R.id.svwUnit10)
    CStrengthView svwUnit10;
    BodyFrontView bodyFrontView;
    BodyBackView bodyBackView;
    ImageButton btnTimeInc;
    ImageButton btnTimeDec;
    /**
     * Last hardware version seen, seeded from K16ConfigStore in onCreate and compared with the
     * device's version in updateBattery.
     */
    private String version;
    /**
     * Non-null while the timer runs; startTimer and stopTimer test it so a second timer is never
     * created.
     */
    private Timer timer;
    /**
     * Views in layout position order; each view's own index is the unit index from unitOrder, not
     * its position in this array.
     */
    private CStrengthView[] strengthViews;
    private int[] unitOrder;
    /**
     * Set by onClick around the increase, decrease and reset loops, so that onUnitStrengthChanged
     * stores each value without syncing and the loop method syncs once at its end.
     */
    private boolean isBatchUpdating = false;
    /**
     * Non-null exactly while this activity holds the lock; the device's active callback acquires
     * it and releases it.
     */
    private PowerManager.WakeLock wakeLock = null;

    private static final int UNIT_INDEX_0 = 0;
    private static final int UNIT_INDEX_1 = 1;
    private static final int UNIT_INDEX_2 = 2;
    private static final int UNIT_INDEX_3 = 3;
    private static final int UNIT_INDEX_4 = 4;
    private static final int UNIT_INDEX_5 = 5;
    private static final int UNIT_INDEX_6 = 6;
    private static final int UNIT_INDEX_7 = 7;
    private static final int UNIT_INDEX_8 = 8;
    private static final int UNIT_INDEX_9 = 9;
    /**
     * Forwards each FitnessService callback to the matching protected on...Updated method;
     * initUnits adds it, and exitTraining and onDestroy remove it.
     */
    private FitnessService.ServiceListener serviceListener = new FitnessService.ServiceListener() {
        @Override
        public void onBleStatusChanged(String address, boolean isConnected) {
            K16CMainActivity.this.onBleStatusUpdated(address, isConnected);
        }

        @Override
        public void onDeviceActionChanged(int address, int action) {
            K16CMainActivity.this.onDeviceActionUpdated(address, action);
        }

        @Override
        public void onDeviceActiveChanged(int address, boolean isActive) {
            K16CMainActivity.this.onDeviceActiveUpdated(address, isActive);
        }

        @Override
        public void onDeviceGearChanged(int address, int gear) {
            K16CMainActivity.this.onDeviceGearUpdated(address, gear);
        }

        @Override
        public void onDeviceStatusChanged(int address, boolean connected, int battery) {
            K16CMainActivity.this.onDeviceStatusUpdated(address, connected, battery);
        }
    };

    public void stopTraining() {
        setTrainingActive(false);
    }

    public void startTraining() {
        setTrainingActive(true);
    }

    /**
     * Passes the current mode index as modeIndex; request code 1001 routes the result to
     * onActivityResult, which reads the chosen index back.
     */
    private void openModeActivity() {
        Intent intent = new Intent(this, K16CModeActivity.class);
        intent.putExtra("modeIndex", DeviceModes.getCurrentIndex());
        startActivityForResult(intent, 1001);
    }

    /**
     * Training is stopped before leaving for the scan screen; request code 1002 makes
     * onActivityResult reattach the BLE listener on return.
     */
    private void openEntryScan() {
        stopTraining();
        Intent intent = new Intent(this, EntryScanActivity.class);
        intent.putExtra("entry", 1);
        startActivityForResult(intent, 1002);
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Resets every view when resetAll is true, otherwise only the selected ones, and syncs once if
     * at least one view was reset; with resetAll false and nothing selected it does nothing.
     */
    private void resetUnits(boolean resetAll) {
        boolean isChanged = false;
        for (CStrengthView view : strengthViews) {
            if (resetAll || view.isSelected()) {
                view.resetStrength();
                isChanged = true;
            }
        }
        if (isChanged) {
            syncConfig();
        }
    }

    /**
     * Does nothing when the config already has the requested state. On start, each selected unit
     * still at 0 is raised one step first, so a selected unit at 0 begins at the first step while
     * one at 5 stays at 5. The flag is then written to DeviceConfig and the clock and button are
     * repainted.
     */
    private void setTrainingActive(boolean active) {
        if (isTrainingActive() != active) {
            DeviceConfig deviceConfig = getDeviceConfig();

            if (active) {
                for (CStrengthView v : strengthViews) {
                    if (v.isSelected() && v.getStrength() == 0) {
                        v.incrementStrength();
                    }
                }
            }
            deviceConfig.setActive(active);
            refreshUi();
        }
    }

    /**
     * Daemon timer whose first tick comes after 1000 ms and then every 250 ms, giving four clock
     * refreshes per second during training; ticks run off the UI thread.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            }, 1000L, 250L);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Outside an active session with the main switch on, edits stay only in DeviceConfig and reach
     * the device on a later sync.
     */
    private void syncConfig() {
        DeviceConfig deviceConfig = getDeviceConfig();

        if (deviceConfig.isActive() && deviceConfig.getMainSwitch()) {
            deviceConfig.syncImmediate();
        }
    }

    /**
     * If every view is selected, all are deselected; otherwise all become selected, so 9 of 10
     * selected gives 10 of 10.
     */
    private void toggleAllUnits() {
        boolean allSelected = true;

        for (CStrengthView view : strengthViews) {
            if (!view.isSelected()) {
                allSelected = false;
                break;
            }
        }
        for (CStrengthView view : strengthViews) {
            view.setSelected(!allSelected);
        }
    }

    /**
     * The timeout is the remaining countdown in seconds times 1000, so 90 s left gives a 90000 ms
     * lock. Turning reference counting off lets a single release free the lock.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);

            if (power != null) {
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "K16:FitnessService");

                if (wakeLock != null) {
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(getDeviceConfig().getInvertedTime() * 1000L);
                }
            }
        }
    }

    /**
     * Checks run in order: an active session is stopped; otherwise a start needs the service
     * active and then connected, and each failure shows its own toast.
     */
    private void toggleTraining() {
        if (isTrainingActive()) {
            stopTraining();
        } else if (!getFitnessService().isActive()) {
            MessageUtils.showShortToastRes(this, R.string.toast_service_start_fail);
        } else if (!getFitnessService().isConnected()) {
            MessageUtils.showShortToastRes(this, R.string.toast_ble_disconnect);
        } else {
            startTraining();
        }
    }

    /**
     * Stores the new mode only when the index differs, but repaints the clock and calls
     * onDataRefreshed in either case.
     */
    private void changeMode(int modeIndex) {
        if (modeIndex != DeviceModes.getCurrentIndex()) {
            DeviceModes.setCurrentIndex(modeIndex);
            getDeviceConfig().setMode(DeviceModes.getCurrentMode());
        }
        updateClock();
        onDataRefreshed();
    }

    private void decreaseSelectedStrength() {
        boolean isChanged = false;

        for (CStrengthView view : strengthViews) {
            if (view.isSelected()) {
                view.decrementStrength();
                isChanged = true;
            }
        }
        if (isChanged) {
            syncConfig();
        }
    }

    /**
     * Keeps train time at 1 or more: at 1 the press is ignored, and at 2 it becomes 1 and the
     * clock repaints.
     */
    private void decreaseTrainTime() {
        DeviceMode mode = getDeviceConfig().getMode();
        if (mode.getTrainTime() - 1 >= 1) {
            mode.setTrainTime(mode.getTrainTime() - 1);
            updateClock();
        }
    }

    /**
     * Indexes k16_body_parts by unit index, so the array needs an entry for each of the indices 0
     * to 9.
     */
    private String getBodyPartName(int unitIndex) {
        return getResources().getStringArray(R.array.k16_body_parts)[unitIndex];
    }

    /**
     * For example, position 2 gives unitOrder[2] = 5.
     */
    private int getUnitIndex(int viewPosition) {
        return unitOrder[viewPosition];
    }

    /**
     * Refuses with a toast while training is active. Otherwise it unhooks the listener before
     * disconnecting and stopping the service, then finishes; since onKeyDown consumes BACK, this
     * is the way btnReturn leaves the screen.
     */
    private void exitTraining() {
        if (isTrainingActive()) {
            MessageUtils.showShortToastRes(this, R.string.toast_stop_training);
        } else {
            getFitnessService().removeServiceListener(serviceListener);
            getFitnessService().disconnect();
            getFitnessService().stop();
            finish();
        }
    }

    private void increaseSelectedStrength() {
        boolean isChanged = false;
        for (CStrengthView view : strengthViews) {
            if (view.isSelected()) {
                view.incrementStrength();
                isChanged = true;
            }
        }
        if (isChanged) {
            syncConfig();
        }
    }

    /**
     * Caps train time at 40: at 40 the press is ignored, and at 39 it becomes 40 and the clock
     * repaints.
     */
    private void increaseTrainTime() {
        DeviceMode mode = getDeviceConfig().getMode();
        if (mode.getTrainTime() + 1 <= 40) {
            mode.setTrainTime(mode.getTrainTime() + 1);
            updateClock();
        }
    }

    private void setupScreenAndTimer() {
        // If reading the config throws, the user is sent back to login and this activity finishes
        // without starting the timer.
        try {
            // Keep-screen-on is set here only when training is already active at creation; after
            // that, onDeviceActiveUpdated sets and clears it.
            if (getDeviceConfig().isActive()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        startTimer();
    }

    private void initUnits() {
        int length;
        CStrengthView unitView;

        btnMenu.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnAll.setOnClickListener(this);
        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);
        btnActive.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        tvwBle.setOnClickListener(this);
        imgBle.setOnClickListener(this);

        btnInc.startRepeat(
                StrengthLimits.getLimitFor(FitnessService.GEAR_DEFAULT));
        btnDec.startRepeat(
                StrengthLimits.getLimitFor(FitnessService.GEAR_DEFAULT));

        strengthViews = new CStrengthView[]{
                svwUnit1, svwUnit2, svwUnit3, svwUnit4, svwUnit5,
                svwUnit6, svwUnit7, svwUnit8, svwUnit9, svwUnit10
        };
        // Maps each view position to the unit index it shows.
        unitOrder = new int[]{UNIT_INDEX_0, UNIT_INDEX_1, UNIT_INDEX_5, UNIT_INDEX_4, UNIT_INDEX_3,
                UNIT_INDEX_9, UNIT_INDEX_2, UNIT_INDEX_7, UNIT_INDEX_6,
                UNIT_INDEX_8};

        // Each view gets its unit index, that unit's body-part name, the default gear as its
        // maximum and a starting strength of 0. Its listener reports the unit index rather than
        // the position, and views in the second half (positions 5 to 9) align their names to the
        // right.
        length = strengthViews.length;
        for (int i = 0; i < length; i++) {
            int unitIndex = getUnitIndex(i);
            unitView = strengthViews[i];
            String unitName = getBodyPartName(unitIndex);
            unitView.setIndex(unitIndex).setUnitName(unitName).setMaxStrength(
                            FitnessService.GEAR_DEFAULT).setStrengthSilently(0).setStrengthListener(
                            new CStrengthView.OnStrengthChangeListener() {
                                @Override
                                public void onStrengthChanged(CStrengthView view, int strength) {
                                    onUnitStrengthChanged(view.getIndex(), strength);
                                }

                                @Override
                                public void onUnitToggled(CStrengthView view) {
                                }

                                @Override
                                public void onStrengthToggled(CStrengthView view) {
                                }

                                @Override
                                public void onSelectionChanged(CStrengthView view) {
                                    // The view's selection state becomes that unit's switch in
                                    // DeviceConfig.
                                    onUnitSwitchChanged(view.getIndex(), view.isUnitSelected());
                                }
                            });
            if (i >= length / 2) {
                unitView.setUnitNameAlignRight();
            }
        }
        // Runs only after strengthViews and unitOrder exist, because both the callbacks and
        // refreshAll read them.
        getFitnessService().addServiceListener(serviceListener);
        refreshAll();
    }

    /**
     * Runs on the timer thread: the active check happens there, and only the clock repaint is
     * posted to the UI thread.
     */
    private void onTimerTick() {
        if (isTrainingActive()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateClock();
                }
            });
        }
    }

    /**
     * When active, the button shows the stop image and stays enabled so training can be stopped;
     * when inactive, it shows the start image and is enabled only while DeviceConfig reports a
     * connection.
     */
    protected void updateActiveButton() {
        DeviceConfig deviceConfig = getDeviceConfig();
        if (deviceConfig.isActive()) {
            btnActive.setSelected(true);
            btnActive.setBackgroundResource(R.drawable.k16c_btn_stop_selector);
            btnActive.setEnabled(true);
        } else {
            btnActive.setSelected(false);
            btnActive.setBackgroundResource(R.drawable.k16c_btn_start_selector);
            btnActive.setEnabled(deviceConfig.isConnected());
        }
    }

    protected void refreshAll() {
        updateBleViews();
        updateActiveButton();
        updateClock();
        onDataRefreshed();
        updateUnitViews();
        updateBattery();
    }

    /**
     * Falls back to the ble_name string when the service reports no name. When disconnected, the
     * icon is INVISIBLE rather than GONE, so the layout keeps its space.
     */
    protected void updateBleViews() {
        String ble = getFitnessService().getBleName();
        if (TextUtils.isEmpty(ble)) {
            ble = getString(R.string.ble_name);
        }
        tvwBle.setText(ble);
        if (getFitnessService().isConnected()) {
            tvwBle.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            imgBle.setVisibility(View.VISIBLE);
        } else {
            tvwBle.setTextColor(ContextCompat.getColor(this, R.color.colorGray8));
            imgBle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For example, 125 s remaining gives 02:05, 45 gives 00:45, and 0 or less gives 00:00. The
     * countdown view shows the config's action and surplus only while training is active.
     */
    protected void updateClock() {
        DeviceConfig config = getDeviceConfig();
        int remaining = config.getInvertedTime();
        String s;
        if (remaining <= 0) {
            s = "00:00";
        } else if (remaining < 60) {
            s = String.format(Locale.ENGLISH, "00:%02d", remaining);
        } else {
            s = String.format(Locale.ENGLISH, "%02d:%02d", remaining / 60, remaining % 60);
        }
        tvwClock.setText(s);

        if (isTrainingActive()) {
            cvwCountdown.setCountdown(config.getAction(), config.getSurplus());
            cvwCountdown.setVisibility(View.VISIBLE);
        } else {
            cvwCountdown.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Repaints each view from the config by unit index: the maximum from getStrengthMax, the
     * stored strength, and the active state from the unit's switch. Returns early when there is no
     * config.
     */
    protected void updateUnitViews() {
        DeviceConfig deviceConfig = getDeviceConfig();
        if (deviceConfig == null) {
            return;
        }
        byte maxStrength = deviceConfig.getStrengthMax();

        for (int i = 0; i < strengthViews.length; i++) {
            int unitIndex = getUnitIndex(i);
            CStrengthView view = strengthViews[i];
            view.setMaxStrength(maxStrength);
            view.setStrengthSilently(deviceConfig.getStrength(unitIndex));
            view.setActive(deviceConfig.getSwitch(unitIndex));

            applyUnitSwitch(unitIndex, deviceConfig.getSwitch(unitIndex));
        }
    }

    /**
     * Levels 3 and 2 pick their own icons; any other level, 1 included, shows the level-0 icon.
     */
    protected void updateBattery() {
        DeviceConfig deviceConfig = getDeviceConfig();
        if (deviceConfig == null) {
            return;
        }
        int batteryLevel = deviceConfig.getBatteryLevel();
        int batteryResId = R.drawable.app_ic_battery_0;
        if (batteryLevel == 3) {
            batteryResId = R.drawable.app_ic_battery_3;
        } else {
            if (batteryLevel == 2) {
                batteryResId = R.drawable.app_ic_battery_2;
            }
        }
        imgBattery.setImageResource(batteryResId);
        // A cached version that differs from the device's is dropped; an empty cache then takes
        // the device's value and persists it when non-empty. For example, cached A with device B
        // is cleared, set to B and saved to K16ConfigStore.
        if (!(TextUtils.isEmpty(this.version) || this.version.equals(deviceConfig.getVersion()))) {
            this.version = null;
        }
        if (TextUtils.isEmpty(this.version)) {
            this.version = deviceConfig.getVersion();
            if (!TextUtils.isEmpty(this.version)) {
                new K16ConfigStore(this).setHwVersion(this.version);
            }
        }
        // The device status callback lands here, so the start button's connection-dependent
        // enabling is rechecked as well.
        updateActiveButton();
    }

    /**
     * All reads and writes of device state in this activity go through this object.
     */
    protected DeviceConfig getDeviceConfig() {
        return getFitnessService().getK13Config();
    }

    protected FitnessService getFitnessService() {
        return FitnessService.getInstance();
    }

    /**
     * A mode result (1001 with result code 1) that carries the change flag or a different index
     * resets every unit before the mode is applied, so strengths do not carry over into a new
     * mode. A scan result (1002, with any result code) reattaches the BLE listener and repaints
     * the BLE views.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1 && requestCode == 1001) {
            int modeIndex = data.getIntExtra("modeIndex", DeviceModes.getCurrentIndex());
            boolean isModeChanged = data.getBooleanExtra("modeChange", false);
            if (isModeChanged || modeIndex != DeviceModes.getCurrentIndex()) {
                resetUnits(true);
            }
            changeMode(modeIndex);
        }
        if (requestCode == 1002) {
            getFitnessService().attachBleListener();
            updateBleViews();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Increase, decrease and reset set isBatchUpdating around their loops and clear it right
     * after, so later single-view edits sync on their own.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnActive:
                toggleTraining();
                break;
            case R.id.btnAll:
                toggleAllUnits();
                break;
            case R.id.btnDec:
                isBatchUpdating = true;
                decreaseSelectedStrength();
                isBatchUpdating = false;
                break;
            case R.id.btnInc:
                isBatchUpdating = true;
                increaseSelectedStrength();
                isBatchUpdating = false;
                break;
            case R.id.btnMenu:
                openModeActivity();
                break;
            case R.id.btnReset:
                isBatchUpdating = true;
                resetUnits(false);
                isBatchUpdating = false;
                break;
            case R.id.btnReturn:
                exitTraining();
                break;
            case R.id.btnTimeDec:
                decreaseTrainTime();
                break;
            case R.id.btnTimeInc:
                increaseTrainTime();
                break;
            case R.id.imgBle:
            case R.id.tvwBle:
                openEntryScan();
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: the saved capture is restored into the config before setupScreenAndTimer
     * reads isActive. If that step sent the user to login, the activity is finishing and initUnits
     * is skipped.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_k16c_main);
        ButterKnife.bind(this);
        K16ConfigStore ks = new K16ConfigStore(this);
        version = ks.getHwVersion();
        ks.restoreCapture(getDeviceConfig());
        setupScreenAndTimer();
        if (isFinishing()) return;
        initUnits();
    }

    /**
     * Stops the timer first so no further ticks are scheduled, then stops the service, unregisters
     * the listener and saves the capture that onCreate restores.
     */
    @Override
    protected void onDestroy() {
        stopTimer();
        getFitnessService().stop();
        getFitnessService().removeServiceListener(serviceListener);
        new K16ConfigStore(this).saveCapture(getDeviceConfig());
        super.onDestroy();
    }

    /**
     * Back is consumed and never reaches the default handling, so the screen is left through
     * exitTraining.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Training state lives in DeviceConfig, not in this activity.
     */
    public boolean isTrainingActive() {
        return getDeviceConfig().isActive();
    }

    protected void refreshUi() {
        updateClock();
        updateActiveButton();
    }

    protected void onBleStatusUpdated(String address, boolean connected) {
        updateBleViews();
    }

    protected void onDeviceActionUpdated(int address, int action) {
        updateClock();
    }

    /**
     * The wake lock and keep-screen-on follow the device's active flag. When training ends with
     * the countdown at 0 or below, the mode's train time is restored from the preset's own value
     * and the mode is re-applied with true. Precondition: the current mode must be a
     * DeviceModes.PresetMode, or the cast throws ClassCastException.
     */
    protected void onDeviceActiveUpdated(int address, boolean active) {
        updateActiveButton();
        if (active) {
            acquireWakeLock();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            releaseWakeLock();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (!active) {
            DeviceConfig config = getDeviceConfig();
            if (config.getInvertedTime() <= 0) {
                DeviceModes.PresetMode presetMode = (DeviceModes.PresetMode) config.getMode();
                DeviceMode mode = config.getMode();
                mode.setTrainTime(presetMode.getOwnTrainTime());
                config.setMode(config.getMode(), true);
            }
        }
    }

    /**
     * Each view gets the config's current maximum and its stored strength again, looked up by the
     * view's unit index.
     */
    protected void onDeviceGearUpdated(int address, int gear) {
        DeviceConfig config = getDeviceConfig();
        byte limit = config.getStrengthMax();
        for (CStrengthView unitView : strengthViews) {
            unitView.setMaxStrength(limit);
            unitView.setStrengthSilently(
                    config.getStrength(unitView.getIndex()));
        }
    }

    protected void onDeviceStatusUpdated(int address, boolean connected, int battery) {
        updateBattery();
    }

    /**
     * Stores the switch by unit index and then applies it; updateUnitViews makes the same
     * applyUnitSwitch call for each unit.
     */
    protected void onUnitSwitchChanged(int unitIndex, boolean isSwitched) {
        getDeviceConfig().setSwitch(unitIndex, isSwitched);
        applyUnitSwitch(unitIndex, isSwitched);
    }

    private void applyUnitSwitch(int unitIndex, boolean isSwitched) {

    }

    /**
     * Narrows the strength to a byte for DeviceConfig; during a batch from onClick, the sync is
     * left to the batch method.
     */
    protected void onUnitStrengthChanged(int unitIndex, int strength) {
        getDeviceConfig().setStrength(unitIndex, (byte) strength);
        if (!isBatchUpdating) {
            syncConfig();
        }
    }

    protected void onDataRefreshed() {
    }
}
