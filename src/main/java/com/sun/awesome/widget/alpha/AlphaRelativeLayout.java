/*
 * Relative layout that shows its enabled and pressed states through alpha. Each change reaches the
 * parent first, then one lazily made AlphaControl. Because the control dims on press only when the
 * view is clickable, the layout needs to be clickable, for example through a click listener, to
 * fade while pressed.
 */
package com.sun.awesome.widget.alpha;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AlphaRelativeLayout extends RelativeLayout {
    private AlphaControl alphaControl;

    //-----------------------------------------------------------------------------------
    // Parents
    // *****

    public AlphaRelativeLayout(Context context) {
        super(context);
    }

    public AlphaRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //-----------------------------------------------------------------------------------
    // Utility
    // ****

    private AlphaControl getAlphaControl() {
        // Created on first use and reused, so all state changes share one control and its
        // switches.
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
        // An enabled, clickable, pressed layout drops to 0.75 alpha; releasing restores 1.
        getAlphaControl().applyPressed(pressed);
    }
}
