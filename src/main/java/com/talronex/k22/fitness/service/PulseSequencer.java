/*
 * Steps through a DeviceMode's list of PulseParams over time. Each tick() raises elapsedTicks,
 * counts ramp down and advances every unit's phase. Four ticks make a second, as getElapsedSeconds
 * and the duration * 4 bounds show. From elapsedTicks and the current param it derives the target
 * level and an intensity factor. advanceParam moves to the next param, and reset goes back to the
 * first and resets all units. tick never changes the current param; only advanceParam and reset
 * do.
 */
package com.talronex.k22.fitness.service;

/**
 * 训练时序器，驱动训练过程中的各个计时与状态变更。
 */
public class PulseSequencer {

    private DeviceMode device;
    /**
     * Ticks since the current step began; advanceParam and reset set it back to 0.
     */
    private int elapsedTicks;
    /**
     * Counts down by one per tick. While it is 1–40, it lowers intensity on unscaled steps.
     */
    private int ramp;
    /**
     * Set to 6 on scaled ramp steps and lowered by one on each later advance to a non-ramp step.
     * It damps intensity on scaled steps.
     */
    private int holdTicks;
    private int stepIndex;
    private PulseParam currentParam;


    public PulseSequencer(DeviceMode device) {
        this.device = device;
        this.elapsedTicks = 0;
        this.ramp = 0;
        this.holdTicks = 0;
        this.stepIndex = 0;
        // The device must hold at least one param for this to succeed.
        this.currentParam = device.getPulseParam(0);
    }


    public boolean hasActiveUnit() {
        int size = this.device.unitSize();

        for (int i = 0; i < size; ++i) {
            if (this.device.unitAt(i).isFiring()) {
                return true;
            }
        }

        return false;
    }

    void resetUnits() {
        int size = this.device.unitSize();

        for (int i = 0; i < size; ++i) {
            this.device.unitAt(i).reset();
        }

    }

    void tickUnits() {
        int size = this.device.unitSize();
        for (int i = 0; i < size; ++i) {
            this.device.unitAt(i).advancePhase();
        }
    }

    public int getCurrentTarget() {
        switch (this.currentParam.getOutputMode()) {
            case INC:
                if (this.elapsedTicks == 0) {
                    return this.currentParam.getStart();
                } else {
                    if (this.elapsedTicks >= this.currentParam.getDuration() * 4 - 1) {
                        return this.currentParam.getEnd();
                    }

                    // Linear interpolation that reaches end on the last tick. For start 10, end 20
                    // and duration 5: step = 10/19 ≈ 0.526, so tick 10 gives round(15.26) = 15,
                    // and ticks 19 and up give 20.
                    float step = (this.currentParam.getEnd() - this.currentParam.getStart()) / (this.currentParam.getDuration() * 4.0F - 1.0F);
                    int value = Math.round(this.currentParam.getStart() + this.elapsedTicks * step);

                    if (value < 0) {
                        value = 0;
                    } else if (value > this.currentParam.getEnd()) {
                        value = this.currentParam.getEnd();
                    }

                    return value;
                }
            case DEC:
                if (this.elapsedTicks == 0) {
                    return this.currentParam.getStart();
                } else {
                    if (this.elapsedTicks >= this.currentParam.getDuration() * 4 - 1) {
                        return this.currentParam.getEnd();
                    }
                    // The mirror of INC. For start 20, end 10 and duration 5, tick 10 gives
                    // round(20 - 5.26) = 15.
                    float step = (this.currentParam.getStart() - this.currentParam.getEnd()) / (this.currentParam.getDuration() * 4.0F - 1.0F);
                    int value = Math.round(this.currentParam.getStart() - this.elapsedTicks * step);

                    if(value < 0){
                        value = 0;
                    }else if (value > this.currentParam.getStart()){
                        value = this.currentParam.getStart();
                    }

                    return value;
                }
            default:
                return this.currentParam.getStart();
        }
    }

    /**
     * INC has end above start, DEC has start above end, and FIXED has them equal, so this returns
     * the larger of the two.
     */
    public int getTargetLevel() {
        switch (this.currentParam.getOutputMode()) {
            case INC:
                return this.currentParam.getEnd();
            case DEC:
                return this.currentParam.getStart();
            default:
                return this.currentParam.getStart();
        }
    }

    public int getRestTime() {
        return this.currentParam.getRest();
    }

