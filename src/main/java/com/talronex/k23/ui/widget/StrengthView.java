/*
 * Integer strength control kept within 0 to maxStrength, with auto-repeating increase and decrease
 * buttons, plus a select button and a unit label that toggle an active state. The active state is
 * stored as the strength text's selected flag, and increase and decrease act only while active.
 * User-driven changes ask the listener's onStrengthChanging first, then update the text, then
 * report onStrengthChanged; setStrengthQuiet skips both calls. showAll and showStrength swap the
 * display between "ALL" and the number.
 */
package com.talronex.k23.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.Defaults;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.emsmaster.R;
import com.sun.awesome.widget.repeat.RepeatClickImageButton;

public class StrengthView extends RelativeLayout implements View.OnClickListener {
    @BindView(R.id.tvwValue)
    TextView tvwStrength;
    @BindView(R.id.btnInc)
    RepeatClickImageButton btnInc;
    @BindView(R.id.btnDec)
    RepeatClickImageButton btnDec;
    @BindView(R.id.btnSelect)
    Button btnSelect;
    @BindView(R.id.tvwUnitName)
    TextView tvwUnitName;

    /**
     * Starts at Integer.MIN_VALUE until setIndex is called; the view only stores and returns it.
     */
    private int index = Integer.MIN_VALUE;
    private int maxStrength = 100;
    private int strength = 0;
    private OnStrengthChangeListener listener;

    public StrengthView(Context context) {
        this(context, null);
    }

