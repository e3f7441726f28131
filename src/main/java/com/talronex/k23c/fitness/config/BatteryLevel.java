/*
 * Holds four mutable static thresholds that averaged battery samples are compared against;
 * FitnessService.init overwrites them.
 */
package com.talronex.k23c.fitness.config;

import androidx.annotation.Keep;

/**
 * 电量等级判定阈值，可在运行时修改。
 */
public class BatteryLevel {
    @Keep
    public static int LEVEL_0 = 114;
    @Keep
    public static int LEVEL_1 = 119;
    @Keep
    public static int LEVEL_2 = 124;
    @Keep
    public static int LEVEL_3 = 134;
}
