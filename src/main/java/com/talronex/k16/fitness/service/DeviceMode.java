/*
 * A mutable set of stimulation parameters for one mode: name, frequency, pulse width, pulse and
 * pause times, and train time. The constructor stores values unchecked. Each numeric setter
 * instead ignores values outside its range, so callers such as K16ConfigStore.restoreCapture can
 * pass stored numbers straight in and out-of-range ones are dropped.
 */
package com.talronex.k16.fitness.service;

public class DeviceMode {
    private int mFrequency;
    private String mName;
    private int mPauseTime;
    private int mPulseTime;
    private int mPulseWidth;
    private int mTrainTime;

    public DeviceMode(String name, int frequency, int pulseWidth, int pulseTime, int pauseTime, int trainTime) {
        this.mName = name;
        this.mFrequency = frequency;
        this.mPulseWidth = pulseWidth;
        this.mPulseTime = pulseTime;
        this.mPauseTime = pauseTime;
        this.mTrainTime = trainTime;
    }

    @Deprecated
    public boolean compare(DeviceMode deviceMode) {
        return this.mName.equals(deviceMode.mName) && this.mFrequency == deviceMode.mFrequency && this.mPulseWidth == deviceMode.mPulseWidth && this.mPulseTime == deviceMode.mPulseTime && this.mPauseTime == deviceMode.mPauseTime && this.mTrainTime == deviceMode.mTrainTime;
    }

    public int getFrequency() {
        return this.mFrequency;
    }

    public String getName() {
        return this.mName;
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

    public int getTrainTime() {
        return this.mTrainTime;
    }

    public void setFrequency(int frequency) {
        if (frequency >= 1 && frequency <= 120) {
            this.mFrequency = frequency;
        }
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * A pause time of 0 is accepted and makes DeviceConfig.tick keep the pulse on continuously.
     * Pulse time must be at least 1.
     */
    public void setPauseTime(int pauseTime) {
        if (pauseTime >= 0 && pauseTime <= 30) {
            this.mPauseTime = pauseTime;
        }
    }

    public void setPulseTime(int time) {
        if (time >= 1 && time <= 30) {
            this.mPulseTime = time;
        }
    }

    public void setPulseWidth(int width) {
        if (width >= 50 && width <= 400) {
            this.mPulseWidth = width;
        }

    }

    /**
     * DeviceConfig.getInvertedTime multiplies this by 60 before subtracting counted ticks, so 20
     * gives 1200.
     */
    public void setTrainTime(int time) {
        if (time > 0 && time <= 60) {
            this.mTrainTime = time;
        }
    }

    @Override
    @Deprecated
    public DeviceMode clone() {
        // Neither this class nor PresetMode implements Cloneable, so Object.clone throws here. The
        // catch then builds a plain DeviceMode from the six fields, which means a PresetMode clone
        // loses its adjustable flag.
        try {
            return (DeviceMode) super.clone();
        } catch (CloneNotSupportedException e) {
            return new DeviceMode(this.mName, this.mFrequency, this.mPulseWidth, this.mPulseTime, this.mPauseTime, this.mTrainTime);
        }
    }


}
