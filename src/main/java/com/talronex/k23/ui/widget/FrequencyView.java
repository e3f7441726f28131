/*
 * Frequency stepper that picks the step size before delegating to the base increment or decrement.
 * Decrementing from 15 uses step 5 and gives 10, then from 10 it uses step 1 and gives 9.
 * Incrementing from 10 jumps to 15 only when the minimum is 1; otherwise it steps by 1.
 */
package com.talronex.k23.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class FrequencyView extends ModeValueView {

    public FrequencyView(Context context) {
        super(context);
    }

    public FrequencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrequencyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void decrement() {
        // The strict comparison makes 10 step down by 1, so values below 10 are reached one at a
        // time.
        if (getValue() > 10) {
            setStep(5);
        } else {
            setStep(1);
        }
        super.decrement();
    }

    @Override
    public void increment() {
        if (getValue() >= 10 && getMinValue() == 1) {
            setStep(5);
        } else {
            setStep(1);
        }
        super.increment();
    }
}
