/*
 * Serializable holder for the settings of four modes, each a frequency and an array of pulse
 * widths. DeviceModeManager reads it from and writes it to a JSON file, and checks it against its
 * defaults.
 */
package com.talronex.k22.config;

import java.io.Serializable;

/**
 * <p>K22版本的模式配置</p>
 */
public class DeviceModeConfig implements Serializable {
    private NormalMode modeA, modeB, modeC, modeD;

    public DeviceModeConfig() {
    }

    public NormalMode getModeA() {
        return modeA;
    }

    public void setModeA(NormalMode modeA) {
        this.modeA = modeA;
    }

    public NormalMode getModeB() {
        return modeB;
    }

    public void setModeB(NormalMode modeB) {
        this.modeB = modeB;
    }

    public NormalMode getModeC() {
        return modeC;
    }

    public void setModeC(NormalMode modeC) {
        this.modeC = modeC;
    }

    public NormalMode getModeD() {
        return modeD;
    }

    public void setModeD(NormalMode modeD) {
        this.modeD = modeD;
    }

    public static class NormalMode implements Serializable {
        private int frequency;
        private int[] pulseWidth;

        public int getFrequency() {
            return frequency;
        }

        public NormalMode setFrequency(int frequency) {
            this.frequency = frequency;
            return this;
        }

        public int[] getPulseWidth() {
            return pulseWidth;
        }

        public NormalMode setPulseWidth(int[] pulseWidth) {
            this.pulseWidth = pulseWidth;
            return this;
        }

        /**
         * Writes into the existing array, so an array of at least unit + 1 entries must already be
         * set. getPulseWidth hands out that same array, so changes made through either one are
         * shared.
         */
        public NormalMode setPulseWidth(int unit, int pulseWidth) {
            this.pulseWidth[unit] = pulseWidth;
            return this;
        }
    }
}
