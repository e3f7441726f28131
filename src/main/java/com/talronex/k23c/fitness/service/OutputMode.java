/*
 * Enumeration with the three constants INC, DEC and FIXED.
 */
package com.talronex.k23c.fitness.service;

public enum OutputMode {
    INC,
    DEC,
    FIXED
}
