/*
 * A CModeValueView whose step size depends on the current value: values above 10 move in steps of
 * 5, and values at or below 10 move by 1. The chosen step is stored through setStep just before
 * each move.
 */
package com.talronex.k16.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CFrequencyView extends CModeValueView {
    public CFrequencyView(Context context) {
        super(context);
    }

    public CFrequencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CFrequencyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void decrement() {
        int value = getValue();

        // The test is strictly greater than 10, so 15 goes to 10, and 10 goes to 9 rather than 5.
        if (value > 10) setStep(5);
        else setStep(1);

        super.decrement();
    }

    @Override
    public void increment() {
        int value = getValue();

        // At 10 the step is already 5, so 9 goes to 10 and 10 goes to 15.
        if (value >= 10) setStep(5);
        else setStep(1);

        super.increment();
    }
}
