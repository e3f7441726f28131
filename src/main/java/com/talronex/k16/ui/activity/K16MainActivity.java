/*
 * Drives the K16 main screen. It keeps a ten-unit turntable, the front and back body views, a
 * clock and countdown, and the start/stop controls in step with the DeviceConfig held by the
 * FitnessService singleton. onCreate restores a saved capture into that config, binds views and
 * listeners, then simulates a tap on the return button so the mode picker opens first; onDestroy
 * stops the service and saves the capture back. Turntable callbacks write user edits into the
 * config, which pushes them to the hardware at once only while a session is active with the main
 * switch on. Service events reach overridable handle methods through one listener, and a
 * background timer redraws the clock four times a second while a session runs.
 */
package com.talronex.k16.ui.activity;

import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.common.ui.activity.LoginActivity;
import com.talronex.common.utils.MessageUtils;
import com.talronex.emsmaster.R;
import com.talronex.k16.config.DeviceModes;
import com.talronex.k16.config.DeviceModes.PresetMode;
import com.talronex.k16.config.K16ConfigStore;
import com.talronex.k16.config.StrengthLimits;
import com.talronex.k16.fitness.service.DeviceConfig;
import com.talronex.k16.fitness.service.DeviceMode;
import com.talronex.k16.fitness.service.FitnessService;
import com.talronex.k16.ui.widget.BodyBackView;
import com.talronex.k16.ui.widget.BodyFrontView;
import com.talronex.k16.ui.widget.CountdownView;
import com.talronex.k16.ui.widget.FrequencyView;
import com.talronex.k16.ui.widget.ModeValueView;
import com.talronex.k16.ui.widget.TurntableView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

import java.io.Serializable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * K16 main screen: status header (BLE, battery, mode, clock and countdown),
 * front/back body views, the 10-unit turntable and the control buttons.
 */
