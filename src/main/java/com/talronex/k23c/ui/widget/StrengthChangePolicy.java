/*
 * Provides a static check on a StrengthView change; the check reads none of its arguments.
 */
package com.talronex.k23c.ui.widget;

public final class StrengthChangePolicy {
    // Accepts every strength change.
    public static boolean allowChange(StrengthView.StrengthListener listener, StrengthView view, int oldValue, int newValue) {
        return true;
    }
}