    public StrengthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrengthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_k23_strength_view, this, true);
        ButterKnife.bind(this);
        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);
        // A repeat of 40 applies until setMaxStrength picks a rate.
        btnInc.startRepeat(40);
        btnDec.startRepeat(40);
        tvwUnitName.setOnClickListener(this);
        tvwUnitName.setSelected(true);
        btnSelect.setOnClickListener(this);
    }

    private void notifyDecreased() {
        if (listener != null) {
            listener.onDecreased(this);
        }
    }

    private void notifyIncreased() {
        if (listener != null) {
            listener.onIncreased(this);
        }
    }

    private void notifySelectChanged() {
        if (listener != null) {
            listener.onSelectChanged(this);
        }
    }

    /**
     * With no listener every change is accepted; a listener that returns false cancels the change
     * before any state moves.
     */
    private boolean confirmChange(int oldStrength, int newStrength) {
        return listener == null || listener.onStrengthChanging(this, oldStrength, newStrength);
    }

    private void notifyStrengthChanged(int strength) {
        if (listener != null) {
            listener.onStrengthChanged(this, strength);
        }
    }

    private void applyActive(boolean active, boolean notify) {
        // Acts only on a real transition, so setting the current state again changes no buttons
        // and sends no select event.
        if (isActive() != active) {
            btnDec.setEnabled(active);
            btnInc.setEnabled(active);
            tvwStrength.setSelected(active);
            if (notify) {
                notifySelectChanged();
            }
        }
    }


    private void setStrengthValue(int newStrength, boolean notify) {
        // The range and equality checks come before the listener is asked, so it is consulted only
        // for real changes. For example, from 5 with max 20, decrease asks the listener about (5,
        // 4); if it agrees, the text shows 4 and onStrengthChanged receives 4.
        if (newStrength >= 0 && newStrength <= maxStrength && strength != newStrength) {
            if (notify) {
                if (!confirmChange(strength, newStrength)) {
                    return;
                }
            }

            strength = newStrength;
            // Any accepted change writes the number, replacing an "ALL" shown by showAll.
            tvwStrength.setText(String.valueOf(strength));
            if (notify) {
                notifyStrengthChanged(strength);
            }
        }
    }

    public void decrease() {
        if (isActive() && strength > 0) {
            setStrengthValue(strength - 1, true);
        }
    }

    public StrengthView showAll() {
        btnSelect.setVisibility(INVISIBLE);
        tvwStrength.setText("ALL");
        tvwUnitName.setEnabled(false);
        return this;
    }

    public int getIndex() {
        return index;
    }

    public int getStrength() {
        return strength;
    }

    public String getUnitName() {
        return tvwUnitName.getText().toString();
    }

    public void increase() {
        if (isActive() && strength < maxStrength) {
            setStrengthValue(strength + 1, true);
        }
    }

    public boolean isActive() {
        return tvwStrength.isSelected();
    }

    public void reset() {
        // Goes through the listener, which can refuse it; it does nothing when the strength is
        // already 0.
        setStrengthValue(0, true);
    }

    public StrengthView setIndex(int index) {
        this.index = index;
        return this;
    }

    public StrengthView setMaxStrength(int maxStrength) {
        // Values above 100 are ignored, keeping the old maximum and repeat rate. The current
        // strength is not lowered to a new, smaller maximum.
        if (maxStrength <= 100) {
            this.maxStrength = maxStrength;
            int repeatInterval;
            // Smaller ranges repeat every 80 instead of 40, so holding a button climbs them more
            // slowly.
            if (maxStrength <= Defaults.defaultSize) {
                repeatInterval = 80;
            } else {
                repeatInterval = 40;
            }
            btnInc.startRepeat(repeatInterval);
            btnDec.startRepeat(repeatInterval);
        }
        return this;
    }

    public StrengthView setStrengthQuiet(int strength) {
        setStrengthValue(strength, false);
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnInc:
                increase();
                // The increase and decrease events fire after every click, even when the step was
                // blocked because the control is inactive, at its limit or vetoed.
                notifyIncreased();
                break;
            case R.id.btnDec:
                decrease();
                notifyDecreased();
                break;
            case R.id.tvwUnitName:
            case R.id.btnSelect:
                // The unit label and the select button both toggle the active state and report
                // onSelectChanged.
                applyActive(!isActive(), true);
                break;
        }
    }

    public StrengthView setUnitName(String unitName) {
        tvwUnitName.setText(unitName);
        return this;
    }

    public StrengthView showStrength() {
        btnSelect.setVisibility(VISIBLE);
        tvwStrength.setText(String.valueOf(strength));
        tvwUnitName.setEnabled(true);
        return this;
    }

    public void setActive(boolean active) {
        applyActive(active, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Sets only the enabled flags; the active state is untouched, and increase and decrease
        // still check isActive.
        btnDec.setEnabled(enabled);
        btnInc.setEnabled(enabled);
        btnSelect.setEnabled(enabled);
        tvwStrength.setEnabled(enabled);
        tvwUnitName.setEnabled(enabled);
    }

    public void setStrengthListener(OnStrengthChangeListener listener) {
        this.listener = listener;
    }

    public void setUnitNameAlignRight() {
        // tvwStrength
        RelativeLayout.LayoutParams lpStrength = (LayoutParams) tvwStrength.getLayoutParams();
        // Moves the number to the start edge, then places the unit name after it at the end edge,
        // reversing the sides the layout gives them.
        lpStrength.removeRule(RelativeLayout.ALIGN_PARENT_END);
        lpStrength.addRule(RelativeLayout.ALIGN_PARENT_START);
        // tvwUnitName
        RelativeLayout.LayoutParams lpUnitName = (LayoutParams) tvwUnitName.getLayoutParams();
        lpUnitName.removeRule(RelativeLayout.ALIGN_PARENT_START);
        lpUnitName.removeRule(RelativeLayout.START_OF);
        lpUnitName.addRule(RelativeLayout.ALIGN_PARENT_END);
        lpUnitName.addRule(RelativeLayout.END_OF, tvwStrength.getId());
        tvwUnitName.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    }

    public interface OnStrengthChangeListener {
        void onDecreased(StrengthView view);

        void onIncreased(StrengthView view);

        void onSelectChanged(StrengthView view);

        /**
         * The veto hook: returning false leaves the strength and text unchanged and skips
         * onStrengthChanged.
         */
        boolean onStrengthChanging(StrengthView view, int oldStrength, int newStrength);

        void onStrengthChanged(StrengthView view, int newStrength);
    }
}
