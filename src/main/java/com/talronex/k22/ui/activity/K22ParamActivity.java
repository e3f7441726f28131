/*
 * Edits the current mode's pulse settings with one frequency slider from 1 to 120 and up to three
 * pulse-width sliders from 40 to 600 in steps of 20. onCreate loads the stored mode config and
 * picks the block for the current mode index. Slider changes are written only into that block.
 * Tapping back copies frequency and widths into the live DeviceMode and then saves the config. The
 * hardware back key is ignored, so leaving normally goes through that save.
 */
package com.talronex.k22.ui.activity;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.emsmaster.R;
import com.talronex.k22.config.DeviceModeConfig;
import com.talronex.k22.config.DeviceModeManager;
import com.talronex.k22.fitness.service.DeviceMode;
import com.talronex.k22.fitness.service.TrainingUnit;
import com.talronex.k22.ui.widget.ModeValueView;

public class K22ParamActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code K22ModeActivity uses when opening this screen.
     */
    public static final int REQUEST_PARAM = 1003;

    @BindView(R.id.btnBack) ImageButton btnBack;

    @BindView(R.id.imgBody) ImageView imgBody;
    @BindView(R.id.tvwMode) TextView tvwMode;
    @BindView(R.id.mvwValue1) ModeValueView mvwValue1;
    @BindView(R.id.mvwValue2) ModeValueView mvwValue2;
    @BindView(R.id.mvwValue3) ModeValueView mvwValue3;
    @BindView(R.id.mvwValue4) ModeValueView mvwValue4;

    /**
     * Loaded once in onCreate and written back whole by saveParams.
     */
    private DeviceModeConfig modeConfig;
    /**
     * The block of modeConfig for the current mode; sliders write straight into it, so edits stay
     * here until saveParams copies them out.
     */
    private DeviceModeConfig.NormalMode normalMode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_k22_param);
        ButterKnife.bind(this);

        modeConfig = DeviceModeManager.loadConfig(this);

        // The index comes from DeviceModeManager, not from the modeIndex extra the caller puts in
        // the intent.
        int modeIndex = DeviceModeManager.getCurrentIndex();
        // setupValueViews dereferences this result, so the current index is expected to be in 0 to
        // 3.
        normalMode = getNormalModeByIndex(modeIndex);

        setupValueViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key swallowed so that leaving goes through onClick, which saves.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnBack:
            // Saving comes before finish so the live mode holds the new values when the caller
            // resumes; result code 1 carries an empty intent.
            saveParams();
            setResult(1, new Intent());
            finish();
            break;

        default:
            break;
        }
    }

    /**
     * Maps index 0 to 3 to modes A to D; any other index returns null.
     */
    private DeviceModeConfig.NormalMode getNormalModeByIndex(int modeIndex) {
        switch (modeIndex) {
        case 0: return modeConfig.getModeA();
        case 1: return modeConfig.getModeB();
        case 2: return modeConfig.getModeC();
        case 3: return modeConfig.getModeD();
        default:
        }
        return null;
    }

    private void setupValueViews() {
        btnBack.setOnClickListener(this);

        DeviceMode currentMode = DeviceModeManager.getCurrentMode();

        ModeValueView[] valueViews = { mvwValue1, mvwValue2, mvwValue3, mvwValue4 };

        // Frequency runs 1 to 120 in steps of 1; the listener truncates the float value to int
        // before storing it.
        valueViews[0].setLabel("频率").setMinValue(1).setMaxValue(120).setStep(1).setValue(normalMode.getFrequency())
                .setOnValueChangeListener(new ModeValueView.ValueChangeListener() {
                    @Override
                    public void onValueChanged(ModeValueView valueView, float value) {
                        normalMode.setFrequency((int) value);
                    }
                });

        int unitSize = currentMode.unitSize();
        // There are always three width sliders. With a unitSize of 2, mvwValue2 and mvwValue3 show
        // units 0 and 1 and mvwValue4 is hidden, and units past the third get no slider.
        for (int i = 0; i < 3; ++i) {
            ModeValueView valueView = valueViews[i + 1];
            if (i < unitSize) {
                TrainingUnit unit = currentMode.unitAt(i);
                // The tag carries the unit index, because inside the listener only the valueView
                // parameter identifies which slider moved.
                valueView.setTag(i);
                // The label is the unit's name, and the starting value is that unit's slot in the
                // stored width array.
                valueView.setLabel(unit.getName()).setMinValue(40).setMaxValue(600).setStep(20)
                        .setValue(normalMode.getPulseWidth()[i])
                        .setOnValueChangeListener(new ModeValueView.ValueChangeListener() {
                            @Override
                            public void onValueChanged(ModeValueView valueView, float value) {
                                int unitIndex = (Integer) valueView.getTag();
                                normalMode.setPulseWidth(unitIndex, (int) value);
                            }
                        });
            } else {
                valueView.setVisibility(View.GONE);
            }
        }

        refreshViews();
    }

    private void saveParams() {
        DeviceMode currentMode = DeviceModeManager.getCurrentMode();

        // The loop runs over the live mode's unit count, so the stored width array must have at
        // least that many entries; frequency goes to pulse parameter 0 through initRange.
        int unitSize = currentMode.unitSize();

        // Save frequency
        currentMode.getPulseParam(0).initRange(normalMode.getFrequency());

        // Save pulse width
        for (int i = 0; i < unitSize; ++i) {
            int pulseWidth = normalMode.getPulseWidth()[i];

            TrainingUnit unit = currentMode.unitAt(i);
            unit.setPulseWidth(pulseWidth);
        }

        // Persists the whole config, including the other modes' blocks loaded in onCreate.
        DeviceModeManager.saveConfig(modeConfig);
    }

    protected void refreshViews() {
        updateModeImage();
    }

    /**
     * Reads the index from DeviceModeManager again; an index outside 0 to 3 leaves the image and
     * label unchanged.
     */
    protected void updateModeImage() {
        int currentIndex = DeviceModeManager.getCurrentIndex();
        switch (currentIndex) {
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
    }

}
