/*
 * One output channel whose level steps between peakLevel and baseLevel over repeated advancePhase
 * calls, with a 100-entry waveform read through an offset. It only advances while ready, which
 * setActive and setPeakLevel recompute as active && peakLevel > 0; setBaseLevel leaves it alone.
 * PulseSequencer calls advancePhase on each tick and reset when it restarts. getCurrentLevel
 * reports the level divided by ten.
 */
package com.talronex.k22.fitness.service;

public class TrainingUnit {
    private int index;
    private String name;
    private int baseLevel;
    private int peakLevel;
    private int pulseWidth;
    private int offset;
    private byte[] waveform;
    private boolean enabled;
    private int tickCount;
    private int currentLevel;
    private boolean phaseUp;
    private boolean active;
    private boolean ready;

    public TrainingUnit(int index, String name, int width, byte[] waveform) {
        this.enabled = true;
        this.offset = 0;
        this.tickCount = 0;
        this.currentLevel = 0;
        this.peakLevel = 0;
        this.baseLevel = 0;
        this.phaseUp = true;
        this.active = false;
        this.ready = false;
        this.index = index;
        this.name = name;
        this.pulseWidth = width;
        this.waveform = waveform;
    }

    public int getIndex() {
        return this.index;
    }

    public String getName() {
        return this.name;
    }

    public int getBaseLevel() {
        return this.baseLevel;
    }

    public int getPeakLevel() {
        return this.peakLevel;
    }

    public int getPulseWidth() {
        return this.pulseWidth;
    }

    /**
     * The waveform needs at least 100 entries. Index 5 with offset 3 reads waveform[7], and index
     * 95 with offset 10 gives slot 105, which is capped to waveform[99]. An index outside 1–100
     * returns 0.
     */
    public byte getWaveValue(int index) {
        if (index >= 1 && index <= 100) {
            int slot = index + this.offset;
            return slot > 100 ? this.waveform[99] : this.waveform[slot - 1];
        } else {
            return 0;
        }
    }

    public int getOffset() {
        return this.offset;
    }

    public float getCurrentLevel() {
        // A negative level reports 0; otherwise 35 reports 3.5.
        return this.currentLevel < 0.0F ? 0.0F : this.currentLevel / 10.0F;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Firing means ready and in the peak phase. When baseLevel is 0, advancePhase keeps the unit
     * in the peak phase.
     */
    public boolean isFiring() {
        return this.ready && this.phaseUp;
    }

    public void reset() {
        this.phaseUp = true;
        this.tickCount = 0;
        this.currentLevel = this.baseLevel;
    }

    public TrainingUnit setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public TrainingUnit setActive(boolean active) {
        // Nothing happens unless the state changes, so activating an already active unit does not
        // reset it.
        if (this.active != active) {
            this.active = active;
            if (this.active) {
                this.reset();
            } else {
                // Deactivating clears both levels, so a reactivated unit stays not ready until
                // setPeakLevel gives it a positive peak.
                this.peakLevel = 0;
                this.baseLevel = 0;
            }
            //是否准备好就看当前有没有激活状态，有没有峰值
            this.ready = this.active && this.peakLevel > 0;
        }

        return this;
    }

    public TrainingUnit setBaseLevel(int baseLevel) {
        this.baseLevel = baseLevel;
        return this;
    }

    public TrainingUnit setPeakLevel(int peakLevel) {
        this.peakLevel = peakLevel;
        //是否准备好就看当前有没有激活状态，有没有峰值
        this.ready = this.active && peakLevel > 0;
        return this;
    }

    public TrainingUnit setPulseWidth(int pulseWidth) {
        this.pulseWidth = pulseWidth;
        return this;
    }

    public TrainingUnit setOffset(int offset) {
        // Offsets outside 0–10 are ignored and the old offset stays.
        if (offset >= 0 && offset <= 10) this.offset = offset;
        return this;
    }

    void advancePhase() {
        //如果还没有准备好，则这个计算先忽略其执行
        if (!this.ready) {
            return;
        }

        //tickCount:当前计算第几次tick，从0开始

        boolean oddTick = this.tickCount % 2 == 1;
        boolean firstTick = this.tickCount == 0;
        int limit = this.phaseUp ? this.peakLevel : this.baseLevel;

        // Pulls the level down if the active limit was lowered. For example, a level of 30 with
        // peak reset to 20 becomes 20.
        if (this.currentLevel > limit) {
            this.currentLevel = limit;
        }

        //如果baseLevel是0，则只在峰值阶段循环：每次减 5，降到 0 及以下后回到峰值。
        if (this.baseLevel == 0) {
            // With no base phase, the level drops 5 per tick after the first and jumps back to
            // peak at 0 or below. A peak of 20 cycles 20, 15, 10, 5.
            this.phaseUp = true;
            if (!firstTick) {
                this.currentLevel -= 5;
                if (this.currentLevel <= 0) {
                    this.currentLevel = this.peakLevel;
                }
            }

            ++this.tickCount;
        } else {
            // With a base phase, the level changes only on odd ticks. For peak 10 and base 5 after
            // reset: tick 1 drops to 0 and switches to base at 5, and tick 3 drops to 0 and
            // returns to peak at 10.
            if (!firstTick && oddTick) {
                this.currentLevel -= 5;
                if (this.phaseUp) {
                    if (this.currentLevel <= 0) {
                        this.phaseUp = false;
                        this.currentLevel = this.baseLevel;
                    }
                } else if (this.currentLevel <= 0) {
                    this.phaseUp = true;
                    this.currentLevel = this.peakLevel;
                }
            }

            ++this.tickCount;
        }
    }

    /**
     * The same as the four-argument constructor, but lets the caller set enabled, which otherwise
     * starts true.
     */
    public TrainingUnit(int index, String name, int width, byte[] waveform, boolean enabled) {
        this(index, name, width, waveform);
        this.enabled = enabled;
    }
}
