/*
 * Main control screen for a training device with five body units: it shows and edits per-unit
 * strength, session start and stop, remaining time, battery, lock state and per-mode pulse timing.
 * User actions go through onClick and the StrengthView listeners into the DeviceConfig taken from
 * the FitnessService singleton. Device events come back through serviceListener into the protected
 * on* hooks, which call the refresh* methods to redraw. A 250 ms timer repaints the clock while a
 * session runs. Mode choice comes back from K23CModeActivity in onActivityResult. Pulse and pause
 * times are edited in a dialog that goes through the shared ModeValues holder.
 */
package com.talronex.k23c.ui.activity;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.config.PreferenceStore;
import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.common.ui.activity.LoginActivity;
import com.talronex.common.utils.ByteUtils;
import com.talronex.common.utils.MessageUtils;
import com.talronex.emsmaster.R;
import com.talronex.k23c.config.K23ModeManager;
import com.talronex.k23c.fitness.service.DeviceConfig;
import com.talronex.k23c.fitness.service.DeviceMode;
import com.talronex.k23c.fitness.service.DeviceUnit;
import com.talronex.k23c.fitness.service.FitnessService;
import com.talronex.k23c.fitness.service.PulseParam;
import com.talronex.k23c.fitness.service.TrainingSession;
import com.talronex.k23c.ui.widget.BodyBackView;
import com.talronex.k23c.ui.widget.BodyFrontView;
import com.talronex.k23c.ui.widget.CountdownView;
import com.talronex.k23c.ui.widget.ModeValueView;
import com.talronex.k23c.ui.widget.StrengthView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

import app.config.Defaults;

