/*
 * Runs the main training screen for a K23 device. It binds the views, shows and edits the strength
 * of each channel, the train time, the mode, and the Bluetooth and battery state, and it starts or
 * stops training through the FitnessService singleton and its DeviceConfig. User input flows from
 * onClick and the StrengthView listeners into DeviceConfig and into the current mode of
 * DeviceModeFactory. Device events come back through serviceListener, whose handle* methods redraw
 * the screen from the config. A daemon Timer started in onCreate refreshes the clock while
 * training, and onDestroy cancels it, stops the service and removes the listener.
 */
package com.talronex.k23.ui.activity;

import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.config.PreferenceStore;
import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.common.ui.activity.LoginActivity;
import com.talronex.common.ui.activity.WelcomeActivity;
import com.talronex.common.utils.ByteUtils;
import com.talronex.common.utils.MessageUtils;
import com.talronex.emsmaster.R;
import com.talronex.k23.fitness.service.DeviceConfig;
import com.talronex.k23.fitness.service.DeviceMode;
import com.talronex.k23.fitness.service.DeviceUnit;
import com.talronex.k23.fitness.service.FitnessService;
import com.talronex.k23.fitness.service.TrainingSession;
import com.talronex.k23.ui.widget.BodyBackView;
import com.talronex.k23.ui.widget.BodyFrontView;
import com.talronex.k23.ui.widget.CountdownView;
import com.talronex.k23.ui.widget.StrengthView;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

