/*
 * Shows one integer with a label and unit text between increment and decrement buttons, and keeps
 * it within a min and max. Button clicks go through onClick to increment or decrement, which pass
 * value plus or minus step to setValueInternal. That check enforces range and change, updates the
 * text and tells the listener. setValueSilently takes the same path without the listener, while
 * setMinValue and setMaxValue clamp by writing the field directly.
 */
package com.talronex.k16.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.emsmaster.R;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

import java.util.Locale;

public class ModeValueView extends RelativeLayout implements View.OnClickListener {
    private int minValue = 0;
    private int maxValue = 256;
    /**
     * Integer.MIN_VALUE marks that no value is set yet. Until one is, setUnit does not draw it,
     * and increment or decrement change nothing because the candidate falls outside the range.
     */
    private int value = Integer.MIN_VALUE;
    private int step = 1;
    private String unit = "";
    private OnValueChangeListener listener;

    @BindView(R.id.tvwLabel)
    TextView tvwLabel;

    @BindView(R.id.tvwValue)
    TextView tvwValue;

    @BindView(R.id.btnInc)
    RepeatClickImageButton btnInc;

    @BindView(R.id.btnDec)
    RepeatClickImageButton btnDec;

    public ModeValueView(Context context) {
        this(context, null);
    }

    public ModeValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModeValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The children must exist before ButterKnife.bind looks them up, and the listeners below
        // need the bound fields, so this order is fixed.
        LayoutInflater.from(context).inflate(R.layout.widget_k16_mode_value_view,
                this, true);
        setBackgroundResource(R.drawable.app_main_btn);

        ButterKnife.bind(this);

        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);
        // Both buttons start repeating with 40, the same argument that setRepeatRate later passes
        // on as ms.
        btnInc.startRepeat(40);
        btnDec.startRepeat(40);
    }

    private void notifyValueChanged(int newValue) {
        if (null != listener) listener.onValueChanged(this, newValue);
    }

    private void setValueInternal(int newValue, boolean notify) {
        // Out-of-range and unchanged values are rejected, so the listener fires only on a real
        // change. For example, with max 256 a value of 257 is dropped and the text stays.
        if (newValue >= minValue && newValue <= maxValue && value != newValue) {
            value = newValue;
            // Locale.ENGLISH keeps ASCII digits whatever the device locale; value 25 with unit "x"
            // shows as 25x.
            tvwValue.setText(String.format(Locale.ENGLISH, "%d%s", value, unit));
            if (notify) notifyValueChanged(value);
        }
    }

    public void decrement() {
        // The step is checked against the bound here, so an overshooting move is skipped rather
        // than clamped: value 2, step 5 and min 0 leaves 2.
        if (value - step >= minValue) {
            setValueInternal(value - step, true);
        }
    }

    public void increment() {
        if (value + step <= maxValue) {
            setValueInternal(value + step, true);
        }
    }

    public ModeValueView setLabel(int resId) {
        tvwLabel.setText(resId);
        return this;
    }

    public ModeValueView setLabel(String label) {
        tvwLabel.setText(label);
        return this;
    }

    public ModeValueView setMaxValue(int max) {
        if (maxValue != max) {
            maxValue = max;
            // Clamping here writes the field directly: no listener call.
            if (value > max) {
                value = max;
                tvwValue.setText(String.format(Locale.ENGLISH, "%d%s", value, unit));
            }
        }
        return this;
    }

    /**
     * Setting a new min on a view with no value yet clamps the value to min and shows it, because
     * Integer.MIN_VALUE lies below any min.
     */
    public ModeValueView setMinValue(int min) {
        if (minValue != min) {
            minValue = min;
            // Same as setMaxValue: silent clamp.
            if (value < min) {
                value = min;
                tvwValue.setText(String.format(Locale.ENGLISH, "%d%s", value, unit));
            }
        }
        return this;
    }

    public int getValue() {
        return value;
    }

    public ModeValueView setRepeatRate(int ms) {
        if (ms > 0) {
            btnInc.startRepeat(ms);
            btnDec.startRepeat(ms);
        }
        return this;
    }

    public ModeValueView setStep(int step) {
        this.step = step;
        return this;
    }

    public ModeValueView setUnit(String unit) {
        this.unit = unit;
        // Nothing is drawn while no value is set, so a unit applied first never shows the marker
        // number.
        if (value != Integer.MIN_VALUE) {
            tvwValue.setText(String.format(Locale.ENGLISH, "%d%s", value, this.unit));
        }
        return this;
    }

    public ModeValueView setValueSilently(int newValue) {
        setValueInternal(newValue, false);
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDec:
                decrement();
                break;
            case R.id.btnInc:
                increment();
                break;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        tvwLabel.setEnabled(enabled);
        tvwValue.setEnabled(enabled);
        // INVISIBLE hides the buttons but keeps their layout space.
        btnDec.setVisibility(enabled ? VISIBLE : INVISIBLE);
        btnInc.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public interface OnValueChangeListener {
        void onValueChanged(ModeValueView modeValue, int newValue);
    }
}
