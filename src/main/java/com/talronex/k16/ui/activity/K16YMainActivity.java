/*
 * Runs the main training screen: it restores saved capture data into the device configuration held
 * by the FitnessService singleton, then shows one strength control per body part and keeps the
 * body diagrams, clock, battery and Bluetooth label in step with that configuration. User actions
 * write into the configuration and push it to the device only while training is active and the
 * main switch is on. Device events come in through one service listener and are routed to
 * protected handle methods that redraw the matching views. A daemon timer redraws the clock during
 * training, and onDestroy stops it, stops the service, detaches the listener and saves the capture
 * data.
 */
package com.talronex.k16.ui.activity;

import androidx.annotation.Nullable;

import android.content.Context;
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
import com.talronex.k16.ui.widget.CCountdownView;
import com.talronex.k16.ui.widget.CStrengthView;
import com.talronex.k16.ui.widget.YBodyBackView;
import com.talronex.k16.ui.widget.YBodyFrontView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主训练界面
 */
public class K16YMainActivity extends AppCompatActivity implements View.OnClickListener
{
    // region Body parts

    private static final int PART_INDEX_0 = 0;
    /**
     * Part indices used by setBodyPartHighlight: 0 to 3 light regions of the front body view, 4 to
     * 9 regions of the back view.
     */
    private static final int PART_INDEX_1 = 1;
    private static final int PART_INDEX_2 = 2;
    private static final int PART_INDEX_3 = 3;
    private static final int PART_INDEX_4 = 4;
    private static final int PART_INDEX_5 = 5;
    private static final int PART_INDEX_6 = 6;
    private static final int PART_INDEX_7 = 7;
    private static final int PART_INDEX_8 = 8;
    private static final int PART_INDEX_9 = 9;

    // endregion

    // region Custom view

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
    @BindView(R.id.bdyFront)
    YBodyFrontView bdyFront;
    @BindView(R.id.bdyBack)
    YBodyBackView bdyBack;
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

    /**
     * Strength views in layout order, svwUnit1 at position 0; assigned in initViews, so every
     * method that loops over it must run after initViews.
     */
    private CStrengthView[] units;
    /**
     * Maps a layout position to the body part index the configuration uses, e.g. position 1
     * (svwUnit2) drives part 2 and position 5 (svwUnit6) drives part 9.
     */
    private int[] unitOrder;
    /**
     * Null whenever no ticker runs, which is what stops startTicker from scheduling a second
     * timer.
     */
    private Timer refreshTimer;

    /**
     * While true, setUnitStrength stores strengths without syncing; onClick sets it around bulk
     * increase, decrease and reset, which then sync once themselves.
     */
    private boolean suppressSync = false;
    /**
     * Hardware version last written to K16ConfigStore; updateBattery compares it with the version
     * the device reports to decide whether to write again.
     */
    private String deviceVersion;
    /**
     * Partial wake lock held while the device reports training active; null when not held.
     */
    private PowerManager.WakeLock wakeLock = null;

    // endregion

