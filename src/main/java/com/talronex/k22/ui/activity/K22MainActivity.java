/*
 * Drives the main control screen for a K22 device reached through the shared FitnessService: it
 * shows the countdown clock, battery, strength ring and the editable parameters of the current
 * mode, and turns taps into changes on the DeviceConfig the service returns. onCreate checks that
 * the config can be read, starts a 250 ms refresh timer and registers a service listener whose
 * callbacks redraw parts of the screen. The mode picker opens right after launch, and its result
 * may clear strengths and offsets before the mode is switched. Strength edits made here touch ten
 * channels at once, while channel 0 is the value shown and checked. onDestroy cancels the timer,
 * stops the service and removes the listener.
 */
package com.talronex.k22.ui.activity;

import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.talronex.common.app.MeridaApplication;
import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.common.ui.activity.LoginActivity;
import com.talronex.common.utils.ByteUtils;
import com.talronex.common.utils.MessageUtils;
import com.talronex.emsmaster.R;
import com.talronex.k22.config.DeviceModeManager;
import com.talronex.k22.fitness.service.DeviceConfig;
import com.talronex.k22.fitness.service.DeviceMode;
import com.talronex.k22.fitness.service.TrainingUnit;
import com.talronex.k22.fitness.service.FitnessService;
import com.talronex.k22.fitness.service.PulseSequencer;
import com.talronex.k22.ui.widget.ModeValueView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.config.Defaults;
import com.talronex.common.config.PreferenceStore;

/**
 * Acts as the one click listener for every control registered in initViews; onClick dispatches by
 * view id.
 */
