package com.talronex.k23.fitness.service;

/**
 * 输出模式
 */
public enum OutputMode {
    /**
     * 递增
     */
    INC,
    /**
     * 递减
     */
    DEC,
    /**
     * 固定
     */
    FIXED
}
