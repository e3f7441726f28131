/*
 * Holds a start/end pair with step, delay, hold times and flags, and derives an OutputMode from
 * the pair. updateMode runs in the constructors and in every setter that changes start or end, so
 * mode follows the comparison of start with end. Range-checked setters silently ignore
 * out-of-range values, while the constructors and setHold store whatever they are given. Fluent
 * methods return this for chaining.
 */
package com.talronex.k23.fitness.service;

/**
 * 序列配置类
 */
public class SequenceConfig {
    private boolean clamped = false;
    private boolean loop;
    private boolean wrapped = false;
    private boolean bounce;
    private int start;
    private int end;
    /**
     * Both hold times default to 30 until setHold changes them.
     */
    private int holdMin = 30;
    private int holdMax = 30;
    /**
     * 步进，取值区间[1,30]。
     */
    private int step;
    /**
     * 序列的输出延时，取值区间[0,30]。
     */
    private int delay;
    /**
     * 缩放因子
     */
    private float scale;
    private OutputMode mode;
    private boolean scaled;

    /**
     * Fixed sequence: start and end both take initial, so mode becomes FIXED.
     */
    public SequenceConfig(int initial, int step, int delay) {
        this(initial, initial, step, delay);
    }

    /**
     * No range check here, unlike setStart and setEnd; scale stays 0 until enableScale or setScale
     * runs.
     */
    public SequenceConfig(int start, int end, int step, int delay) {
        this.start = start;
        this.end = end;
        this.step = step;
        this.delay = delay;
        this.scaled = false;
        this.bounce = false;
        this.loop = false;
        updateMode();
    }

    /**
     * Example: start 10, end 40 gives INC; start 40, end 10 gives DEC; equal values give FIXED.
     */
    private void updateMode() {
        if (start == end) {
            mode = OutputMode.FIXED;
        } else if (start > end) {
            mode = OutputMode.DEC;
        } else {
            mode = OutputMode.INC;
        }
    }

    /**
     * 设置循环标记
     */
    public SequenceConfig enableLoop() {
        this.loop = true;
        return this;
    }

    /**
     * 设置bounce标记
     */
    public SequenceConfig enableBounce() {
        this.bounce = true;
        return this;
    }

    /**
     * 启用序列缩放功能，默认缩放因子为1
     *
     * @return config
     */
    public SequenceConfig enableScale() {
        // Resets the factor to 1 even after an earlier setScale.
        this.scaled = true;
        this.scale = 1;
        return this;
    }

    /**
     * 启用序列缩放功能并设置缩放因子
     *
     * @param factor 缩放因子
     */
    public SequenceConfig setScale(float factor) {
        this.scaled = true;
        this.scale = factor;
        return this;
    }

    /**
     * 获取输出序列模式
     *
     * @return mode
     */
    public OutputMode getMode() {
        return mode;
    }

    public int getStart() {
        return start;
    }

    public int getHoldMax() {
        return holdMin;
    }

    public int getHoldMin() {
        return holdMax;
    }

    public int getDelay() {
        return delay;
    }

    public int getStep() {
        return step;
    }

    public float getScale() {
        return scale;
    }

    public int getEnd() {
        return end;
    }

    public boolean isClamped() {
        return clamped;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public boolean isBounce() {
        return bounce;
    }

    public boolean isScaled() {
        return scaled;
    }

    /**
     * 设置可变标记和可循环标记
     *
     * @param clamped 可变标记
     * @param wrapped 可循环标记
     */
    public SequenceConfig setFlags(boolean clamped, boolean wrapped) {
        this.clamped = clamped;
        this.wrapped = wrapped;
        return this;
    }

    /**
     * 设置序列初始值和终值，取值区间[1,120]
     *
     * @param initial 序列初始值
     */
    public void setInitial(int initial) {
        // Out-of-range values such as 0 or 121 are ignored, keeping the previous start, end and
        // mode.
        if (initial >= 1 && initial <= 120) {
            this.start = initial;
            this.end = initial;
            updateMode();
        }
    }

    /**
     * 设置序列起始，取值区间[1,120]
     *
     * @param start 序列起始值
     */
    public void setStart(int start) {
        // Only start changes: with end 20, setStart(50) turns the mode into DEC.
        if (start >= 1 && start <= 120) {
            this.start = start;
            updateMode();
        }
    }

    /**
     * 设置输出停留时长
     *
     * @param holdMax 最大停留时长
     * @param holdMin 最小停留时长
     */
    public SequenceConfig setHold(int holdMax, int holdMin) {
        // No range or ordering check; a holdMax below holdMin is stored as given.
        this.holdMax = holdMax;
        this.holdMin = holdMin;
        return this;
    }

    /**
     * 设置执行延时，取值区间[0,30]
     *
     * @param delay 执行延时
     */
    public void setDelay(int delay) {
        // Values outside [0,30] are ignored and the old delay is kept.
        if (delay >= 0 && delay <= 30) {
            this.delay = delay;
        }
    }

    /**
     * 设置步进值，取值区间[1,30]
     *
     * @param step 步进
     */
    public void setStep(int step) {
        // Values outside [1,30] are ignored and the old step is kept.
        if (step >= 1 && step <= 30) {
            this.step = step;
        }
    }

    /**
     * 设置序列终值，取值区间[1,120]
     *
     * @param end 序列终值
     */
    public void setEnd(int end) {
        // Only end changes: with start 20, setEnd(20) makes the mode FIXED.
        if (end >= 1 && end <= 120) {
            this.end = end;
            updateMode();
        }
    }
}
