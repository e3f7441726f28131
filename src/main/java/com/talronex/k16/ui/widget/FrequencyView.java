/*
 * Steps the inherited value control by 5 above 10 and by 1 below it; 10 itself rises by 5 and
 * falls by 1. The step is set just before each inherited move.
 */
package com.talronex.k16.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class FrequencyView extends ModeValueView {

    public FrequencyView(Context context) {
        this(context, null);
    }

    public FrequencyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrequencyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void decrement() {
        // Using a strict > here, against >= in increment, keeps moves reversible: 15 drops by 5 to
        // 10, and 10 rises by 5 back to 15.
        if (getValue() > 10) {
            setStep(5);
        } else {
            setStep(1);
        }
        super.decrement();
    }

    @Override
    public void increment() {
        if (getValue() >= 10) {
            setStep(5);
        } else {
            setStep(1);
        }
        super.increment();
    }
}
