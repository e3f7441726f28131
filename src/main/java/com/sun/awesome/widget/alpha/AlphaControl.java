/*
 * Sets a view's alpha from its enabled and pressed state; the Alpha widgets call applyEnabled and
 * applyPressed after each change. Press fading is on by default and disabled fading off, so a
 * disabled view keeps normalAlpha. With the defaults, an enabled clickable view goes to 0.75 while
 * pressed and back to 1 when released.
 */
package com.sun.awesome.widget.alpha;

import androidx.annotation.NonNull;

import android.view.View;

public class AlphaControl {


    private View view;//目标控件

    private boolean pressAlphaEnabled = true;//按下时的透明度变化开关
    private boolean disabledAlphaEnabled = false;//未激活(enabled=false)时的透明度变化开关

    private float normalAlpha = 1f;//正常情况的透明度
    private float pressedAlpha = 0.75f;//按下时的透明度
    private float disabledAlpha = 0.75f;//禁用时的透明度

    public AlphaControl(@NonNull View view) {
        this.view = view;
    }

    //-----------------------------------------------------------------------------------
    // Actions
    // *******

    protected void applyEnabled(boolean enabled) {

        // With disabled fading off, every enabled change resets to normalAlpha.
        float targetAlpha;

        // Setup target alpha value
        if (disabledAlphaEnabled) {
            if (enabled) {//激活
                targetAlpha = normalAlpha;
            } else { //未激活
                targetAlpha = disabledAlpha;
            }
        } else {
            targetAlpha = normalAlpha;
        }
        // Apply target alpha value
        view.setAlpha(targetAlpha);
    }

    protected void applyPressed(boolean pressed) {

        // When the view is disabled and disabled fading is off, no branch sets alpha, so it stays
        // as it was.
        float targetAlpha;

        // Set pressed state alpha based on clickable
        if (view.isEnabled()) {
            if (pressAlphaEnabled && pressed && view.isClickable()) {//激活且按下
                // Enabled and clickable are read from the view itself, so a non-clickable view
                // never dims on press.
                targetAlpha = pressedAlpha;
            } else { //激活且未按下
                targetAlpha = normalAlpha;
            }
            // Apply target alpha value
            view.setAlpha(targetAlpha);

        } else if (disabledAlphaEnabled) {
            //未激活时
            targetAlpha = disabledAlpha;
            // Apply target alpha value
            view.setAlpha(targetAlpha);
        }

    }


    /**
     * 设置禁用时的透明度变化(默认false)
     */
    public void setDisabledAlphaEnabled(boolean enabled) {
        disabledAlphaEnabled = enabled;
        // Reapplies at once so the new switch shows without waiting for a state change.
        applyEnabled(view.isEnabled());
    }

    /**
     * 设置按下时的透明度变化(默认true)
     */
    public void setPressAlphaEnabled(boolean enabled) {
        // Not reapplied here; the switch takes effect on the next applyPressed.
        pressAlphaEnabled = enabled;
    }

}
