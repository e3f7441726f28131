/*
 * Enumerates three output modes: INC, DEC and FIXED.
 */
package com.talronex.k22.fitness.service;

public enum OutputMode {
    INC,
    DEC,
    FIXED
}
