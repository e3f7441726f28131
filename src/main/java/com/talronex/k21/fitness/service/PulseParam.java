/*
 * Holds the settings of one pulse segment (start and end level, frequency, duration, rest time,
 * plus scale and loop flags) and derives its output mode from the two levels: FIXED when they are
 * equal, DEC when the start is higher, INC otherwise. Constructors store values unchecked, while
 * the setters drop values outside the ranges in the field comments and recompute the mode when a
 * level changes. The chainable markLast, withFullScale and withScale methods return the same
 * instance, so a pulse can be configured in one expression.
 */
package com.talronex.k21.fitness.service;

/**
 * K21脉冲参数
 */
public class PulseParam {
    // 输出模式
    private OutputMode outputMode;
    // 起始档位（1～120）
    private int startLevel;
    // 结束档位（1～120）
    private int endLevel;
    // 输出频率（50～400）
    private int frequency;
    // 输出时间（1～30）
    private int duration;
    // 休息时间（0～30）
    private int restTime;
    // 缩放（true：缩放，false：不缩放）
    private boolean scaleEnabled;
    // 缩放比例
    private float scale;
    // 连续输出（true：连续，false：不连续）
    private boolean loopEnabled;

    /**
     * With one level, start and end are equal, so the mode is set to FIXED directly instead of
     * through updateMode.
     */
    public PulseParam(int level, int frequency, int duration, int restTime) {
        this.startLevel = level;
        this.endLevel = level;
        this.frequency = frequency;
        this.duration = duration;
        this.restTime = restTime;
        this.scaleEnabled = false;
        this.loopEnabled = false;
        outputMode = OutputMode.FIXED;
    }

    /**
     * No range checks here; for example levels 10 and 40 give INC, while 40 and 10 give DEC.
     */
    public PulseParam(int startLevel, int endLevel, int frequency, int duration, int restTime) {
        this.startLevel = startLevel;
        this.endLevel = endLevel;
        this.frequency = frequency;
        this.duration = duration;
        this.restTime = restTime;
        this.scaleEnabled = false;
        this.loopEnabled = false;
        updateMode();
    }

    /**
     * Must run after every change to either level, because PulseSequence reads only the stored
     * mode to choose its ramp.
     */
    private void updateMode() {
        if (startLevel == endLevel) {
            outputMode = OutputMode.FIXED;
        } else if (startLevel > endLevel) {
            outputMode = OutputMode.DEC;
        } else {
            outputMode = OutputMode.INC;
        }
    }

    public OutputMode getMode() {
        return outputMode;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public int getRestTime() {
        return restTime;
    }

    public int getDuration() {
        return duration;
    }

    public int getFrequency() {
        return frequency;
    }

    public float getScale() {
        return scale;
    }

    public int getEndLevel() {
        return endLevel;
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    /**
     * A value outside 1 to 120, such as 0 or 121, is ignored, so the old level and mode stay in
     * place.
     */
    public void setStartLevel(int startLevel) {
        if (startLevel >= 1 && startLevel <= 120) {
            this.startLevel = startLevel;
            updateMode();
        }
    }

    public void setRestTime(int restTime) {
        if (restTime >= 0 && restTime <= 30) {
            this.restTime = restTime;
        }
    }

    public void setDuration(int duration) {
        if (duration >= 1 && duration <= 30) {
            this.duration = duration;
        }
    }

    public void setFrequency(int frequency) {
        if (frequency >= 50 && frequency <= 400) {
            this.frequency = frequency;
        }
    }

    public void setEndLevel(int endLevel) {
        if (endLevel >= 1 && endLevel <= 120) {
            this.endLevel = endLevel;
            updateMode();
        }
    }

    /**
     * Sets the loop flag that PulseSequence.advancePulse checks when it moves onto this pulse.
     */
    public PulseParam markLast() {
        this.loopEnabled = true;
        return this;
    }

    /**
     * Until withFullScale or withScale runs, scale stays at the float default 0.0.
     */
    public PulseParam withFullScale() {
        this.scaleEnabled = true;
        this.scale = 1.0f;
        return this;
    }

    /**
     * The factor is stored unclamped; PulseSequence.getScaleFactor replaces any result above 1.0
     * or below 0.0 with 1.0.
     */
    public PulseParam withScale(float scale) {
        this.scaleEnabled = true;
        this.scale = scale;
        return this;
    }

}
