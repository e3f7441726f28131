/*
 * Thresholds that DeviceConfig.onBatteryReading compares averaged raw readings against to pick
 * levels 0 to 3.
 */
package com.talronex.k16.fitness.config;

import androidx.annotation.Keep;

public class BatteryLevel {
    @Keep
    public static int LEVEL_0 = 114;
    @Keep
    public static int LEVEL_1 = 119;
    @Keep
    public static int LEVEL_2 = 122;
    @Keep
    public static int LEVEL_3 = 123;
}
