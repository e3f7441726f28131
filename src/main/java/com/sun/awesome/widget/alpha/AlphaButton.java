/*
 * Button that uses alpha to show its enabled and pressed states. Each override lets the parent
 * record the new state first, then passes it to one lazily created AlphaControl that sets the
 * alpha.
 */
package com.sun.awesome.widget.alpha;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class AlphaButton extends AppCompatButton {

    private AlphaControl alphaControl;

    public AlphaButton(Context context) {
        super(context);
    }

    public AlphaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Public, unlike the other alpha views, so callers can reach the fading switches; made on
     * first call and reused so all changes share one control.
     */
    public AlphaControl getAlphaControl() {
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