import java.io.Serializable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class K23CMainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Daemon timer built by startTimer and cancelled in stopTimer; null means no timer is running,
     * which lets startTimer skip creating a second one.
     */
    private Timer refreshTimer;
    /**
     * The five unit views in the fixed order abdomen, front thing, waist, hip, back thing; each
     * array index is also the unit index passed to DeviceConfig, getBodyPartName and
     * updateBodyView.
     */
    private StrengthView[] strengthViews; // 强度指示视图
    /**
     * Last hardware version seen; loaded from PreferenceStore in onCreate and written back by
     * refreshBattery whenever the device reports a different, non-empty value.
     */
    private String version; // 硬件版本
    /**
     * Counts down once per title tap and stops at zero; at zero tvwRuntime is shown and
     * refreshTimeDisplay starts filling it in.
     */
    private int runtimeCountdown=20; // 点击20次之后显示频率、脉宽与强度信息
    /**
     * Single working copy shared by the mode parameter dialog, loadModeValues, bindParamViews and
     * applyModeParams; index is the mode being edited or viewed.
     */
    private ModeValues modeValues;
    /**
     * Raised only while a bulk change to all strength views runs (reset, increment all, decrement
     * all) and lowered right after it.
     */
    private boolean suppressStrengthEvents = false;
    /**
     * Held only while a session is active; acquired in onActiveChanged(true) and released in
     * onActiveChanged(false).
     */
    private PowerManager.WakeLock wakeLock = null;

    @BindView(R.id.bdyBack)
    BodyBackView bdyBack;
    @BindView(R.id.bdyFront)
    BodyFrontView bdyFront;
    @BindView(R.id.btnActive)
    Button btnActive;
    @BindView(R.id.btnBack)
    ImageButton btnBack;
    @BindView(R.id.btnBle)
    ImageButton btnBle;
    @BindView(R.id.btnModeSetup)
    RepeatClickImageButton btnModeSetup;
    @BindView(R.id.btnReset)
    Button btnReset;
    @BindView(R.id.btnTimeDec)
    RepeatClickImageButton btnTimeDec;
    @BindView(R.id.btnTimeInc)
    RepeatClickImageButton btnTimeInc;
    @BindView(R.id.cvwCountdown)
    CountdownView cvwCountdown;
    @BindView(R.id.imgBattery)
    ImageView imgBattery;
    @BindView(R.id.imgLock)
    ImageView imgLock;
    @BindView(R.id.imgTitle)
    ImageView imgTitle;
    @BindView(R.id.svwAbdomen)
    StrengthView svwAbdomen;
    @BindView(R.id.svwAll)
    StrengthView svwAll;
    @BindView(R.id.svwBackThing)
    StrengthView svwBackThing;
    @BindView(R.id.svwFrontThing)
    StrengthView svwFrontThing;
    @BindView(R.id.svwHip)
    StrengthView svwHip;
    @BindView(R.id.svwWaist)
    StrengthView svwWaist;
    @BindView(R.id.tvwClock)
    TextView tvwClock;
    @BindView(R.id.tvwId)
    TextView tvwId;
    @BindView(R.id.tvwMode)
    TextView tvwMode;
    @BindView(R.id.tvwModeSetup)
    TextView tvwModeSetup;
    @BindView(R.id.tvwRuntime)
    TextView tvwRuntime;

    /**
     * Holds one mode's editable pulse settings: pulseTime and pauseTime are the values being
     * edited, maxPulseTime and maxPauseTime cap the dialog's value views, paramIndex picks the
     * PulseParam to write, and isChanged records whether either value was moved.
     */
    public static class ModeValues implements Serializable {
        boolean isChanged=false;
        int index;
        int paramIndex;
        int pulseTime;//脉冲时间
        int pauseTime;//暂停时间
        int maxPulseTime;
        int maxPauseTime;
        String name;
    }
    // 模式参数对话框控件持有者
    class ModeParamHolder {
        ModeValueView pulseTimeView;
        ModeValueView pauseTimeView;
        TextView label;
        Button mode2Button;
        Button mode5Button;
        Button okButton;
        Button cancelButton;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_k23c_main);
        ButterKnife.bind(this);

        // modeValues must exist before any click handler or dialog can read it, so it is filled
        // from the current mode index first.
        modeValues =new ModeValues();
        modeValues.index= K23ModeManager.getCurrentIndex();

        initKeepAwakeAndTimer(); // 保持屏幕常亮与启动定时刷新
        if (isFinishing()) return;
        initViews();// 初始化控件与监听
        PreferenceStore pref = new PreferenceStore(this);
        version = pref.getHwVersion();
        btnBack.performClick();
    }

    @Override
    protected void onDestroy() {
        stopTimer();
        getFitnessService().stop();
        getFitnessService().removeServiceListener(serviceListener);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) // 禁用默认返回事件
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The config is looked up from the singleton on every call and never cached here, so each
     * refresh reads the service's current state.
     */
    protected FitnessService getFitnessService() {
        return FitnessService.getInstance();
    }

    protected DeviceConfig getDeviceConfig() {
        return getFitnessService().getK23Config();
    }

    public boolean isSessionActive() {
        return getDeviceConfig().isActive();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode==1) {
            if(requestCode==K23CModeActivity.REQUEST_CODE_MODE) {
                int index=data.getIntExtra("modeIndex", K23ModeManager.getCurrentIndex());
                if(data.getBooleanExtra("modeChange", false) || index != K23ModeManager.getCurrentIndex()) {
                    resetStrengthViews();
                }
                switchMode(index);
                modeValues.index = index;
            }
        }
        if(requestCode==1002) {
            getFitnessService().attachBleListener();
            refreshBleState();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnActive: toggleSession(); break;
            case R.id.btnBack: openModeSettings(); break;
            case R.id.btnBle: openBleScan(); break;
            case R.id.btnModeSetup:
            case R.id.tvwModeSetup: {
                // Parameter editing is skipped when mode index 2 is current; for any other mode
                // the values are reloaded from the mode before the dialog opens, so stale edits
                // from a cancelled dialog are dropped.
                if(modeValues.index!=2) {
                    loadModeValues();
                    showModeParamDialog();
                }
                break;
            }
            case R.id.btnReset: {
                suppressStrengthEvents = true;
                resetStrengthViews();
                suppressStrengthEvents = false;
                break;
            }
            case R.id.btnTimeDec: decreaseTrainTime(); break;
            case R.id.btnTimeInc: increaseTrainTime(); break;
            case R.id.imgTitle: {
                // Example: starting at 20, the 20th tap takes the count to 0 and reveals
                // tvwRuntime. Later taps do nothing because the count stays at 0.
                if(runtimeCountdown>0) {
                    runtimeCountdown--;
                    if(runtimeCountdown==0)
                        tvwRuntime.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.tvwId: showLockDialog(); break;
        }
    }

    /**
     * Called from serviceListener when the device reports an active-state change. It updates the
     * start/stop button and ties the wake lock and keep-screen-on flag to the session state.
     */
    protected void onActiveChanged(boolean isActive) {
        refreshActiveButton();
        // After a stop, the start button stays disabled for 2000 ms if the device is still
        // connected and not locked (level 2). This keeps an immediate restart from racing the stop.
        if(!isActive) {
            btnActive.setEnabled(false);
            DeviceConfig config = getDeviceConfig();
            // Intensity 2 is the value this screen treats as locked: the lock icon shows and the
            // lock dialog offers unlocking.
            if(config.isConnected() && config.getIntensity() != 2) {
                Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnActive.setEnabled(true);
                    }
                }, 2000);
            }
        }
        if(isActive) {
            acquireWakeLock();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮状态
        } else {
            releaseWakeLock();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 取消屏幕常亮状态
        }
    }

    /**
     * Called when a unit view is toggled. It writes the new switch state to the device config and
     * shows or hides the matching body region.
     */
    protected void onSwitchChanged(int unit, boolean isActive) {
        DeviceConfig config = getDeviceConfig();
        config.setSwitch(unit, isActive);
        updateBodyView(unit, isActive);
    }

    /**
     * The strength is narrowed to a byte for the config. A value outside -128..127 would wrap, so
     * strengths are expected to stay within the view's maximum.
     */
    protected void onStrengthChanged(int unit, int strength) {
        DeviceConfig config = getDeviceConfig();
        config.setStrength(unit, (byte)strength);
    }

    protected void onDeviceStatusChanged(boolean connected, int battery) {
        refreshBattery();
    }

    protected void onDeviceStrengthChanged() {
        refreshStrengths();
    }

    protected void onDeviceActionChanged(int action) {
        refreshTimeDisplay();
    }

    /**
     * The add and dec counts are ignored; a key press on the device only triggers a redraw of all
     * strengths from the config.
     */
    protected void onDeviceKeyPressed(int add, int dec) {
        refreshStrengths();
    }

    protected void onBleStatusChanged(String name, boolean isConnected) {
        refreshBleState();
        if(!isConnected) {
            MessageUtils.showShortToastRes(this, R.string.toast_ble_disconnect);
        }
    }

    @SuppressLint("InflateParams")
    private void showModeParamDialog() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_k23c_mode_param, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();
        ModeParamHolder holder = (ModeParamHolder) layout.getTag();
        if (holder == null) {
            holder = new ModeParamHolder();
            holder.pulseTimeView = layout.findViewById(R.id.mvwPulseTime); // 脉冲时间
            holder.pauseTimeView = layout.findViewById(R.id.mvwPauseTime); // 暂停时间
            holder.label = layout.findViewById(R.id.tvwModeLabel); // 模式名称
            holder.mode2Button = layout.findViewById(R.id.btnMode2);
            holder.mode5Button = layout.findViewById(R.id.btnMode5);
            holder.okButton = layout.findViewById(R.id.btnOK);
            holder.cancelButton = layout.findViewById(R.id.btnCancel);
            layout.setTag(holder);
        }
        final ModeParamHolder finalHolder = holder;

        RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) finalHolder.pulseTimeView.getLayoutParams();
        finalHolder.label.setText(modeValues.name); // 模式名称
        ((View)finalHolder.mode2Button.getParent()).setVisibility(View.GONE);
        // The layout params object is changed in place before the dialog is shown, so the new top
        // margin takes effect on the first layout pass.
        layoutParams.topMargin=getResources().getDimensionPixelSize(R.dimen.k23c_param_value_marginTop);

        // Each button's tag is the mode index it selects (1 or 4). On click the tag is copied into
        // modeValues.index and the values are reloaded from that mode.
        finalHolder.mode2Button.setTag(1);
        finalHolder.mode5Button.setTag(4);
        if (modeValues.index == 1)
            finalHolder.mode2Button.setSelected(true);
        if (modeValues.index == 4)
            finalHolder.mode5Button.setSelected(true);


        finalHolder.mode2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the already selected button does nothing. Otherwise it becomes
                // selected, the other button is cleared, and the value views are rebound to the
                // newly chosen mode's parameters.
                if (!view.isSelected()) {
                    view.setSelected(true);
                    ModeParamHolder holder = (ModeParamHolder) layout.getTag();
                    holder.mode5Button.setSelected(false);
                    modeValues.index = (int)view.getTag();
                    loadModeValues();
                    bindParamViews(holder);
                }
            }
        });
        finalHolder.mode5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!view.isSelected()) {
                    view.setSelected(true);
                    ModeParamHolder holder=(ModeParamHolder)layout.getTag();
                    holder.mode2Button.setSelected(false);
                    modeValues.index =(int)view.getTag();
                    loadModeValues();
                    bindParamViews(holder);
                }
            }
        });
        finalHolder.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are written to the mode only if a value view reported a change.
                // applyModeParams always returns false, so the flag is cleared after writing.
                if(modeValues.isChanged) {
                    modeValues.isChanged = applyModeParams();
                }
                dialog.dismiss();
            }
        });
        finalHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel writes nothing back to the mode; the edited numbers stay in modeValues
                // until loadModeValues overwrites them the next time the dialog opens.
                modeValues.isChanged=false;
                dialog.dismiss();
            }
        });
        // 绑定脉冲参数集合
        bindParamViews(finalHolder);
        dialog.show();
    }

    @SuppressLint("InflateParams")
    private void showLockDialog() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_lock, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();
        final EditText text=layout.findViewById(R.id.edtKey);
        LinearLayout keyLayout=layout.findViewById(R.id.layKey);
        Button lockButton=layout.findViewById(R.id.btnLock);
        Button unlockButton=layout.findViewById(R.id.btnUnlock);
        DeviceConfig config=this.getDeviceConfig();
        if(config.getIntensity()==2) {
            keyLayout.setVisibility(View.VISIBLE);
            unlockButton.setVisibility(View.VISIBLE);
            lockButton.setVisibility(View.GONE);
        }
        else {
            keyLayout.setVisibility(View.GONE);
            unlockButton.setVisibility(View.GONE);
            lockButton.setVisibility(View.VISIBLE);
        }
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int ret=MessageUtils.showQuestionDialog(K23CMainActivity.this,"确定要加密？","提示");
                // showQuestionDialog returning 1 is taken as the user's confirmation; any other
                // value skips sending but still closes the dialog.
                if(ret==1) {
                    getDeviceConfig().sendPing();
                }
                dialog.dismiss();
            }
        });
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int ret = MessageUtils.showQuestionDialog(K23CMainActivity.this, "确定要解锁？", "提示");
                if (ret == 1) {
                    try {
                        byte[] inputData=ByteUtils.hexToBytes(text.getText().toString());
                        // The key must decode to exactly 6 bytes, for example 12 hex digits.
                        // Anything shorter, longer or undecodable gets a format toast, and an
                        // exception while parsing or sending gets the error toast.
                        if (inputData!= null && inputData.length == 6) {
                            getDeviceConfig().sendRaw(inputData);
                        } else {
                            MessageUtils.showToast(K23CMainActivity.this, "解锁数据格式不正确！");
                        }
                    } catch (Exception e) {
                        MessageUtils.showToast(K23CMainActivity.this, "解锁异常！");
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();

        // The width is applied after show(), once the dialog window has been set up; the height
        // follows its content.
        if(dialog.getWindow()!=null) {
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            attributes.width = getResources().getDimensionPixelSize(R.dimen.k22_lock_dialog_width);
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(attributes);
        }

    }

    /**
     * Redraws every part of the screen from current service and config state; used once at the end
     * of initViews after the listener is registered.
     */
    protected void refreshAll() {
        refreshBleState();
        refreshActiveButton();
        refreshTimeDisplay();
        refreshStrengths();
        refreshBattery();
        refreshMode();
    }

    protected void refreshBleState() {
        if(getFitnessService().isConnected()) {
            btnBle.setSelected(true);
        } else {
            btnBle.setSelected(false);
        }
    }

    /**
     * While stopped, start is enabled only when the device is connected. While active, stop is
     * always enabled so a running session can be ended.
     */
    protected void refreshActiveButton() {
        DeviceConfig config = getDeviceConfig();
        if(config == null) {
            return;
        }
        boolean active = config.isActive();
        if(active) {
            btnActive.setText(R.string.k23c_stop);
            btnActive.setBackgroundResource(R.drawable.k23c_btn_stop_selector);
            btnActive.setEnabled(true);
        } else {
            btnActive.setText(R.string.k23c_start);
            btnActive.setBackgroundResource(R.drawable.k23c_btn_start_selector);
            btnActive.setEnabled(config.isConnected());
        }
        btnActive.setSelected(active);
    }

    protected void refreshTimeDisplay() {
        // remain is treated as seconds. Examples: 125 gives 2 minutes and 5 seconds, shown as
        // "02:05"; 45 gives "00:45"; 0 or any negative value gives "00:00". Locale.ENGLISH keeps
        // the digits ASCII whatever the device locale.
        DeviceConfig config = getDeviceConfig();
        int remain = config.getInvertedTime();
        String time;
        if(remain <= 0) {
            time = "00:00";
        } else if(remain < 60) {
            time = String.format(Locale.ENGLISH, "00:%02d", remain);
        } else {
            int mins = remain / 60;
            int secs = remain % 60;
            time = String.format(Locale.ENGLISH,"%02d:%02d", mins, secs);
        }
        tvwClock.setText(time);
        // The countdown widget shows only during a session, fed with the device's current action
        // and surplus. It is made INVISIBLE rather than GONE, so the layout keeps its space.
        if(isSessionActive()) {
            cvwCountdown.display(config.getAction(), config.getSurplus());
            cvwCountdown.setVisibility(View.VISIBLE);
        } else {
            cvwCountdown.setVisibility(View.INVISIBLE);
        }
        if(runtimeCountdown==0) {
            tvwRuntime.setText("频率："+config.getModeCode()+"   脉宽："+config.getUnitValue(0)+"   强度："+config.describeStrengths());
        }
    }

    /**
     * Pushes each unit's strength and switch state from the config into its view and the body
     * figure. It stops early if there is no config yet.
     */
    protected void refreshStrengths() {
        DeviceConfig config = getDeviceConfig();
        if(config == null) {
            return;
        }
        for(int i = 0; i < strengthViews.length; i++) {
            strengthViews[i].setStrength(config.getStrength(i)).setActive(config.getSwitch(i));
            updateBodyView(i, config.getSwitch(i));
        }
    }

    protected void refreshMode() {
        // For every unit index the mode does not define, the view is disabled and switched off.
        // The resulting on/off state is then written back to the config, so the config matches
        // what the mode allows.
        DeviceMode mode = K23ModeManager.getCurrentMode();
        if(mode != null) {
            tvwMode.setText(mode.getName());
            for(int i = 0; i < strengthViews.length; i++) {
                DeviceUnit unit = mode.getUnit(i);
                strengthViews[i].setEnabled(unit != null);
                strengthViews[i].setActive(unit != null && unit.isEnabled());
                getDeviceConfig().setSwitch(i, strengthViews[i].isActive());
            }
            // The time buttons are hidden with INVISIBLE, not GONE, for modes whose training time
            // cannot be set, so the layout does not shift.
            btnTimeInc.setVisibility(mode.isTrainTimeSettable()? View.VISIBLE : View.INVISIBLE);
            btnTimeDec.setVisibility(mode.isTrainTimeSettable()? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void refreshBattery() {
        DeviceConfig config = getDeviceConfig();
        if(config == null) {
            return;
        }
        int image = 0;
        int power = config.getBatteryLevel();
        // Levels 0, 1 and 2 get their own icon; any other value, including negatives and values
        // above 3, falls to the level 3 icon.
        switch(power) {
            case 0: image = R.drawable.app_ic_battery_black_0; break;
            case 1: image = R.drawable.app_ic_battery_black_1; break;
            case 2: image = R.drawable.app_ic_battery_black_2; break;
            default: image = R.drawable.app_ic_battery_black_3; break;
        }
        imgBattery.setVisibility(config.isConnected()? View.VISIBLE : View.GONE);
        imgBattery.setImageResource(image);

        // The version is stored again only when the device reports a non-empty value that differs
        // from the one held here, so repeated status events do not rewrite the preference.
        if(TextUtils.isEmpty(version) || !version.equals(config.getVersion())) {
            version = config.getVersion();
            if(!TextUtils.isEmpty(version)) {
                PreferenceStore pref = new PreferenceStore(this);
                pref.setHwVersion(version);
            }
        }
        refreshActiveButton();
        // At intensity 2 the session is forced inactive and start is disabled. This runs after
        // refreshActiveButton so it overrides the enabled state that method just set.
        if(config.getIntensity() == 2) {
            config.setActive(false);
            btnActive.setEnabled(false);
        }
        // Test builds show the device name on tvwId for any intensity above 1, which is also the
        // tap target for the lock dialog. Other builds only show the lock icon at intensity 2, and
        // tvwId stays hidden from initViews.
        if(MeridaApplication.isTestBuild) {
            tvwId.setText(config.getName());
            tvwId.setVisibility(config.getIntensity()> 1? View.VISIBLE : View.GONE);
        } else {
            imgLock.setVisibility(config.getIntensity()== 2? View.VISIBLE : View.GONE);
        }
    }

    private void initKeepAwakeAndTimer() {
        // If reading the device config throws, the user is sent to login and this screen finishes
        // without starting the timer.
        try {
            if(getDeviceConfig().isActive()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
            }
        } catch (Exception e) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        startTimer();
    }

    /**
     * Wires all click targets, hands the device config a new TrainingSession for the current mode,
     * and sets up the five unit views plus the all-units control. It then registers
     * serviceListener and does a full refresh.
     */
    private void initViews() {
        imgTitle.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        tvwId.setOnClickListener(this);
        tvwId.setVisibility(View.GONE);
        imgLock.setVisibility(View.GONE);
        btnTimeInc.setOnClickListener(this);
        btnTimeDec.setOnClickListener(this);
        btnBle.setOnClickListener(this);
        btnActive.setOnClickListener(this);
        btnModeSetup.setOnClickListener(this);
        tvwModeSetup.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        getDeviceConfig().setMode(new TrainingSession(K23ModeManager.getCurrentMode()));

        strengthViews = new StrengthView[] {
                svwAbdomen, svwFrontThing, svwWaist, svwHip, svwBackThing };
        for(int i = 0; i < strengthViews.length; i++) {
            StrengthView view = strengthViews[i];
            String name = getBodyPartName(i);
            // Each unit starts at strength 0 with the shared maximum from Defaults. The listener
            // routes toggles and committed strength changes to this activity's hooks by the view's
            // own index.
            view.setIndex(i).setUnitName(name).setMaxStrength(Defaults.defaultSize).setStrength(0).setStrengthListener(new StrengthView.StrengthListener() {
                @Override
                public void onActivated(StrengthView view) {
                    onSwitchChanged(view.getIndex(), view.isActive());
                }
                @Override
                public void onStrengthChanged(StrengthView view, int strength) {
                    K23CMainActivity.this.onStrengthChanged(view.getIndex(), strength);
                }
                @Override
                public boolean onStrengthChanging(StrengthView view, int oldValue, int newValue) {
                    // Lowering or keeping a strength is always allowed; raising it is allowed only
                    // during a session. Example: old 3, new 4 with no session running is rejected;
                    // old 4, new 3 is accepted.
                    return newValue <= oldValue || isSessionActive();
                }
                @Override
                public void onIncremented(StrengthView view) {
                }
                @Override
                public void onDecremented(StrengthView view) {
                }
            });
        }
        // svwAll is a control only: it refuses strength edits, undoes any activation and snaps its
        // strength back to 0. Its increment and decrement steps are forwarded to all five unit
        // views.
        svwAll.setActive(false);
        svwAll.setIndex(0).setUnitName(getResources().getString(R.string.all)).setMaxStrength(Defaults.defaultSize).
                setStrength(0).hideStrengthText().setStrengthListener(new StrengthView.StrengthListener() {
            @Override
            public boolean onStrengthChanging(StrengthView view, int oldValue, int newValue) {
                return false;
            }

            @Override
            public void onActivated(StrengthView view) {
                view.setActive(false);
            }

            @Override
            public void onStrengthChanged(StrengthView view, int strength) {
                view.setStrength(0);
            }

            @Override
            public void onIncremented(StrengthView view) {
                suppressStrengthEvents = true;
                incrementAllStrengths();
                suppressStrengthEvents = false;
            }

            @Override
            public void onDecremented(StrengthView view) {
                suppressStrengthEvents = true;
                decrementAllStrengths();
                suppressStrengthEvents = false;
            }
        });
        getFitnessService().addServiceListener(serviceListener);
        refreshAll();
    }

    private void startTimer() {
        if(refreshTimer == null) {
            refreshTimer = new Timer(true);
            // First tick after 1000 ms, then every 250 ms. The task runs on the timer's own
            // thread, which is why onTimerTick hands its UI work to runOnUiThread.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            }, 1000, 250);
        }
    }

    private void stopTimer() {
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private void openBleScan() {
        // Request code 1002 is the value onActivityResult checks to re-attach the BLE listener
        // after the scan screen returns.
        Intent intent = new Intent(this, EntryScanActivity.class);
        intent.putExtra("entry", 4);
        startActivityForResult(intent, 1002);
    }

    /**
     * If every unit is active, all are switched off; if any unit is inactive, all are switched on.
     */
    private void toggleAllStrengths() {
        boolean isActive = true;
        for(StrengthView item : strengthViews) {
            if(!item.isActive()) {
                isActive = false; break;
            }
        }
        for(StrengthView item : strengthViews) {
            item.setActive(!isActive);
        }
    }

    private String getBodyPartName(int index) {
        // The index must be 0..4 and match the array order, which has to follow the strengthViews
        // order.
        return getResources().getStringArray(R.array.k23_body_parts)[index];
    }

    /**
     * Training time is kept within 1..30; at 1 a decrease is ignored, and the clock is redrawn
     * only when the value actually changes.
     */
    private void decreaseTrainTime() {
        DeviceMode mode = K23ModeManager.getCurrentMode();
        if(mode.getTrainTime()-1>=1) {
            mode.setTrainTime(mode.getTrainTime() - 1);
            refreshTimeDisplay();
        }
    }

    private void increaseTrainTime() {
        DeviceMode mode = K23ModeManager.getCurrentMode();
        // Example: at 30 the check 31 <= 30 fails and nothing changes; at 29 it becomes 30 and the
        // clock is redrawn.
        if(mode.getTrainTime()+1<=30) {
            mode.setTrainTime(mode.getTrainTime() + 1);
            refreshTimeDisplay();
        }
    }

    private void openModeSettings() {
        Intent intent = new Intent(this, K23CModeActivity.class);
        intent.putExtra("modeIndex", K23ModeManager.getCurrentIndex()); // 告知当前模式
        startActivityForResult(intent, K23CModeActivity.REQUEST_CODE_MODE);// 进入时携带当前模式下标，返回值为设置后的下标
    }

    /**
     * Always edits the mode's last PulseParam, so a mode with 3 parameter sets gives paramIndex 2.
     * The caps come from the hold and warmup fields. If the index has no mode, modeValues keeps
     * its previous contents.
     */
    private void loadModeValues() {
        DeviceMode mode = K23ModeManager.getMode(modeValues.index);
        if(mode !=null) {
            modeValues.paramIndex=mode.getPulseParamSize()-1;
            modeValues.isChanged=false;
            modeValues.name=mode.getName();
            PulseParam pulseParam=mode.getPulseParam(modeValues.paramIndex);//当前参数集合
            modeValues.pulseTime = pulseParam.getCycles();
            modeValues.pauseTime = pulseParam.getRestTime();
            modeValues.maxPulseTime = pulseParam.getHoldTime();
            modeValues.maxPauseTime = pulseParam.getWarmupTime();
        }
    }

    /**
     * Writes only the two edited fields into the same PulseParam that loadModeValues read. It
     * returns false in every case, which the OK handler stores as the new isChanged.
     */
    private boolean applyModeParams() {
        DeviceMode mode = K23ModeManager.getMode(modeValues.index);
        if(mode !=null) {
            mode.getPulseParam(modeValues.paramIndex).setCycles(modeValues.pulseTime);
            mode.getPulseParam(modeValues.paramIndex).setRestTime(modeValues.pauseTime);
        }
        return false;
    }

    /**
     * Pulse time ranges from 1 to its cap and pause time from 0 to its cap, both in steps of 1.
     * The listeners truncate the float to int and mark modeValues as changed.
     */
    private void bindParamViews(ModeParamHolder holder) {
        holder.pulseTimeView.setLabelResId(R.string.pulse_time).setMinValue(1.0F).setMaxValue(modeValues.maxPulseTime)
                .setStep(1.0F).setValueSilently(modeValues.pulseTime).setOnValueChangeListener(new ModeValueView.OnValueChangeListener() {
            @Override
            public void onValueChanged(ModeValueView view, float value) {
                modeValues.isChanged=true;
                modeValues.pulseTime =(int) value;
            }
        });
        holder.pauseTimeView.setLabelResId(R.string.pause_time).setMinValue(0.0F).setMaxValue(modeValues.maxPauseTime)
                .setStep(1.0F).setValueSilently(modeValues.pauseTime).setOnValueChangeListener(new ModeValueView.OnValueChangeListener() {
            @Override
            public void onValueChanged(ModeValueView view, float value) {
                modeValues.isChanged=true;
                modeValues.pauseTime = (int)value;
            }
        });
    }

    public void startSession() {
        setSessionActive(true);
    }

    public void stopSession() {
        setSessionActive(false);
    }

    /**
     * Starting needs the fitness service to be active and then connected, checked in that order.
     * Each failure shows its own toast and leaves the session stopped.
     */
    private void toggleSession() {
        if(isSessionActive()) {
            stopSession();
        } else {
            if (!getFitnessService().isActive()) {
                MessageUtils.showShortToastRes(this, R.string.toast_service_start_fail);
            } else if (!getFitnessService().isConnected()) {
                MessageUtils.showShortToastRes(this, R.string.toast_ble_disconnect);
            } else {
                startSession();
            }
        }
    }

    /**
     * Does nothing if the config is already in the requested state. Otherwise it sets the state on
     * the config and redraws the clock and button.
     */
    private void setSessionActive(boolean isActive) {
        if(isSessionActive() != isActive) {
            DeviceConfig config = getDeviceConfig();
            config.setActive(isActive);
            refreshDisplay();
            if(isActive) {
                // When a session starts, each unit still at zero gets one increase call, so the
                // views begin the session at step 1 rather than at zero.
                for (StrengthView strengthView : strengthViews) {
                    if (strengthView.getStrength() == 0){
                        strengthView.increase();
                    }
                }
            }
        }
    }

    /**
     * Pushes the config to the device at once, but only while a session is running and the
     * config's main switch is on.
     */
    private void syncConfigIfActive() {
        DeviceConfig config = getDeviceConfig();
        // 仅在已开始且总开关打开的情况下同步配置信息
		if(config.isActive() && config.getMainSwitch()) {
            config.syncImmediate();
        }
    }

    /**
     * Runs on the timer thread. Between sessions it does nothing, so the clock is updated only by
     * explicit refreshes.
     */
    private void onTimerTick() {
        if(isSessionActive()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTimeDisplay();
                }
            });
        }
    }

    /**
     * The running session is stopped before the mode index changes, so no session keeps running
     * under the old mode. The config then gets a new TrainingSession, the strengths are reset, and
     * the screen is redrawn for the new mode.
     */
    private void switchMode(int index) {
        if(index != K23ModeManager.getCurrentIndex()) {
            stopSession();
            K23ModeManager.setCurrentIndex(index);
            getDeviceConfig().setMode(new TrainingSession(K23ModeManager.getCurrentMode()));
            resetStrengthViews();
            refreshMode();
            refreshStrengths();
            refreshTimeDisplay();
        }
    }

    /**
     * The lock is not reference counted and has a timeout of the remaining time in milliseconds;
     * for example 900 seconds remaining gives 900000 ms. A lock that already exists is left as is.
     */
    private void acquireWakeLock() {
        if(wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if(pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "K23:FITNESS_SERVICE");
                if(wakeLock != null) {
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(getDeviceConfig().getInvertedTime()*1000L);
                }
            }
        }
    }

    /**
     * Because the lock is not reference counted, a single release frees it whatever number of
     * acquires came before, and the field is cleared so the next session makes a new one.
     */
    private void releaseWakeLock() {
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void resetStrengthViews() {
        for(StrengthView strengthView : strengthViews) {
            strengthView.reset();
        }
    }

    private void incrementAllStrengths() {
        for(StrengthView strengthView : strengthViews) {
            strengthView.increase();
        }
    }

    private void decrementAllStrengths() {
        for(StrengthView strengthView : strengthViews) {
            strengthView.decrease();
        }
    }

    /**
     * Unit indices 0 and 1 map to regions on the front figure and 2 to 4 to regions on the back
     * figure; any other index is ignored.
     */
    private void updateBodyView(int unit, boolean isActive) {
        switch(unit) {
            case 0: bdyFront.setAbdomenVisible(isActive); break;
            case 1: bdyFront.setFrontThingVisible(isActive); break;
            case 2: bdyBack.setWaistVisible(isActive); break;
            case 3: bdyBack.setHipVisible(isActive); break;
            case 4: bdyBack.setBackThingVisible(isActive); break;
        }
    }

    protected void refreshDisplay() {
        refreshTimeDisplay(); refreshActiveButton();
    }

    // 健身服务事件监听器
    private FitnessService.ServiceListener serviceListener = new FitnessService.ServiceListener() {

        @Override
        public void onDeviceActiveChanged(boolean isActive) {
            K23CMainActivity.this.onActiveChanged(isActive);
        }

        @Override
        public void onDeviceStatusChanged(boolean isConnected, int battery) {
            K23CMainActivity.this.onDeviceStatusChanged(isConnected, battery);
        }

        @Override
        public void onDeviceStrengthChanged() {
            K23CMainActivity.this.onDeviceStrengthChanged();
        }

        @Override
        public void onDeviceKeyPressed(int add, int dec) {
            K23CMainActivity.this.onDeviceKeyPressed(add, dec);
        }

        @Override
        public void onDeviceActionChanged(int action) {
            K23CMainActivity.this.onDeviceActionChanged(action);
        }

        @Override
        public void onBleStatusChanged(String name, boolean isConnected) {
            K23CMainActivity.this.onBleStatusChanged(name, isConnected);
        }
    };
}
