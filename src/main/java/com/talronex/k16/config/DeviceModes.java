/*
 * Keeps a static list of preset stimulation modes and tracks which one is selected. init builds
 * the list from string resources and must run before any getter, because the array starts out
 * null. Calling init again creates fresh preset objects and resets the selection to index 0, which
 * drops any changes made to the old presets through their setters. Other code reads the selected
 * preset and changes its values in place.
 */
package com.talronex.k16.config;

import android.content.Context;

import com.talronex.common.config.ProductChecks;
import com.talronex.emsmaster.R;
import com.talronex.k16.fitness.service.DeviceMode;

public class DeviceModes {

    private static PresetMode[] modes;
    private static int currentIndex = 0;

    public static DeviceMode getCurrentMode() {
        return modes[currentIndex];
    }

    public static DeviceMode getModeAt(int i) {
        return modes[i];
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static DeviceMode[] getModes() {
        return modes;
    }

    public static void init(Context mContext) {
        currentIndex = 0;
        // The home product variant gets two extra presets with literal names. Every other build
        // gets only the first four.
        if (ProductChecks.isTxHome()) {
            modes = new PresetMode[6];
            // After the name, the arguments are frequency, pulse width, pulse time, pause time,
            // train time and the adjustable flag. The second preset has a pause time of 0, which
            // DeviceConfig.tick treats as a continuous pulse.
            modes[0] = new PresetMode(mContext.getString(R.string.k16_mode_1), 85, 350, 10, 10, 20, true);
            modes[1] = new PresetMode(mContext.getString(R.string.k16_mode_2), 7, 350, 30, 0, 20, true);
            modes[2] = new PresetMode(mContext.getString(R.string.k16_mode_3), 100, 150, 1, 1, 20, true);
            modes[3] = new PresetMode(mContext.getString(R.string.k16_mode_4), 85, 350, 4, 4, 20, false);
            modes[4] = new PresetMode("Body Building", 75, 200, 10, 10, 20, true);
            modes[5] = new PresetMode("Cellulite", 120, 400, 10, 10, 20, true);
        } else {
            modes = new PresetMode[4];
            modes[0] = new PresetMode(mContext.getString(R.string.k16_mode_1), 85, 350, 10, 10, 20, true);
            modes[1] = new PresetMode(mContext.getString(R.string.k16_mode_2), 7, 350, 30, 0, 20, true);
            modes[2] = new PresetMode(mContext.getString(R.string.k16_mode_3), 100, 150, 1, 1, 20, true);
            modes[3] = new PresetMode(mContext.getString(R.string.k16_mode_4), 85, 350, 4, 4, 20, false);
        }
    }

    /**
     * An out-of-range index is ignored without error, so the previous selection stays in place.
     */
    public static void setCurrentIndex(int index) {
        if (index < 0 || index >= modes.length) return;
        currentIndex = index;
    }

    public static class PresetMode extends DeviceMode {
        private boolean adjustable = true;
        /**
         * Keeps the train time given at construction, even after setTrainTime changes the
         * inherited value.
         */
        private int ownTrainTime;

        PresetMode(String name, int frequency, int pulseWidth, int pulseTime, int pauseTime, int trainTime, boolean adjust) {
            super(name, frequency, pulseWidth, pulseTime, pauseTime, trainTime);
            this.adjustable = adjust;
            this.ownTrainTime = trainTime;
        }

        public int getOwnTrainTime() {
            return this.ownTrainTime;
        }

        public boolean isAdjustable() {
            return this.adjustable;
        }
    }

}
