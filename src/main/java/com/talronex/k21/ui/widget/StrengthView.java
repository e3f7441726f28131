/*
 * Compound view that inflates its own layout and shows an integer strength both as text and as
 * progress on a circular bar. Every change goes through setStrength, which drops values outside
 * 0..maxStrength and repeats of the current value. increase, decrease and reset notify the
 * StrengthListener, while setStrengthSilently does not. The bar's maximum is kept at maxStrength +
 * 3, so with a maximum of 20 a full strength of 20 fills 20 of 23 steps.
 */
package com.talronex.k21.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.talronex.emsmaster.R;

import app.config.Defaults;

public class StrengthView extends RelativeLayout {
    @BindView(R.id.pbrStrength)
    CircleProgressBar pbrStrength;
    @BindView(R.id.tvwValue)
    TextView tvwStrength;
    /**
     * Caller-assigned tag that stays Integer.MIN_VALUE until setIndex is called; the view itself
     * never reads it.
     */
    private int index = Integer.MIN_VALUE;
    private int maxStrength = Defaults.defaultSize;
    private int strength = 0;
    private StrengthListener listener;

    public StrengthView(Context context) {
        this(context, null);
    }

    public StrengthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrengthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_k21_strength_view, this, true);
        ButterKnife.bind(this);
        pbrStrength.setMax(maxStrength + 3);
    }

    private void notifyListener(int strength) {
        if (listener != null) {
            listener.onStrengthChanged(this, strength);
        }
    }

    private void setStrength(int strength, boolean notify) {
        // Out-of-range values are ignored, not clamped: with maxStrength 20,
        // setStrengthSilently(25) leaves the old value in place.
        if (strength < 0) {
            return;
        }
        if (strength > maxStrength) {
            return;
        }
        if (this.strength == strength) {
            return;
        }
        // 更新进度
        this.strength = strength;
        tvwStrength.setText(String.valueOf(this.strength));
        pbrStrength.setProgress(this.strength);
        if (notify) {
            notifyListener(this.strength);
        }
    }

    public void decrease() {
        if (strength > 0) {
            setStrength(strength - 1, true);
        }
    }

    public void increase() {
        if (strength < maxStrength) {
            setStrength(strength + 1, true);
        }
    }

    public void reset() {
        setStrength(0, true);
    }

    public StrengthView setIndex(int index) {
        this.index = index;
        return this;
    }

    public StrengthView setMax(int max) {
        // A maximum above 100 is ignored and the previous one is kept; the current strength is
        // left as it is.
        if (max <= 100) {
            maxStrength = max;
            pbrStrength.setMax(maxStrength + 3);
        }
        return this;
    }

    public StrengthView setStrengthSilently(int strength) {
        setStrength(strength, false);
        return this;
    }

    public int getIndex() {
        return index;
    }

    public int getStrength() {
        return strength;
    }

    public void setStrengthListener(StrengthListener listener) {
        this.listener = listener;
    }

    public interface StrengthListener {
        void onStrengthChanged(StrengthView view, int strength);
    }
}
