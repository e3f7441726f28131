/*
 * Text view that uses alpha to show its enabled and pressed states, passing each change after the
 * parent call to a lazily created AlphaControl. A press dims it only when the text view is
 * clickable, since the control checks isClickable.
 */
package com.sun.awesome.widget.alpha;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AlphaTextView extends AppCompatTextView {
    private AlphaControl alphaControl;

    public AlphaTextView(Context context) {
        super(context);
    }

    public AlphaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Made on first use and reused, so every state change shares one control.
     */
    private AlphaControl getAlphaControl() {
        if (alphaControl == null) {
            alphaControl = new AlphaControl(this);
        }
        return alphaControl;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getAlphaControl().applyEnabled(enabled);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        getAlphaControl().applyPressed(pressed);
    }
}