import com.talronex.k23.config.DeviceModeFactory;
import app.config.Defaults;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class K23MainActivity extends AppCompatActivity implements View.OnClickListener {
    @BindView(R.id.imgBle)
    ImageView imgBle;
    @BindView(R.id.tvwBle)
    TextView tvwBle;
    @BindView(R.id.imgBattery)
    ImageView imgBattery;
    @BindView(R.id.tvwId)
    TextView tvwId;
    @BindView(R.id.imgLock)
    ImageView imgLock;
    @BindView(R.id.imgLogo)
    ImageView imgLogo;
    @BindView(R.id.btnTimeInc)
    RepeatClickImageButton btnTimeInc;
    @BindView(R.id.btnTimeDec)
    RepeatClickImageButton btnTimeDec;
    @BindView(R.id.tvwClock)
    TextView tvwClock;

    /**
     * The "all" control is kept out of strengthViews: its +/- presses step every channel, and it
     * never holds a value of its own.
     */
    @BindView(R.id.svwAll)
    StrengthView svwAll;
    @BindView(R.id.svwAbdomen)
    StrengthView svwAbdomen;
    @BindView(R.id.svwFrontThing)
    StrengthView svwFrontThing;
    @BindView(R.id.svwWaist)
    StrengthView svwWaist;
    @BindView(R.id.svwHip)
    StrengthView svwHip;
    @BindView(R.id.svwBackThing)
    StrengthView svwBackThing;

    @BindView(R.id.cvwCountdown)
    CountdownView cvwCountdown;
    @BindView(R.id.btnActive)
    Button btnActive;
    @BindView(R.id.btnDeviceMode)
    Button btnDeviceMode;
    @BindView(R.id.bdyFront)
    BodyFrontView bdyFront;
    @BindView(R.id.bdyBack)
    BodyBackView bdyBack;
    @BindView(R.id.btnReset)
    Button btnReset;
    @BindView(R.id.btnReturn)
    Button btnReturn;

    @BindView(R.id.tvwRuntime)
    TextView tvwRuntime;
    @BindView(R.id.layStrengthL)
    LinearLayout layStrengthL;
    @BindView(R.id.layStrengthR)
    LinearLayout layStrengthR;

    // taps on the logo left until the runtime debug text is shown
    private int debugUnlockCount = 20;

    /**
     * Partial wake lock held while the device reports active; it is null whenever no lock is held.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Null when no timer runs; start and stop both check it, so at most one timer exists at a
     * time.
     */
    private Timer refreshTimer;
    /**
     * Hardware version last written to PreferenceStore; refreshBattery compares it with the
     * config's version to avoid rewriting the same value.
     */
    private String lastVersion;

    /**
     * Counts presses on the "all" control; they appear only in the debug build's runtime text.
     */
    private int clickIncreaseCount = 0;
    private int clickDecreaseCount = 0;

    /**
     * Counts device key events reported through handleKeyPressed, for the same debug text.
     */
    private int keyIncreaseCount = 0;
    private int keyDecreaseCount = 0;

    /**
     * Five channel views in body-part order. The array index is the channel index used by
     * DeviceConfig, getBodyPartName and setBodyPartVisible.
     */
    private StrengthView[] strengthViews;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_k23_main);
        ButterKnife.bind(this);

        // Must run before initViews, because it finishes the activity and sends the user to login
        // when the config cannot be read.
        setupKeepScreen();
        // After a redirect to login, view setup is skipped because the config is unusable.
        if (isFinishing())
            return;
        initViews();

        // Read after initViews. Its refreshAll has already called refreshBattery while lastVersion
        // was null, which may have stored the config's version first; this line then loads the
        // stored value.
        lastVersion = new PreferenceStore(this).getHwVersion();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer, then stops the shared service and removes the listener, so the
        // singleton keeps no callback into this finished activity.
        stopRefreshTimer();

        getService().stop();
        getService().removeServiceListener(serviceListener);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 from the mode selector carries the chosen index and a "modeChange" flag.
        if (resultCode == 1 && requestCode == K23ModeActivity.MODE_REQUEST_CODE) {
            int modeIndex = data.getIntExtra("modeIndex", DeviceModeFactory.getCurrentIndex());
            boolean isChanged = data.getBooleanExtra("modeChange", false);
            // changeMode resets strengths only when the index differs, so the flag is checked here
            // as well to reset when the same mode was edited.
            if (isChanged || modeIndex != DeviceModeFactory.getCurrentIndex()) {
                resetAllStrength();
            }
            changeMode(modeIndex);
        }
        // 1002 is the request code openBleScan uses. For any result code, the BLE listener is
        // registered again and the name and connection display are redrawn.
        if (requestCode == 1002) {
            getService().registerBleListener();
            refreshBleInfo();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the screen can be left only through btnReturn, where exitScreen
        // refuses while training.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgLogo:
                // The count starts at 20, so the 20th logo tap shows the runtime text. From then
                // on refreshClock fills it, because it checks for a count of zero. Later taps
                // change nothing.
                if (debugUnlockCount > 0) {
                    debugUnlockCount--;
                    if (debugUnlockCount == 0)
                        tvwRuntime.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tvwId:
                showLockDialog();
                break;
            case R.id.btnTimeInc:
                increaseTrainTime();
                break;
            case R.id.btnTimeDec:
                decreaseTrainTime();
                break;
            case R.id.imgBle:
            case R.id.tvwBle:
                openBleScan();
                break;
            case R.id.btnActive:
                onActiveButtonClick();
                break;
            case R.id.btnDeviceMode:
                openModeSelector();
                break;
            case R.id.btnReset:
                resetAllStrength();
                break;
            case R.id.btnReturn:
                exitScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Fetched from the singleton on every call; the activity keeps no reference to the config.
     */
    protected DeviceConfig getConfig() {
        return getService().getK23Config();
    }

    protected FitnessService getService() {
        return FitnessService.getInstance();
    }

    /**
     * Training state is the config's active flag, not whether the service itself is active.
     */
    public boolean isTraining() {
        return getConfig().isActive();
    }

    /**
     * Toggles training. A start needs the service active and the device connected; otherwise a
     * toast explains which check failed and nothing changes.
     */
    private void onActiveButtonClick() {
        if (isTraining())
            stopTraining();
        else {
            if (!getService().isActive()) {
                MessageUtils.showShortToastRes(this, R.string.toast_service_start_fail);
                return;
            }
            if (!getService().isConnected()) {
                MessageUtils.showShortToastRes(this, R.string.toast_ble_disconnect);
                return;
            }
            startTraining();
        }
    }

    private void increaseTrainTime() {
        DeviceMode mode = DeviceModeFactory.getCurrentMode();
        // Caps the train time at 30 (0x001E): at 30 the press is ignored, and at 29 it becomes 30.
        if (mode.getTrainTime() + 1 <= 0x001E) {
            mode.setTrainTime(mode.getTrainTime() + 1);
            refreshClock();
        }
    }

    private void decreaseTrainTime() {
        DeviceMode mode = DeviceModeFactory.getCurrentMode();
        // Keeps the train time at least 1: at 1 the press is ignored, and at 2 it becomes 1.
        if (mode.getTrainTime() - 1 >= 0x0001) {
            mode.setTrainTime(mode.getTrainTime() - 1);
            refreshClock();
        }
    }

    /**
     * Narrowed to a byte, so only values up to 127 keep their sign; for example, 130 would be
     * stored as -126.
     */
    protected void onStrengthSet(int index, int strength) {
        getConfig().setStrength(index, (byte) strength);
    }

    /**
     * The config switch and the body figure both follow the channel view's selected state.
     */
    protected void onSwitchChanged(int index, boolean isVisible) {
        getConfig().setSwitch(index, isVisible);
        setBodyPartVisible(index, isVisible);
    }

    /**
     * Indexes 0 to 4 match the order of strengthViews; any other index changes nothing.
     */
    private void setBodyPartVisible(int index, boolean isVisible) {
        switch (index) {
            case 0:
                bdyFront.setAbdomenVisible(isVisible);
                break;
            case 1:
                bdyFront.setFrontThingVisible(isVisible);
                break;
            case 2:
                bdyBack.setWaistVisible(isVisible);
                break;
            case 3:
                bdyBack.setHipVisible(isVisible);
                break;
            case 4:
                bdyBack.setBackThingVisible(isVisible);
                break;
        }
    }

    public void startTraining() {
        setTrainingActive(true);
    }

    public void stopTraining() {
        setTrainingActive(false);
    }

    private void setTrainingActive(boolean isActive) {
        // Nothing happens when the config is already in the requested state, so repeated starts
        // don't bump channels again.
        if (isTraining() != isActive) {
            DeviceConfig config = getConfig();
            config.setActive(isActive);
            // Starting with a channel at zero would send no output on it, so every channel at zero
            // is bumped one step once the config is marked active (onStrengthChanging refuses a
            // raise before that).
            if (isActive) {
                for (StrengthView view : strengthViews)
                    if (view.getStrength() == 0)
                        view.increase();
            }
            // Redraws only the clock and the button; strength values reach the config through each
            // view's own listener.
            refreshViews();
        }
    }

    private void initViews() {
        tvwId.setOnClickListener(this);
        imgLogo.setOnClickListener(this);

        // Hidden here; refreshBattery later decides, from the build type and the device model,
        // whether to show the id text or the lock icon.
        tvwId.setVisibility(View.GONE);
        imgLock.setVisibility(View.GONE);

        btnTimeInc.setOnClickListener(this);
        btnTimeDec.setOnClickListener(this);

        tvwBle.setOnClickListener(this);
        imgBle.setOnClickListener(this);

        btnActive.setOnClickListener(this);
        btnDeviceMode.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnReturn.setOnClickListener(this);

        // Drawn above the other views and kept invisible until refreshClock shows it while the
        // config is active.
        cvwCountdown.bringToFront();
        cvwCountdown.setVisibility(View.INVISIBLE);

        if (MeridaApplication.isDebugBuild)
            tvwRuntime.setVisibility(View.VISIBLE);

        // The config starts from a new TrainingSession built on the current mode, the same way
        // changeMode switches modes.
        getConfig().setMode(new TrainingSession(DeviceModeFactory.getCurrentMode()));

        strengthViews = new StrengthView[]{
                svwAbdomen,
                svwFrontThing,
                svwWaist,
                svwHip,
                svwBackThing
        };

        // Measures each unit name in bold at the largest text size. The widest name plus 2 px
        // becomes the name width; for example, names measuring 40.7 and 41.5 give 42 after the
        // first, and the second doesn't exceed it.
        int maxUnitNameWidth = 0;
        Paint paint = new Paint();
        paint.setFakeBoldText(true);
        paint.setTextSize(getResources().getDimension(R.dimen.k23_strength_unit_max_textSize));
        for (int i = 0; i < strengthViews.length; i++) {
            StrengthView view = strengthViews[i];
            String name = this.getBodyPartName(i);
            // Each channel starts at 0, with its index and name set from the array position.
            view.setIndex(i)
                    .setUnitName(name)
                    .setMaxStrength(Defaults.defaultSize)
                    .setStrengthQuiet(0x00)
                    .setStrengthListener(new StrengthView.OnStrengthChangeListener() {
                        @Override
                        public void onIncreased(StrengthView strengthView) {
                        }

                        @Override
                        public void onDecreased(StrengthView strengthView) {
                        }

                        @Override
                        public boolean onStrengthChanging(StrengthView strengthView, int oldStrength, int newStrength) {
                            // Lowering or keeping a value is always allowed, but raising is
                            // allowed only while training. For example, 3→4 is refused when idle,
                            // while 3→2 passes.
                            return newStrength <= oldStrength || isTraining();
                        }

                        @Override
                        public void onStrengthChanged(StrengthView strengthView, int strength) {
                            // The accepted value goes to the config for the same channel index.
                            onStrengthSet(strengthView.getIndex(), strength);
                        }

                        @Override
                        public void onSelectChanged(StrengthView strengthView) {
                            // A selection toggle updates both the config switch and the matching
                            // body figure.
                            onSwitchChanged(strengthView.getIndex(), strengthView.isActive());
                        }
                    });
            float unitNameWidth = paint.measureText(name);
            if (maxUnitNameWidth < unitNameWidth)
                maxUnitNameWidth = ((int) unitNameWidth) + 2;
        }
        svwHip.setUnitNameAlignRight();
        svwWaist.setUnitNameAlignRight();
        svwBackThing.setUnitNameAlignRight();

        // Column width is the name width plus the strength bar width and horizontal spacing,
        // clamped between the minimum and maximum dimensions. Both columns get the same width.
        int layWidth = maxUnitNameWidth
                + getResources().getDimensionPixelSize(R.dimen.k23_strength_width)
                + getResources().getDimensionPixelSize(R.dimen.spacing_horizontal);

        if (layWidth < getResources().getDimensionPixelSize(R.dimen.k23_strength_view_minWidth))
            layWidth = getResources().getDimensionPixelSize(R.dimen.k23_strength_view_minWidth);

        if (layWidth > getResources().getDimensionPixelSize(R.dimen.k23_strength_view_maxWidth))
            layWidth = getResources().getDimensionPixelSize(R.dimen.k23_strength_view_maxWidth);

        layStrengthL.getLayoutParams().width = layWidth;
        layStrengthR.getLayoutParams().width = layWidth;

        // The "all" view never changes: onStrengthChanging refuses every change, and
        // onStrengthChanged puts it back to 0. Its +/- callbacks step each channel, and each
        // channel then applies its own rule, so group raises take effect only while training.
        svwAll.setActive(true);
        svwAll.setIndex(0x00)
                .setUnitName(getResources().getString(R.string.all))
                .setMaxStrength(Defaults.defaultSize)
                .setStrengthQuiet(0)
                .showAll()
                .setStrengthListener(new StrengthView.OnStrengthChangeListener() {
                    @Override
                    public void onIncreased(StrengthView strengthView) {
                        clickIncreaseCount++;
                        increaseAllStrength();
                    }

                    @Override
                    public void onDecreased(StrengthView strengthView) {
                        clickDecreaseCount++;
                        decreaseAllStrength();
                    }

                    @Override
                    public boolean onStrengthChanging(StrengthView strengthView, int oldStrength, int newStrength) {
                        return false;
                    }

                    @Override
                    public void onStrengthChanged(StrengthView strengthView, int strength) {
                        strengthView.setStrengthQuiet(0);
                    }

                    @Override
                    public void onSelectChanged(StrengthView strengthView) {
                    }
                });

        // Registered before the first full redraw so that later device events update this screen;
        // onDestroy and exitScreen remove it.
        getService().addServiceListener(serviceListener);
        refreshAll();
    }

    private void openModeSelector() {
        Intent intent = new Intent(this, K23ModeActivity.class);
        // The current index goes out, and onActivityResult reads the chosen one back under
        // MODE_REQUEST_CODE.
        intent.putExtra("modeIndex", DeviceModeFactory.getCurrentIndex());
        startActivityForResult(intent, K23ModeActivity.MODE_REQUEST_CODE);
    }

    private void openBleScan() {
        Intent intent = new Intent(this, EntryScanActivity.class);
        intent.putExtra("entry", 4);
        // Request code 1002 is matched in onActivityResult, which registers the BLE listener again
        // afterwards.
        startActivityForResult(intent, 1002);
    }

    /**
     * Light redraw used after a start or stop; refreshAll also covers the BLE, strength, battery
     * and mode views.
     */
    protected void refreshViews() {
        refreshClock();
        refreshActiveButton();
    }

    protected void refreshAll() {
        refreshBleInfo();
        refreshActiveButton();
        refreshClock();
        refreshStrengths();
        refreshBattery();
        refreshModeView();
    }

    protected void refreshCountdown() {
        DeviceConfig config = getConfig();
        if (config.isActive()) {
            // Duration is the session's cycleCount when the action is 0x00 and its baseLevel for
            // any other action, started from the config's surplus value.
            int time = 0x00;
            if (config.getAction() == 0x00)
                time = config.getMode().cycleCount();
            else
                time = config.getMode().baseLevel();
            cvwCountdown.startCountdown(time, config.getSurplus());
        } else
            cvwCountdown.cancelAnimation();
    }

    protected void refreshClock() {
        DeviceConfig config = getConfig();
        int invertedTime = config.getInvertedTime();
        String text;
        // Formats remaining seconds as mm:ss; for example, 125 gives "02:05", 45 gives "00:45",
        // and 0 or less gives "00:00".
        if (invertedTime <= 0)
            text = "00:00";
        else if (invertedTime < 60)
            text = String.format(Locale.ENGLISH, "00:%02d", invertedTime);
        else
            text = String.format(Locale.ENGLISH, "%02d:%02d", invertedTime / 60, invertedTime % 60);
        tvwClock.setText(text);

        // While active, the countdown follows the current action and surplus and is shown.
        if (config.isActive()) {
            cvwCountdown.setCountdown(config.getAction(), config.getSurplus());
            cvwCountdown.setVisibility(View.VISIBLE);
        }

        // Checked after the show step, so once the time reaches zero the countdown ends up hidden
        // even while active.
        if (invertedTime <= 0)
            cvwCountdown.setVisibility(View.INVISIBLE);

        // Written only after the logo unlock has brought the tap count to zero.
        if (debugUnlockCount == 0)
            tvwRuntime.setText("频率：" + config.getPowerLevel()
                    + "   脉宽：" + config.getUnitLimit(0x00)
                    + "   强度：" + config.getStrengthText());
    }

    protected void refreshActiveButton() {
        DeviceConfig config = getConfig();
        if (config == null)
            return;

        boolean isActive = config.isActive();
        // While training, the button stays enabled so training can always be stopped. When idle,
        // it is enabled only if the device is connected.
        if (isActive) {
            btnActive.setBackgroundResource(R.drawable.k23_btn_stop_selector);
            btnActive.setEnabled(true);
        } else {
            btnActive.setBackgroundResource(R.drawable.k23_btn_start_selector);
            btnActive.setEnabled(config.isConnected());
        }
        btnActive.setSelected(isActive);
    }

    protected void refreshBleInfo() {
        String name = getService().getBleName();
        // An empty or null name falls back to the default label.
        if (TextUtils.isEmpty(name))
            name = getString(R.string.ble_name);

        tvwBle.setText(name);
        tvwBle.setSelected(getService().isConnected());
        imgBle.setSelected(tvwBle.isSelected());

        // The battery icon is visible only while connected; the Bluetooth icon mirrors the name's
        // selected state.
        if (tvwBle.isSelected())
            imgBattery.setVisibility(View.VISIBLE);
        else
            imgBattery.setVisibility(View.INVISIBLE);
    }

    protected void refreshStrengths() {
        DeviceConfig config = getConfig();
        if (config == null)
            return;

        // Copies each channel's strength and switch from the config into the views and the body
        // figures, the opposite direction to the view listeners.
        for (int i = 0; i < strengthViews.length; i++) {
            strengthViews[i].setStrengthQuiet(config.getStrength(i)).setActive(config.getSwitch(i));
            setBodyPartVisible(i, config.getSwitch(i));
        }
    }

    protected void refreshModeView() {

        DeviceMode mode = DeviceModeFactory.getCurrentMode();
        if (mode == null)
            return;

        btnDeviceMode.setText(mode.getName());
        // A channel is enabled only if the mode defines a unit at its index, and active only if
        // that unit is enabled. The result is written back to the config switch, so a mode change
        // overrides earlier switch choices.
        for (int i = 0; i < strengthViews.length; i++) {
            DeviceUnit unit = mode.getUnit(i);
            strengthViews[i].setEnabled(unit != null);
            strengthViews[i].setActive(unit != null && unit.isEnabled());
            getConfig().setSwitch(i, strengthViews[i].isActive());
        }

        // INVISIBLE rather than GONE keeps the clock layout in place when the mode fixes the train
        // time.
        btnTimeInc.setVisibility(mode.isTrainTimeSettable() ? View.VISIBLE : View.INVISIBLE);
        btnTimeDec.setVisibility(mode.isTrainTimeSettable() ? View.VISIBLE : View.INVISIBLE);
    }

    protected void refreshBattery() {
        DeviceConfig config = getConfig();
        if (config == null)
            return;

        int drawableId;
        // Levels 0, 1 and 2 get their own icons; any other value, including negative ones, shows
        // the full icon.
        switch (config.getBatteryLevel()) {
            case 0:
                drawableId = R.drawable.k23_ic_battery_0;
                break;
            case 1:
                drawableId = R.drawable.k23_ic_battery_1;
                break;
            case 2:
                drawableId = R.drawable.k23_ic_battery_2;
                break;
            default:
                drawableId = R.drawable.k23_ic_battery_3;
                break;
        }
        imgBattery.setImageResource(drawableId);

        // Nothing is written when the stored version equals the config's version. Otherwise
        // lastVersion takes the config's version, and it is saved only if non-empty.
        if (!TextUtils.isEmpty(lastVersion) && lastVersion.equals(config.getVersion())) {

        } else if (!TextUtils.isEmpty(lastVersion = config.getVersion()))
            (new PreferenceStore(this)).setHwVersion(lastVersion);

        // Runs before the model check, so model 0x02 can then force the config inactive and
        // disable the button, overriding what was just drawn.
        refreshActiveButton();

        if (config.getModel() == 0x02) {
            config.setActive(false);
            btnActive.setEnabled(false);
        }

        // Test builds show the id text for any model above 0x01. Other builds show only the lock
        // icon, and only for model 0x02.
        if (MeridaApplication.isTestBuild) {
            tvwId.setText(config.getName());
            tvwId.setVisibility(config.getModel() > 0x01 ? View.VISIBLE : View.GONE);
        } else
            imgLock.setVisibility(config.getModel() == 0x02 ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("InflateParams")
    private void showLockDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_lock, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        EditText edtKey = view.findViewById(R.id.edtKey);
        Button btnLock = view.findViewById(R.id.btnLock);
        Button btnUnlock = view.findViewById(R.id.btnUnlock);
        LinearLayout layKey = view.findViewById(R.id.layKey);

        // Model 0x02 gets the key field and the unlock button; any other model gets only the lock
        // button.
        if (getConfig().getModel() == 0x02) {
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
                // Sends the start command only when the question dialog returns 1; the lock dialog
                // is dismissed either way.
                if (MessageUtils.showQuestionDialog(K23MainActivity.this, "确定要加密？", "提示") == 1)
                    getConfig().sendStart();
                dialog.dismiss();
            }
        });

        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MessageUtils.showQuestionDialog(K23MainActivity.this, "确定要解锁？", "提示") == 1) {
                    try {
                        // The key is parsed as hex and must give exactly 6 bytes, for example 12
                        // hex digits. A parse exception is caught and reported by a toast.
                        byte[] data = ByteUtils.hexToBytes(edtKey.getText().toString());
                        if (data != null && data.length == 0x06)
                            getConfig().sendData(data);
                        else
                            MessageUtils.showToast(K23MainActivity.this, "解锁数据格式不正确！");
                    } catch (Exception ex) {
                        MessageUtils.showToast(K23MainActivity.this, "解锁异常！");
                    }
                }
                dialog.dismiss();
            }
        });

        dialog.show();

        // The dialog gets a fixed width from a dimension resource and a wrap-content height once
        // it is shown.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = getResources().getDimensionPixelSize(R.dimen.k22_lock_dialog_width);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
        }
    }

    private void setupKeepScreen() {
        // If the config cannot be read, the user is sent to the login screen and this activity
        // finishes without starting the refresh timer below.
        try {
            // When training is already active at entry, the screen is kept on from the start.
            if (getConfig().isActive())
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        startRefreshTimer();
    }

    private void startRefreshTimer() {
        if (refreshTimer == null) {
            refreshTimer = new Timer(true);
            // Daemon timer: the first tick comes after 1000 ms (0x3E8), then one every 250 ms
            // (0xFA).
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateRuntimeText();
                }
            }, 0x3E8, 0xFA);
        }
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }


    @SuppressLint("Wakelock")
    private void releaseWakeLock() {
        // Nulled after release so the next acquireWakeLock creates a new lock.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @SuppressLint("Wakelock")
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // Not reference counted, so one release frees it however often it was acquired.
                // The timeout is the remaining time in ms; for example, 90 s gives 90000 ms.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "K23:FITNESS_SERVICE");
                if (wakeLock != null) {
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(getConfig().getInvertedTime() * 1000L);
                }
            }
        }
    }

    /**
     * Each view steps through its own listener, so the same raise rule and config update apply as
     * for a single channel.
     */
    private void increaseAllStrength() {
        for (StrengthView view : strengthViews)
            view.increase();
    }

    private void decreaseAllStrength() {
        for (StrengthView view : strengthViews)
            view.decrease();
    }

    /**
     * Used on a mode change and by btnReset; each view reports its new value through its listener.
     */
    private void resetAllStrength() {
        for (StrengthView view : strengthViews)
            view.reset();
    }

    private void toggleAllStrength() {
        boolean isActivedAll = true;
        for (StrengthView view : strengthViews) {
            if (!view.isActive()) {
                isActivedAll = false;
                break;
            }
        }
        for (StrengthView view : strengthViews)
            view.setActive(!isActivedAll);
    }

    private void syncConfig() {
        DeviceConfig config = getConfig();
        if (config.isActive() && config.getMainSwitch())
            config.syncImmediate();
    }

    private String getBodyPartName(int partIndex) {
        return getResources().getStringArray(R.array.k23_body_parts)[partIndex];
    }

    private void changeMode(int modeIndex) {
        // Choosing the current index does nothing. Otherwise training stops before the mode
        // switches, so the device is not running when the new session is built.
        if (modeIndex != DeviceModeFactory.getCurrentIndex()) {
            stopTraining();
            DeviceModeFactory.setCurrentIndex(modeIndex);
            getConfig().setMode(new TrainingSession(DeviceModeFactory.getCurrentMode()));
            resetAllStrength();
            // Mode view first: it rewrites the config switches that refreshStrengths then reads
            // into the views.
            refreshModeView();
            refreshStrengths();
            refreshClock();
        }
    }

    private void exitScreen() {
        // Leaving is refused while training; otherwise the service is detached, disconnected and
        // stopped before the welcome screen opens.
        if (isTraining()) {
            MessageUtils.showShortToastRes(this, R.string.toast_stop_training);
        } else {
            getService().removeServiceListener(serviceListener);
            getService().disconnect();
            getService().stop();
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }

    private void updateRuntimeText() {
        // Runs on the timer thread, which only checks the flag; view updates are posted to the UI
        // thread, as Android requires for view access.
        if (isTraining()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshClock();
                    // The debug build shows the click and key counters instead of the config
                    // values.
                    if (MeridaApplication.isDebugBuild) {
                        tvwRuntime.setText(
                                String.format(
                                        Locale.getDefault(),
                                        "点击增加:%d  点击减少:%d  按键增加:%d  按键减少：%d",
                                        clickIncreaseCount,
                                        clickDecreaseCount,
                                        keyIncreaseCount,
                                        keyDecreaseCount
                                )
                        );
                    }
                }
            });
        }
    }

    protected void handleBleStatusChanged(String bleName, boolean isConnected) {
        refreshBleInfo();
        // A disconnect also shows a toast; a connect only redraws.
        if (!isConnected)
            MessageUtils.showShortToastRes(this, R.string.toast_ble_disconnect);
    }

    /**
     * A new action restarts the countdown with the duration that action selects.
     */
    protected void handleActionChanged(int action) {
        refreshClock();
        refreshCountdown();
    }

    protected void handleActiveChanged(boolean isActive) {
        refreshActiveButton();
        if (!isActive) {
            cvwCountdown.cancelAnimation();
            // After a stop, the start button is disabled for 2000 ms, and re-enabled only if the
            // device is still connected and not locked (model 0x02) when the stop is handled.
            btnActive.setEnabled(false);
            if (getConfig().isConnected() && getConfig().getModel() != 0x02)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnActive.setEnabled(true);
                    }
                }, 2000);
        }
        // The wake lock and the keep-screen-on flag follow the device's active state, so both are
        // dropped when training stops.
        if (isActive) {
            acquireWakeLock();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            releaseWakeLock();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    protected void handleStatusChanged(boolean isWorn, int battery) {
        refreshBattery();
    }

    protected void handleStrengthChanged() {
        refreshStrengths();
    }

    protected void handleKeyPressed(int keyIndex, int actionKey) {
        // The two counters are checked separately, so one event can raise both or neither.
        if (keyIndex > 0)
            keyIncreaseCount++;
        if (actionKey > 0)
            keyDecreaseCount++;
        refreshStrengths();
    }

    /**
     * Forwards each service callback to a protected handle* method, so the reaction can be
     * overridden without changing the listener.
     */
    private FitnessService.ServiceListener serviceListener = new FitnessService.ServiceListener() {
        @Override
        public void onBleStatusChanged(String bleName, boolean isConnected) {
            handleBleStatusChanged(bleName, isConnected);
        }

        @Override
        public void onDeviceActionChanged(int action) {
            handleActionChanged(action);
        }

        @Override
        public void onDeviceActiveChanged(boolean isActive) {
            handleActiveChanged(isActive);
        }

        @Override
        public void onDeviceStrengthChanged() {
            handleStrengthChanged();
        }

        @Override
        public void onDeviceStatusChanged(boolean isWorn, int battery) {
            handleStatusChanged(isWorn, battery);
        }

        @Override
        public void onDeviceKeyPressed(int keyIndex, int actionKey) {
            handleKeyPressed(keyIndex, actionKey);
        }
    };
}
