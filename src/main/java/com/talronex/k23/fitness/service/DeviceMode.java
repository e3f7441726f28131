/*
 * Describes a named training mode: a training time in minutes, an ordered list of SequenceConfig
 * pulse parameters, and DeviceUnits held in a SparseArray keyed by channel. The builder-style
 * methods return the mode for chaining. The training time can be changed only after
 * enableTrainTime.
 */
package com.talronex.k23.fitness.service;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class DeviceMode {

    private String mName;

    private int mTrainTime;

    private boolean mTrainTimeSettable = false;

    private List<SequenceConfig> mPulseParams = new ArrayList<>();

    private final SparseArray<DeviceUnit> mUnits = new SparseArray<>(5);

    public DeviceMode(String name, int trainTime) {
        mName = name;
        mTrainTime = trainTime;
    }

    public DeviceMode addPulseParam(SequenceConfig pulseParam) {
        mPulseParams.add(pulseParam);
        return this;
    }

    public DeviceMode addUnit(DeviceUnit unit) {
        // A unit replaces any earlier unit that uses the same channel.
        mUnits.put(unit.getChannel(), unit);
        return this;
    }

    public DeviceMode enableTrainTime() {
        mTrainTimeSettable = true;
        return this;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns null for an index outside the list instead of throwing.
     */
    public SequenceConfig getPulseParam(int index) {
        return index >= 0 && index < mPulseParams.size() ? mPulseParams.get(index) : null;
    }

    public int getPulseParamSize() {
        return mPulseParams.size();
    }

    public int getTrainTime() {
        return mTrainTime;
    }

    public DeviceUnit getUnit(int channel) {
        return mUnits.get(channel);
    }

    public boolean isTrainTimeSettable() {
        return mTrainTimeSettable;
    }

    public DeviceMode setName(String name) {
        mName = name;
        return this;
    }

    /**
     * Applies only after enableTrainTime and only for 1 to 30 minutes; any other request is
     * ignored silently.
     */
    public DeviceMode setTrainTime(int minutes) {
        if (mTrainTimeSettable && minutes > 0 && minutes <= 30) {
            mTrainTime = minutes;
        }
        return this;
    }

    /**
     * index is a position among the units ordered by channel key, from 0 to unitSize() minus 1,
     * not a channel number.
     */
    public DeviceUnit unitAt(int index) {
        return mUnits.valueAt(index);
    }

    public int unitSize() {
        return mUnits.size();
    }

}
