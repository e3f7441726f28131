package com.talronex.k21.fitness.service;

import java.util.ArrayList;
import java.util.List;

/**
 * A named mode with a train time and an ordered list of pulse parameters.
 */
public class DeviceMode {
    private String mName;
    private int mTrainTime;
    private List<PulseParam> mPulseParams = new ArrayList<>();

    public DeviceMode(String str, int i) {
        this.mName = str;
        this.mTrainTime = i;
    }

    public DeviceMode addPulseParam(PulseParam pulseParam) {
        this.mPulseParams.add(pulseParam);
        return this;
    }

    public String getName() {
        return mName;
    }

    /**
     * An index out of range returns null instead of throwing.
     */
    public PulseParam getPulseParam(int i) {
        if (i >= 0 && i < this.mPulseParams.size()) {
            return this.mPulseParams.get(i);
        }
        return null;
    }

    public int getPulseParamSize() {
        return mPulseParams.size();
    }

    public int getTrainTime() {
        return mTrainTime;
    }

    public DeviceMode setName(String str) {
        this.mName = str;
        return this;
    }

    public DeviceMode setTrainTime(int i) {
        // Accepts only values from 1 to 30. Anything else keeps the current train time.
        if (i > 0 && i <= 30) {
            this.mTrainTime = i;
        }
        return this;
    }
}
