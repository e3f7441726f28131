/*
 * Maps a value to a strength cap that falls as the value rises: 100 or more gives 40, 80 to 99
 * gives 50, and below 80 gives 80.
 */
package com.talronex.k16.config;

public class StrengthLimits {
    public static final int VALUE_MEDIUM = 50;
    public static final int VALUE_HIGH = 80;
    public static final int VALUE_LOW = 40;
    public static final int VALUE_MIN = 40;

    public static int getLimitFor(int value) {
        if (value >= 100) {
            return VALUE_LOW;
        }
        if (value >= 80) {
            return VALUE_MEDIUM;
        }
        return VALUE_HIGH;
    }
}
