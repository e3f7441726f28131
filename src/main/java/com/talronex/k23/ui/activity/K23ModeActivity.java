/*
 * Lets the user pick one of five device modes and edit its stimulation values, then returns the
 * chosen mode index, and whether a pulse width changed, to the caller. Values flow from the
 * DeviceMode that DeviceModeFactory returns for the current index into the shared ModeValues
 * object. From there they go out to the value views, come back into ModeValues through change
 * listeners, and are written into the DeviceMode again when saved. A save must come before any
 * load of another mode, because loading overwrites ModeValues and resets its changed mark.
 * ModeValues is also what the instance state carries across recreation.
 */
package com.talronex.k23.ui.activity;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.emsmaster.R;
import com.talronex.k23.fitness.service.DeviceMode;
import com.talronex.k23.fitness.service.SequenceConfig;
import com.talronex.k23.ui.widget.ModeValueView;
import com.talronex.k23.config.DeviceModeFactory;

import java.io.Serializable;

public class K23ModeActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Working copy of the current mode's editable values; it is Serializable so
	 * onSaveInstanceState can store it whole in the Bundle, flags included.
	 */
	public static class ModeValues implements Serializable {
		String name;
		int index;
		/**
		 * Set by any value listener and cleared by loadModeValues(); only when true are edits
		 * written back on close or on a switch to another mode.
		 */
		boolean isChanged = false;
		/**
		 * Set when edits written back on a mode switch changed a pulse width; reported as
		 * "modeChange" on close.
		 */
		boolean isModeChange = false;
		/**
		 * Frequency is in Hz, limited to 1–120 by its view; pulse width in microseconds, 50–400;
		 * pulse and pause time in seconds; train time in minutes, 1–30.
		 */
		int frequency;
		int pulseWidth;
		int pauseTime;
		int pulseTime;
		int trainTime;
		/**
		 * Taken from the "selectIndex" intent extra, or 0 when that extra is absent.
		 */
		int deviceIndex;
	}

	public static final int MODE_REQUEST_CODE = 1001;
	@BindView(R.id.layMode1) RelativeLayout layMode1;
	@BindView(R.id.layMode2) RelativeLayout layMode2;
	@BindView(R.id.layMode3) RelativeLayout layMode3;
	@BindView(R.id.layMode4) RelativeLayout layMode4;
	@BindView(R.id.layMode5) RelativeLayout layMode5;
	@BindView(R.id.tvwMode1) TextView tvwMode1;
	@BindView(R.id.tvwMode2) TextView tvwMode2;
	@BindView(R.id.tvwMode3) TextView tvwMode3;
	@BindView(R.id.tvwMode4) TextView tvwMode4;
	@BindView(R.id.tvwMode5) TextView tvwMode5;
	@BindView(R.id.mvwFrequency) ModeValueView mvwFrequency;
	@BindView(R.id.mvwPulseWidth) ModeValueView mvwPulseWidth;
	@BindView(R.id.mvwPulseTime) ModeValueView mvwPulseTime;
	@BindView(R.id.mvwPauseTime) ModeValueView mvwPauseTime;
	@BindView(R.id.mvwTrainTime) ModeValueView mvwTrainTime;
	@BindView(R.id.btnClose) ImageButton btnClose;
	private Button selectedButton;
	private int selectedTextColor;
	private int unselectedTextColor;
	private ModeValues modeValues;
	// Switches the mode from a button whose tag holds the mode index
	private View.OnClickListener modeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int modeIndex = (Integer) v.getTag();
			if (modeValues.index != modeIndex) {
				selectedButton.setSelected(false);
				selectedButton.setTextColor(unselectedTextColor);
				selectedButton = (Button) v;
				selectedButton.setSelected(true);
				selectedButton.setTextColor(selectedTextColor);
				if (modeValues.isChanged) {
					saveModeValues();
				}
				modeValues.index = modeIndex;
				loadModeValues();
			}
		}
	};

	/**
	 * Marks exactly one of the five rows and its label as selected, with index 0 being the first
	 * row; an index outside 0–4 leaves none marked but still stores the index and calls
	 * loadModeValues.
	 */
	private void selectMode(int modeIndex) {
		modeValues.index = modeIndex;
		layMode1.setSelected(false);
		layMode2.setSelected(false);
		layMode3.setSelected(false);
		layMode4.setSelected(false);
		layMode5.setSelected(false);
		tvwMode1.setSelected(false);
		tvwMode2.setSelected(false);
		tvwMode3.setSelected(false);
		tvwMode4.setSelected(false);
		tvwMode5.setSelected(false);
		switch (modeIndex) {
		case 0:
			layMode1.setSelected(true);
			tvwMode1.setSelected(true);
			break;
		case 1:
			layMode2.setSelected(true);
			tvwMode2.setSelected(true);
			break;
		case 2:
			layMode3.setSelected(true);
			tvwMode3.setSelected(true);
			break;
		case 3:
			layMode4.setSelected(true);
			tvwMode4.setSelected(true);
			break;
		case 4:
			layMode5.setSelected(true);
			tvwMode5.setSelected(true);
			break;
		}
		// Loading discards any unsaved edits of the previous mode, since isChanged is reset there;
		// the callers write them back first.
		loadModeValues();
	}

	/**
	 * Looked up afresh on every call, so loads and saves act on whichever mode modeValues.index
	 * names at that moment; this is why onClick saves before selectMode changes the index.
	 */
	private DeviceMode getDeviceMode() {
		return DeviceModeFactory.getMode(modeValues.index);
	}

	/**
	 * The row tags 0–4 are the mode indices that onClick reads back, so row n maps to index n−1.
	 */
	private void setupViews() {
		layMode1.setTag(0);
		layMode2.setTag(1);
		layMode3.setTag(2);
		layMode4.setTag(3);
		layMode5.setTag(4);
		layMode1.setOnClickListener(this);
		layMode2.setOnClickListener(this);
		layMode3.setOnClickListener(this);
		layMode4.setOnClickListener(this);
		layMode5.setOnClickListener(this);
		btnClose.setOnClickListener(this);

		// Each listener marks ModeValues as changed and stores the view's float cast to int, which
		// truncates, for example 12.7 becomes 12.
		mvwFrequency.setLabelResId(R.string.frequency).setUnit("Hz").setOnValueChangeListener(new ModeValueView.OnValueChangeListener() {
			@Override
			public void onValueChanged(ModeValueView view, float newValue) {
				modeValues.isChanged = true;
				modeValues.frequency = (int) newValue;
			}
		});
		// With a step of 50 over the 50–400 range set in loadModeValues, pulse width takes the
		// eight values 50, 100, …, 400.
		mvwPulseWidth.setLabelResId(R.string.pulse_width).setStep(50.0F).setUnit("\u03bcs").setOnValueChangeListener(new ModeValueView.OnValueChangeListener() {
			@Override
			public void onValueChanged(ModeValueView view, float newValue) {
				modeValues.isChanged = true;
				modeValues.pulseWidth = (int) newValue;
			}
		});
		mvwPulseTime.setLabelResId(R.string.pulse_time).setUnit("s").setOnValueChangeListener(new ModeValueView.OnValueChangeListener() {
			@Override
			public void onValueChanged(ModeValueView view, float newValue) {
				modeValues.isChanged = true;
				modeValues.pulseTime = (int) newValue;
			}
		});
		mvwPauseTime.setLabelResId(R.string.pause_time).setUnit("s").setOnValueChangeListener(new ModeValueView.OnValueChangeListener() {
			@Override
			public void onValueChanged(ModeValueView view, float newValue) {
				modeValues.isChanged = true;
				modeValues.pauseTime = (int) newValue;
			}
		});
		mvwTrainTime.setLabelResId(R.string.train_time).setUnit("min").setOnValueChangeListener(new ModeValueView.OnValueChangeListener() {
			@Override
			public void onValueChanged(ModeValueView view, float newValue) {
				modeValues.isChanged = true;
				modeValues.trainTime = (int) newValue;
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ternary saves only when the current mode has unsaved edits; the flag is true
				// if that save changed a pulse width or an earlier mode switch did. For example,
				// with no edits now but a width changed in another mode before switching, it still
				// reports true. Result code 1 carries the index and this flag back.
				boolean isModeChange = (modeValues.isChanged ? saveModeValues() : false) || modeValues.isModeChange;
				Intent intent = new Intent();
				intent.putExtra("modeIndex", modeValues.index);
				intent.putExtra("modeChange", isModeChange);
				setResult(1, intent);
				finish();
			}
		});

		// Selecting the starting mode also loads its values into ModeValues and the views, so it
		// follows the listener and label setup above.
		selectMode(modeValues.index);
	}

	private void loadModeValues() {
		DeviceMode deviceMode = getDeviceMode();
		// The screen shows only the first pulse parameter and the first unit's pulse width;
		// saveModeValues writes a changed width to every unit.
		SequenceConfig config = deviceMode.getPulseParam(0);
		modeValues.isChanged = false;
		modeValues.name = deviceMode.getName();
		// Start maps to frequency, step to pulse time and delay to pause time; saveModeValues
		// writes them back the same way, except that frequency goes through setInitial.
		modeValues.frequency = config.getStart();
		modeValues.pulseWidth = deviceMode.unitAt(0).getPulseWidth();
		modeValues.pulseTime = config.getStep();
		modeValues.pauseTime = config.getDelay();
		modeValues.trainTime = deviceMode.getTrainTime();
		// Frequency is editable only when the config is clamped, and pulse width only when it is
		// wrapped; these are the same conditions under which saveModeValues writes those two
		// values back.
		mvwFrequency.setMinValue(1).setMaxValue(120).setEnabled(config.isClamped());
		mvwPulseWidth.setMinValue(50).setMaxValue(400).setEnabled(config.isWrapped());
		// Pulse time's upper bound comes from getHoldMin and pause time's from getHoldMax, so both
		// ranges follow the loaded config; train time always shows 1–30 and cannot be set here.
		mvwPulseTime.setMinValue(1).setMaxValue(config.getHoldMin());
		mvwPauseTime.setMinValue(0).setMaxValue(config.getHoldMax());
		mvwTrainTime.setMinValue(1).setMaxValue(30).setSettable(false);
		refreshValueViews();
	}

	// Writes the edited values back to the device mode; returns true if the pulse width changed
	private boolean saveModeValues() {
		// Example: unit 0 is at 200 μs and is edited to 250, with a wrapped config and three
		// units. All three units become 250 and the method returns true; if the value is edited
		// back to 200, no width is written and it returns false.
		boolean isParamChange = false;
		DeviceMode deviceMode = getDeviceMode();
		SequenceConfig config = deviceMode.getPulseParam(0);
		if (config.isClamped()) {
			config.setInitial(modeValues.frequency);
		}
		if (config.isWrapped() && deviceMode.unitAt(0).getPulseWidth() != modeValues.pulseWidth) {
			for (int i = 0, N = deviceMode.unitSize(); i < N; i++) {
				deviceMode.unitAt(i).setPulseWidth(modeValues.pulseWidth);
			}
			isParamChange = true;
		}
		// Pulse time, pause time and train time are written whether or not they differ from the
		// stored values.
		config.setStep(modeValues.pulseTime);
		config.setDelay(modeValues.pauseTime);
		deviceMode.setTrainTime(modeValues.trainTime);
		return isParamChange;
	}

	private void refreshValueViews() {
		mvwFrequency.setValueQuiet(modeValues.frequency);
		mvwPulseWidth.setValueQuiet(modeValues.pulseWidth);
		mvwPulseTime.setValueQuiet(modeValues.pulseTime);
		mvwPauseTime.setValueQuiet(modeValues.pauseTime);
		mvwTrainTime.setValueQuiet(modeValues.trainTime);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_k23_mode);
		ButterKnife.bind(this);
		ModeValues restored = null;
		if (savedInstanceState != null) {
			restored = (ModeValues) savedInstanceState.getSerializable("CURRENT_MODE");
		}
		if (modeValues == null) {
			modeValues = new ModeValues();
			Intent intent = getIntent();
			// Without extras the screen opens on mode 0.
			modeValues.index = intent.getIntExtra("modeIndex", 0);
			modeValues.deviceIndex = intent.getIntExtra("selectIndex", 0);
		}
		// setupViews() loads the restored mode; its restored edits are put back afterwards.
		if (restored != null)
			modeValues.index = restored.index;
		// After a process restore the mode table is not set up; the main screen below then sends
		// the user to the login screen.
		if (getDeviceMode() == null) {
			finish();
			return;
		}
		setupViews();
		// Replacing the whole object keeps the restored isChanged and isModeChange flags, so edits
		// made before recreation are still written back on close or on a switch; the view ranges
		// stay those just loaded for the same index.
		if (restored != null) {
			modeValues = restored;
			refreshValueViews();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreate reads back.
		outState.putSerializable("CURRENT_MODE", modeValues);
	}

	@Override
	public void onClick(View source) {
		switch (source.getId()) {
		case R.id.btnClose:
			boolean isModeChange = (modeValues.isChanged ? saveModeValues() : false) || modeValues.isModeChange;
			Intent intent = new Intent();
			intent.putExtra("modeIndex", modeValues.index);
			intent.putExtra("modeChange", isModeChange);
			setResult(1, intent);
			finish();
			break;
		case R.id.layMode1:
		case R.id.layMode2:
		case R.id.layMode3:
		case R.id.layMode4:
		case R.id.layMode5:
			// Clicking the already selected row does nothing, so its unsaved edits are kept;
			// another row first writes them back.
			int modeIndex = (Integer) source.getTag();
			// The |= keeps the flag true once any switch has changed a pulse width, so a later
			// switch without a width change cannot clear it before close reports it.
			if (modeValues.index != modeIndex) {
				if (modeValues.isChanged)
					modeValues.isModeChange |= saveModeValues();
				selectMode(modeIndex);
			}
			break;
		}
	}
}