public class K22MainActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.imgTitle) ImageView imgTitle;               // 标题图片
    @BindView(R.id.tvwClock) TextView  tvwClock;               // 倒计时
    @BindView(R.id.imgLock) ImageView imgLock;                 // 锁定图标
    @BindView(R.id.tvwId) TextView    tvwId;                   // 机器Id
    @BindView(R.id.imgBattery) ImageView imgBattery;           // 电池
    @BindView(R.id.imgBody) ImageView imgBody;                 // 模式图片
    @BindView(R.id.btnBack) ImageButton btnBack;               // 返回按钮
    @BindView(R.id.btnBle) ImageButton    btnBle;              // 蓝牙按钮
    /**
     * Its maximum is set in initViews to Defaults.defaultSize, the same per-channel cap that
     * increaseStrength and refreshButtons use.
     */
    @BindView(R.id.pbrStrength) CircleProgressBar pbrStrength; // 环形强度
    @BindView(R.id.tvwStrength) TextView  tvwStrength;         // 强度数值
    @BindView(R.id.tvwMode) TextView      tvwMode;             // 模式名称

    @BindView(R.id.mvwValue1) ModeValueView mvwValue1;         // 参数1
    @BindView(R.id.mvwValue2) ModeValueView mvwValue2;         // 参数2
    @BindView(R.id.mvwValue3) ModeValueView mvwValue3;         // 参数3
    @BindView(R.id.mvwValue4) ModeValueView mvwValue4;         // 参数4

    @BindView(R.id.layParam3) LinearLayout    layParam3;       // 参数区3
    @BindView(R.id.mvwValue5) ModeValueView   mvwValue5;       // 脉冲时间
    @BindView(R.id.mvwValue6) ModeValueView   mvwValue6;       // 间歇时间

    @BindView(R.id.btnDec) RepeatClickImageButton btnDec; // -
    @BindView(R.id.btnInc) RepeatClickImageButton btnInc; // +
    @BindView(R.id.btnActive) ImageButton btnActive;           // 开或停
    /**
     * Left empty until titleTapCount reaches 0, after which updateRuntimeInfo writes frequency,
     * strength and remaining values into it.
     */
    @BindView(R.id.tvwRuntime) TextView tvwRuntime;            // 运营信息提示

    /**
     * Last known hardware version, loaded from PreferenceStore in onCreate. updateDeviceStatus
     * replaces it whenever it is empty or differs from the device's, and persists it only when the
     * new value is non-empty.
     */
    private String version;
    /**
     * Non-null only between startRefreshTimer and stopRefreshTimer; its task calls onRefreshTimer.
     */
    private Timer  refreshTimer;     // 刷新定时器
    /**
     * Counts down once per title tap, so twenty taps from launch reveal the runtime line; it stops
     * at 0.
     */
    private int    titleTapCount = 20; // 标题点击计数器

    // 唤醒锁
    private PowerManager.WakeLock wakeLock = null;

    // 初始化
    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_k22_main);
        ButterKnife.bind(this);
        // initRuntime calls finish() when the config cannot be read, and the isFinishing check
        // then skips initViews, which would read the config again.
        initRuntime();
        if (isFinishing()) {
            return;
        }
        initViews();
        // Runs after initViews, so the first updateDeviceStatus pass saw a null version and took
        // the device's; this line then replaces it with the stored value, which the next status
        // callback compares against.
        version = new PreferenceStore(this).getHwVersion();
        // Simulates a tap on the back button, which onClick routes to openModeActivity, so the
        // mode picker opens right after launch.
        btnBack.performClick();
    }

    // 释放资源
    @Override protected void onDestroy() {
        // The timer is cancelled first so no further refresh tasks are scheduled; the service is
        // then stopped and the listener removed so its callbacks no longer reach this instance.
        stopRefreshTimer();
        getService().stop();
        getService().removeServiceListener(serviceListener);
        super.onDestroy();
    }

    // 保存实例状态
    @Override public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is stored here; strengths come from the service's config and the mode from
        // DeviceModeManager, not from fields of this activity.
        super.onSaveInstanceState(outState);
    }

    // 按键按下，屏蔽返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so it cannot close the screen; every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 初始化运行状态
    private void initRuntime() {
        try {
            // The screen is kept on at launch only when the device is already running. If reading
            // the config throws, the user is sent to login and this activity finishes without
            // starting the timer.
            if (getDeviceConfig().isActive()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ex) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // 定时刷新
        startRefreshTimer();
    }

    // 设置界面
    private void initViews() {
        // 标题
        imgTitle.setOnClickListener(this);
        // 返回
        btnBack.setOnClickListener(this);
        // 蓝牙
        btnBle.setOnClickListener(this);

        // +-
        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);
        btnActive.setOnClickListener(this);

        btnInc.startRepeat(40);  // 长按重复
        btnDec.startRepeat(40); // 长按重复

        // Matches the ring's range to the strength cap, so a full ring means channel 0 is at the
        // cap.
        pbrStrength.setMax(Defaults.defaultSize);

        // ID
        tvwId.setVisibility(View.GONE);
        // tvwId starts hidden but stays clickable; updateDeviceStatus shows it only in test builds
        // at levels above 1, and a tap opens the lock dialog.
        tvwId.setOnClickListener(this);
        imgLock.setVisibility(View.GONE);

        // Wraps the current mode in a new PulseSequencer and hands it to the config, so the config
        // works from the mode DeviceModeManager holds; changeMode repeats this after a switch.
        getDeviceConfig().setMode(new PulseSequencer(DeviceModeManager.getCurrentMode()));

        // 添加服务监听器
        getService().addServiceListener(serviceListener);

        // 刷新界面
        refreshAll();
    }

    // 定时刷新运营数据
    private void onRefreshTimer() {
        // Runs on the timer thread. isRunning is read there and only the text update is posted to
        // the UI thread, so while the device is stopped the clock is left as it was.
        if (isRunning()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRuntimeInfo();
                }
            });
        }
    }

    // 打开模式选择界面
    private void openModeActivity() {
        final Intent intent = new Intent(this, K22ModeActivity.class);
        // The current index is passed so the picker can start from it; onActivityResult reads
        // modeIndex and modeChange back under REQUEST_MODE.
        intent.putExtra("modeIndex", DeviceModeManager.getCurrentIndex());
        startActivityForResult(intent, K22ModeActivity.REQUEST_MODE);
    }

    // 设备锁定/解锁
    @SuppressLint("InflateParams")
    private void showLockDialog() {
        // Inflated without a parent, which is why the InflateParams lint warning is suppressed;
        // the dialog supplies the container.
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_lock, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        final EditText edtKey = view.findViewById(R.id.edtKey);
        final LinearLayout layKey = view.findViewById(R.id.layKey);
        final Button btnLock = view.findViewById(R.id.btnLock);
        final Button btnUnlock = view.findViewById(R.id.btnUnlock);

        // 已锁定时显示解锁输入
        if (getDeviceConfig().getLevel() == 2) {
            layKey.setVisibility(View.VISIBLE);
            btnUnlock.setVisibility(View.VISIBLE);
            btnLock.setVisibility(View.GONE);
        } else {
            layKey.setVisibility(View.GONE);
            btnUnlock.setVisibility(View.GONE);
            btnLock.setVisibility(View.VISIBLE);
        }

        btnLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed whatever the question returns; only a return of 1 sends
                // the request.
                if (MessageUtils.showQuestionDialog(K22MainActivity.this, "确定要加密？", "提示") == 1) {
                    K22MainActivity.this.getDeviceConfig().requestStatus();
                }
                dialog.dismiss();
            }
        });

        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MessageUtils.showQuestionDialog(K22MainActivity.this, "确定要解锁？", "提示") == 1) {
                    try {
                        // The typed text is converted from hex and must yield exactly 6 bytes; a
                        // null result or any other length shows the format toast, and an exception
                        // while converting or sending shows the general unlock toast.
                        final byte[] key = ByteUtils.hexToBytes(edtKey.getText().toString());
                        if (key != null && key.length == 6) {
                            K22MainActivity.this.getDeviceConfig().sendCustomData(key);
                        } else {
                            MessageUtils.showToast(K22MainActivity.this, "解锁数据格式不正确！");
                        }
                    } catch (Exception ex) {
                        MessageUtils.showToast(K22MainActivity.this, "解锁异常！");
                    }
                }
                dialog.dismiss();
            }
        });

        // The width is applied after show() and only when the window is non-null; the height wraps
        // the content.
        dialog.show();
        if (dialog.getWindow() != null) {
            final WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            attributes.width = getResources().getDimensionPixelSize(R.dimen.k22_lock_dialog_width);
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(attributes);
        }
    }

    // 蓝牙设备设置
    private void openScanActivity() {
        // 如果正在运行则停止设备
        stopDevice();

        // 启动实体扫描界面
        final Intent intentEntryScan = new Intent(this, EntryScanActivity.class);
        intentEntryScan.putExtra("entry", 3);
        startActivityForResult(intentEntryScan, 1002);
    }

    // 启动刷新定时器
    private void startRefreshTimer() {
        // Keeps a single timer: a call while one exists does nothing.
        if (refreshTimer == null) {
            // A daemon timer, so its thread does not keep the process alive.
            refreshTimer = new Timer(true);

            // First run after 1000 ms, then every 250 ms, giving four clock updates per second
            // while the device runs.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onRefreshTimer();
                }
            }, 1000, 250);
        }
    }

    // 取消刷新定时器
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared to let
            // startRefreshTimer create a new one.
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    // 部位脉冲/间歇时间标题
    private int getPartLabelRes(int partType, boolean time) {
        // Maps part types 0 to 3 to their pulse-time label when time is true and their pause-time
        // label otherwise; any other type, such as 4, falls back to zero_value.
        switch (partType) {
            case 0:
                return time ? R.string.k22_part_1_pulse_time : R.string.k22_part_1_pause_time;
            case 1:
                return time ? R.string.k22_part_2_pulse_time : R.string.k22_part_2_pause_time;
            case 2:
                return time ? R.string.k22_part_3_pulse_time : R.string.k22_part_3_pause_time;
            case 3:
                return time ? R.string.k22_part_4_pulse_time : R.string.k22_part_4_pause_time;
        }
        return R.string.zero_value;
    }

    // 获取唤醒锁
    private void acquireWakeLock() {
        // Only one lock is held at a time. Reference counting is off, so a single release frees it
        // however often it was acquired.
        if (wakeLock == null) {
            final PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "K22:FITNESS_SERVICE");
                if (wakeLock != null) {
                    wakeLock.setReferenceCounted(false);
                    // Timed acquire: the lock lapses by itself after getInvertedTime() seconds,
                    // e.g. 900 s when 15:00 remains; releaseWakeLock may free it sooner.
                    wakeLock.acquire(getDeviceConfig().getInvertedTime() * 1000L);
                }
            }
        }
    }

    // 释放唤醒锁
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    // 设备开启或关闭
    private void toggleActive() {
        // Stopping needs no checks; starting needs the service active and then connected, and each
        // failed check shows its own toast instead.
        if (isRunning()) {
            stopDevice();
        } else {
            if (getService().isActive() == false) {
                MessageUtils.showShortToastRes(this, R.string.toast_service_start_fail);
            } else {
                if (!getService().isConnected()) {
                    MessageUtils.showShortToastRes(this, R.string.toast_ble_disconnect);
                } else {
                    startDevice();
                }
            }
        }
    }

    // 设备强度 -1
    private void decreaseStrength() {
        final DeviceConfig config = getDeviceConfig();
        // Channels 0 to 9 each drop by one, and a channel already at 0 stays there instead of
        // going negative.
        for (int i = 0; i < 10; i++) {
            final int strength = config.getStrength(i) - 1;
            if (strength >= 0) {
                config.setStrength(i, (byte)strength);
            }
        }
        // Only the ring and number are redrawn here; button enablement is updated the next time
        // refreshButtons runs.
        updateStrength();
    }

    // 设备强度 +1
    private void increaseStrength() {
        final DeviceConfig config = getDeviceConfig();
        for (int i = 0; i < 10; i++) {
            // Each channel is capped at Defaults.defaultSize on its own. A channel already at the
            // cap is left unchanged.
            final int strength = config.getStrength(i) + 1;
            // Same per-channel cap that the ring maximum and the + button check use.
            if (strength <= Defaults.defaultSize) {
                config.setStrength(i, (byte)strength);
            }
        }
        updateStrength();
    }

    // 设备开始运行
    public void startDevice() {
        // Public entry point that goes through setActive, so the same state and strength checks
        // apply as for the start button.
        setActive(true);
    }

    // 设备停止运行
    public void stopDevice() {
        // Public entry point that goes through setActive; openScanActivity uses it before leaving
        // the screen.
        setActive(false);
    }

    // 开或停
    private void setActive(boolean active) {
        // No-op when already in the requested state, so a repeated start does not raise strength
        // again.
        if (isRunning() != active) {
            final DeviceConfig config = getDeviceConfig();
            // Starting with channel 0 at 0 first raises every channel by one, e.g. channel 0 goes
            // from 0 to 1, so the device never starts at level 0.
            if (active && config.getStrength(0) == 0) {
                increaseStrength();
            }

            config.setActive(active);
            // Wake lock and keep-screen-on flags are not touched here; handleDeviceActiveChanged
            // sets them when the service reports the change.
            onTrainingChanged();
        }
    }

    // 刷新按钮
    protected void refreshButtons() {
        final DeviceConfig config = getDeviceConfig();
        if (config == null) {
            return;
        }

        // 工作状态
        final boolean active = config.isActive();

        // 强度参照
        final byte nLevel = config.getStrength(0);

        // 开始-停止
        if (active) {
            btnActive.setBackgroundResource(R.drawable.k22_btn_stop_selector);
            btnActive.setEnabled(true);
            // While running, + is enabled below the cap and - above 0, both judged by channel 0
            // alone.
            btnInc.setEnabled(nLevel < Defaults.defaultSize);
            btnDec.setEnabled(nLevel > 0);
        } else {
            btnActive.setBackgroundResource(R.drawable.k22_btn_start_selector);
            // While stopped, start needs a connection, and + and - both need a connection and a
            // channel-0 strength above 0.
            btnActive.setEnabled(config.isConnected());
            btnInc.setEnabled(config.isConnected() && nLevel > 0);
            btnDec.setEnabled(btnInc.isEnabled() && nLevel > 0);
        }

        // Selected state follows active, independent of the enabled state set above.
        btnActive.setSelected(active);
    }

    // 刷新界面
    protected void refreshAll() {
        // updateDeviceStatus calls refreshButtons again and may then disable start at level 2, so
        // it overrides the button state set here.
        refreshBleStatus();
        refreshButtons();
        updateRuntimeInfo();
        updateStrength();
        updateDeviceStatus();
        updateModeParams();
    }

    // 刷新蓝牙状态
    protected void refreshBleStatus() {
        if (getService().isConnected()) {
            btnBle.setSelected(true);
        } else {
            btnBle.setSelected(false);
        }
    }

    // 更新运营数据
    protected void updateRuntimeInfo() {
        final DeviceConfig config = getDeviceConfig();
        // Remaining seconds shown as mm:ss: 125 gives 02:05, 45 gives 00:45, and 0 or less gives
        // 00:00. Minutes are not capped, so 6000 s shows 100:00.
        final int count = config.getInvertedTime();
        final String ms;

        if (count <= 0) {
            ms = "00:00";
        } else {
            if (count < 60) {
                ms = String.format(Locale.ENGLISH, "00:%02d", count);
            } else {
                ms = String.format(Locale.ENGLISH, "%02d:%02d", count / 60, count % 60);
            }
        }

        // 运行计时
        tvwClock.setText(ms);

        // 频率/强度/剩余
        if (titleTapCount == 0) {
            // Once titleTapCount is 0 this line is rebuilt on every call, so it keeps pace with
            // the clock.
            tvwRuntime.setText(new StringBuilder("频率：").append(config.getModeCode()).append("   ").append("强度：").append(config.getStrengthText()).append("   ").append("剩余：").append(config.getSurplus()));
        }
    }

    // 更新强度参数
    protected void updateStrength() {
        // Channel 0 represents all ten channels on screen; the byte goes straight to the ring and
        // the label.
        final byte nLevel = getDeviceConfig().getStrength(0);
        pbrStrength.setProgress(nLevel);
        tvwStrength.setText(String.valueOf(nLevel));
    }

    // 更新模式参数
    protected void updateModeParams() {
        // Indices 0 to 3 choose body image and mode name; any other index leaves the previous ones
        // in place.
        switch (DeviceModeManager.getCurrentIndex()) {
            case 0:
                imgBody.setImageResource(R.drawable.k22_body_a);
                tvwMode.setText(R.string.k22_mode_a);
                break;
            case 1:
                imgBody.setImageResource(R.drawable.k22_body_b);
                tvwMode.setText(R.string.k22_mode_b);
                break;
            case 2:
                imgBody.setImageResource(R.drawable.k22_body_c);
                tvwMode.setText(R.string.k22_mode_c);
                break;
            case 3:
                imgBody.setImageResource(R.drawable.k22_body_d);
                tvwMode.setText(R.string.k22_mode_d);
                break;
        }

        final DeviceMode mode = DeviceModeManager.getCurrentMode();
        final int unitCount = mode.unitSize();
        // True when the mode has a unit at index 3.
        final boolean extendUnit = mode.getUnit(3) != null;
        final ModeValueView[] valueViews = new ModeValueView[]{mvwValue1, mvwValue2, mvwValue3, mvwValue4};
        int activePulseIndex = -1;
        int j = 0;
        for (int i = 0; i < valueViews.length; i++) {
            final ModeValueView valueView = valueViews[i];
            // Slot 1 is hidden for two-unit modes and for three-unit modes that have unit 3; e.g.
            // with two units they land in slots 0 and 2, and slot 3 is hidden because j has run
            // out.
            if ((unitCount == 2 || (unitCount == 3 && extendUnit)) && i == 1) {
                valueView.setVisibility(View.GONE);
                continue;
            }

            // j walks the mode's units apart from i walking the four views, since a hidden slot or
            // a skipped unit 4 advances one and not the other.
            if (j < unitCount) {
                int idx = j++;
                TrainingUnit unit = mode.unitAt(idx);
                // 单元 4 不单独显示，改用下一个单元
                if (unit.getIndex() == 4) {
                    // When unit 4 is the last unit there is nothing to put in its place and the
                    // view is hidden; otherwise the next unit fills this slot and j skips past it.
                    if (idx + 1 >= unitCount) {
                        valueView.setVisibility(View.GONE);
                        continue;
                    }

                    unit = mode.unitAt(idx + 1);
                    j++;
                }

                // The unit index is kept as the tag, and each listener reads it back to find the
                // unit to change.
                valueView.setTag(unit.getIndex());
                // Offsets range 0 to 10 in whole steps and are written straight into the current
                // mode's unit, looked up again from DeviceModeManager when the value changes.
                valueView.setLabel(unit.getName()).setMinValue(0.0f).setMaxValue(10.0f).setStep(1.0f).setValue(unit.getOffset()).setOnValueChangeListener(new ModeValueView.ValueChangeListener() {
                    @Override public void onValueChanged(ModeValueView view, float value) {
                        final int unitType = (int)view.getTag();
                        final int offset = (int)value;
                        DeviceModeManager.getCurrentMode().getUnit(unitType).setOffset(offset);

                        // 同步设置单元 4
                        if (unitType == 3) {
                            DeviceModeManager.getCurrentMode().getUnit(4).setOffset(offset);
                        }
                    }
                });

                // If several shown units are active, the last one in slot order drives the pulse
                // and pause editors below.
                if (unit.isActive()) {
                    activePulseIndex = unit.getIndex();
                }
                valueView.setVisibility(View.VISIBLE);
            } else {
                valueView.setVisibility(View.GONE);
            }
        }

        if (activePulseIndex >= 0) { // 有一个脉冲有效
            TrainingUnit unit = mode.getUnit(activePulseIndex);

            mvwValue5.setTag(unit.getIndex());
            // Peak level is stored in tenths: a stored 25 shows as 2.5, choosing 2.5 stores 25,
            // and the 1.0 to 30.0 range maps to 10 to 300.
            mvwValue5.setLabelRes(getPartLabelRes(unit.getIndex(), true)).setMinValue(1.0f).setMaxValue(30.0f).setStep(0.5f).setDecimals(1).setValue(unit.getPeakLevel() / 10.0f).setOnValueChangeListener(new ModeValueView.ValueChangeListener() {
                @Override public void onValueChanged(ModeValueView view, float value) {
                    final int unitType = (int)view.getTag();
                    final TrainingUnit unit = DeviceModeManager.getCurrentMode().getUnit(unitType);
                    final int peakLevel = (int)(value * 10.0f);
                    unit.setPeakLevel(peakLevel);

                    // 同步设置单元 4
                    if (unitType == 3) {
                        DeviceModeManager.getCurrentMode().getUnit(4).setPeakLevel(peakLevel);
                    }
                }
            });

            mvwValue6.setTag(unit.getIndex());
            // Base level uses the same tenths scale over 0.0 to 5.0, i.e. 0 to 50 stored.
            mvwValue6.setLabelRes(getPartLabelRes(unit.getIndex(), false)).setMinValue(0.0f).setMaxValue(5.0f).setStep(0.5f).setDecimals(1).setValue(unit.getBaseLevel() / 10.0f).setOnValueChangeListener(new ModeValueView.ValueChangeListener() {
                @Override public void onValueChanged(ModeValueView view, float value) {
                    final int unitIndex = (int)view.getTag();
                    final TrainingUnit unit = DeviceModeManager.getCurrentMode().getUnit(unitIndex);
                    final int baseLevel = (int)(value * 10.0f);
                    unit.setBaseLevel(baseLevel);

                    // 同步设置单元 4
                    if (unitIndex == 3) {
                        DeviceModeManager.getCurrentMode().getUnit(4).setBaseLevel(baseLevel);
                    }
                }
            });

            layParam3.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE instead of GONE keeps the area's space in the layout when no shown unit is
            // active.
            layParam3.setVisibility(View.INVISIBLE);
        }
    }

    // 更新设备状态
    protected void updateDeviceStatus() {
        final DeviceConfig drive = getDeviceConfig();
        if (drive == null) {
            return;
        }

        int icon = R.drawable.app_ic_battery_0;
        // Levels 1 to 3 pick their icon; 0 and any other value keep the empty-battery icon.
        switch (drive.getBatteryLevel()) {
            case 1:
                icon = R.drawable.app_ic_battery_1;
                break;
            case 2:
                icon = R.drawable.app_ic_battery_2;
                break;
            case 3:
                icon = R.drawable.app_ic_battery_3;
                break;
        }

        // The battery icon shows only while connected.
        imgBattery.setVisibility(drive.isConnected() ? View.VISIBLE : View.GONE);
        imgBattery.setImageResource(icon);

        // 系统版本
        if (TextUtils.isEmpty(version) || !version.equals(drive.getVersion())) {
            version = drive.getVersion();
            if (TextUtils.isEmpty(version) == false) {
                new PreferenceStore(this).setHwVersion(version);
            }
        }

        // 刷新按钮
        refreshButtons();

        // 根据权限进行锁定
        if (drive.getLevel() == 2) {
            // This runs after refreshButtons, so at level 2 it deactivates the config and
            // overrides the start button it just enabled.
            drive.setActive(false);
            btnActive.setEnabled(false);
        }

        // 测试使用
        if (MeridaApplication.isTestBuild) {
            // Test builds show the device name for levels above 1; other builds show only the lock
            // icon at level 2.
            tvwId.setText(drive.getDeviceName());
            tvwId.setVisibility(drive.getLevel() > 1 ? View.VISIBLE : View.GONE);
        } else {
            imgLock.setVisibility(drive.getLevel() == 2 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgTitle:
                // Stops at 0, so later taps change nothing and the runtime line stays visible.
                if (titleTapCount > 0) {
                    titleTapCount--;
                    if (titleTapCount == 0) {
                        tvwRuntime.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case R.id.btnInc:
                increaseStrength();
                break;
            case R.id.btnDec:
                decreaseStrength();
                break;
            case R.id.btnActive:
                toggleActive();
                break;
            case R.id.tvwId:
                showLockDialog();
                break;
            case R.id.btnBack:
                openModeActivity();
                break;
            case R.id.btnBle:
                openScanActivity();
                break;
        }
    }

    // 处理子界面返回结果
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 from the mode picker applies a choice; other codes leave mode and
        // parameters as they were.
        if (resultCode == 1 && requestCode == K22ModeActivity.REQUEST_MODE) {
            final int modeIndex = data.getIntExtra("modeIndex", DeviceModeManager.getCurrentIndex());
            // Parameters are cleared when the picker flags modeChange or returns another index.
            // resetParameters works on the mode still current, so the offsets cleared belong to
            // the old mode.
            if (data.getBooleanExtra("modeChange", false) || modeIndex != DeviceModeManager.getCurrentIndex()) {
                resetParameters();
            }
            // changeMode returns early for an unchanged index, so picking the same mode without
            // modeChange has no effect.
            changeMode(modeIndex);
        }

        if (requestCode == 1002) {
            // Runs on any result code from the scan screen, rebinding the BLE listener and
            // redrawing the Bluetooth button.
            getService().bindBleListener();
            refreshBleStatus();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // 服务单元
    protected FitnessService getService() {
        // Every access calls FitnessService.getInstance() again instead of keeping it in a field.
        return FitnessService.getInstance();
    }

    // 设备单元
    protected DeviceConfig getDeviceConfig() {
        // All config access in this activity goes through here, so it acts on whatever config the
        // service returns at that moment.
        return getService().getK22Config();
    }

    // 是否开始运行
    public boolean isRunning() {
        return getDeviceConfig().isActive();
    }

    // 培训数据更新
    protected void onTrainingChanged() {
        // Used right after a start or stop request so the clock and buttons update without waiting
        // for the timer.
        updateRuntimeInfo();
        refreshButtons();
    }

    // 设置设备模式
    private void changeMode(int index) {
        // Same-index calls return early, so the sequencer and views are rebuilt only on a real
        // change.
        if (index != DeviceModeManager.getCurrentIndex()) {
            // 设置当前模式
            DeviceModeManager.setCurrentIndex(index);

            // 数据更新
            final DeviceConfig config = getDeviceConfig();
            // A new PulseSequencer is built from the newly current mode, as in initViews.
            config.setMode(new PulseSequencer(DeviceModeManager.getCurrentMode()));
            updateModeParams();
            updateStrength();
            updateRuntimeInfo();
        }
    }

    // 重置强度与参数偏移量
    private void resetParameters() {
        final DeviceConfig config = getDeviceConfig();
        // All ten channels return to 0, so the next start raises them to 1 through setActive.
        for (int i = 0; i < 10; ++i) {
            config.setStrength(i, (byte)(0));
        }

        final DeviceMode mode = DeviceModeManager.getCurrentMode();

        // Unit offsets 0 to 4 are cleared; Part 4's editor sets units 3 and 4 together.
        for (int i = 0; i < 5; ++i) {
            final TrainingUnit unit = mode.getUnit(i);
            // Units the mode lacks are skipped, since not every mode has five.
            if (unit != null) {
                unit.setOffset(0);
            }
        }

        updateStrength();
    }

    /**
     * Each callback only forwards to a protected handle method, which can be overridden. It is
     * registered in initViews and removed in onDestroy.
     */
    private FitnessService.ServiceListener serviceListener = new FitnessService.ServiceListener() {
        @Override
        public void onDeviceActiveChanged(boolean active) {
            K22MainActivity.this.handleDeviceActiveChanged(active);
        }

        @Override
        public void onDeviceKeyPressed(int strengthAdd, int strengthSub) {
            K22MainActivity.this.handleDeviceKeyPressed(strengthAdd, strengthSub);
        }

        @Override
        public void onBleStatusChanged(String info, boolean connected) {
            K22MainActivity.this.handleBleStatusChanged(info, connected);
        }

        @Override
        public void onDeviceStatusChanged(boolean connected, int batteryLevel) {
            K22MainActivity.this.handleDeviceStatusChanged(connected, batteryLevel);
        }

        @Override
        public void onDeviceActionChanged(int action) {
            K22MainActivity.this.handleDeviceActionChanged(action);
        }
    };

    // 蓝牙状态更新
    protected void handleBleStatusChanged(String info, boolean connected) {
        // 刷新蓝牙状态
        refreshBleStatus();

        // 显示信息通知
        if (!connected && info != null) {
            // A toast appears only when a disconnect carries non-null info, and it shows the fixed
            // not-found message, not the info text.
            MessageUtils.showToastRes(this, R.string.toast_scan_not_found);
        }
    }

    // 设备运行状态更新
    protected void handleDeviceActiveChanged(boolean active) {
        // 开始-停止 按钮
        refreshButtons();

        // 停止后暂时禁用开始按钮
        if (!active) {
            // After a stop, start is disabled and, if still connected and not at level 2,
            // re-enabled 2 seconds later by a Handler on the calling thread's looper.
            btnActive.setEnabled(false);
            if (getDeviceConfig().isConnected() && getDeviceConfig().getLevel() != 2) {
                // 延时恢复开始按钮
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnActive.setEnabled(true);
                    }
                }, 2000);
            }
        }

        // 屏幕唤醒
        if (active) {
            // Running holds a partial wake lock and keeps the screen on; stopping releases both.
            acquireWakeLock();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            releaseWakeLock();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // 设备按键更新
    protected void handleDeviceKeyPressed(int strengthAdd, int strengthSub) {
        // Both amounts are ignored; the display is reread from channel 0 of the config.
        updateStrength();
    }

    // 设备动作更新
    protected void handleDeviceActionChanged(int action) {
        // The action code is not used; only the clock and runtime line are redrawn.
        updateRuntimeInfo();
    }

    // 设备状态值更新
    protected void handleDeviceStatusChanged(boolean connected, int batteryLevel) {
        // Both arguments are ignored; updateDeviceStatus reads connection and battery from the
        // config again.
        updateDeviceStatus();
    }
}