public class K16MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Unit indexes 0 to 9 of the turntable; updateBodyPart maps 0 to 3 onto the front body view
     * and 4 to 9 onto the back one.
     */
    private static final int UNIT_0 = 0;

    private static final int UNIT_1 = 1;

    private static final int UNIT_2 = 2;

    private static final int UNIT_3 = 3;

    private static final int UNIT_4 = 4;

    private static final int UNIT_5 = 5;

    private static final int UNIT_6 = 6;

    private static final int UNIT_7 = 7;

    private static final int UNIT_8 = 8;

    private static final int UNIT_9 = 9;
    /**
     * Last hardware version seen, loaded from K16ConfigStore in onCreate and compared with the
     * device's in refreshBattery, so the store is written only when the value changes.
     */
    private String version;

    @BindView(R.id.btnBle)
    ImageButton btnBle;
    @BindView(R.id.imgBattery)
    ImageView imgBattery;
    @BindView(R.id.tvwMode)
    TextView tvwMode;
    @BindView(R.id.tvwClock)
    TextView tvwClock;
    @BindView(R.id.cvwCountdown)
    CountdownView cvwCountdown;
    @BindView(R.id.bdyFront)
    BodyFrontView bdyFront;
    @BindView(R.id.bdyBack)
    BodyBackView bdyBack;
    @BindView(R.id.ttbUnits)
    TurntableView ttbUnits;
    @BindView(R.id.btnMenu)
    ImageButton btnMenu;
    @BindView(R.id.btnDec)
    RepeatClickImageButton btnDec;
    @BindView(R.id.btnInc)
    RepeatClickImageButton btnInc;
    @BindView(R.id.btnReset)
    ImageButton btnReset;
    @BindView(R.id.btnAll)
    ImageButton btnAll;
    @BindView(R.id.btnReturn)
    ImageButton btnReturn;
    @BindView(R.id.btnActive)
    ImageButton btnActive;

    /**
     * Periodic refresh of the clock and countdown while the device is active.
     */
    private Timer refreshTimer;
    /**
     * Working copy of a preset for the mode dialog; its index field picks the preset in
     * DeviceModes and is set in onCreate and after each pick in onActivityResult.
     */
    private ModeValues modeValues;
    /**
     * Set around the reset, increment and decrement bulk operations so onStrengthChanged skips one
     * immediate sync per unit while the whole set changes; one sync follows the whole change.
     */
    private boolean adjusting = false;
    private int[] cachedStrengths;
    /**
     * Held while the device is active.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Runs on the timer thread, so the clock update is posted to the UI thread; ticks while no
     * session is active do nothing.
     */
    private void onRefreshTick() {
        if (!isDeviceActive())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshClock();
            }
        });
    }

    /**
     * Returns whether the device is currently active.
     */
    public boolean isDeviceActive() {
        // Reads the flag from the shared config on every call, so it reflects changes made by the
        // service as well as by this screen.
        return getDeviceConfig().isActive();
    }

    /**
     * Open the mode-select activity so the user can pick a preset other than
     * the one currently running.
     */
    private void openModeSelect() {
        // The current preset index is passed so the picker can start on it; the choice comes back
        // in onActivityResult under MODE_REQUEST_CODE.
        Intent intent = new Intent(this, K16ModeActivity.class);
        intent.putExtra("modeIndex", DeviceModes.getCurrentIndex());

        startActivityForResult(intent, K16ModeActivity.MODE_REQUEST_CODE);
    }

    private void openEntryScan() {
        // The session is stopped before scanning for a device; request code 1002 makes
        // onActivityResult reattach the BLE listener when the scan screen returns.
        stopDevice();

        Intent intent = new Intent(this, EntryScanActivity.class);
        intent.putExtra("entry", 1);

        startActivityForResult(intent, 1002);
    }

    private void releaseWakeLock() {
        // Clearing the field lets acquireWakeLock take a fresh lock for the next session.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void resetUnits() {
        // Callers that reset in bulk set adjusting around this call so each unit's change does not
        // trigger its own sync.
        ttbUnits.resetAll();
    }

    /**
     * Apply numeric edits from the mode-details dialog into the currently
     * selected preset.  Returns true when the pulse width was changed.
     */
    private boolean applyModeEdits() {
        PresetMode mode = currentModeSetting();
        boolean changed = false;

        // Name, frequency and pulse width apply only to presets that are not time-only.
        if (!mode.isAdjustable()) {
            mode.setName(modeValues.name);
            mode.setFrequency(modeValues.frequency);

            // Only a changed pulse width makes the result true; name and frequency are copied
            // whether or not they differ.
            if (mode.getPulseWidth() != modeValues.pulseWidth) {
                mode.setPulseWidth(modeValues.pulseWidth);

                changed = true;
            }
        }

        // Timing values are written for every preset, including those where only time may be
        // edited.
        mode.setPulseTime(modeValues.pulseTime);
        mode.setPauseTime(modeValues.pauseTime);
        mode.setTrainTime(modeValues.trainTime);

        return changed;
    }

    /**
     * Set the device active state and refresh the clock and the active button.
     */
    private void setDeviceActive(boolean active) {
        // Only a real change of state is applied, so repeated start or stop calls do nothing and
        // leave the units untouched.
        if (isDeviceActive() != active) {
            DeviceConfig config = getDeviceConfig();

            if (active) {
                // Before starting, any selected unit left at 0 is raised to 1 on screen and in the
                // config, so a started session never has a selected unit at zero strength.
                for (int i = 0; i < 10; i++) {
                    if (!ttbUnits.isUnitSelected(i))
                        continue;

                    if (ttbUnits.getUnitValue(i) == 0) {
                        // Selected units at zero start at strength 1
                        ttbUnits.setUnitValueSilently(i, 1);
                        config.setStrength(i, (byte) 1);
                    }
                }
            }

            config.setActive(active);

            refreshAfterChange();
        }
    }

    private void updateBodyPart(int unit, boolean checked) {
        // Returns early while the views are not bound; a unit outside 0 to 9 matches no case and
        // changes nothing.
        if (bdyFront == null)
            return;

        switch (unit) {
            case UNIT_0:
                bdyFront.setBicepsVisible(checked);
                break;
            case UNIT_1:
                bdyFront.setBreastVisible(checked);
                break;
            case UNIT_2:
                bdyFront.setAbdomenVisible(checked);
                break;
            case UNIT_3:
                bdyFront.setFrontThingVisible(checked);
                break;
            case UNIT_4:
                bdyBack.setUpperBackVisible(checked);
                break;
            case UNIT_5:
                bdyBack.setShoulderVisible(checked);
                break;
            case UNIT_6:
                bdyBack.setLowerBackVisible(checked);
                break;
            case UNIT_7:
                bdyBack.setHipVisible(checked);
                break;
            case UNIT_8:
                bdyBack.setBackThingVisible(checked);
                break;
            case UNIT_9:
                bdyBack.setTricepsVisible(checked);
                break;
        }
    }

    @SuppressLint("InflateParams")
    private void showModeDialog() {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_k16_mode_param, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(content)
                .create();
        K16MainActivity.ModeParamViews views;

        views = (K16MainActivity.ModeParamViews) content.getTag();
        if (views == null) {
            views = new K16MainActivity.ModeParamViews();

            views.frequencyView = content.findViewById(R.id.mvwFrequency);
            views.pulseWidthView = content.findViewById(R.id.mvwPulseWidth);
            views.pulseTimeView = content.findViewById(R.id.mvwPulseTime);
            views.pauseTimeView = content.findViewById(R.id.mvwPauseTime);
            views.trainTimeView = content.findViewById(R.id.mvwTrainTime);
            views.titleView = content.findViewById(R.id.tvwModeLabel);
            views.okButton = content.findViewById(R.id.btnOK);
            views.cancelButton = content.findViewById(R.id.btnCancel);

            content.setTag(views);
        }
        // The title shows the name copied by loadModeValues, which must run before this method, as
        // onClick does.
        views.titleView.setText(modeValues.name);
        views.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK writes the working values into the preset only when some field was edited;
                // afterwards isChanged holds whether the pulse width changed.
                if (modeValues.isChanged) {
                    modeValues.isChanged = applyModeEdits();
                }

                dialog.dismiss();
            }
        });
        views.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel clears the flag but leaves the edited numbers in modeValues;
                // loadModeValues overwrites them before the dialog opens again.
                modeValues.isChanged = false;

                dialog.dismiss();
            }
        });

        bindModeParamViews(views);

        dialog.show();
    }

    private void bindModeParamViews(K16MainActivity.ModeParamViews views) {
        // Each field gets its value before its listener is attached, so loading marks nothing as
        // changed; later edits are stored in modeValues and set isChanged. Frequency runs 1 to 120
        // Hz.
        views.frequencyView.setLabel(R.string.frequency)
                .setMinValue(1)
                .setMaxValue(120)
                .setUnit("Hz")
                .setValueSilently(modeValues.frequency)
                .setOnValueChangeListener(new ModeValueView.OnValueChangeListener() {
                    @Override
                    public void onValueChanged(ModeValueView view, int value) {
                        modeValues.isChanged = true;

                        modeValues.frequency = value;
                    }
                });
        // With a step of 50 the allowed pulse widths run 50, 100 and so on up to 400 µs.
        views.pulseWidthView.setLabel(R.string.pulse_width)
                .setMinValue(50)
                .setMaxValue(400)
                .setStep(50)
                .setUnit("μs")
                .setValueSilently(modeValues.pulseWidth)
                .setOnValueChangeListener(new ModeValueView.OnValueChangeListener() {
                    @Override
                    public void onValueChanged(ModeValueView view, int value) {
                        modeValues.isChanged = true;

                        modeValues.pulseWidth = value;
                    }
                });
        // Pulse time runs 1 to 30 s, while pause time below may be 0, meaning no pause between
        // pulses.
        views.pulseTimeView.setLabel(R.string.pulse_time)
                .setMinValue(1)
                .setMaxValue(30)
                .setUnit("S")
                .setValueSilently(modeValues.pulseTime)
                .setOnValueChangeListener(new ModeValueView.OnValueChangeListener() {
                    @Override
                    public void onValueChanged(ModeValueView view, int value) {
                        modeValues.isChanged = true;

                        modeValues.pulseTime = value;
                    }
                });
        views.pauseTimeView.setLabel(R.string.pause_time)
                .setMinValue(0)
                .setMaxValue(30)
                .setUnit("S")
                .setValueSilently(modeValues.pauseTime)
                .setOnValueChangeListener(new ModeValueView.OnValueChangeListener() {
                    @Override
                    public void onValueChanged(ModeValueView view, int value) {
                        modeValues.isChanged = true;

                        modeValues.pauseTime = value;
                    }
                });
        // Train time runs 1 to 40 minutes, the same range incrementTrainTime and
        // decrementTrainTime keep.
        views.trainTimeView.setLabel(R.string.train_time)
                .setMinValue(1)
                .setMaxValue(40)
                .setUnit("min")
                .setValueSilently(modeValues.trainTime)
                .setOnValueChangeListener(new ModeValueView.OnValueChangeListener() {
                    @Override
                    public void onValueChanged(ModeValueView view, int value) {
                        modeValues.isChanged = true;

                        modeValues.trainTime = value;
                    }
                });

        // The training-time mode allows only time changes.
        views.frequencyView.setEnabled(!modeValues.justModifyTime);
        // justModifyTime mirrors the preset's isAdjustable flag, and applyModeEdits ignores
        // frequency and pulse width for the same presets.
        views.pulseWidthView.setEnabled(!modeValues.justModifyTime);
    }

    private void startRefreshTimer() {
        if (refreshTimer == null) {
            // A daemon timer; the first tick comes after 1 s and then every 250 ms. The null check
            // keeps a second call from starting another timer.
            refreshTimer = new Timer(true);

            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onRefreshTick();
                }
            }, 1000L, 250L);
        }
    }

    private void stopRefreshTimer() {
        // Cancelling stops further ticks, and clearing the field lets startRefreshTimer create a
        // new timer later.
        if (refreshTimer != null) {
            refreshTimer.cancel();

            refreshTimer = null;
        }
    }

    private void syncConfigIfActive() {
        DeviceConfig config = getDeviceConfig();

        // Outside an active session with the main switch on, changes stay in the config and are
        // not pushed.
        if ((!config.isActive()) || (!config.getMainSwitch()))
            return;

        // Make sure config parameters become active immediately
        config.syncImmediate();
    }

    private void selectAllUnits() {
        ttbUnits.toggleAllSelected();
    }

    /**
     * Hold a partial wakelock with the device's remaining
     * {@code invertedTime}, in milliseconds, as timeout.
     */
    private void acquireWakeLock() {
        // At most one lock is held; when the power service or lock is unavailable the field stays
        // null, so a later call can try again.
        if (wakeLock != null)
            return;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null)
            return;

        wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "K16:FitnessService");
        if (wakeLock == null)
            return;

        wakeLock.setReferenceCounted(false);
        // The timeout is the remaining countdown, e.g. 300 s left gives acquire(300000), so the
        // lock lapses when the countdown would end; with reference counting off, one release frees
        // it however often it was acquired.
        wakeLock.acquire(getDeviceConfig().getInvertedTime() * 1000L);
    }

    private void toggleActive() {
        // Stopping needs no checks; starting needs the service running and the BLE link up,
        // otherwise a toast explains and nothing changes.
        if (isDeviceActive()) {
            stopDevice();
        } else {
            if (!getService().isActive()) {
                MessageUtils.showShortToastRes(this, R.string.toast_service_start_fail);

                return;
            }

            if (!getService().isConnected()) {
                MessageUtils.showShortToastRes(this, R.string.toast_ble_disconnect);

                return;
            }

            startDevice();
        }
    }

    private void changeMode(int index) {
        // The config's mode is replaced only for a different index, but clock and label are
        // refreshed in either case.
        if (index != DeviceModes.getCurrentIndex()) {
            DeviceModes.setCurrentIndex(index);
            getDeviceConfig().setMode(DeviceModes.getCurrentMode());
        }

        refreshClock();
        refreshModeLabel();
    }

    private void decreaseStrength() {
        // Bulk changes run with adjusting set by onClick, so the config is synced once afterwards
        // rather than per unit.
        ttbUnits.decrementAll();
    }

    private void decrementTrainTime() {
        DeviceMode mode = getDeviceConfig().getMode();

        // Train time stays within 1 to 40 minutes, the dialog's range; at 1 this does nothing.
        if (mode.getTrainTime() - 1 < 1)
            return;

        mode.setTrainTime(mode.getTrainTime() - 1);

        refreshClock();
    }

    private PresetMode currentModeSetting() {
        return (PresetMode) DeviceModes.getModeAt(modeValues.index);
    }

    private String bodyPartName(int unit) {
        // The unit must be a valid index into the k16_body_parts array.
        return getResources().getStringArray(R.array.k16_body_parts)[unit];
    }

    private int getCachedStrength(int unit) {
        return cachedStrengths[unit];
    }

    private void increaseStrength() {
        ttbUnits.incrementAll();
    }

    private void incrementTrainTime() {
        DeviceMode mode = getDeviceConfig().getMode();

        // At 40 minutes this does nothing.
        if (mode.getTrainTime() + 1 > 40)
            return;

        mode.setTrainTime(mode.getTrainTime() + 1);

        refreshClock();
    }

    private void initServiceState() {
        try {
            // If reading the config throws, the user is sent to the login screen and this activity
            // is finished without starting the refresh timer.
            if (getDeviceConfig().isActive())
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        startRefreshTimer();
    }

    private void bindListeners() {
        btnBle.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        tvwMode.setOnClickListener(this);
        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnAll.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        btnActive.setOnClickListener(this);

        // Both repeat buttons get the limit for the default gear, and the turntable starts at that
        // maximum until refreshAll loads the config's own maximum.
        btnInc.startRepeat(StrengthLimits.getLimitFor(FitnessService.GEAR_DEFAULT));
        btnDec.startRepeat(StrengthLimits.getLimitFor(FitnessService.GEAR_DEFAULT));
        ttbUnits.setMaxValue(FitnessService.GEAR_DEFAULT)
                .setStrengthListener(new TurntableView.OnStrengthChangeListener() {
                    @Override
                    public void onUnitValueChanged(TurntableView view, int unit, int value) {
                        K16MainActivity.this.onStrengthChanged(unit, value);
                    }

                    @Override
                    public void onUnitActiveChanged(TurntableView view, int unit) {
                        onSwitchChanged(unit, view.isUnitActive(unit));
                    }
                });

        // Registered here and removed in onDestroy; refreshAll then draws the whole screen from
        // the current config.
        getService().addServiceListener(serviceListener);

        refreshAll();
    }

    private void loadModeValues() {
        // Copies the preset at modeValues.index and clears isChanged, so only edits made in the
        // coming dialog count.
        PresetMode mode = currentModeSetting();

        modeValues.isChanged = false;
        modeValues.name = mode.getName();
        modeValues.frequency = mode.getFrequency();
        modeValues.pulseWidth = mode.getPulseWidth();
        modeValues.pulseTime = mode.getPulseTime();
        modeValues.pauseTime = mode.getPauseTime();
        modeValues.trainTime = mode.getTrainTime();
        modeValues.justModifyTime = mode.isAdjustable();
    }

    protected void onSwitchChanged(int unit, boolean checked) {
        // The config and the body views change; switch changes trigger no immediate sync.
        getDeviceConfig().setSwitch(unit, checked);
        updateBodyPart(unit, checked);
    }

    protected void onStrengthChanged(int unit, int strength) {
        // The strength is stored as a byte; during bulk changes adjusting is set and the caller
        // syncs once afterwards.
        getDeviceConfig().setStrength(unit, (byte) strength);

        if (!adjusting)
            syncConfigIfActive();
    }

    /**
     * Stop the running session and clear the active flag.
     */
    public void stopDevice() {
        setDeviceActive(false);
    }

    public void startDevice() {
        setDeviceActive(true);
    }

    protected void refreshActiveButton() {
        DeviceConfig config = getDeviceConfig();

        // Stop is always available during a session; start is enabled only while the config
        // reports a connection.
        if (config.isActive()) {
            btnActive.setSelected(true);
            btnActive.setBackgroundResource(R.drawable.k16_btn_stop_selector);
            btnActive.setEnabled(true);
        } else {
            btnActive.setSelected(false);
            btnActive.setBackgroundResource(R.drawable.k16_btn_start_selector);
            btnActive.setEnabled(config.isConnected());
        }
    }

    protected void refreshAll() {
        refreshBleButton();
        refreshActiveButton();
        refreshClock();
        refreshModeLabel();
        refreshUnits();
        refreshBattery();
    }

    protected void refreshBleButton() {
        if (getService().isConnected())
            btnBle.setSelected(true);
        else
            btnBle.setSelected(false);
    }

    protected void refreshClock() {
        DeviceConfig state = getDeviceConfig();
        int minutes;
        int seconds;
        int time = state.getInvertedTime();
        String clockText;

        // Remaining seconds become mm:ss, e.g. 125 gives 02:05, 45 gives 00:45, and zero or less
        // gives 00:00; the English locale keeps ASCII digits.
        if (time <= 0) {
            clockText = "00:00";
        } else if (time < 60) {
            clockText = String.format(Locale.ENGLISH, "00:%02d", time);
        } else {
            minutes = time / 60;
            seconds = time % 60;
            clockText = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        }
        tvwClock.setText(clockText);
        // The countdown widget is shown only during a session and takes the current action and its
        // remaining count.
        if (isDeviceActive()) {
            cvwCountdown.setCountdown(state.getAction(), state.getSurplus());
            cvwCountdown.setVisibility(View.VISIBLE);
        } else {
            cvwCountdown.setVisibility(View.INVISIBLE);
        }
    }

    protected void refreshUnits() {
        DeviceConfig state = getDeviceConfig();

        // A null config leaves the views unchanged.
        if (state == null)
            return;

        ttbUnits.setMaxValue(state.getStrengthMax());

        // Each unit gets its stored strength and switch, and its body region follows the switch.
        for (int i = 0; i < 10; i++) {
            ttbUnits.setUnitValueSilently(i, state.getStrength(i))
                    .setUnitActive(i, state.getSwitch(i));

            updateBodyPart(i, state.getSwitch(i));
        }
    }

    protected void refreshModeLabel() {
        tvwMode.setText(DeviceModes.getCurrentMode().getName());
    }

    protected void refreshBattery() {
        DeviceConfig state = getDeviceConfig();

        if (state == null)
            return;

        int batteryLevel = state.getBatteryLevel();
        int batteryResId;

        // Levels 1 to 3 pick matching icons; any other value, including 0, shows the empty icon,
        // and the icon is hidden while disconnected.
        switch (batteryLevel) {
            case 1:
                batteryResId = R.drawable.app_ic_battery_1;
                break;
            case 2:
                batteryResId = R.drawable.app_ic_battery_2;
                break;
            case 3:
                batteryResId = R.drawable.app_ic_battery_3;
                break;
            default:
                batteryResId = R.drawable.app_ic_battery_0;
                break;
        }

        imgBattery.setVisibility(state.isConnected() ? View.VISIBLE : View.GONE);
        imgBattery.setImageResource(batteryResId);

        // The cached version is replaced by the device's whenever it is empty or differs, and the
        // store is written only when the new value is not empty.
        if ((TextUtils.isEmpty(version)) || (!version.equals(state.getVersion()))) {
            if (!TextUtils.isEmpty(version = state.getVersion())) {
                new K16ConfigStore(this).setHwVersion(version);
            }
        }

        // Connection state decides whether start is enabled, so the active button follows each
        // status change.
        refreshActiveButton();
    }

    protected DeviceConfig getDeviceConfig() {
        // Every read goes to the singleton service's config, so all methods here share one state
        // with the service.
        return getService().getK13Config();
    }

    protected FitnessService getService() {
        return FitnessService.getInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker signals success with result code 1; a preset change or a different index
        // clears all units before the new mode is applied, and modeValues.index follows so the
        // dialog edits the new preset.
        if ((resultCode == 1) && (requestCode == K16ModeActivity.MODE_REQUEST_CODE)) {
            int index = data.getIntExtra("modeIndex", DeviceModes.getCurrentIndex());

            if (data.getBooleanExtra("modeChange", false) || (index != DeviceModes.getCurrentIndex()))
                resetUnits();

            changeMode(index);

            modeValues.index = index;
        }

        if (requestCode == 1002) {
            getService().attachBleListener();

            refreshBleButton();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Bulk buttons set adjusting around the turntable call so per-unit callbacks skip syncing,
        // then sync once if a session is active.
        switch (v.getId()) {
            case R.id.btnMenu:
            case R.id.tvwMode:
                loadModeValues();
                showModeDialog();
                break;

            case R.id.btnReset:
                adjusting = true;
                resetUnits();
                adjusting = false;
                syncConfigIfActive();
                break;

            case R.id.btnAll:
                selectAllUnits();
                break;

            case R.id.btnReturn:
                openModeSelect();
                break;

            case R.id.btnActive:
                toggleActive();
                break;

            case R.id.btnDec:
                adjusting = true;
                decreaseStrength();
                adjusting = false;
                syncConfigIfActive();
                break;

            case R.id.btnInc:
                adjusting = true;
                increaseStrength();
                adjusting = false;
                syncConfigIfActive();
                break;

            case R.id.btnBle:
                openEntryScan();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_k16_main);

        // Views must be bound before initServiceState and bindListeners touch them.
        ButterKnife.bind(this);

        K16ConfigStore profile = new K16ConfigStore(this);
        this.version = profile.getHwVersion();
        // The saved capture is restored before anything reads the config.
        profile.restoreCapture(getDeviceConfig());

        modeValues = new ModeValues();
        modeValues.index = DeviceModes.getCurrentIndex();

        initServiceState();
        // If initServiceState finished the activity, listeners are never bound.
        if (isFinishing())
            return;
        bindListeners();

        // The simulated tap sends the user to the mode picker on every launch.
        btnReturn.performClick();
    }

    @Override
    protected void onDestroy() {
        stopRefreshTimer();

        getService().stop();
        getService().removeServiceListener(serviceListener);

        // The capture saved here is what onCreate restores on the next launch.
        K16ConfigStore profile = new K16ConfigStore(this);
        profile.saveCapture(getDeviceConfig());

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always reported as handled and never reaches the default handling, so the back
        // key does not close this screen; other keys go to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

    }

    /**
     * Refresh the controls that reflect run-time device state.
     */
    protected void refreshAfterChange() {
        refreshClock();
        refreshActiveButton();
    }

    protected void handleBleStatus(String address, boolean connected) {
        refreshBleButton();
    }

    protected void handleActionChanged(int address, int action) {
        refreshClock();
    }

    protected void handleActiveChanged(int address, boolean active) {
        refreshActiveButton();

        // The wake lock and keep-screen-on flag follow the session state reported by the service.
        if (active) {
            acquireWakeLock();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            releaseWakeLock();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (active)
            return;

        // Once the countdown has run out, restore the preset's own train time.
        DeviceConfig config = getDeviceConfig();

        if (config.getInvertedTime() <= 0) {
            int time = ((PresetMode) config.getMode()).getOwnTrainTime();
            config.getMode().setTrainTime(time);
            config.setMode(config.getMode(), true);
        }
    }

    protected void handleGearChanged(int address, int gear) {
        // After a gear change the maximum and all ten strengths are reloaded; switches stay as
        // they are.
        DeviceConfig config = getDeviceConfig();

        ttbUnits.setMaxValue(config.getStrengthMax());

        for (int i = 0; i < 10; i++) {
            ttbUnits.setUnitValueSilently(i, config.getStrength(i));
        }
    }

    protected void handleDeviceStatus(int address, boolean connected, int battery) {
        refreshBattery();
    }

    /**
     * Holder for the mode dialog's views, kept in the inflated content view's tag.
     */
    class ModeParamViews {

        FrequencyView frequencyView;
        ModeValueView pulseWidthView;
        ModeValueView pulseTimeView;
        ModeValueView pauseTimeView;
        ModeValueView trainTimeView;
        TextView titleView;
        Button okButton;
        Button cancelButton;
    }

    /**
     * Working copy of one preset's editable settings plus the flags the mode dialog needs.
     */
    public static class ModeValues implements Serializable {
        boolean isChanged = false;
        String name;
        int frequency;
        int pulseWidth;
        int pulseTime;
        int pauseTime;
        int trainTime;
        int index;
        boolean justModifyTime;
        int deviceIndex;
    }

    /**
     * Each callback forwards its arguments to a protected handle method, so behaviour can be
     * changed by overriding those methods.
     */
    private FitnessService.ServiceListener serviceListener =
            new FitnessService.ServiceListener() {
                @Override
                public void onBleStatusChanged(String address, boolean connected) {
                    handleBleStatus(address, connected);
                }

                @Override
                public void onDeviceActionChanged(int address, int action) {
                    handleActionChanged(address, action);
                }

                @Override
                public void onDeviceActiveChanged(int address, boolean active) {
                    handleActiveChanged(address, active);
                }

                @Override
                public void onDeviceGearChanged(int address, int gear) {
                    handleGearChanged(address, gear);
                }

                @Override
                public void onDeviceStatusChanged(int address, boolean connected, int battery) {
                    handleDeviceStatus(address, connected, battery);
                }
            };
}
