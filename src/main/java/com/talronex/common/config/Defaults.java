/*
 * Holds one shared constant, a maximum level of 100.
 */
package com.talronex.common.config;

public class Defaults {
    public static final int MAX_LEVEL = 100;
}
