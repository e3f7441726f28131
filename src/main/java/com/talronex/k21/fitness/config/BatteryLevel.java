/*
 * Thresholds that DeviceConfig.accumulatePower compares an averaged power reading against to pick
 * a battery state.
 */
package com.talronex.k21.fitness.config;

import androidx.annotation.Keep;

public class BatteryLevel {
    @Keep
    public static int LEVEL_0 = 0x72;
    @Keep
    public static int LEVEL_1 = 0x77;
    @Keep
    public static int LEVEL_2 = 0x7a;
    @Keep
    public static int LEVEL_3 = 0x7b;
}
