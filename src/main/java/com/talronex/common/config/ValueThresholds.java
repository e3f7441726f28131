/*
 * Shared thresholds at 40 and 80; THRESHOLD_MID is the same 40 as THRESHOLD_LOW.
 */
package com.talronex.common.config;

public class ValueThresholds {

    public static final int THRESHOLD_LOW = 40;
    public static final int THRESHOLD_HIGH = 80;
    public static final int THRESHOLD_MID = THRESHOLD_LOW;

}
