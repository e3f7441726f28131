/*
 * Works as a labelled numeric stepper: plus and minus buttons move a float value by a step within
 * a minimum and maximum. A text shows the value with a unit, and a circular bar shows it in
 * tenths. Clicks reach onClick, which calls increment or decrement; both go through applyValue,
 * which redraws and then tells the OnValueChangeListener. The range setters clamp with the same
 * three steps, while setValueSilently uses applyValue without telling the listener. The
 * constructor binds before it touches any view field.
 */
package com.talronex.k23c.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.talronex.emsmaster.R;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

import java.util.Locale;

public class ModeValueView extends RelativeLayout implements View.OnClickListener {
    public interface OnValueChangeListener {
        void onValueChanged(ModeValueView view, float value);
    }

    @BindView(R.id.tvwLabel)
    TextView tvwLabel;
    @BindView(R.id.tvwValue)
    TextView tvwValue;
    @BindView(R.id.pbrValue)
    CircleProgressBar pbrValue;
    @BindView(R.id.btnInc)
    RepeatClickImageButton btnInc;
    @BindView(R.id.btnDec)
    RepeatClickImageButton btnDec;

    private float minValue = 0f;
    private float maxValue = 10f;
    // Float.MIN_VALUE marks a value that has not been set yet
    private float value = Float.MIN_VALUE;
    private float step = 1f;
    private int decimalPlaces = 0;
    private String unit = "";
    private OnValueChangeListener valueChangeListener;

    private void notifyValueChanged(float newValue) {
        if (valueChangeListener != null) {
            valueChangeListener.onValueChanged(this, newValue);
        }
    }

    /**
     * Out-of-range values and values equal to the current one are ignored, not clamped, so nothing
     * is redrawn or reported. The bar works in tenths and the int cast drops anything finer: both
     * 2.5 and 2.55 become progress 25.
     */
    private void applyValue(float newValue, boolean notify) {
        if (newValue >= minValue && newValue <= maxValue && this.value != newValue) {
            value = newValue;
            pbrValue.setProgress((int) (value * 10));
            updateValueText();
            if (notify) {
                notifyValueChanged(value);
            }
        }
    }

    /**
     * With 0 places the value is cast to int, truncating toward zero, so 2.7 with unit "s" reads
     * "2s". Otherwise the precision goes into the pattern, so 1 place shows 2.5 as "2.5s".
     */
    private void updateValueText() {
        if (decimalPlaces == 0) {
            tvwValue.setText(String.format(Locale.ENGLISH, "%d%s", (int) value, unit));
        } else {
            String format = "%." + decimalPlaces + "f%s";
            tvwValue.setText(String.format(Locale.ENGLISH, format, value, unit));
        }
    }

    /**
     * The range is checked before applyValue checks it again, so a step that would cross the bound
     * is dropped rather than stopping at the bound. For example, value 0.5 with step 1 and min 0
     * stays at 0.5.
     */
    public void decrement() {
        if (value - step >= minValue) {
            applyValue(value - step, true);
        }
    }

    /**
     * The same rule applies upward: with max 10 and step 3, a value of 9 stays 9.
     */
    public void increment() {
        if (value + step <= maxValue) {
            applyValue(value + step, true);
        }
    }

    public ModeValueView(Context context) {
        this(context, null);
    }

    /**
     * Only stores the number; the text takes the new precision at the next value or unit change.
     */
    public ModeValueView setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        return this;
    }

    public ModeValueView setLabelResId(int resId) {
        tvwLabel.setText(resId);
        return this;
    }

    public ModeValueView setLabel(String label) {
        tvwLabel.setText(label);
        return this;
    }

    /**
     * Does nothing if the max is unchanged. The bar maximum is set after any clamp and is given in
     * tenths, so a max of 5 gives 50.
     */
    public ModeValueView setMaxValue(float maxValue) {
        if (this.maxValue != maxValue) {
            this.maxValue = maxValue;
            if (value > maxValue) {
                // Clamped as a step would change it: text, progress bar and listener.
                value = maxValue;
                updateValueText();
                pbrValue.setProgress((int) (value * 10));
                notifyValueChanged(value);
            }
            pbrValue.setMax((int)(this.maxValue * 10));
        }
        return this;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getValue() {
        return value;
    }

    /**
     * Unlike setMaxValue, this leaves the bar's range alone and only lifts the value. A positive
     * minimum also lifts the unset Float.MIN_VALUE and reports it to the listener.
     */
    public ModeValueView setMinValue(float minValue) {
        if (this.minValue != minValue) {
            this.minValue = minValue;
            if (value < minValue) {
                // Clamped as a step would change it: text, progress bar and listener.
                value = minValue;
                updateValueText();
                pbrValue.setProgress((int) (value * 10));
                notifyValueChanged(value);
            }
        }
        return this;
    }

    /**
     * A delay of zero or less is ignored, and the earlier delay stays; the constructor starts both
     * buttons at 40.
     */
    public ModeValueView setRepeatDelay(int delay) {
        if (delay > 0) {
            btnInc.startRepeat(delay);
            btnDec.startRepeat(delay);
        }
        return this;
    }

    public ModeValueView setStep(float step) {
        this.step = step;
        return this;
    }

    /**
     * Skips the redraw while the value is still the unset Float.MIN_VALUE, so no placeholder
     * number appears.
     */
    public ModeValueView setUnit(String unit) {
        this.unit = unit;
        if (value != Float.MIN_VALUE) {
            updateValueText();
        }
        return this;
    }

    /**
     * Applies the same range and change checks as a click but never calls the listener;
     * out-of-range input is dropped.
     */
    public ModeValueView setValueSilently(float value) {
        applyValue(value, false);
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
        btnDec.setEnabled(enabled);
        btnInc.setEnabled(enabled);
        tvwValue.setSelected(enabled);
    }

    public void setOnValueChangeListener(OnValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    public ModeValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModeValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_k23c_mode_value_view, this, true);
        // Binding must come first, because the calls below use the bound fields.
        ButterKnife.bind(this);
        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);
        btnInc.startRepeat(40);
        btnDec.startRepeat(40);
        tvwValue.setSelected(true);
        pbrValue.setMax((int)(this.maxValue * 10));
    }
}
