/*
 * Holds a strength value from 0 to max for each of ten units, plus two on/off flags per unit.
 * Those flags are kept only as the selected state of the unit's active and select buttons. The
 * three arrays built in the constructor share one index order, and each button carries its index
 * as a tag so the shared click handlers know the unit. Active-button clicks toggle and report
 * through the listener, while select-button clicks toggle silently and decide which units
 * incrementAll, decrementAll and resetAll touch. Value changes from those bulk methods reach the
 * listener through setUnitValue; setUnitValueSilently and setUnitActive skip it.
 */
package com.talronex.k16.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.emsmaster.R;

public class TurntableView extends RelativeLayout {
    /**
     * Indexes 0 to 9 here follow the array order in the constructor, not the field order, and are
     * the indexes listeners receive.
     */
    private final ImageButton[] activeButtons, selectButtons;
    private final TextView[] valueLabels;
    /**
     * The length must match the ten-button arrays, because the bulk loops run over values.length
     * but index the buttons too.
     */
    private final int[] values = new int[10];
    /**
     * Upper bound for every unit; setMaxValue accepts at most 100.
     */
    private int maxValue = 100;
    private OnStrengthChangeListener listener;

    @BindView(R.id.btnBiceps)
    ImageButton btnBiceps;

    @BindView(R.id.btnTriceps)
    ImageButton btnTriceps;

    @BindView(R.id.btnAbdomen)
    ImageButton btnAbdomen;

    @BindView(R.id.btnHip)
    ImageButton btnHip;

    @BindView(R.id.btnLowerBack)
    ImageButton btnLowerBack;

    @BindView(R.id.btnBackThing)
    ImageButton btnBackThing;

    @BindView(R.id.btnFrontThing)
    ImageButton btnFrontThing;

    @BindView(R.id.btnUpperBack)
    ImageButton btnUpperBack;

    @BindView(R.id.btnShoulder)
    ImageButton btnShoulder;

    @BindView(R.id.btnBreast)
    ImageButton btnBreast;

    @BindView(R.id.btnBicepsSv)
    ImageButton btnBicepsSv;

    @BindView(R.id.btnTricepsSv)
    ImageButton btnTricepsSv;

    @BindView(R.id.btnAbdomenSv)
    ImageButton btnAbdomenSv;

    @BindView(R.id.btnHipSv)
    ImageButton btnHipSv;

    @BindView(R.id.btnLowerBackSv)
    ImageButton btnLowerBackSv;

    @BindView(R.id.btnBackThingSv)
    ImageButton btnBackThingSv;

    @BindView(R.id.btnFrontThingSv)
    ImageButton btnFrontThingSv;

    @BindView(R.id.btnUpperBackSv)
    ImageButton btnUpperBackSv;

    @BindView(R.id.btnShoulderSv)
    ImageButton btnShoulderSv;

    @BindView(R.id.btnBreastSv)
    ImageButton btnBreastSv;

    @BindView(R.id.tvwBicepsSv)
    TextView tvwBicepsSv;

    @BindView(R.id.tvwTricepsSv)
    TextView tvwTricepsSv;

    @BindView(R.id.tvwAbdomenSv)
    TextView tvwAbdomenSv;

    @BindView(R.id.tvwHipSv)
    TextView tvwHipSv;

    @BindView(R.id.tvwLowerBackSv)
    TextView tvwLowerBackSv;

    @BindView(R.id.tvwBackThingSv)
    TextView tvwBackThingSv;

    @BindView(R.id.tvwFrontThingSv)
    TextView tvwFrontThingSv;

    @BindView(R.id.tvwUpperBackSv)
    TextView tvwUpperBackSv;

    @BindView(R.id.tvwShoulderSv)
    TextView tvwShoulderSv;

    @BindView(R.id.tvwBreastSv)
    TextView tvwBreastSv;

    public TurntableView(Context context) {
        this(context, null);
    }

