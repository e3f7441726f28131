/*
 * Works as a circular strength control for one unit: plus and minus buttons step an integer
 * strength between 0 and a maximum of at most 100, shown as text and as bar progress. Tapping the
 * unit name or the bar toggles an active state kept in the unit name's selected flag, and steps
 * apply only while the control is active. User-driven changes ask the StrengthListener through
 * onStrengthChanging and then report onStrengthChanged, whereas setStrength and setActive bypass
 * the listener.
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

import app.config.Defaults;

public class StrengthView extends RelativeLayout implements View.OnClickListener {
    public interface StrengthListener {
        boolean onStrengthChanging(StrengthView view, int oldValue, int newValue);

        void onStrengthChanged(StrengthView view, int newValue);

        void onDecremented(StrengthView view);

        void onIncremented(StrengthView view);

        void onActivated(StrengthView view);
    }

    @BindView(R.id.tvwStrength)
    TextView tvwStrength;
    @BindView(R.id.btnInc)
    RepeatClickImageButton btnInc;
    @BindView(R.id.btnDec)
    RepeatClickImageButton btnDec;
    @BindView(R.id.tvwUnitName)
    TextView tvwUnitName;
    @BindView(R.id.pbrStrength)
    CircleProgressBar pbrStrength;

    /**
     * Stays at Integer.MIN_VALUE until setIndex is called; the view only stores and returns it.
     */
    private int index = Integer.MIN_VALUE;
    private int maxStrength = 100;
    private int strength = 0;

    private StrengthListener strengthListener;

    private void notifyDecremented() {
        if (strengthListener != null) {
            strengthListener.onDecremented(this);
        }
    }

    private void notifyIncremented() {
        if (strengthListener != null) {
            strengthListener.onIncremented(this);
        }
    }

    private void notifyActivated() {
        if (strengthListener != null) {
            strengthListener.onActivated(this);
        }
    }

    /**
     * With no listener every change is allowed; otherwise the answer from onStrengthChanging
     * decides.
     */
    private boolean confirmStrengthChange(int oldValue, int newValue) {
        return strengthListener == null || strengthListener.onStrengthChanging(this, oldValue, newValue);
    }

    private void notifyStrengthChanged(int newValue) {
        if (strengthListener != null) {
            strengthListener.onStrengthChanged(this, newValue);
        }
    }

    /**
     * Compares against the selected flag, so repeating the current state neither redraws nor
     * notifies.
     */
    private void setActiveInternal(boolean active, boolean notify) {
        if (isActive() != active) {
            tvwUnitName.setSelected(active);
            if (notify) {
                notifyActivated();
            }
        }
    }

    /**
     * Out-of-range or unchanged values are dropped, not clamped. When notify is true the listener
     * may refuse, and then strength, text and bar stay as they were; when notify is false the
     * listener is never asked. Progress equals strength because the bar's max is the same number,
     * so strength 30 of 60 fills half the bar.
     */
    private void setStrengthInternal(int value, boolean notify) {
        if (value >= 0 && value <= maxStrength && strength != value) {
            if (!notify || confirmStrengthChange(strength, value)) {
                strength = value;
                tvwStrength.setText(String.valueOf(strength));
                pbrStrength.setProgress(strength);
                if (notify) {
                    notifyStrengthChanged(strength);
                }
            }
        }
    }

    /**
     * Nothing happens while inactive or at 0, but onClick still reports a decrement afterward.
     */
    public void decrease() {
        if (isActive() && strength > 0) {
            setStrengthInternal(strength - 1, true);
        }
    }

    /**
     * INVISIBLE keeps the text's space, so the layout does not shift.
     */
    public StrengthView hideStrengthText() {
        tvwStrength.setVisibility(View.INVISIBLE);
        return this;
    }

    public int getIndex() {
        return index;
    }

    public int getStrength() {
        return strength;
    }

    /**
     * Reads the label text back, so it returns whatever setUnitName last set.
     */
    public String getUnitName() {
        return tvwUnitName.getText().toString();
    }

    public void increase() {
        if (isActive() && strength < maxStrength) {
            setStrengthInternal(strength + 1, true);
        }
    }

    public boolean isActive() {
        return tvwUnitName.isSelected();
    }

    /**
     * Goes through the listener's approval and notification; if the strength is already 0, nothing
     * is sent.
     */
    public void reset() {
        setStrengthInternal(0, true);
    }

    public StrengthView(Context context) {
        this(context, null);
    }

    public StrengthView setIndex(int index) {
        this.index = index;
        return this;
    }

    public StrengthView setMaxStrength(int maxStrength) {
        // Values above 100 are ignored whole. A strength above a lowered max is brought down to it,
        // and the listener is told.
        if (maxStrength <= 100) {
            this.maxStrength = maxStrength;
            pbrStrength.setMax(this.maxStrength);
            // This lowering asks the listener just as a user change does, so a refusal leaves the
            // strength above the new max.
            if (strength > this.maxStrength) {
                setStrengthInternal(this.maxStrength, true);
            }

            // Small ranges repeat more slowly
            int repeatDelay = (this.maxStrength <= Defaults.defaultSize) ? 80 : 40;
            btnInc.startRepeat(repeatDelay);
            btnDec.startRepeat(repeatDelay);
        }
        return this;
    }

    /**
     * Silent: there is no approval and no onStrengthChanged call, but the same range and change
     * checks apply.
     */
    public StrengthView setStrength(int value) {
        setStrengthInternal(value, false);
        return this;
    }

    @Override
    public void onClick(View v) {
        // The decrement and increment notifications fire after every button click, even when
        // inactivity, a bound or a refusal blocked the step.
        switch (v.getId()) {
            case R.id.btnDec:
                decrease();
                notifyDecremented();
                break;
            case R.id.btnInc:
                increase();
                notifyIncremented();
                break;
            case R.id.pbrStrength:
            case R.id.tvwUnitName:
                // A user tap toggles the state and reports onActivated, while setActive changes it
                // without reporting.
                setActiveInternal(!isActive(), true);
                break;
        }
    }

    public StrengthView setUnitName(String unitName) {
        tvwUnitName.setText(unitName);
        return this;
    }

    public StrengthView showStrengthText() {
        tvwStrength.setVisibility(View.VISIBLE);
        return this;
    }

    public void setActive(boolean active) {
        setActiveInternal(active, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        btnDec.setEnabled(enabled);
        btnInc.setEnabled(enabled);
        // The unit name and bar are disabled too, so taps cannot toggle the active state while the
        // view is disabled.
        tvwUnitName.setEnabled(enabled);
        pbrStrength.setEnabled(enabled);
    }

    public void setStrengthListener(StrengthListener strengthListener) {
        this.strengthListener = strengthListener;
    }

    public StrengthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrengthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_k23c_strength_view, this, true);
        ButterKnife.bind(this);
        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);
        btnInc.startRepeat(40);
        btnDec.startRepeat(40);
        tvwUnitName.setOnClickListener(this);
        pbrStrength.setOnClickListener(this);
        // Starts active, so the buttons work before any tap on the unit name.
        tvwUnitName.setSelected(true);
        pbrStrength.setMax(maxStrength);
        pbrStrength.setProgress(0);
    }
}
