/*
 * Holds the adjustable stimulation settings for five modes. K23ModeManager writes these settings
 * to JSON, reads them back and uses them to build its DeviceMode list. Modes A, B, D and E share
 * the NormalMode shape, which is one frequency plus per-unit pulse widths. Mode C uses
 * StrengthMode, whose two frequency and time pairs the manager alternates.
 */
package com.talronex.k23c.config;

import java.io.Serializable;

public class DeviceModeConfig implements Serializable {

    /**
     * Each field stays null until it is set, and the manager's isComplete rejects a loaded config
     * in which any of the five is null.
     */
    private NormalMode modeA;
    private NormalMode modeB;
    private StrengthMode modeC;
    private NormalMode modeD;
    private NormalMode modeE;

    public NormalMode getModeA() {
        return modeA;
    }

    public NormalMode getModeB() {
        return modeB;
    }

    public StrengthMode getModeC() {
        return modeC;
    }

    public NormalMode getModeD() {
        return modeD;
    }

    public NormalMode getModeE() {
        return modeE;
    }

    public void setModeA(NormalMode modeA) {
        this.modeA = modeA;
    }

    public void setModeB(NormalMode modeB) {
        this.modeB = modeB;
    }

    public void setModeC(StrengthMode modeC) {
        this.modeC = modeC;
    }

    public void setModeD(NormalMode modeD) {
        this.modeD = modeD;
    }

    public void setModeE(NormalMode modeE) {
        this.modeE = modeE;
    }

    public static class NormalMode implements Serializable {
        private int frequency;
        /**
         * Holds one width per unit; the manager reads indices 0 to 4, so an array shorter than
         * five makes a loaded config count as incomplete.
         */
        private int[] pulseWidth;

        public int getFrequency() {
            return frequency;
        }

        /**
         * Returns the stored array itself, so writes through it change this mode.
         */
        public int[] getPulseWidth() {
            return pulseWidth;
        }

        public NormalMode setFrequency(int frequency) {
            this.frequency = frequency;
            return this;
        }

        public NormalMode setPulseWidth(int[] pulseWidth) {
            this.pulseWidth = pulseWidth;
            return this;
        }

        /**
         * Writes into the existing array, so the array must already be set and index must lie
         * within its length, or the array access throws.
         */
        public NormalMode setPulseWidth(int index, int width) {
            this.pulseWidth[index] = width;
            return this;
        }
    }

    /**
     * The manager turns frequencyA with pulseTimeA, and frequencyB with pulseTimeB, into two pulse
     * steps that it repeats in alternation; of pulseWidth it reads only index 2, for the single
     * unit this mode drives.
     */
    public static class StrengthMode implements Serializable {
        private int frequencyA;
        private int frequencyB;
        private int pulseTimeA;
        private int pulseTimeB;
        private int[] pulseWidth;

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

        public int[] getPulseWidth() {
            return pulseWidth;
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

        public StrengthMode setPulseWidth(int[] pulseWidth) {
            this.pulseWidth = pulseWidth;
            return this;
        }
    }
}
