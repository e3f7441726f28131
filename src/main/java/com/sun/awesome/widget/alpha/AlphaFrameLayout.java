/*
 * Frame layout that uses alpha to show its enabled and pressed states, passing each change after
 * the parent call to a lazily created AlphaControl. A press dims it only if the layout is
 * clickable, because the control checks isClickable.
 */
package com.sun.awesome.widget.alpha;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AlphaFrameLayout extends FrameLayout {

    private AlphaControl alphaControl;

    public AlphaFrameLayout(Context context) {
        super(context);
    }

    public AlphaFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Made on first use and reused, so every state change goes through the same control and its
     * switches.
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