    public TurntableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TurntableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_k16_turntable_view,
                this, true);
        ButterKnife.bind(this);

        // Array order fixes each unit's index: btnBiceps is 0, btnBreast is 1 and so on to
        // btnTriceps at 9. The select and label arrays must list the units in the same order.
        activeButtons = new ImageButton[]{btnBiceps, btnBreast, btnAbdomen,
                btnFrontThing, btnUpperBack, btnShoulder, btnLowerBack, btnHip,
                btnBackThing, btnTriceps};
        selectButtons = new ImageButton[]{btnBicepsSv, btnBreastSv,
                btnAbdomenSv, btnFrontThingSv, btnUpperBackSv, btnShoulderSv,
                btnLowerBackSv, btnHipSv, btnBackThingSv, btnTricepsSv};
        valueLabels = new TextView[]{tvwBicepsSv, tvwBreastSv, tvwAbdomenSv,
                tvwFrontThingSv, tvwUpperBackSv, tvwShoulderSv, tvwLowerBackSv,
                tvwHipSv, tvwBackThingSv, tvwTricepsSv};

        for (int i = 0; i < activeButtons.length; i++) {
            activeButtons[i].setTag(i);
            activeButtons[i].setOnClickListener(this::onActiveButtonClick);
            selectButtons[i].setTag(i);
            // Every unit starts selected with value 0, so the bulk methods act on all units until
            // some are deselected.
            selectButtons[i].setSelected(true);
            selectButtons[i].setOnClickListener(this::onSelectButtonClick);
            values[i] = 0;
            valueLabels[i].setTag(i);
            valueLabels[i].setText(String.valueOf(values[i]));
        }
    }

    private void notifyUnitActive(int index) {
        if (null != listener) listener.onUnitActiveChanged(this, index);
    }

    private void notifyUnitValue(int index, int newValue) {
        if (null != listener)
            listener.onUnitValueChanged(this, index, newValue);
    }

    private void onActiveButtonClick(View v) {
        // The tag set in the constructor is a boxed Integer, unboxed here to the unit index.
        int index = (int) v.getTag();
        // The listener gets only the index; it can read the new state from isUnitActive.
        applyUnitActive(index, !isUnitActive(index), true);
    }

    private void onSelectButtonClick(View v) {
        int index = (int) v.getTag();
        setUnitSelected(index, !isUnitSelected(index));
    }

    private void setUnitValue(int index, int newValue, boolean notify) {
        // Out-of-range values are dropped, not clamped, and an unchanged value neither redraws nor
        // notifies.
        if (newValue < 0 || newValue > maxValue) return;
        if (values[index] != newValue) {
            values[index] = newValue;
            valueLabels[index].setText(String.valueOf(newValue));
            if (notify) notifyUnitValue(index, newValue);
        }
    }

    private void applyUnitActive(int index, boolean active, boolean notify) {
        // Comparing first means a call that changes nothing sends no notification.
        if (isUnitActive(index) != active) {
            activeButtons[index].setSelected(active);
            if (notify) notifyUnitActive(index);
        }
    }

    public void decrementAll() {
        boolean needUpdate;
        for (int i = 0; i < values.length; i++) {
            needUpdate = values[i] > 0;
            // Math.min handles a value left above a lowered max: 80 with max now 50 goes to 50,
            // not to 79, which setUnitValue would reject.
            if (isUnitSelected(i) && needUpdate)
                setUnitValue(i, Math.min(values[i] - 1, maxValue), true);
        }
    }

    public int getUnitValue(int index) {
        return values[index];
    }

    public void incrementAll() {
        boolean needUpdate;
        for (int i = 0; i < values.length; i++) {
            // A value left above a lowered max fails this test, so incrementAll leaves it alone.
            needUpdate = values[i] < maxValue;
            if (isUnitSelected(i) && needUpdate)
                setUnitValue(i, values[i] + 1, true);
        }
    }

    public boolean isUnitActive(int index) {
        return activeButtons[index].isSelected();
    }

    public boolean isUnitSelected(int index) {
        return selectButtons[index].isSelected();
    }

    public void resetAll() {
        for (int i = 0; i < values.length; i++) {
            // Only selected units are reset, and each change notifies the listener; units already
            // at 0 send nothing.
            if (isUnitSelected(i)) setUnitValue(i, 0, true);
        }
    }

    public TurntableView setMaxValue(int maxValue) {
        // Values above 100 are ignored, and stored unit values are not adjusted to a smaller max.
        if (maxValue <= 100) this.maxValue = maxValue;
        return this;
    }

    public TurntableView setUnitValueSilently(int index, int newValue) {
        setUnitValue(index, newValue, false);
        return this;
    }

    public void toggleAllSelected() {
        // If every unit is selected, all are deselected; otherwise all are selected, so 9 of 10
        // selected becomes all 10.
        boolean allSelected = true;
        for (int i = 0; i < selectButtons.length; i++) {
            if (!isUnitSelected(i)) {
                allSelected = false;
                break;
            }
        }
        for (int i = 0; i < selectButtons.length; i++) {
            setUnitSelected(i, !allSelected);
        }
    }

    public void setStrengthListener(OnStrengthChangeListener listener) {
        this.listener = listener;
    }

    public void setUnitActive(int index, boolean active) {
        applyUnitActive(index, active, false);
    }

    public void setUnitSelected(int index, boolean selected) {
        // Selection changes never reach the listener; only active and value changes do.
        selectButtons[index].setSelected(selected);
    }

    public interface OnStrengthChangeListener {
        void onUnitValueChanged(TurntableView tv, int index, int newValue);

        void onUnitActiveChanged(TurntableView tv, int index);
    }
}
