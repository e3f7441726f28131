/*
 * A compound widget that shows a labelled number with a circular progress bar and hold-to-repeat
 * increment and decrement buttons. The constructor inflates its layout into the widget itself and
 * binds the child views through ButterKnife. It then routes both buttons to onClick, which calls
 * increment or decrement. Both step the value through applyValue, which checks the range, updates
 * the progress and text, and notifies the listener. Chained setters configure the range, step,
 * decimals and unit, and setValue changes the value without telling the listener.
 */
package com.talronex.k22.ui.widget;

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

    public interface ValueChangeListener {
        void onValueChanged(ModeValueView modeValueView, float value);
    }

    private ValueChangeListener valueChangeListener;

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

    private float minValue = 0;

    private float maxValue = 10;

    // Float.MIN_VALUE marks a value that has not been set yet
    private float value = Float.MIN_VALUE;

    private float step = 1;

    private int decimals = 0;

    private String unit = "";

    public ModeValueView(Context context) {
        this(context, null);
    }

    public ModeValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModeValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.widget_k22_mode_value_view, this, true);

        ButterKnife.bind(this);

        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);

        // Both buttons repeat their click while held, at the interval passed to startRepeat;
        // setRepeatInterval can replace the 120 given here.
        btnInc.startRepeat(120);
        btnDec.startRepeat(120);

        tvwValue.setSelected(true);

        // The progress bar counts in tenths of the value, so the default maximum of 10 becomes 100
        // and a value of 2.5 is drawn as 25.
        pbrValue.setMax((int)(maxValue * 10));
    }

    private void notifyValueChange(float value) {
        if (valueChangeListener != null) {
            valueChangeListener.onValueChanged(this, value);
        }
    }

    /**
     * Values outside the range are dropped rather than clamped, and an unchanged value is ignored,
     * so the listener never hears the same value twice in a row.
     */
    private void applyValue(float value, boolean notify) {
        if (value < minValue || value > maxValue) return;
        if (this.value == value) return;
        this.value = value;
        pbrValue.setProgress((int)(value * 10));
        updateValueText();

        if (notify) notifyValueChange(this.value);
    }

    private void updateValueText() {
        // With no decimals the value is truncated, not rounded: 7.9 with unit "%" shows "7%",
        // while decimals 1 builds "%.1f%s" and shows "7.9%". Locale.ENGLISH keeps the dot as the
        // decimal separator.
        if (decimals == 0) {
            tvwValue.setText(String.format(Locale.ENGLISH, "%d%s", (int) this.value, unit));
        } else {
            String formatString = "%." + decimals + "f%s";
            tvwValue.setText(String.format(Locale.ENGLISH, formatString, this.value, unit));
        }
    }

    /**
     * A step that would cross minValue is refused outright, so with step 2 and minimum 0 a value
     * of 1 stays at 1 instead of dropping to 0.
     */
    public void decrement() {
        if (value - step < minValue) return;
        applyValue(value - step, true);
    }

    /**
     * A step that would pass maxValue is likewise refused rather than capped.
     */
    public void increment() {
        if (value + step > maxValue) return;
        applyValue(value + step, true);
    }

    public ModeValueView setDecimals(int decimals) {
        this.decimals = decimals;
        return this;
    }

    public ModeValueView setLabelRes(int res) {
        tvwLabel.setText(res);
        return this;
    }

    public ModeValueView setLabel(String s) {
        tvwLabel.setText(s);
        return this;
    }

    /**
     * A lower maximum pulls a larger current value down to it and refreshes the text, and the
     * bar's maximum is rescaled by ten; the listener is not told.
     */
    public ModeValueView setMaxValue(float maxValue) {
        if (this.maxValue != maxValue) {
            this.maxValue = maxValue;
            if (value > maxValue) {
                value = maxValue;
                updateValueText();
            }

            pbrValue.setMax((int) (this.maxValue * 10));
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
     * A higher minimum raises a smaller current value to it, updating both the progress and the
     * text, again without notifying the listener.
     */
    public ModeValueView setMinValue(float minValue) {
        if (this.minValue != minValue) {
            this.minValue = minValue;
            if (value < minValue) {
                value = minValue;
                pbrValue.setProgress((int)(value * 10));
                updateValueText();
            }
        }
        return this;
    }

    public ModeValueView setRepeatInterval(int interval) {
        if (interval > 0) {
            btnInc.startRepeat(interval);
            btnDec.startRepeat(interval);
        }
        return this;
    }

    public ModeValueView setStep(float step) {
        this.step = step;
        return this;
    }

    public ModeValueView setUnit(String unit) {
        this.unit = unit;
        // The text is refreshed only once a value has been set, which is tested against the
        // Float.MIN_VALUE sentinel.
        if (value != Float.MIN_VALUE) updateValueText();
        return this;
    }

    /**
     * Programmatic changes skip the listener, so a listener that calls setValue does not trigger
     * itself again.
     */
    public ModeValueView setValue(final float value) {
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

        // The value text's selected state follows enabled, matching the setSelected(true) made in
        // the constructor.
        btnDec.setEnabled(enabled);
        btnInc.setEnabled(enabled);
        tvwValue.setSelected(enabled);
    }

    public void setOnValueChangeListener(ValueChangeListener listener) {
        this.valueChangeListener = listener;
    }
}