    // region Lifecycle

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_k16y_main);
        ButterKnife.bind(this);

        // Saved capture data goes into the service's configuration before the session starts, so
        // the first isActive check and the initial refresh already see it.
        K16ConfigStore store = new K16ConfigStore(this);
        deviceVersion = store.getHwVersion();
        store.restoreCapture(getDeviceConfig());

        // startSession can finish this activity and open login; views are set up only if it did
        // not, since initViews needs the service and configuration.
        this.startSession();
        if (this.isFinishing())
        {
            return;
        }
        this.initViews();
    }

    @Override
    protected void onDestroy()
    {
        // The ticker is cancelled before the service stops, so no later tick reads the
        // configuration; the configuration is saved last, after the listener is gone.
        this.stopTicker();
        this.getService().stop();
        this.getService().removeServiceListener(serviceListener);
        new K16ConfigStore(this).saveCapture(getDeviceConfig());
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed and ignored; leaving goes through btnReturn and exitActivity, which
        // refuses while training.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // endregion

    // region Lifecycle helpers

    private void startSession()
    {
        try
        {
            // If reading the config throws, the user is sent to login and this screen finishes
            // without starting the ticker.
            if (this.getDeviceConfig().isActive())
            {
                // A session that is already active keeps the screen on from the start.
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception e)
        {
            this.startActivity(new Intent(this, LoginActivity.class));
            this.finish();
            return;
        }

        // Reached only when the configuration could be read.
        this.startTicker();
    }

    private void initViews()
    {
        // At first, initialize optional buttons
        btnMenu.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnAll.setOnClickListener(this);
        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);
        btnActive.setOnClickListener(this);
        btnReturn.setOnClickListener(this);

        // Tapping the Bluetooth name or its icon opens the scanner.
        tvwBle.setOnClickListener(this);
        imgBle.setOnClickListener(this);

        // Initialize inc/dec buttons
        btnInc.startRepeat(StrengthLimits.getLimitFor(FitnessService.GEAR_DEFAULT));
        // Both repeat buttons take the setting StrengthLimits returns for the default gear.
        btnDec.startRepeat(StrengthLimits.getLimitFor(FitnessService.GEAR_DEFAULT));

        // Initialize units
        units = new CStrengthView[]{svwUnit1, svwUnit2, svwUnit3, svwUnit4, svwUnit5, svwUnit6, svwUnit7, svwUnit8, svwUnit9, svwUnit10};
        // Position i in units shows body part unitOrder[i]; the listeners below get that part
        // index back through sender.getIndex().
        unitOrder = new int[]{0, 2, 1, 3, 4, 9, 5, 6, 7, 8};

        int len = units.length;
        for (int i = 0; i < len; i++)
        {
            int unitIndex = this.getUnitIndex(i);
            CStrengthView unit = units[i];
            String bodyPartName = this.getBodyPartName(unitIndex);
            // Max starts at the default gear and strength at 0; refreshAll at the end of this
            // method then loads the real values through updateUnits.
            unit.setIndex(unitIndex)
                    .setUnitName(bodyPartName)
                    .setMaxStrength(FitnessService.GEAR_DEFAULT)
                    .setStrengthSilently(0)
                    .setStrengthListener(new CStrengthView.OnStrengthChangeListener()
                    {
                        @Override
                        public void onUnitToggled(CStrengthView sender)
                        {
                            // Do nothing
                        }

                        @Override
                        public void onStrengthToggled(CStrengthView sender)
                        {
                            // Do nothing
                        }

                        @Override
                        public void onStrengthChanged(CStrengthView sender, int strength)
                        {
                            // Writes the part's strength into the configuration; syncs unless
                            // suppressSync is set.
                            setUnitStrength(sender.getIndex(), strength);
                        }

                        @Override
                        public void onSelectionChanged(CStrengthView sender)
                        {
                            // Selection changes write the part's switch and toggle its body
                            // highlight.
                            setUnitSwitch(sender.getIndex(), sender.isUnitSelected());
                        }
                    });

            // With ten units, len / 2 is 5, so positions 5 to 9 get right-aligned names.
            if (i >= len / 2)
            {
                unit.setUnitNameAlignRight();
            }
        }

        // Added only after units exists, because handleDeviceGear loops over it.
        this.getService().addServiceListener(serviceListener);
        this.refreshAll();
    }

    private void onTick()
    {
        // Runs on the timer thread; the clock redraw is posted to the UI thread because views can
        // only be changed there.
        if (isTraining())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateClock();
                }
            });
        }
    }

    private void startTicker()
    {
        if (refreshTimer == null)
        {
            // Daemon timer, first tick after 1000 ms, then every 250 ms, so the clock redraws
            // about four times a second.
            refreshTimer = new Timer(true);
            refreshTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    onTick();
                }
            }, 1000, 250);
        }
    }

    private void stopTicker()
    {
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    // endregion

    // region Training control

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnInc:
                // Keeps each unit's change callback from syncing; increaseSelected syncs once for
                // all selected units.
                suppressSync = true;
                this.increaseSelected();
                suppressSync = false;
                break;
            case R.id.btnDec:
                suppressSync = true;
                this.decreaseSelected();
                suppressSync = false;
                break;
            case R.id.btnTimeInc:
                this.increaseTrainTime();
                break;
            case R.id.btnTimeDec:
                this.decreaseTrainTime();
                break;
            case R.id.btnReset:
                suppressSync = true;
                this.resetUnits(false);
                suppressSync = false;
                break;
            case R.id.btnActive:
                this.toggleActive();
                break;
            case R.id.btnReturn:
                this.exitActivity();
                break;
            case R.id.btnAll:
                this.toggleSelectAll();
                break;
            case R.id.tvwBle:
            case R.id.imgBle:
                this.openScanner();
                break;
            case R.id.btnMenu:
                this.openModeSelect();
                break;
        }
    }

    /**
     * With all true (used on mode change) every unit resets; with false only selected ones do. One
     * sync follows, and only if at least one unit was reset.
     */
    private void resetUnits(boolean all)
    {
        boolean any = false;
        for (CStrengthView unit : units)
        {
            if (all || unit.isSelected())
            {
                unit.resetStrength();
                any = true;
            }
        }
        if (any)
        {
            this.syncIfActive();
        }
    }

    /**
     * Steps every selected unit down, then syncs once if any unit was selected.
     */
    private void decreaseSelected()
    {
        boolean any = false;
        for (CStrengthView unit : units)
        {
            if (unit.isSelected())
            {
                unit.decrementStrength();
                any = true;
            }
        }
        if (any)
        {
            this.syncIfActive();
        }
    }

    /**
     * Steps every selected unit up, then syncs once if any unit was selected.
     */
    private void increaseSelected()
    {
        boolean any = false;
        for (CStrengthView unit : units)
        {
            if (unit.isSelected())
            {
                unit.incrementStrength();
                any = true;
            }
        }
        if (any)
        {
            this.syncIfActive();
        }
    }

    private void toggleSelectAll()
    {
        // If every unit is selected, all are deselected; if even one is not, all are selected.
        // Nothing is synced here.
        boolean allSelected = true;
        for (CStrengthView unit : units)
        {
            if (!unit.isSelected())
            {
                allSelected = false;
                break;
            }
        }

        for (CStrengthView unit : units)
        {
            unit.setSelected(!allSelected);
        }
    }

    private void decreaseTrainTime()
    {
        DeviceMode mode = this.getDeviceConfig().getMode();
        // Train time is kept at 1 or more; at 1, next is 0 and nothing changes.
        int next = mode.getTrainTime() - 1;
        if (next >= 1)
        {
            mode.setTrainTime(next);
            this.updateClock();
        }
    }

    private void increaseTrainTime()
    {
        DeviceMode mode = this.getDeviceConfig().getMode();
        int next = mode.getTrainTime() + 1;
        // Upper bound is 40; at 40, next is 41 and nothing changes.
        if (next <= 40)
        {
            mode.setTrainTime(next);
            this.updateClock();
        }
    }

    public boolean isTraining()
    {
        return this.getDeviceConfig().isActive();
    }

    public void startTraining()
    {
        this.setTrainingActive(true);
    }

    public void stopTraining()
    {
        this.setTrainingActive(false);
    }

    private void setTrainingActive(boolean active)
    {
        // Does nothing when already in the requested state, so zero-strength units are not bumped
        // again.
        if (this.isTraining() != active)
        {
            DeviceConfig config = this.getDeviceConfig();
            if (active)
            {
                // Selected units still at zero get one step before starting
                for (CStrengthView unit : units)
                {
                    if (unit.isSelected() && unit.getStrength() == 0)
                    {
                        unit.incrementStrength();
                    }
                }
            }
            // The configuration holds the active flag; refreshStatus then redraws only the clock
            // and the active button.
            config.setActive(active);
            this.refreshStatus();
        }
    }

    private void toggleActive()
    {
        if (this.isTraining())
        {
            this.stopTraining();
        }
        else
        {
            // Starting needs the service running and Bluetooth connected; each failure shows its
            // own toast and leaves training off.
            if (!this.getService().isActive())
            {
                MessageUtils.showShortToastRes(this, R.string.toast_service_start_fail);
                return;
            }

            if (!this.getService().isConnected())
            {
                MessageUtils.showShortToastRes(this, R.string.toast_ble_disconnect);
                return;
            }
            this.startTraining();
        }
    }

    // endregion

    // region Mode selection

    private void openModeSelect()
    {
        Intent intent = new Intent(this, K16CModeActivity.class);
        intent.putExtra("modeIndex", DeviceModes.getCurrentIndex());
        // Request code 1001 is matched in onActivityResult; the current mode index is passed so
        // the picker can open on it.
        this.startActivityForResult(intent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The mode is applied only with result code 1; all units are reset to zero first when the
        // picker reports a change or returns a different index.
        if (resultCode == 1 && requestCode == 1001)
        {
            int index = data.getIntExtra("modeIndex", DeviceModes.getCurrentIndex());
            boolean modeChange = data.getBooleanExtra("modeChange", false);
            if (modeChange || index != DeviceModes.getCurrentIndex())
            {
                this.resetUnits(true);
            }
            this.applyMode(index);
        }
        // Any return from the scanner (1002), whatever its result code, re-attaches the Bluetooth
        // listener and redraws the name label.
        if (requestCode == 1002)
        {
            this.getService().attachBleListener();
            this.updateBleLabel();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void applyMode(int index)
    {
        // The mode object is replaced only when the index differs, but the clock is redrawn either
        // way, since a returned modeChange can alter the same mode's time.
        if (index != DeviceModes.getCurrentIndex())
        {
            DeviceModes.setCurrentIndex(index);
            this.getDeviceConfig().setMode(DeviceModes.getCurrentMode());
        }
        this.updateClock();
        this.onRefreshHook();
    }

    // endregion

    // region Scanner

    private void openScanner()
    {
        // Training stops before the scanner opens; its result returns with request code 1002.
        this.stopTraining();
        Intent intent = new Intent(this, EntryScanActivity.class);
        intent.putExtra("entry", 1);
        this.startActivityForResult(intent, 1002);
    }

    // endregion

    // region Exit

    private void exitActivity()
    {
        // Exit is refused during training; otherwise the listener is removed before disconnecting,
        // so disconnect callbacks no longer reach this finishing activity.
        if (this.isTraining())
        {
            MessageUtils.showShortToastRes(this, R.string.toast_stop_training);
            return;
        }

        this.getService().removeServiceListener(serviceListener);
        this.getService().disconnect();
        this.getService().stop();
        this.finish();
    }

    // endregion

    // region Display refresh

    protected void refreshAll()
    {
        // Full redraw, called once from initViews; refreshStatus below covers only the clock and
        // the active button after a start or stop.
        this.updateBleLabel();
        this.updateActiveButton();
        this.updateClock();
        this.onRefreshHook();
        this.updateUnits();
        this.updateBattery();
    }

    protected void refreshStatus()
    {
        this.updateClock();
        this.updateActiveButton();
    }

    protected void updateActiveButton()
    {
        DeviceConfig config = this.getDeviceConfig();
        if (config.isActive())
        {
            // While active the button stays enabled so training can be stopped; when idle it is
            // enabled only if the configuration reports a connection.
            btnActive.setSelected(true);
            btnActive.setBackgroundResource(R.drawable.k16c_btn_stop_selector);
            btnActive.setEnabled(true);
        }
        else
        {
            btnActive.setSelected(false);
            btnActive.setBackgroundResource(R.drawable.k16c_btn_start_selector);
            btnActive.setEnabled(config.isConnected());
        }
    }

    protected void updateBleLabel()
    {
        String name = this.getService().getBleName();
        // An empty name falls back to the default label string.
        if (TextUtils.isEmpty(name))
        {
            name = this.getString(R.string.ble_name);
        }
        tvwBle.setText(name);

        if (this.getService().isConnected())
        {
            tvwBle.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            imgBle.setVisibility(View.VISIBLE);
        }
        else
        {
            tvwBle.setTextColor(ContextCompat.getColor(this, R.color.colorGray8));
            imgBle.setVisibility(View.INVISIBLE);
        }
    }

    protected void updateClock()
    {
        DeviceConfig config = this.getDeviceConfig();

        int seconds = config.getInvertedTime();
        String clock;
        // Shown as mm:ss, e.g. 125 s gives 125 / 60 = 2 and 125 % 60 = 5, so 02:05; 45 gives
        // 00:45; zero or below gives 00:00. Locale.ENGLISH keeps the digits ASCII.
        if (seconds <= 0)
        {
            clock = "00:00";
        }
        else if (seconds < 60)
        {
            clock = String.format(Locale.ENGLISH, "00:%02d", seconds);
        }
        else
        {
            clock = String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
        }

        tvwClock.setText(clock);
        // The countdown widget is shown only during training, with the configuration's action and
        // surplus values.
        if (this.isTraining())
        {
            cvwCountdown.setCountdown(config.getAction(), config.getSurplus());
            cvwCountdown.setVisibility(View.VISIBLE);
        }
        else
        {
            cvwCountdown.setVisibility(View.INVISIBLE);
        }
    }

    protected void updateUnits()
    {
        DeviceConfig config = getDeviceConfig();
        if (config == null)
        {
            return;
        }

        for (int i = 0; i < units.length; i++)
        {
            // The configuration is indexed by body part, so each position is translated through
            // unitOrder first.
            int part = this.getUnitIndex(i);
            // A gear of Integer.MIN_VALUE is treated as unknown and replaced by the default gear
            // as the max.
            units[i].setMaxStrength(config.getGear() == Integer.MIN_VALUE ? FitnessService.GEAR_DEFAULT : config.getGear())
                    .setStrengthSilently(config.getStrength(part))
                    .setActive(config.getSwitch(part));

            this.setBodyPartHighlight(part, config.getSwitch(part));
        }
    }

    protected void updateBattery()
    {
        DeviceConfig config = this.getDeviceConfig();
        if (config == null)
        {
            return;
        }

        int iconRes;
        // Levels 2 and 3 have their own icons; level 1 and any other value use the same icon.
        switch (config.getBatteryLevel())
        {
            case 1:
                iconRes = R.drawable.app_ic_battery_0;
                break;
            case 2:
                iconRes = R.drawable.app_ic_battery_2;
                break;
            case 3:
                iconRes = R.drawable.app_ic_battery_3;
                break;
            default:
                iconRes = R.drawable.app_ic_battery_0;
                break;
        }
        imgBattery.setImageResource(iconRes);

        // Save device version
        if ((TextUtils.isEmpty(deviceVersion) || !deviceVersion.equals(config.getVersion())) && !TextUtils.isEmpty(deviceVersion = config.getVersion()))
        {
            // The condition assigns the reported version to deviceVersion as a side effect. It
            // saves only when the stored value was empty or differed and the new value is
            // non-empty; e.g. stored empty and device empty clears nothing and saves nothing,
            // while stored A and device B saves B.
            new K16ConfigStore(this).setHwVersion(deviceVersion);
        }

        // Update active button status
        this.updateActiveButton();
    }

    // Hook for subclasses; does nothing here
    protected void onRefreshHook()
    {
    }

    // endregion

    // region Service listener

    protected void handleDeviceStatus(int address, boolean connected, int battery)
    {
        // Only the battery view, and through it the active button, is redrawn; the arguments are
        // not read here.
        this.updateBattery();
    }

    protected void handleDeviceAction(int address, int action)
    {
        this.updateClock();
    }

    protected void handleDeviceActive(int address, boolean active)
    {
        this.updateActiveButton();

        // Keep screen
        if (active)
        {
            // The wake lock and keep-screen flag follow the device's active report, not the local
            // button.
            acquireWakeLock();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            releaseWakeLock();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Refresh train time
        if (!active)
        {
            DeviceConfig config = this.getDeviceConfig();
            // When a session ends with the countdown at or below zero, the train time goes back to
            // the preset's own value and the mode is set again, so the next start counts the full
            // time; the cast requires the mode to be a DeviceModes.PresetMode.
            if (config.getInvertedTime() <= 0)
            {
                config.getMode().setTrainTime(((DeviceModes.PresetMode) config.getMode()).getOwnTrainTime());
                config.setMode(config.getMode(), true);
            }
        }
    }

    private void acquireWakeLock()
    {
        // Acquired only when none is held, so a repeated active report does nothing.
        if (wakeLock == null)
        {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null)
            {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "K16:FitnessService");
                if (wakeLock != null)
                {
                    // Not reference counted, so the single release in releaseWakeLock frees it;
                    // the timeout is the remaining countdown in milliseconds, e.g. 300 s gives
                    // 300000 ms.
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(getDeviceConfig().getInvertedTime() * 1000L);
                }
            }
        }
    }

    private void releaseWakeLock()
    {
        if (wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    protected void handleDeviceGear(int address, int gear)
    {
        DeviceConfig config = getDeviceConfig();
        // A gear change resets each unit's max and reloads its strength by part index; unlike
        // updateUnits, switches and highlights are left as they are.
        for (CStrengthView unit : units)
        {
            unit.setMaxStrength(config.getGear() == Integer.MIN_VALUE ? FitnessService.GEAR_DEFAULT : config.getGear())
                    .setStrengthSilently(config.getStrength(unit.getIndex()));
        }
    }

    protected void handleBleStatus(String address, boolean connected)
    {
        this.updateBleLabel();
    }

    /**
     * Each callback forwards to an overridable handle method; this same instance is added in
     * initViews and removed in exitActivity and onDestroy.
     */
    private final FitnessService.ServiceListener serviceListener = new FitnessService.ServiceListener()
    {
        @Override
        public void onDeviceStatusChanged(int address, boolean connected, int battery)
        {
            handleDeviceStatus(address, connected, battery);
        }

        @Override
        public void onDeviceActionChanged(int address, int action)
        {
            handleDeviceAction(address, action);
        }

        @Override
        public void onDeviceActiveChanged(int address, boolean active)
        {
            handleDeviceActive(address, active);
        }

        @Override
        public void onDeviceGearChanged(int address, int gear)
        {
            handleDeviceGear(address, gear);
        }

        @Override
        public void onBleStatusChanged(String address, boolean connected)
        {
            handleBleStatus(address, connected);
        }
    };

    // endregion

    // region Body helpers

    private String getBodyPartName(int i)
    {
        // Indexed by part number, so the string array needs at least ten entries.
        return this.getResources().getStringArray(R.array.k16y_body_parts)[i];
    }

    private int getUnitIndex(int i)
    {
        return unitOrder[i];
    }

    private void setBodyPartHighlight(int index, boolean highlighted)
    {
        // Any index outside 0 to 9 changes nothing.
        switch (index)
        {
            case PART_INDEX_0:
                bdyFront.setWaistOutsideVisible(highlighted);
                break;
            case PART_INDEX_1:
                bdyFront.setLowerAbdomenVisible(highlighted);
                break;
            case PART_INDEX_2:
                bdyFront.setUpperAbdomenVisible(highlighted);
                break;
            case PART_INDEX_3:
                bdyFront.setFrontThingVisible(highlighted);
                break;
            case PART_INDEX_4:
                bdyBack.setOuterThingVisible(highlighted);
                break;
            case PART_INDEX_5:
                bdyBack.setBackVisible(highlighted);
                break;
            case PART_INDEX_6:
                bdyBack.setLowerBackVisible(highlighted);
                break;
            case PART_INDEX_7:
                bdyBack.setHipVisible(highlighted);
                break;
            case PART_INDEX_8:
                bdyBack.setBackThingVisible(highlighted);
                break;
            case PART_INDEX_9:
                bdyBack.setTricepsVisible(highlighted);
                break;
        }
    }

    // endregion

    // region Conventions

    protected DeviceConfig getDeviceConfig()
    {
        // Every read and write of device state here goes through the configuration held by the
        // service singleton.
        return this.getService().getK13Config();
    }

    protected void setUnitSwitch(int index, boolean active)
    {
        this.getDeviceConfig().setSwitch(index, active);
        this.setBodyPartHighlight(index, active);
    }

    protected void setUnitStrength(int index, int strength)
    {
        this.getDeviceConfig().setStrength(index, (byte) strength);
        // During bulk button actions suppressSync is true, and the calling method syncs once
        // afterwards.
        if (!suppressSync)
        {
            this.syncIfActive();
        }
    }

    private void syncIfActive()
    {
        DeviceConfig config = this.getDeviceConfig();
        // Changes are sent to the device only while training is active and the main switch is on.
        if (config.isActive() && config.getMainSwitch())
        {
            config.syncImmediate();
        }
    }

    protected FitnessService getService()
    {
        return FitnessService.getInstance();
    }

    // endregion
}
