/*
 * Holds a named training mode: a train time and an ordered list of pulse parameters. addPulseParam
 * and the setters return this so calls can be chained. setTrainTime ignores values outside 1..30
 * without an error, while the constructor takes any value. getPulseParam returns null for an index
 * outside the list.
 */
package com.talronex.k21.fitness.service;

import java.util.ArrayList;
import java.util.List;

public class DeviceMode {
    private String mName;
    private int mTrainTime;
    private List<PulseParam> mPulseParams = new ArrayList<>();

    public DeviceMode(String name, int trainTime) {
        this.mName = name;
        this.mTrainTime = trainTime;
    }

    public DeviceMode addPulseParam(PulseParam pulseParam) {
        this.mPulseParams.add(pulseParam);
        return this;
    }

    public String getName() {
        return mName;
    }

    public PulseParam getPulseParam(int index) {
        if (index >= 0 && index < this.mPulseParams.size()) {
            return this.mPulseParams.get(index);
        }
        return null;
    }

    public int getPulseParamSize() {
        return mPulseParams.size();
    }

    public int getTrainTime() {
        return mTrainTime;
    }

    public DeviceMode setName(String name) {
        this.mName = name;
        return this;
    }

    public DeviceMode setTrainTime(int trainTime) {
        if (trainTime > 0 && trainTime <= 30) {
            this.mTrainTime = trainTime;
        }
        return this;
    }
}
