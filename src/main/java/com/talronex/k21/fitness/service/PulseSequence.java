/*
 * Steps through the pulses of a DeviceMode, keeping the current pulse, its index and a tick
 * counter. Callers advance time with tick, switch pulses with advancePulse and return to the first
 * pulse with reset; getLevel and getScaleFactor read the tick counter to ramp the level and the
 * output factor. A pulse lasts duration × 10 ticks, and the level ramp and the 10-tick fade-in and
 * fade-out are measured against that count. Two counters shape the factor: dropPercent, counted
 * down by tick, for unscaled pulses, and recoveryCount, lowered as non-looping pulses follow, for
 * scaled ones.
 */
package com.talronex.k21.fitness.service;

/**
 * Pulse sequence state
 */
public class PulseSequence {
    private DeviceMode deviceMode;
    private PulseParam currentPulse;

    // Elapsed ticks
    private int elapsed;
    // Current index
    private int pulseIndex;
    // Current percentage (0 ~ 100)
    private int dropPercent;
    // 缩放衰减计数
    private int recoveryCount;

    public PulseSequence(DeviceMode strategy) {
        this.deviceMode = strategy;
        this.elapsed = 0;
        this.dropPercent = 0;
        this.recoveryCount = 0;
        this.pulseIndex = 0;
        this.currentPulse = strategy.getPulseParam(0);
    }

    /**
     * 获取当前输出档位
     */
    public int getLevel() {
        int level = 0;

        switch (currentPulse.getMode()) {
            // FIXED, and any mode other than INC or DEC, keeps the start level.
            default: {
                level = currentPulse.getStartLevel();
                break;
            }
            // Linear ramp across duration × 10 − 1 ticks: with start 10, end 40 and duration 3 the
            // span is 29 ticks, so elapsed 10 gives round(10 + 30 / 29 × 10) = 20, and from
            // elapsed 29 on the level is 40.
            case INC: {
                // 上升输出
                if (elapsed == 0) {
                    // 初始档位
                    level = currentPulse.getStartLevel();
                } else if (elapsed >= (currentPulse.getDuration() * 10) - 1) {
                    // 目标档位
                    level = currentPulse.getEndLevel();
                } else {
                    // 过渡档位
                    level = Math.round(currentPulse.getStartLevel() + (currentPulse.getEndLevel() - currentPulse.getStartLevel()) / (currentPulse.getDuration() * 10.0f - 1) * elapsed);
                    if (level < 0) {
                        level = 0;
                    } else if (level > currentPulse.getEndLevel()) {
                        level = currentPulse.getEndLevel();
                    }
                }
                break;
            }
            // Mirror of the INC case: the level falls from start to end over the same span, and
            // the result is held between 0 and the start level.
            case DEC: {
                // 下降输出
                if (elapsed == 0) {
                    // 初始档位
                    level = currentPulse.getStartLevel();
                } else if (elapsed >= (currentPulse.getDuration() * 10) - 1) {
                    // 目标档位
                    level = currentPulse.getEndLevel();
                } else {
                    // 过渡档位
                    level = Math.round(currentPulse.getStartLevel() - (currentPulse.getStartLevel() - currentPulse.getEndLevel()) / (currentPulse.getDuration() * 10.0f - 1) * elapsed);
                    if (level < 0) {
                        level = 0;
                    } else if (level > currentPulse.getStartLevel()) {
                        level = currentPulse.getStartLevel();
                    }
                }
                break;
            }
        }
        return level;
    }

    /**
     * 获取当前输出目标档位
     */
    public int getTargetLevel() {
        int level = 0;
        // For a ramp this is the higher of the two levels (end for INC, start for DEC); for FIXED
        // it is the single level.
        switch (currentPulse.getMode()) {
            default: {
                level = currentPulse.getStartLevel();
                break;
            }
            case INC: {
                level = currentPulse.getEndLevel();
                break;
            }
            case DEC: {
                level = currentPulse.getStartLevel();
                break;
            }
        }
        return level;
    }

    /**
     * 获取休息时间
     */
    public int getRestTime() {
        return currentPulse.getRestTime();
    }

    /**
     * 获取输出时间
     */
    public int getDuration() {
        return currentPulse.getDuration();
    }

    /**
     * 获取输出频率
     */
    public int getFrequency() {
        return currentPulse.getFrequency();
    }

    /**
     * 获取当前已输出时间（计时单位数除以10）
     */
    public int getElapsedUnits() {
        // Truncates, so elapsed 25 gives 2.
        return (int) (this.elapsed / 10.0f);
    }

