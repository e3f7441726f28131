/*
 * Main control screen for a K21 device: it reads and writes the DeviceConfig owned by the
 * FitnessService singleton and redraws its views when that service reports changes through a
 * listener. onCreate first probes the config and leaves for the welcome screen if the probe
 * throws, then starts a refresh timer, binds click handlers, installs a PulseSequence for the
 * current mode, registers the listener and opens the mode screen straight away. Start and stop go
 * through setActive into DeviceConfig.setActive; when the service reports an active-state change,
 * handleActiveChanged takes or frees a wake lock and the keep-screen-on flag. A mode returned by
 * the mode screen replaces the config's PulseSequence.
 */
package com.talronex.k21.ui.activity;

import androidx.annotation.Nullable;

import android.app.Activity;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.common.ui.activity.LoginActivity;
import com.talronex.common.ui.activity.WelcomeActivity;
import com.talronex.common.utils.MessageUtils;
import com.talronex.emsmaster.R;
import com.talronex.k21.config.DeviceModeManager;
import com.talronex.k21.fitness.service.DeviceConfig;
import com.talronex.k21.fitness.service.FitnessService;
import com.talronex.k21.fitness.service.PulseSequence;
import com.talronex.k21.ui.widget.StrengthView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

import com.talronex.common.config.PreferenceStore;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class K21MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes that onActivityResult uses to tell the mode screen's result from the BLE scan
     * screen's.
     */
    private static final int RC_MODE = 1001;
    private static final int RC_BLESCAN = 1002;

    /**
     * Title taps left before the hidden runtime line appears: each tap lowers it by one, and at 0
     * onClick makes tvwRuntime visible and updateRuntime starts writing the frequency,
     * pulse-width, strength and remaining values into it.
     */
    private int titleClicks = 20;

    @BindView(R.id.imgTitle)
    ImageView imgTitle;
    @BindView(R.id.tvwTitle)
    TextView tvwTitle;
    @BindView(R.id.btnBack)
    ImageButton btnBack;
    @BindView(R.id.imgBattery)
    ImageView imgBattery;
    @BindView(R.id.btnBle)
    ImageButton btnBle;
    @BindView(R.id.btnInc)
    RepeatClickImageButton btnInc;
    @BindView(R.id.btnDec)
    RepeatClickImageButton btnDec;
    @BindView(R.id.btnActive)
    ImageButton btnActive;
    @BindView(R.id.svwStrength)
    StrengthView svwStrength;
    @BindView(R.id.tvwClock)
    TextView tvwClock;
    @BindView(R.id.tvwRuntime)
    TextView tvwRuntime;

    private Timer timer;
    private String version;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Each callback only forwards to a handle method, so the UI reaction lives in those methods;
     * the listener is removed again in onDestroy.
     */
    private FitnessService.ServiceListener serviceListener = new FitnessService.ServiceListener() {

        @Override
        public void onBleStatusChanged(String address, boolean connected) {
            handleBleStatus(address, connected);
        }

        @Override
        public void onDeviceActiveChanged(boolean active) {
            handleActiveChanged(active);
        }

        @Override
        public void onDeviceStatusChanged(boolean online, int batLevel) {
            handleStatusChanged(online, batLevel);
        }

        @Override
        public void onDeviceGearChanged(int gear) {
            handleGearChanged(gear);
        }

        @Override
        public void onDeviceActionChanged(int action) {
            handleActionChanged(action);
        }
    };

    /**
     * At most one daemon timer: the first tick comes after 1000 ms, then one every 250 ms, and
     * each tick runs onTimerTick on the timer's own thread.
     */
    private void startTimer() {
        if (this.timer == null) {
            this.timer = new Timer(true);
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            }, 1000, 250);
        }
    }

    /**
     * The field is cleared because a cancelled Timer cannot accept new tasks, so startTimer has to
     * create a fresh one.
     */
    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Pushes the config to the device at once only while output is active and the main switch is
     * on; otherwise nothing is sent.
     */
    private void syncConfig() {
        DeviceConfig deviceConfig = getDeviceConfig();

        // 输出中且主开关打开时立即同步配置
        if (deviceConfig.isActive()) {
            if (deviceConfig.getMainSwitch()) {
                deviceConfig.syncImmediate();
            }
        }
    }

    /**
     * Taken only when no lock is stored; the timeout is the remaining countdown in seconds times
     * 1000, so 300 s left gives 300000 ms. Reference counting is off, so the single release in
     * releaseWakeLock frees it.
     */
    private void acquireWakeLock() {
        if (this.wakeLock == null) {
            PowerManager powerManager = (PowerManager) this.getSystemService(Activity.POWER_SERVICE);
            if (powerManager != null) {
                this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "K21:FITNESS_SERVICE");
                if (this.wakeLock != null) {
                    this.wakeLock.setReferenceCounted(false);
                    this.wakeLock.acquire(getDeviceConfig().getInvertedTime() * 1000L);
                }
            }
        }
    }

    /**
     * Starting needs the service to be active and then BLE to be connected; the first check that
     * fails shows its toast and nothing starts. Stopping has no such checks.
     */
    private void toggleActive() {
        if (this.isTraining()) {
            this.stopTraining();
        } else {
            if (!getService().isActive()) {
                MessageUtils.showShortToastRes(this, R.string.toast_service_start_fail);
                return;
            }
            if (!getService().isConnected()) {
                MessageUtils.showShortToastRes(this, R.string.toast_ble_disconnect);
                return;
            }
            this.startTraining();
        }
    }

    /**
     * Picking the index already in use changes nothing; otherwise the config gets a fresh
     * PulseSequence that starts at pulse 0 of the new mode, and the title, slider and clock are
     * redrawn.
     */
    private void applyMode(int newModeIndex) {
        int currIndex = DeviceModeManager.getCurrentIndex();
        if (newModeIndex != currIndex) {
            DeviceModeManager.setCurrentIndex(newModeIndex);
            getDeviceConfig().setMode(new PulseSequence(DeviceModeManager.getCurrentMode()));
            updateTitle();
            updateStrengthView();
            updateRuntime();
        }
    }

    private void decreaseStrength() {
        this.svwStrength.decrease();
    }

    private void increaseStrength() {
        this.svwStrength.increase();
    }

    /**
     * If reading the config throws, the login screen opens and this activity finishes, but the
     * timer below is started either way.
     */
    private void initServiceState() {
        try {
            if (getDeviceConfig().isActive()) {
                // 启动时如果在输出状态则保持屏幕常亮
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ex) {
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivity(intent);
            this.finish();
        }
        this.startTimer();
    }

    private void initViews() {
        this.imgTitle.setVisibility(View.GONE);
        this.tvwTitle.setVisibility(View.VISIBLE);
        this.tvwTitle.setText(R.string.k21_mode_1);

        this.tvwTitle.setOnClickListener(this);
        this.btnBack.setOnClickListener(this);
        this.btnBle.setOnClickListener(this);
        this.btnInc.setOnClickListener(this);
        this.btnDec.setOnClickListener(this);
        this.btnActive.setOnClickListener(this);

        this.btnInc.startRepeat(80);
        this.btnDec.startRepeat(80);

        // GEAR_DEFAULT is only a first maximum: refreshAll below calls updateStrengthView, which
        // replaces it with the config's getStrengthMax. Slider changes are written to channel 0 of
        // the config as a byte.
        this.svwStrength.setMax(FitnessService.GEAR_DEFAULT)
                .setStrengthListener(new StrengthView.StrengthListener() {
                    @Override
                    public void onStrengthChanged(StrengthView sender, int strength) {
                        getDeviceConfig().setStrength(0, (byte) strength);
                    }
                });

        // 模式同步状态
        this.getDeviceConfig().setMode(new PulseSequence(DeviceModeManager.getCurrentMode()));
        this.getService().addServiceListener(this.serviceListener);

        // 刷新所有界面
        refreshAll();
    }

    /**
     * Runs on the Timer thread, so the view update is posted with runOnUiThread; outside training
     * nothing is redrawn and the clock keeps its last text.
     */
    private void onTimerTick() {
        if (isTraining()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRuntime();
                }
            });
        }
    }

    /**
     * Refused with a toast while training, so the mode and its PulseSequence are never swapped
     * during output. The current index goes in the modeIndex extra, the same key onActivityResult
     * reads back.
     */
    private void openModeSelect() {
        if (this.isTraining()) {
            MessageUtils.showToastRes(this, R.string.toast_stop_training);
            return;
        }
        Intent intent = new Intent(this, K21ModeActivity.class);
        intent.putExtra("modeIndex", DeviceModeManager.getCurrentIndex());
        this.startActivityForResult(intent, RC_MODE);
    }

    /**
     * The return is handled in onActivityResult under RC_BLESCAN whatever the result code.
     */
    private void openBleScan() {
        Intent intent = new Intent(this, EntryScanActivity.class);
        intent.putExtra("entry", 2);
        this.startActivityForResult(intent, RC_BLESCAN);
    }

    private void releaseWakeLock() {
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    private void resetStrength() {
        this.svwStrength.reset();
    }

    /**
     * Does nothing when the config already has the requested state. Starting while channel-0
     * strength is 0 first raises the slider once, before the config is switched on.
     */
    private void setActive(boolean active) {
        if (this.isTraining() != active) {
            DeviceConfig k21Config = getDeviceConfig();
            if (active && k21Config.getStrength(0) == 0) {
                increaseStrength();
            }
            k21Config.setActive(active);
            refreshViews();
        }
    }

    /**
     * Returns early when the service gives no config. While active, stop, plus and minus are all
     * enabled; while idle, start is enabled only when connected, plus is disabled and minus
     * follows start.
     */
    protected void updateActiveUi() {
        DeviceConfig k21Config = this.getDeviceConfig();
        if (k21Config == null) {
            return;
        }
        boolean active = k21Config.isActive();
        if (active) {
            this.btnActive.setBackgroundResource(R.drawable.k21_btn_stop_selector);
            this.btnActive.setEnabled(true);
            this.btnInc.setEnabled(true);
            this.btnDec.setEnabled(true);
        } else {
            this.btnActive.setBackgroundResource(R.drawable.k21_btn_start_selector);
            this.btnActive.setEnabled(k21Config.isConnected());
            this.btnInc.setEnabled(false);
            this.btnDec.setEnabled(this.btnActive.isEnabled());
        }
        this.btnActive.setSelected(active);
    }

    protected void refreshAll() {
        this.updateBleStatus();
        this.updateActiveUi();
        this.updateRuntime();
        this.updateStrengthView();
        this.updateBattery();
        this.updateTitle();
    }

    protected void updateBleStatus() {
        if (this.getService().isConnected()) {
            this.btnBle.setSelected(true);
        } else {
            this.btnBle.setSelected(false);
        }
    }

    /**
     * Formats the remaining seconds as mm:ss: 45 gives 00:45, 125 gives 02:05, and zero or less
     * gives 00:00. Minutes are not capped, so 6000 s shows as 100:00.
     */
    protected void updateRuntime() {
        DeviceConfig deviceConfig = this.getDeviceConfig();
        // 刷新时钟
        int invertedTime = deviceConfig.getInvertedTime();
        String s;
        if (invertedTime <= 0) {
            s = "00:00";
        } else if (invertedTime < 60) {
            s = String.format(Locale.ENGLISH, "00:%02d", invertedTime);
        } else {
            s = String.format(Locale.ENGLISH, "%02d:%02d", (invertedTime / 60), (invertedTime % 60));
        }
        this.tvwClock.setText(s);

        // 刷新运行信息
        if (titleClicks == 0) {
            // Only filled in once the title has been tapped 20 times; until then tvwRuntime keeps
            // whatever text it already has.
            s = "频率：" + deviceConfig.getModeValue() + "   脉宽：" + deviceConfig.getModeParam() + "   强度：" + deviceConfig.getScaledStrength(0) + "   剩余：" + deviceConfig.getSurplus();
            this.tvwRuntime.setText(s);
        }
    }

    protected void updateStrengthView() {
        DeviceConfig deviceConfig = this.getDeviceConfig();
        this.svwStrength.setMax(deviceConfig.getStrengthMax()).setStrengthSilently(deviceConfig.getStrength(0));
    }

    protected void updateTitle() {
        tvwTitle.setText(DeviceModeManager.getCurrentMode().getName());
    }

    /**
     * Maps the three known battery constants to icons 1 to 3 and any other value to the empty
     * icon, and hides the icon while disconnected.
     */
    protected void updateBattery() {
        DeviceConfig deviceConfig = this.getDeviceConfig();
        if (deviceConfig == null) {
            return;
        }
        int res;
        switch (deviceConfig.getBatteryLevel()) {
            case FitnessService.BATTERY_LOWER:
                res = R.drawable.app_ic_battery_1;
                break;
            case FitnessService.BATTERY_LOW:
                res = R.drawable.app_ic_battery_2;
                break;
            case FitnessService.BATTERY_FULL:
                res = R.drawable.app_ic_battery_3;
                break;
            default:
                res = R.drawable.app_ic_battery_0;
                break;
        }
        this.imgBattery.setVisibility(deviceConfig.isConnected() ? View.VISIBLE : View.GONE);
        this.imgBattery.setImageResource(res);

        // 设备版本变化时保存版本
        if (TextUtils.isEmpty(this.version) || !this.version.equals(deviceConfig.getVersion())) {
            this.version = deviceConfig.getVersion();
            if (!TextUtils.isEmpty(this.version)) {
                new PreferenceStore(this).setHwVersion(this.version);
            }
        }

        // Ends with updateActiveUi so the start button follows the connection state read from the
        // same config.
        this.updateActiveUi();
    }

    protected DeviceConfig getDeviceConfig() {
        return this.getService().getK21Config();
    }

    protected FitnessService getService() {
        return FitnessService.getInstance();
    }

    public boolean isTraining() {
        return getDeviceConfig().isActive();
    }

    protected void refreshViews() {
        this.updateRuntime();
        this.updateActiveUi();
    }

    // ------------------------------------- handle interface -------------------------------------
    protected void handleBleStatus(String address, boolean connected) {
        // The toast appears only on a disconnect that carries an address.
        if (connected) {
            this.updateBleStatus();
        } else {
            this.updateBleStatus();
            if (address != null) {
                MessageUtils.showToastRes(this, R.string.toast_scan_not_found);
            }
        }
    }

    protected void handleActionChanged(int action) {
        this.updateRuntime();
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 from the mode screen carries the chosen index; a different index resets
        // the slider before applyMode installs the new PulseSequence. Returning from the BLE scan
        // re-registers the service's BLE listener on any result code.
        if (resultCode == 1 && requestCode == RC_MODE) {
            int newModeIndex = data.getIntExtra("modeIndex", DeviceModeManager.getCurrentIndex());
            if (newModeIndex != DeviceModeManager.getCurrentIndex()) {
                this.resetStrength();
            }
            this.applyMode(newModeIndex);
        }
        if (requestCode == RC_BLESCAN) {
            this.getService().registerBleListener();
            this.updateBleStatus();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 左上方标题单击
            case R.id.tvwTitle: {
                // 统计单击次数
                if (this.titleClicks > 0) {
                    this.titleClicks--;
                    // Reaching 0 shows the runtime line once; later taps change nothing because
                    // the count stays at 0.
                    if (titleClicks == 0) {
                        this.tvwRuntime.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            // 后退按钮
            case R.id.btnBack: {
                this.openModeSelect();
                break;
            }
            // 蓝牙连接
            case R.id.btnBle:
                this.openBleScan();
                break;
            // 开始/停止按钮
            case R.id.btnActive:
                this.toggleActive();
                break;
            // 强度加
            case R.id.btnInc:
                this.increaseStrength();
                break;
            // 强度减
            case R.id.btnDec:
                this.decreaseStrength();
                break;
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_k21_main);
        ButterKnife.bind(this);

        // A throw here means the service is unavailable: the welcome screen opens and the
        // initialization below is skipped.
        try {
            // 检查服务是否可用
            getDeviceConfig().isActive();
        } catch (Exception ex) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            this.startActivity(intent);
            this.finish();
            return;
        }

        this.initServiceState();
        this.initViews();
        // Read after initViews, so the refreshAll there sees an empty version and stores any
        // version the device already reports; this line then replaces the field with the stored
        // value.
        this.version = new PreferenceStore(this).getHwVersion();
        // Opens the mode screen at launch through the same path as the back button.
        this.btnBack.performClick();
    }

    @Override
    protected void onDestroy() {
        // Besides stopping the timer, this calls stop on the service and unregisters the listener
        // so its callbacks no longer reach this activity.
        this.stopTimer();
        this.getService().stop();
        this.getService().removeServiceListener(this.serviceListener);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The system back key is swallowed, so it never leaves this screen; the on-screen btnBack
        // opens mode select instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The wake lock and the keep-screen-on flag follow the reported state: both are taken when
     * output starts and dropped when it stops.
     */
    protected void handleActiveChanged(boolean active) {
        this.updateActiveUi();
        if (active) {
            this.acquireWakeLock();
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.releaseWakeLock();
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Copies the config's current maximum and channel-0 strength onto the slider.
     */
    protected void handleGearChanged(int gear) {
        DeviceConfig k21Config = this.getDeviceConfig();
        svwStrength.setMax(k21Config.getStrengthMax());
        svwStrength.setStrengthSilently(k21Config.getStrength(0));
    }

    protected void handleStatusChanged(boolean online, int batLevel) {
        this.updateBattery();
    }

    /**
     * Both entry points go through setActive, which skips the change when the state already
     * matches.
     */
    public void stopTraining() {
        this.setActive(false);
    }

    public void startTraining() {
        this.setActive(true);
    }
}
