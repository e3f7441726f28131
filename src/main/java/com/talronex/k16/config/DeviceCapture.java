/*
 * Serializable holder for one saved training setup: the preset index, that preset's frequency,
 * pulse width, pulse, pause and train times, and the channel strength bytes.
 * K16ConfigStore.saveCapture fills it and stores it as JSON, and restoreCapture reads it back.
 */
package com.talronex.k16.config;

import java.io.Serializable;

public class DeviceCapture implements Serializable {
    private int mFrequency;
    private int mModeIndex;
    private int mPauseTime;
    private int mPulseTime;
    private int mPulseWidth;
    /**
     * One strength byte per channel. The setter and getter hand over the same array reference, and
     * saveCapture always stores ten entries.
     */
    private byte[] mStrengths;
    private int mTrainTime;

    public int getFrequency() {
        return this.mFrequency;
    }

    public int getModeIndex() {
        return this.mModeIndex;
    }

    public int getPauseTime() {
        return this.mPauseTime;
    }

    public int getPulseTime() {
        return this.mPulseTime;
    }

    public int getPulseWidth() {
        return this.mPulseWidth;
    }

    public byte[] getStrengths() {
        return this.mStrengths;
    }

    public int getTrainTime() {
        return this.mTrainTime;
    }

    public void setFrequency(int value) {
        this.mFrequency = value;
    }

    public void setModeIndex(int modeIndex) {
        this.mModeIndex = modeIndex;
    }

    public void setPauseTime(int value) {
        this.mPauseTime = value;
    }

    public void setPulseTime(int value) {
        this.mPulseTime = value;
    }

    public void setPulseWidth(int value) {
        this.mPulseWidth = value;
    }

    public void setStrengths(byte[] strengths) {
        this.mStrengths = strengths;
    }

    public void setTrainTime(int value) {
        this.mTrainTime = value;
    }
}
