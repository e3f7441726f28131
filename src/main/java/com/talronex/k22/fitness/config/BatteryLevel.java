package com.talronex.k22.fitness.config;

import androidx.annotation.Keep;

public class BatteryLevel {
    // Battery reading thresholds; FitnessService.init() replaces these defaults.

    @Keep public static int LEVEL_0 = 114;
    @Keep public static int LEVEL_1 = 119;
    @Keep public static int LEVEL_2 = 124;
    @Keep public static int LEVEL_3 = 134;

}
