/*
 * Lists the three output modes INC, DEC and FIXED.
 */
package com.talronex.k21.fitness.service;

public enum OutputMode {
    INC,
    DEC,
    FIXED,
}
