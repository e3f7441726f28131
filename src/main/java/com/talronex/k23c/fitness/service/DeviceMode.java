/*
 * Builds a training mode through chained calls: a name, a train time, a list of pulse parameters
 * read by position, and units keyed by their own id. The train time can be changed only after
 * enableTrainTime, and only to a value from 1 to 30.
 */
package com.talronex.k23c.fitness.service;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 训练模式：名称、训练时长、脉冲参数与输出单元。
 */
public class DeviceMode {

    private String mName;
    private boolean mTrainTimeSettable = false;
    private int mTrainTime;
    private List<PulseParam> mPulseParams = new ArrayList<>();
    /**
     * Keyed by unit id, so adding a second unit with the same id replaces the first.
     */
    private final SparseArray<DeviceUnit> mUnits = new SparseArray<>(5);

    public DeviceMode(String name, int trainTime) {
        mName = name;
        mTrainTime = trainTime;
    }

    public DeviceMode addPulseParam(PulseParam param) {
        mPulseParams.add(param);
        return this;
    }

    public DeviceMode addUnit(DeviceUnit unit) {
        mUnits.put(unit.getId(), unit);
        return this;
    }

    public DeviceMode enableTrainTime() {
        mTrainTimeSettable = true;
        return this;
    }

    public String getName() {
        return mName;
    }

    public PulseParam getPulseParam(int index) {
        // Out-of-range indexes return null rather than throwing.
        if (index >= 0 && index < mPulseParams.size()) {
            return mPulseParams.get(index);
        }
        return null;
    }

    public int getPulseParamSize() {
        return mPulseParams.size();
    }

    public int getTrainTime() {
        return mTrainTime;
    }

    /**
     * Looks up by unit id, whereas unitAt goes by position in ascending key order.
     */
    public DeviceUnit getUnit(int index) {
        return mUnits.get(index);
    }

    public boolean isTrainTimeSettable() {
        return mTrainTimeSettable;
    }

    public DeviceMode setName(String name) {
        mName = name;
        return this;
    }

    public DeviceMode setTrainTime(int trainTime) {
        // Ignored unless enableTrainTime was called and the value is 1 to 30; e.g. 45 leaves the
        // time unchanged.
        if (mTrainTimeSettable && trainTime > 0 && trainTime <= 30) {
            mTrainTime = trainTime;
        }
        return this;
    }

    public DeviceUnit unitAt(int index) {
        return mUnits.valueAt(index);
    }

    public int unitSize() {
        return mUnits.size();
    }
}