    /**
     * 获取电流缩放比例（0.0 ~ 1.0）
     */
    public float getScaleFactor() {
        // With scaling, the factor rises over the first 10 ticks (elapsed 4 and scale 1.0 give
        // 0.4), holds at the pulse's scale, then falls over the last 10; a one-unit pulse has no
        // rise, so elapsed 0 gives the full scale and elapsed 1 gives 0.9 × scale. Without
        // scaling, the factor is 1 − dropPercent / 100.
        float scaled = 1.0f;
        if (currentPulse.isScaleEnabled()) {
            float unit = elapsed * 0.1f;
            if (elapsed > 9 || currentPulse.getDuration() == 1) {
                // 最后10个计时单位内逐渐减小
                int remainingTicks = (currentPulse.getDuration() * 10 - elapsed);
                if (remainingTicks > 9) {
                    scaled = currentPulse.getScale();
                } else {
                    // Down-ramp example: duration 3, elapsed 25, so remainingTicks is 5 and the factor is
                    // 0.5×scale.
                    unit = remainingTicks * 0.1f;
                    scaled = unit * currentPulse.getScale();
                }
            } else {
                // 开始10个计时单位内逐渐增大
                scaled = unit * currentPulse.getScale();
            }
            // 按衰减计数降低输出
            if (recoveryCount >= 5) {
                // recoveryCount 5 or 6 cuts the factor to about a third, 3 or 4 to about two
                // thirds, and 0 to 2 leaves it unchanged.
                scaled *= 0.33f;
            } else if (recoveryCount >= 3) {
                scaled *= 0.66f;
            }
            // Any value above 1.0 or below 0.0 is replaced with 1.0; once elapsed passes duration
            // × 10, remainingTicks is negative, so the product is too and ends up as 1.0 here.
            scaled = scaled > 1.0f || scaled < 0.0f ? 1.0f : scaled;
        } else {
            // 按下降百分比缩放
            if (dropPercent >= 1 && dropPercent <= 100) {
                // dropPercent 100 gives 0.0 and 40 gives 0.6; at 0 the factor stays 1.0.
                scaled = (100 - dropPercent) * 0.01f;
            }
        }
        return scaled;
    }


    /**
     * 获取训练时间
     */
    public int getTrainTime() {
        return deviceMode.getTrainTime();
    }

    /**
     * 是否存在后续脉冲
     */
    public boolean hasNextPulse() {
        // Compares against the last index, so with a single pulse this is false and advancePulse
        // keeps the current pulse.
        return pulseIndex < deviceMode.getPulseParamSize() - 1;
    }

    /**
     * 当前是否缩放（true：缩放，false：不缩放）
     */
    public boolean isScaled() {
        return currentPulse.isScaleEnabled();
    }

    /**
     * 切换到下一个脉冲
     */
    public void advancePulse() {
        // elapsed is cleared even when no next pulse exists, so the last pulse starts its timing
        // again.
        this.elapsed = 0;
        if (this.hasNextPulse()) {
            this.currentPulse = deviceMode.getPulseParam(++this.pulseIndex);
            if (currentPulse.isLoopEnabled()) {
                if (currentPulse.isScaleEnabled()) {
                    // 连续缩放
                    dropPercent = 0;
                    // recoveryCount 6 makes getScaleFactor apply the one-third cut; each later
                    // non-looping pulse lowers it by one, reaching two thirds at 4 and full output
                    // at 2.
                    recoveryCount = 6;
                } else {
                    // 连续不缩放
                    dropPercent = 100;
                    recoveryCount = 0;
                }
            } else {
                // 不是连续脉冲
                if (recoveryCount >= 1) {
                    recoveryCount--;
                }
            }
        }
    }

    /**
     * 重置到初始状态
     */
    public void reset() {
        this.elapsed = 0;
        this.dropPercent = 0;
        this.recoveryCount = 0;
        this.pulseIndex = 0;
        this.currentPulse = deviceMode.getPulseParam(0);
    }

    /**
     * 重置当前脉冲
     */
    public void restartPulse() {
        // Only the scaled branch clears elapsed; the unscaled branch keeps the position in the
        // pulse and restarts the dropPercent fade from 0.0 instead.
        if (currentPulse.isScaleEnabled()) {
            // 缩放输出
            this.elapsed = 0;
            this.dropPercent = 0;
            this.recoveryCount = 6;
        } else {
            this.dropPercent = 100;
            this.recoveryCount = 0;
        }
    }

    /**
     * 时间前进一个计时单位
     */
    public void tick() {
        this.elapsed++;
        // dropPercent stops at 0, which leaves the unscaled factor at 1.0.
        if (this.dropPercent >= 1) {
            this.dropPercent--;
        }
    }
}
