/*
 * Each enabled or pressed change goes to the parent first, then to one AlphaControl that sets the
 * alpha. With default switches, a pressed clickable button shows 0.75 alpha and returns to 1 on
 * release, while a disabled one keeps full alpha. The repeat-click and trapezoid buttons build on
 * this class.
 */
package com.sun.awesome.widget.alpha;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An {@link android.widget.ImageButton} that changes its alpha to indicate
 * its enabled, disabled and pressed states.
 */
public class AlphaImageButton extends AppCompatImageButton {
    private AlphaControl alphaControl;

    //-----------------------------------------------------------------------------------
    // Parents
    // *****

    public AlphaImageButton(Context context) {
        super(context);
    }

    public AlphaImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //-----------------------------------------------------------------------------------
    // Utility
    // ****

    private AlphaControl getAlphaControl() {
        // Created on the first state change and then reused, so the fading switches held in the
        // control persist.
        if (alphaControl == null) {
            alphaControl = new AlphaControl(this);
        }
        return alphaControl;
    }

    //-----------------------------------------------------------------------------------
    // Actions
    // *******

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getAlphaControl().applyEnabled(enabled);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The control reads enabled and clickable from this view, so the parent must record the
        // state first.
        getAlphaControl().applyPressed(pressed);
    }
}
