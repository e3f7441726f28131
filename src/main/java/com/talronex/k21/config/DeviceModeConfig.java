/*
 * A serializable set of parameters for four device modes, with one nested holder per mode.
 * DeviceModeManager builds it either by parsing a JSON file or through the chained setters of the
 * nested classes, then reads it once in init to generate each mode's pulse sequence. The outer
 * setters return nothing, while every nested setter returns its own instance so that calls can be
 * chained in one expression. Nothing here checks ranges or whether a min value lies below its max;
 * the consumer takes the numbers as they are.
 */
package com.talronex.k21.config;

import java.io.Serializable;

public class DeviceModeConfig implements Serializable {
    /**
     * modeA to modeD end up in modes[0] to modes[3] of DeviceModeManager, in that order.
     */
    private NormalMode modeA;
    private StrengthMode modeB;
    private FrequencyMode modeC;
    private RandomFrequencyMode modeD;

    public NormalMode getModeA() {
        return modeA;
    }

    public StrengthMode getModeB() {
        return modeB;
    }

    public FrequencyMode getModeC() {
        return modeC;
    }

    public RandomFrequencyMode getModeD() {
        return modeD;
    }

    public void setModeA(NormalMode modeA) {
        this.modeA = modeA;
    }

    public void setModeB(StrengthMode modeB) {
        this.modeB = modeB;
    }

    public void setModeC(FrequencyMode modeC) {
        this.modeC = modeC;
    }

    public void setModeD(RandomFrequencyMode modeD) {
        this.modeD = modeD;
    }

    /**
     * Parameters for the first mode. DeviceModeManager turns them into a single pulse entry that
     * pairs this frequency and pulse width with a fixed time value of 1200; the defaults are 7 and
     * 350.
     */
    public static class NormalMode implements Serializable {
        private int frequency;
        private int pulseWidth;

        public int getFrequency() {
            return frequency;
        }

        public int getPulseWidth() {
            return pulseWidth;
        }

        public NormalMode setFrequency(int frequency) {
            this.frequency = frequency;
            return this;
        }

        public NormalMode setPulseWidth(int pulseWidth) {
            this.pulseWidth = pulseWidth;
            return this;
        }
    }

    /**
     * Two alternating phases, A and B. DeviceModeManager repeats the pair 61 times, sending A at
     * full scale and B at half scale, each for its own pulseTime. The defaults for frequency,
     * width and time are 75, 600 and 7 for A, and 5, 600 and 12 for B.
     */
    public static class StrengthMode implements Serializable {
        private int frequencyA;
        private int pulseWidthA;
        private int pulseTimeA;
        private int frequencyB;
        private int pulseWidthB;
        private int pulseTimeB;

        public int getFrequencyA() {
            return frequencyA;
        }

        public int getFrequencyB() {
            return frequencyB;
        }

        public int getPulseTimeA() {
            return pulseTimeA;
        }

        public int getPulseTimeB() {
            return pulseTimeB;
        }

        public int getPulseWidthA() {
            return pulseWidthA;
        }

        public int getPulseWidthB() {
            return pulseWidthB;
        }

        public StrengthMode setFrequencyA(int frequencyA) {
            this.frequencyA = frequencyA;
            return this;
        }

        public StrengthMode setFrequencyB(int frequencyB) {
            this.frequencyB = frequencyB;
            return this;
        }

        public StrengthMode setPulseTimeA(int pulseTimeA) {
            this.pulseTimeA = pulseTimeA;
            return this;
        }

        public StrengthMode setPulseTimeB(int pulseTimeB) {
            this.pulseTimeB = pulseTimeB;
            return this;
        }

        public StrengthMode setPulseWidthA(int pulseWidthA) {
            this.pulseWidthA = pulseWidthA;
            return this;
        }

        public StrengthMode setPulseWidthB(int pulseWidthB) {
            this.pulseWidthB = pulseWidthB;
            return this;
        }
    }

    /**
     * Each of the 145 cycles in DeviceModeManager emits one entry with min listed before max,
     * lasting pulseTimeA, and one with the order swapped, lasting pulseTimeB. Both entries share
     * the single pulseWidth.
     */
    public static class FrequencyMode implements Serializable {
        private int minFrequency;
        private int maxFrequency;
        private int pulseTimeA;
        private int pulseTimeB;
        private int pulseWidth;

        public int getMaxFrequency() {
            return maxFrequency;
        }

        public int getMinFrequency() {
            return minFrequency;
        }

        public int getPulseTimeA() {
            return pulseTimeA;
        }

        public int getPulseTimeB() {
            return pulseTimeB;
        }

        public int getPulseWidth() {
            return pulseWidth;
        }

        public FrequencyMode setMaxFrequency(int maxFrequency) {
            this.maxFrequency = maxFrequency;
            return this;
        }

        public FrequencyMode setMinFrequency(int minFrequency) {
            this.minFrequency = minFrequency;
            return this;
        }

        public FrequencyMode setPulseTimeA(int pulseTimeA) {
            this.pulseTimeA = pulseTimeA;
            return this;
        }

        public FrequencyMode setPulseTimeB(int pulseTimeB) {
            this.pulseTimeB = pulseTimeB;
            return this;
        }

        public FrequencyMode setPulseWidth(int pulseWidth) {
            this.pulseWidth = pulseWidth;
            return this;
        }
    }

    /**
     * The min and max values set the range from which DeviceModeManager picks random points. With
     * the defaults 1 and 10, the candidate low points are 1 to 4 and the high points 10 down to 7.
     * Entry times are fixed there, so only the range and pulseWidth come from here.
     */
    public static class RandomFrequencyMode implements Serializable {
        private int minFrequency;
        private int maxFrequency;
        private int pulseWidth;

        public int getMaxFrequency() {
            return maxFrequency;
        }

        public int getMinFrequency() {
            return minFrequency;
        }

        public int getPulseWidth() {
            return pulseWidth;
        }

        public RandomFrequencyMode setMaxFrequency(int maxFrequency) {
            this.maxFrequency = maxFrequency;
            return this;
        }

        public RandomFrequencyMode setMinFrequency(int minFrequency) {
            this.minFrequency = minFrequency;
            return this;
        }

        public RandomFrequencyMode setPulseWidth(int pulseWidth) {
            this.pulseWidth = pulseWidth;
            return this;
        }
    }
}
