/*
 * One step of a training program: a level going from start to end over duration seconds, then a
 * rest time, with an optional scale and a ramp flag. The constructors and the start/end setters
 * all call updateMode, so outputMode stays FIXED, INC or DEC in line with start and end. The
 * setters ignore values outside their ranges and keep the old value. The fluent methods return
 * this so they can be chained, and PulseSequencer reads one param per step.
 */
package com.talronex.k22.fitness.service;

/**
 * 脉冲参数，描述单个输出步骤的强度范围、时长、间歇和缩放
 */
public class PulseParam {

    private OutputMode outputMode;
    private int start;           // 起始强度
    private int end;             // 终止强度（用于 INC/DEC 模式）
    /**
     * ceiling and floor both default to 30 and change only through setLimits.
     */
    private int ceiling = 30;   // 强度上限（默认 30）
    private int floor = 30;     // 强度下限（默认 30）
    private int duration;        // 本步骤时长（秒）
    private int rest;            // 间歇时间
    private float multiplier;         // 强度缩放系数
    private boolean scaleSet;       // 是否已设置强度缩放
    private boolean rampEnabled;  // 是否启用坡度过渡

    /**
     * start and end are equal, so the step is FIXED.
     */
    public PulseParam(int level, int duration, int rest) {
        this(level, level, duration, rest);
    }

    private void updateMode() {
        if (this.start == this.end) {
            this.outputMode = OutputMode.FIXED;
        } else {
            // Example: start 10 and end 20 give INC; start 20 and end 10 give DEC.
            this.outputMode = this.start > this.end ? OutputMode.DEC : OutputMode.INC;
        }
    }

    public PulseParam enableRamp() {
        this.rampEnabled = true;
        return this;
    }

    /**
     * Marks the step as scaled with factor 1.0, which switches PulseSequencer.getIntensity to its
     * fade-in/out branch.
     */
    public PulseParam withDefaultScale() {
        this.scaleSet = true;
        this.multiplier = 1.0F;
        return this;
    }

    public PulseParam withScale(float scale) {
        this.scaleSet = true;
        this.multiplier = scale;
        return this;
    }

    public OutputMode getOutputMode() {
        return this.outputMode;
    }

    public int getStart() {
        return this.start;
    }

    public int getFloor() {
        return this.floor;
    }

    public int getCeiling() {
        return this.ceiling;
    }

    public int getRest() {
        return this.rest;
    }

    public int getDuration() {
        return this.duration;
    }

    public float getScale() {
        return this.multiplier;
    }

    public int getEnd() {
        return this.end;
    }

    public boolean isRampEnabled() {
        return this.rampEnabled;
    }

    public boolean isScaleSet() {
        return this.scaleSet;
    }

    /**
     * Sets both ends to one value, making the step FIXED. A value outside 1–120 changes nothing.
     */
    public void initRange(int start) {
        if (start >= 1 && start <= 120) {
            this.start = start;
            this.end = start;
            this.updateMode();
        }
    }

    public void setStart(int start) {
        if (start >= 1 && start <= 120) {
            this.start = start;
            this.updateMode();
        }
    }

    /**
     * No range check here, unlike the other setters.
     */
    public PulseParam setLimits(int ceiling, int floor) {
        this.ceiling = ceiling;
        this.floor = floor;
        return this;
    }

    public void setRest(int rest) {
        if (rest >= 0 && rest <= 30) {
            this.rest = rest;
        }
    }

    public void setDuration(int duration) {
        if (duration >= 1 && duration <= 30) {
            this.duration = duration;
        }
    }

    public void setEnd(int end) {
        if (end >= 1 && end <= 120) {
            this.end = end;
            this.updateMode();
        }
    }


    /**
     * Values are stored without the range checks the setters apply, so a duration of 0 is accepted
     * here.
     */
    public PulseParam(int start, int end, int duration, int rest) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.rest = rest;
        this.scaleSet = false;
        this.rampEnabled = false;
        this.updateMode();
    }

}
