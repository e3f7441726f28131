package com.talronex.k16.ui.activity;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.talronex.emsmaster.R;
import com.talronex.k16.config.DeviceModes;
import com.talronex.k16.config.DeviceModes.PresetMode;
import com.talronex.k16.fitness.service.DeviceMode;
import com.talronex.k16.ui.widget.CFrequencyView;
import com.talronex.k16.ui.widget.CModeValueView;

/**
 * Mode picker and parameter editor of the K16C and K16Y screens. Edits go into the preset when
 * another mode is picked or the screen is left; it always returns through btnBack's result.
 */
public class K16CModeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * True once a pulse width was changed, so the caller resets the units.
     */
    private boolean modeChange = false;
    private K16MainActivity.ModeValues modeValues = new K16MainActivity.ModeValues();

    ImageButton btnBack;
    Button[] btnModes;
    CFrequencyView mvwFrequency;
    CModeValueView mvwPulseWidth;
    CModeValueView mvwPulseTime;
    CModeValueView mvwPauseTime;
    CModeValueView mvwTrainTime;

    /**
     * Copy the preset at index into modeValues and the editors, and select its button.
     */
    private void loadModeValues(int index) {
        PresetMode mode = (PresetMode) DeviceModes.getModeAt(index);

        modeValues.isChanged = false;
        modeValues.index = index;
        modeValues.frequency = mode.getFrequency();
        modeValues.pulseWidth = mode.getPulseWidth();
        modeValues.pulseTime = mode.getPulseTime();
        modeValues.pauseTime = mode.getPauseTime();
        modeValues.trainTime = mode.getTrainTime();
        modeValues.justModifyTime = mode.isAdjustable();

        for (int i = 0; i < btnModes.length; i++) {
            btnModes[i].setSelected(i == index);
        }

        mvwFrequency.setValueSilently(modeValues.frequency);
        mvwPulseWidth.setValueSilently(modeValues.pulseWidth);
        mvwPulseTime.setValueSilently(modeValues.pulseTime);
        mvwPauseTime.setValueSilently(modeValues.pauseTime);
        mvwTrainTime.setValueSilently(modeValues.trainTime);

        // The training-time mode allows only time changes.
        mvwFrequency.setEnabled(!modeValues.justModifyTime);
        mvwPulseWidth.setEnabled(!modeValues.justModifyTime);
    }

    /**
     * Write the pending edits into the preset at modeValues.index, as K16MainActivity.applyModeEdits.
     */
    private void applyModeEdits() {
        if (!modeValues.isChanged) {
            return;
        }
        PresetMode mode = (PresetMode) DeviceModes.getModeAt(modeValues.index);

        // Frequency and pulse width apply only to presets that are not time-only.
        if (!mode.isAdjustable()) {
            mode.setFrequency(modeValues.frequency);

            if (mode.getPulseWidth() != modeValues.pulseWidth) {
                mode.setPulseWidth(modeValues.pulseWidth);

                modeChange = true;
            }
        }

        mode.setPulseTime(modeValues.pulseTime);
        mode.setPauseTime(modeValues.pauseTime);
        mode.setTrainTime(modeValues.trainTime);

        modeValues.isChanged = false;
    }

    private void initViews() {
        DeviceMode[] modes = DeviceModes.getModes();

        for (int i = 0; i < btnModes.length; i++) {
            if (i < modes.length) {
                btnModes[i].setText(modes[i].getName());
                btnModes[i].setTag(i);
                btnModes[i].setOnClickListener(this);
            } else {
                btnModes[i].setVisibility(View.GONE);
            }
        }

        btnBack.setOnClickListener(this);

        // Same ranges as K16MainActivity.bindModeParamViews; the values are set silently in
        // loadModeValues, so only user edits mark modeValues as changed.
        CModeValueView.OnValueChangeListener listener = new CModeValueView.OnValueChangeListener() {
            @Override
            public void onValueChanged(CModeValueView view, int value) {
                modeValues.isChanged = true;

                switch (view.getId()) {
                    case R.id.mvwFrequency: modeValues.frequency = value; break;
                    case R.id.mvwPulseWidth: modeValues.pulseWidth = value; break;
                    case R.id.mvwPulseTime: modeValues.pulseTime = value; break;
                    case R.id.mvwPauseTime: modeValues.pauseTime = value; break;
                    case R.id.mvwTrainTime: modeValues.trainTime = value; break;
                }
            }
        };
        mvwFrequency.setLabel(R.string.frequency).setMinValue(1).setMaxValue(120).setUnit("Hz")
                .setOnValueChangeListener(listener);
        mvwPulseWidth.setLabel(R.string.pulse_width).setMinValue(50).setMaxValue(400).setStep(50).setUnit("μs")
                .setOnValueChangeListener(listener);
        mvwPulseTime.setLabel(R.string.pulse_time).setMinValue(1).setMaxValue(30).setUnit("S")
                .setOnValueChangeListener(listener);
        mvwPauseTime.setLabel(R.string.pause_time).setMinValue(0).setMaxValue(30).setUnit("S")
                .setOnValueChangeListener(listener);
        mvwTrainTime.setLabel(R.string.train_time).setMinValue(1).setMaxValue(40).setUnit("min")
                .setOnValueChangeListener(listener);

        loadModeValues(getIntent().getIntExtra("modeIndex", 0));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                applyModeEdits();

                Intent backIntent = new Intent();
                backIntent.putExtra("modeIndex", modeValues.index);
                backIntent.putExtra("modeChange", modeChange);
                // Always result 1 with data: the callers read it without a null check.
                setResult(1, backIntent);
                finish();
                break;

            case R.id.btnMode1:
            case R.id.btnMode2:
            case R.id.btnMode3:
            case R.id.btnMode4:
            case R.id.btnMode5:
            case R.id.btnMode6:
                // Pending edits go into the mode being left before the picked one is loaded.
                applyModeEdits();
                loadModeValues((int) v.getTag());
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_k16c_mode);

        btnBack = findViewById(R.id.btnBack);
        btnModes = new Button[]{
                findViewById(R.id.btnMode1),
                findViewById(R.id.btnMode2),
                findViewById(R.id.btnMode3),
                findViewById(R.id.btnMode4),
                findViewById(R.id.btnMode5),
                findViewById(R.id.btnMode6)
        };
        mvwFrequency = findViewById(R.id.mvwFrequency);
        mvwPulseWidth = findViewById(R.id.mvwPulseWidth);
        mvwPulseTime = findViewById(R.id.mvwPulseTime);
        mvwPauseTime = findViewById(R.id.mvwPauseTime);
        mvwTrainTime = findViewById(R.id.mvwTrainTime);

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is swallowed, so the screen can only be left through btnBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
