/*
 * Public int constants for the codes zero through six, each equal to the number in its name and
 * declared out of numeric order.
 */
package com.talronex.k21.fitness.service;

public class ProtocolCodes {
    /**
     * two
     */
    public static final int CODE_TWO = 0x02;
    /**
     * one
     */
    public static final int CODE_ONE = 0x01;
    /**
     * zero
     */
    public static final int CODE_ZERO = 0x00;
    /**
     * three
     */
    public static final int CODE_THREE = 0x03;
    /**
     * four
     */
    public static final int CODE_FOUR = 0x04;
    /**
     * five
     */
    public static final int CODE_FIVE = 0x05;
    /**
     * six
     */
    public static final int CODE_SIX = 0x06;
}
