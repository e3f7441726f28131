/*
 * Shows one strength value with a unit name and two separately selectable parts: a unit image and
 * the value text. Clicking either part toggles its selected state. incrementStrength and
 * decrementStrength change the value by one only while the value text is selected. setStrength
 * keeps the value in 0..maxStrength and reports user changes to the listener. The view's own
 * isSelected and setSelected are routed to the value text, and unit selection is read from the
 * image.
 */
package com.talronex.k16.ui.widget;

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

public class CStrengthView extends RelativeLayout implements View.OnClickListener {
    @BindView(R.id.imgUnitName) ImageView imgUnitName;
    @BindView(R.id.tvwUnitName) TextView tvwUnitName;
    /**
     * This field is bound to the layout id tvwValue, and onClick matches that same id.
     */
    @BindView(R.id.tvwValue) TextView tvwStrength;

    private OnStrengthChangeListener listener;

    /**
     * index is a caller-supplied tag that stays Integer.MIN_VALUE until setIndex. strength starts
     * at 0, so setting 0 before any other value is ignored as unchanged.
     */
    private int index = Integer.MIN_VALUE, maxStrength = 100, strength = 0;

    public CStrengthView(Context context) {
        this(context, null);
    }

    public CStrengthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CStrengthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.widget_k16c_strength_view, this, true);

        ButterKnife.bind(this);

        imgUnitName.setOnClickListener(this);
        tvwStrength.setOnClickListener(this);

        // Both parts start selected, so strength can be changed right away and isUnitSelected
        // reports true.
        imgUnitName.setSelected(true);
        tvwStrength.setSelected(true);
    }

    private void notifySelectionChanged() {
        if (listener != null) listener.onSelectionChanged(this);
    }

    private void notifyStrengthChanged(int newStrength) {
        if (listener != null) listener.onStrengthChanged(this, newStrength);
    }

    private void setUnitSelected(boolean selected, boolean fireEvents) {
        // Only a real change updates the image and may notify; asking for the current state again
        // does nothing.
        if (isUnitSelected() != selected) {
            imgUnitName.setSelected(selected);

            if (fireEvents) notifySelectionChanged();
        }
    }

    private void setStrength(int newStrength, boolean fireEvents) {
        // Out-of-range and unchanged values are dropped entirely, with no clamping.
        if (newStrength >= 0 && newStrength <= maxStrength && strength != newStrength) {
            strength = newStrength;
            tvwStrength.setText(String.valueOf(strength));

            if (fireEvents) notifyStrengthChanged(strength);
        }
    }

    public void decrementStrength() {
        // If maxStrength was lowered below the current strength, Math.min snaps to it: strength 80
        // with max 50 becomes 50 after one decrement.
        if (isSelected() && strength > 0) setStrength(Math.min(strength - 1, maxStrength), true);
    }

    public void incrementStrength() {
        // Increment has no such snap: at strength 80 with max 50, the guard fails and nothing
        // happens.
        if (isSelected() && strength < maxStrength) setStrength(strength + 1, true);
    }

    public boolean isUnitSelected() {
        return imgUnitName.isSelected();
    }

    public void resetStrength() {
        // Notifies the listener when strength was non-zero; when it is already 0, nothing happens.
        setStrength(0, true);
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

    public CStrengthView setIndex(int newIndex) {
        index = newIndex;
        return this;
    }

    public CStrengthView setMaxStrength(int max) {
        // Values above 100 are ignored, and lowering the maximum leaves the current strength as it
        // is.
        if (max <= 100) maxStrength = max;
        return this;
    }

    @Override
    public boolean isSelected() {
        // The view's selection is read from the value text, which gates incrementStrength and
        // decrementStrength.
        return tvwStrength.isSelected();
    }

    public CStrengthView setStrengthSilently(int newStrength) {
        setStrength(newStrength, false);
        return this;
    }

    public CStrengthView setUnitName(String name) {
        tvwUnitName.setText(name);
        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgUnitName:
                // A click on the unit image toggles unit selection and notifies
                // onSelectionChanged.
                setUnitSelected(!isUnitSelected(), true);
                break;

            case R.id.tvwValue:
                // Toggling the value text sends no callback; it only switches the increment and
                // decrement methods on or off.
                setSelected(!isSelected());
                break;
        }
    }

    public void setActive(boolean active) {
        // Sets unit selection like a click would, but without calling onSelectionChanged.
        setUnitSelected(active, false);
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection is stored on the value text, so isSelected reads back what is set here.
        tvwStrength.setSelected(selected);
    }

    /**
     * Receives strength changes made through increment, decrement or reset, and unit selection
     * toggles made by clicking the unit image.
     */
    public interface OnStrengthChangeListener {
        void onStrengthChanged(CStrengthView view, int strength);

        void onSelectionChanged(CStrengthView view);

        void onUnitToggled(CStrengthView strengthView);

        void onStrengthToggled(CStrengthView strengthView);
    }

    public void setStrengthListener(OnStrengthChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps sides: the value text moves to the start edge, and the unit name and image move to the
     * end edge, using right-side background drawables. Each removeRule runs before its addRule so
     * no view is left aligned to both parent edges at once.
     */
    public void setUnitNameAlignRight() {
        RelativeLayout.LayoutParams lp;

        lp = (RelativeLayout.LayoutParams) tvwStrength.getLayoutParams();
        lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);

        lp = (RelativeLayout.LayoutParams) tvwUnitName.getLayoutParams();
        lp.removeRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);

        lp = (RelativeLayout.LayoutParams) imgUnitName.getLayoutParams();
        lp.removeRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);

        imgUnitName.setBackgroundResource(R.drawable.k16c_strength_r_unit_selector);
        tvwStrength.setBackgroundResource(R.drawable.k16c_strength_r_selector);
    }
}
