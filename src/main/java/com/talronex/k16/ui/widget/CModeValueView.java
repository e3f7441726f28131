/*
 * A labelled integer picker with increment and decrement buttons that keeps its value within
 * minValue..maxValue and renders it followed by a unit string. Button clicks go through onClick to
 * increment or decrement, which add or subtract step and pass the result to setValue. setValue
 * rejects out-of-range or unchanged values, updates the text, and notifies the listener only for
 * button-driven changes. setValueSilently and the min and max setters change the value without any
 * callback.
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

public class CModeValueView extends RelativeLayout implements View.OnClickListener {
    @BindView(R.id.tvwLabel) TextView tvwLabel;
    @BindView(R.id.tvwValue) TextView tvwValue;
    @BindView(R.id.btnInc) RepeatClickImageButton btnInc;
    @BindView(R.id.btnDec) RepeatClickImageButton btnDec;

    private OnValueChangeListener listener;
    /**
     * value starts at Integer.MIN_VALUE to mark it unset. With the default range 0..256, the
     * buttons do nothing until a value is set: MIN_VALUE + 1 is below 0, and MIN_VALUE - 1 wraps
     * to Integer.MAX_VALUE, which is above 256.
     */
    private int minValue = 0, maxValue = 256, value = Integer.MIN_VALUE, step = 1;
    private String unit = "";

    public CModeValueView(Context context) {
        this(context, null);
    }

    public CModeValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CModeValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.widget_k16c_mode_value_view, this, true);
        setBackgroundResource(R.drawable.k16c_mode_value_selector);

        ButterKnife.bind(this);

        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);

        // Both buttons start with a repeat interval of 40, which setRepeatInterval can replace
        // later.
        btnInc.startRepeat(40);
        btnDec.startRepeat(40);
    }

    private void notifyValueChanged(int newValue) {
        if (listener != null) listener.onValueChanged(this, newValue);
    }

    private void setValue(int newValue, boolean fireEvents) {
        // The equality check prevents both redundant redraws and duplicate listener calls when the
        // same value is set again.
        if (newValue >= minValue && newValue <= maxValue && value != newValue) {
            value = newValue;

            // With value 35 and unit "%", the text reads "35%".
            tvwValue.setText(String.format(Locale.ENGLISH, "%d%s", value, unit));

            if (fireEvents) notifyValueChanged(value);
        }
    }

    public void decrement() {
        // A step that would pass minValue does nothing rather than clamping: with min 0, step 5
        // and value 3, the value stays 3.
        if (value - step >= minValue) setValue(value - step, true);
    }

    public void increment() {
        // There is no partial step here either: with max 256, step 5 and value 254, nothing
        // changes.
        if (value + step <= maxValue) setValue(value + step, true);
    }

    public CModeValueView setLabel(int strId) {
        tvwLabel.setText(strId);
        return this;
    }

    public CModeValueView setLabel(String label) {
        tvwLabel.setText(label);
        return this;
    }

    /**
     * Shrinking the maximum clamps the current value without notifying the listener.
     */
    public CModeValueView setMaxValue(int max) {
        if (maxValue != max) {
            maxValue = max;

            if (value > maxValue) {
                value = maxValue;
                tvwValue.setText(String.format(Locale.ENGLISH, "%d%s", value, unit));
            }
        }

        return this;
    }

    /**
     * Raising the minimum clamps the same way: silently.
     */
    public CModeValueView setMinValue(int min) {
        if (minValue != min) {
            minValue = min;

            // An unset value, Integer.MIN_VALUE, is below any new minimum, so changing the minimum
            // before any value is set makes the minimum the value. For example, setMinValue(5)
            // then shows 5 plus the unit.
            if (value < minValue) {
                value = minValue;
                tvwValue.setText(String.format(Locale.ENGLISH, "%d%s", value, unit));
            }
        }

        return this;
    }

    public int getValue() {
        return value;
    }

    public CModeValueView setRepeatInterval(int value) {
        // Zero or negative intervals are ignored, and the buttons keep their previous interval.
        if (value > 0) {
            btnInc.startRepeat(value);
            btnDec.startRepeat(value);
        }

        return this;
    }

    public CModeValueView setStep(int value) {
        // The step is not validated: a step of 0 makes each click resolve to the current value,
        // which setValue ignores as unchanged.
        step = value;
        return this;
    }

    public CModeValueView setUnit(String unit) {
        this.unit = unit;

        // Rendering is skipped while the value is unset, so the Integer.MIN_VALUE marker never
        // appears on screen.
        if (value != Integer.MIN_VALUE) tvwValue.setText(String.format(Locale.ENGLISH, "%d%s", value, this.unit));

        return this;
    }

    public CModeValueView setValueSilently(int newValue) {
        setValue(newValue, false);
        return this;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id because one listener serves both buttons.
        switch (view.getId()) {
            case R.id.btnInc:
                increment();
                break;

            case R.id.btnDec:
                decrement();
                break;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The buttons are disabled as well, since View.setEnabled on the parent layout does not
        // pass down to its children.
        btnDec.setEnabled(enabled);
        btnInc.setEnabled(enabled);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Called with the new value only after a successful change made by increment or decrement.
     */
    public interface OnValueChangeListener {
        void onValueChanged(CModeValueView view, int value);
    }
}
