/*
 * Labeled numeric stepper whose value stays within [minValue, maxValue] and moves by step through
 * auto-repeating increment and decrement buttons. The value is shown with a fixed number of
 * decimals plus a unit suffix. Changes made through the buttons or increment and decrement reach
 * the OnValueChangeListener. setValueQuiet and the min/max clamps update the value without
 * notifying. Disabling shows a lock icon and hides both buttons. Setters return this so a caller
 * can chain its configuration.
 */
package com.talronex.k23.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.emsmaster.R;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

import java.util.Locale;

public class ModeValueView extends RelativeLayout implements View.OnClickListener {
    @BindView(R.id.tvwLabel)
    TextView tvwLabel;
    @BindView(R.id.tvwValue)
    TextView tvwValue;
    @BindView(R.id.btnInc)
    RepeatClickImageButton btnInc;
    @BindView(R.id.btnDec)
    RepeatClickImageButton btnDec;
    @BindView(R.id.imgLock)
    ImageView imgLock;

    private float minValue = 0f;
    private float maxValue = 10f;
    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative number. setUnit treats it as
     * the mark that no real value has been set yet.
     */
    private float value = Float.MIN_VALUE;
    private float step = 1;
    private int decimals = 0;
    private String unit = "";
    private OnValueChangeListener listener;

    public ModeValueView(Context context) {
        this(context, null);
    }

    public ModeValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModeValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_k23_mode_value_view, this, true);
        setBackgroundResource(R.drawable.k23_mode_value_selector);
        ButterKnife.bind(this);

        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);
        // The default repeat interval is 120; setRepeatInterval can change it later.
        btnInc.startRepeat(120);
        btnDec.startRepeat(120);
        // Runs the overridden setEnabled, so the lock starts hidden and both buttons start
        // visible.
        setEnabled(true);
    }

    private void notifyValueChanged(float value) {
        if (listener != null) {
            listener.onValueChanged(this, value);
        }
    }

    private void setValueInternal(float value, boolean notifyChanged) {
        // Out-of-range values are ignored rather than clamped: with range 0 to 10,
        // setValueQuiet(12) leaves the value unchanged. An equal value is also skipped, so
        // listeners see only real changes.
        if (value >= minValue && value <= maxValue && this.value != value) {
            this.value = value;
            updateValueText();
            if (notifyChanged) {
                notifyValueChanged(this.value);
            }
        }
    }

    private void updateValueText() {
        if (decimals == 0) {
            // Zero decimals truncates through the int cast, so 7.9 is shown as 7.
            tvwValue.setText(String.format(Locale.ENGLISH, "%d%s", (int) value, unit));
        } else {
            // Builds the format at runtime: decimals 2 gives "%.2f%s", so 1.5 is shown as 1.50
            // followed by the unit.
            String format = "%." + decimals + "f%s";
            tvwValue.setText(String.format(Locale.ENGLISH, format, value, unit));
        }
    }

    public void decrement() {
        // A step that would pass the minimum does nothing at all, instead of landing on the
        // minimum.
        if (value - step >= minValue) {
            setValueInternal(value - step, true);
        }
    }

    public void increment() {
        if (value + step <= maxValue) {
            setValueInternal(value + step, true);
        }
    }

    public ModeValueView setDecimals(int decimals) {
        this.decimals = decimals;
        return this;
    }

    public ModeValueView setLabelResId(int labelResId) {
        tvwLabel.setText(labelResId);
        return this;
    }

    public ModeValueView setLabelText(String text) {
        tvwLabel.setText(text);
        return this;
    }

    public ModeValueView setMaxValue(float maxValue) {
        if (this.maxValue != maxValue) {
            this.maxValue = maxValue;
            // Clamps the value silently, with no listener call, so an observer's copy of the value
            // can lag.
            if (value > maxValue) {
                value = maxValue;
                updateValueText();
            }
        }
        return this;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getValue() {
        return value;
    }

    public ModeValueView setMinValue(float minValue) {
        if (this.minValue != minValue) {
            this.minValue = minValue;
            // With no value set yet, a minimum of 1 lifts the marker value to 1 and displays it.
            if (value < minValue) {
                value = minValue;
                updateValueText();
            }
        }
        return this;
    }

    public ModeValueView setRepeatInterval(int interval) {
        // Non-positive intervals are ignored and the current repeat rate is kept.
        if (interval > 0) {
            btnInc.startRepeat(interval);
            btnDec.startRepeat(interval);
        }
        return this;
    }

    public ModeValueView setStep(float step) {
        // Not validated: with a step of 0, increment and decrement pass an equal value, which
        // setValueInternal ignores.
        this.step = step;
        return this;
    }

    public ModeValueView setUnit(String unit) {
        this.unit = unit;
        // Skips rendering until a value exists, so the marker is never drawn as text.
        if (value != Float.MIN_VALUE) {
            updateValueText();
        }
        return this;
    }

    public ModeValueView setValueQuiet(float value) {
        setValueInternal(value, false);
        return this;
    }

    public interface OnValueChangeListener {
        void onValueChanged(ModeValueView view, float value);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
        // The label and value take selected state from enabled, and setSettable follows it.
        // setSettable alone can hide the buttons without showing the lock.
        super.setEnabled(enabled);
        tvwLabel.setSelected(enabled);
        tvwValue.setSelected(enabled);
        if (enabled) {
            imgLock.setVisibility(View.GONE);
        } else {
            imgLock.setVisibility(View.VISIBLE);
        }
        setSettable(enabled);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setSettable(boolean settable) {
        if (settable) {
            btnDec.setVisibility(View.VISIBLE);
            btnInc.setVisibility(View.VISIBLE);
        } else {
            btnDec.setVisibility(View.GONE);
            btnInc.setVisibility(View.GONE);
        }
    }
}
