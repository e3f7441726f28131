/*
 * Describes one training mode: a name, a training time, a raise-slowly flag, an ordered list of
 * pulse parameters and up to four training units keyed by their index. Each setter and adder
 * returns this, so a mode is built by chaining calls. Units sit in a SparseArray by index, while
 * mUnitsIndex keeps their insertion order for positional access.
 */
package com.talronex.k22.fitness.service;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class DeviceMode {
    private String mName;
    private boolean mRaiseSlowly;
    private int mTrainTime;
    private List<PulseParam> mPulseParams = new ArrayList<>();
    private final SparseArray<TrainingUnit> mUnits = new SparseArray<>(4);
    /**
     * Slot n holds the index of the n-th distinct unit added; unfilled slots hold 0.
     */
    private final int[] mUnitsIndex = new int[4];

    public DeviceMode(String name, int trainTime) {
        this.mName = name;
        this.mTrainTime = trainTime;
        this.mRaiseSlowly = false;
    }

    public DeviceMode addPulseParam(PulseParam p) {
        mPulseParams.add(p);
        return this;
    }

    /**
     * Records insertion order so that unitAt works by position. A fifth distinct unit overflows
     * mUnitsIndex. Re-adding an existing index replaces the unit and keeps its position.
     */
    public DeviceMode addUnit(TrainingUnit unit) {
        boolean isNew = mUnits.indexOfKey(unit.getIndex()) < 0;
        mUnits.put(unit.getIndex(), unit);
        if (isNew) {
            mUnitsIndex[unitSize() - 1] = unit.getIndex();
        }
        return this;
    }

    public DeviceMode enableRaiseSlowly() {
        this.mRaiseSlowly = true;
        return this;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns null for an index outside the list.
     */
    public PulseParam getPulseParam(int index) {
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

    public TrainingUnit getUnit(int index) {
        return mUnits.get(index);
    }

    public boolean isRaiseSlowly() {
        return mRaiseSlowly;
    }

    public DeviceMode setName(String name) {
        this.mName = name;
        return this;
    }

    /**
     * Values outside 1..30 are ignored, though the constructor accepts any time.
     */
    public DeviceMode setTrainTime(int time) {
        if (time > 0 && time <= 30) {
            this.mTrainTime = time;
        }
        return this;
    }

    /**
     * Positions must be 0..3. A slot not yet filled holds 0, so it looks up the unit with index 0,
     * or null if there is none.
     */
    public TrainingUnit unitAt(int position) {
        return getUnit(mUnitsIndex[position]);
    }

    public int unitSize() {
        return mUnits.size();
    }
}
