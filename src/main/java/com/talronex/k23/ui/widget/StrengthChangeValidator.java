/*
 * Permits every strength change: isChangeAllowed ignores all of its arguments and returns true.
 */
package com.talronex.k23.ui.widget;

public final class StrengthChangeValidator {
    public static boolean isChangeAllowed(StrengthView.OnStrengthChangeListener listener,
                                          StrengthView view,
                                          int oldStrength, int newStrength) {
        return true;
    }
}
