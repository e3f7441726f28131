/*
 * Raw thresholds against which DeviceConfig.accumulateBattery compares a three-sample average to
 * pick a level from 0 to 3.
 */
package com.talronex.k23.fitness.config;

import androidx.annotation.Keep;

public class BatteryLevel {

    /**
     * The fields are static but not final, so the thresholds can be changed at run time.
     */
    @Keep
    public static int LEVEL_0 = 114;

    @Keep
    public static int LEVEL_1 = 119;

    @Keep
    public static int LEVEL_2 = 124;

    @Keep
    public static int LEVEL_3 = 134;

}