    public int getStepDuration() {
        return this.currentParam.getDuration();
    }

    public int getElapsedSeconds() {
        // The division truncates: 9 ticks report 2 seconds.
        return (int) (this.elapsedTicks / 4.0F);
    }

    public float getIntensity() {
        float intensity;

        if (this.currentParam.isScaleSet()) {
            // Ticks 0–3 fade in as 0, 0.1, 0.2 and 0.3 times the scale. A one-second step skips
            // the fade-in.
            if (this.elapsedTicks <= 3 && this.currentParam.getDuration() != 1) {
                intensity = this.elapsedTicks * 0.1F * this.currentParam.getScale();
            } else {
                // The last three ticks fade out. With duration 5 (20 ticks), tick 18 leaves 2,
                // giving 0.2 × scale.
                int remaining = this.currentParam.getDuration() * 4 - this.elapsedTicks;
                if (remaining > 3) {
                    intensity = this.currentParam.getScale();
                } else {
                    intensity = remaining * 0.1F * this.currentParam.getScale();
                }
            }

            // holdTicks of 5–6 cuts intensity to a third, and 3–4 to two thirds.
            if (this.holdTicks >= 5) {
                intensity *= 0.33F;
            } else if (this.holdTicks >= 3) {
                intensity *= 0.66F;
            }

            // Values outside 0–1 become 1.0, so a scale of 1.5 yields 1.0 rather than being
            // clamped to its own size.
            if (intensity > 1.0F || intensity < 0.0F) {
                intensity = 1.0F;
            }

            return intensity;
        } else {
            // Recovery after a ramp reset: ramp 40 gives 0, ramp 20 gives 0.5 and ramp 1 gives
            // 0.975.
            if (this.ramp >= 1 && this.ramp <= 40) {
                intensity = (40 - this.ramp) * 0.025F;
            } else {
                intensity = 1.0F;
            }

            return intensity;
        }

    }

    public int getTotalTime() {
        return this.device.getTrainTime();
    }

    public TrainingUnit getUnit(int index) {
        return this.device.getUnit(index);
    }

    public boolean hasNextParam() {
        return this.stepIndex < this.device.getPulseParamSize() - 1;
    }

    public boolean isUnitEnabled(int index) {
        return this.getUnit(index).isFiring();
    }

    public boolean isCurrentScaled() {
        return this.currentParam.isScaleSet();
    }

    /**
     * elapsedTicks is cleared even on the last step, so that step's timing starts over.
     */
    public void advanceParam() {
        this.elapsedTicks = 0;
        if (this.hasNextParam()) {
            this.currentParam = this.device.getPulseParam(++this.stepIndex);
            // Scaled steps start damped through holdTicks, while unscaled ones restart the 40-tick
            // ramp.
            if (this.currentParam.isRampEnabled()) {
                if (this.currentParam.isScaleSet()) {
                    this.ramp = 0;
                    this.holdTicks = 6;
                } else {
                    this.ramp = 40;
                    this.holdTicks = 0;
                }
            } else if (this.holdTicks >= 1) {
                // Tracing from 6: the following non-ramp steps see 5 (×0.33), then 4 and 3
                // (×0.66), then full intensity.
                --this.holdTicks;
            }
        }

    }

    public void reset() {
        this.elapsedTicks = 0;
        this.ramp = 0;
        this.holdTicks = 0;
        this.stepIndex = 0;
        this.currentParam = this.device.getPulseParam(0);
        this.resetUnits();
    }

    /**
     * The same setup advanceParam uses for ramp steps, applied only when the device asks for a
     * slow rise. Only the scaled case also restarts elapsedTicks.
     */
    public void applyRaiseSlowly() {
        if (this.device.isRaiseSlowly()) {
            if (this.currentParam.isScaleSet()) {
                this.elapsedTicks = 0;
                this.ramp = 0;
                this.holdTicks = 6;
            } else {
                this.ramp = 40;
                this.holdTicks = 0;
            }
        }

    }

    /**
     * Ticks are counted before ramp is lowered and the units are advanced, so the first tick after
     * a ramp reset reads ramp 39.
     */
    public void tick() {
        ++this.elapsedTicks;
        if (this.ramp >= 1) {
            --this.ramp;
        }

        this.tickUnits();
    }

    public TrainingUnit getUnitAt(int index) {
        return this.device.unitAt(index);
    }

}
