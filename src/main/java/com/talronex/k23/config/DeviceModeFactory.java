/*
 * Holds five K23 DeviceMode objects in a static array, plus a static current index. init must run
 * before getCurrentMode or getMode can return a mode, because the array starts with null entries.
 * init fills a DeviceModeConfig with fixed frequencies and per-part pulse widths, then turns each
 * entry into a DeviceMode with its pulse sequence and units. getMode and setCurrentIndex reject
 * indexes outside 0..4, the first by returning null and the second by doing nothing. Calling init
 * again rebuilds every mode and resets the current index to 0.
 */
package com.talronex.k23.config;

import android.content.Context;

import com.talronex.emsmaster.R;
import com.talronex.k23.fitness.service.DeviceMode;
import com.talronex.k23.fitness.service.DeviceUnit;
import com.talronex.k23.fitness.service.SequenceConfig;

/**
 * Static table of the five K23 modes, built from the default DeviceModeConfig values; nothing is
 * read from or written to files.
 */
public class DeviceModeFactory {

    /**
     * Only init and setCurrentIndex write it, and both keep it within 0..4.
     */
    private static int currentIndex = 0;
    /**
     * Entries stay null until init runs, so getCurrentMode returns null before then.
     */
    private static final DeviceMode[] modes = new DeviceMode[5];

    /**
     * No bounds check is needed, since currentIndex is always kept in range.
     */
    public static DeviceMode getCurrentMode() {
        return modes[currentIndex];
    }

    public static DeviceMode getMode(int index) {
        // An out-of-range index gives null rather than an exception; e.g. getMode(5) is null.
        if (index < 0 || index >= modes.length) return null;
        return modes[index];
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static void init(Context context) {
        DeviceModeConfig config = new DeviceModeConfig();
        // Each NormalMode holds one frequency and five pulse widths, one for each unit id 0..4;
        // mode A uses 85 with 350 on every part.
        config.setModeA(new DeviceModeConfig.NormalMode().setFrequency(85).setPulseWidth(new int[]{350, 350, 350, 350, 350}));
        config.setModeB(new DeviceModeConfig.NormalMode().setFrequency(7).setPulseWidth(new int[]{350, 350, 350, 350, 350}));
        // Mode C carries two frequencies and two pulse times: 75 with pulse time 7, and 5 with
        // pulse time 12, all at width 400.
        config.setModeC(new DeviceModeConfig.StrengthMode().setFrequencyA(75).setFrequencyB(5).setPulseWidth(new int[]{400, 400, 400, 400, 400}).setPulseTimeA(7).setPulseTimeB(12));
        config.setModeD(new DeviceModeConfig.NormalMode().setFrequency(100).setPulseWidth(new int[]{150, 150, 150, 150, 150}));
        config.setModeE(new DeviceModeConfig.NormalMode().setFrequency(30).setPulseWidth(new int[]{350, 350, 350, 350, 350}));
        // Output equals strength: samples[i] = i + 1; the units only read it, so they share it
        byte[] samples = new byte[100];
        for (int i = 0; i < samples.length; i++) {
            // The cast is exact, because the values 1..100 fit in a byte.
            samples[i] = (byte) (i + 1);
        }
        // The index resets on every init, so a mode chosen before a rebuild is not kept.
        currentIndex = 0;
        DeviceModeConfig.NormalMode na = config.getModeA();
        // All five modes pass 20 as the second constructor argument, and each unit takes its pulse
        // width from the config array entry that matches its id.
        DeviceMode modeA = new DeviceMode(context.getString(R.string.k23_mode_1), 20)
                .enableTrainTime()
                .addPulseParam(new SequenceConfig(na.getFrequency(), 4, 4).setHold(10, 10).setFlags(true, true))
                .addUnit(new DeviceUnit(0, context.getString(R.string.k23_part_1), na.getPulseWidth()[0], samples))
                .addUnit(new DeviceUnit(1, context.getString(R.string.k23_part_2), na.getPulseWidth()[1], samples))
                .addUnit(new DeviceUnit(2, context.getString(R.string.k23_part_3), na.getPulseWidth()[2], samples))
                .addUnit(new DeviceUnit(3, context.getString(R.string.k23_part_4), na.getPulseWidth()[3], samples))
                .addUnit(new DeviceUnit(4, context.getString(R.string.k23_part_5), na.getPulseWidth()[4], samples));
        DeviceModeConfig.NormalMode nb = config.getModeB();
        DeviceMode modeB = new DeviceMode(context.getString(R.string.k23_mode_2), 20)
                .enableTrainTime()
                .addPulseParam(new SequenceConfig(nb.getFrequency(), 30, 0).setHold(30, 30).setFlags(true, true))
                .addUnit(new DeviceUnit(0, context.getString(R.string.k23_part_1), nb.getPulseWidth()[0], samples))
                .addUnit(new DeviceUnit(1, context.getString(R.string.k23_part_2), nb.getPulseWidth()[1], samples))
                .addUnit(new DeviceUnit(2, context.getString(R.string.k23_part_3), nb.getPulseWidth()[2], samples))
                .addUnit(new DeviceUnit(3, context.getString(R.string.k23_part_4), nb.getPulseWidth()[3], samples))
                .addUnit(new DeviceUnit(4, context.getString(R.string.k23_part_5), nb.getPulseWidth()[4], samples));
        DeviceModeConfig.StrengthMode nc = config.getModeC();
        // Mode C has a single unit, id 2, which uses the third pulse width (400).
        DeviceMode modeC = new DeviceMode(context.getString(R.string.k23_mode_3), 20)
                .addUnit(new DeviceUnit(2, context.getString(R.string.k23_part_3), nc.getPulseWidth()[2], samples));
        // 57 rounds add 114 sequence steps, alternating a step built with enableScale at 75 and
        // pulse time 7, and a step scaled by 0.5 at 5 and pulse time 12.
        for (int i = 0; i < 57; i++) {
            modeC.addPulseParam(new SequenceConfig(nc.getFrequencyA(), nc.getPulseTimeA(), 0).enableScale());
            modeC.addPulseParam(new SequenceConfig(nc.getFrequencyB(), nc.getPulseTimeB(), 0).setScale(0.5f));
        }
        DeviceModeConfig.NormalMode nd = config.getModeD();
        // Mode D does not call enableTrainTime, and neither does mode C; A, B and E do.
        DeviceMode modeD = new DeviceMode(context.getString(R.string.k23_mode_4), 20)
                .addPulseParam(new SequenceConfig(nd.getFrequency(), 1, 1).setHold(10, 10).setFlags(true, true))
                .addUnit(new DeviceUnit(0, context.getString(R.string.k23_part_1), nd.getPulseWidth()[0], samples))
                .addUnit(new DeviceUnit(1, context.getString(R.string.k23_part_2), nd.getPulseWidth()[1], samples))
                .addUnit(new DeviceUnit(2, context.getString(R.string.k23_part_3), nd.getPulseWidth()[2], samples))
                .addUnit(new DeviceUnit(3, context.getString(R.string.k23_part_4), nd.getPulseWidth()[3], samples))
                .addUnit(new DeviceUnit(4, context.getString(R.string.k23_part_5), nd.getPulseWidth()[4], samples));
        DeviceModeConfig.NormalMode ne = config.getModeE();
        DeviceMode modeE = new DeviceMode(context.getString(R.string.k23_mode_5), 20)
                .enableTrainTime()
                .addPulseParam(new SequenceConfig(ne.getFrequency(), 30, 0).setHold(30, 30).setFlags(true, true))
                .addUnit(new DeviceUnit(0, context.getString(R.string.k23_part_1), ne.getPulseWidth()[0], samples))
                .addUnit(new DeviceUnit(1, context.getString(R.string.k23_part_2), ne.getPulseWidth()[1], samples))
                .addUnit(new DeviceUnit(2, context.getString(R.string.k23_part_3), ne.getPulseWidth()[2], samples))
                .addUnit(new DeviceUnit(3, context.getString(R.string.k23_part_4), ne.getPulseWidth()[3], samples))
                .addUnit(new DeviceUnit(4, context.getString(R.string.k23_part_5), ne.getPulseWidth()[4], samples));
        // The array is written only after all five modes are built, so an exception during
        // building leaves the earlier entries unchanged.
        modes[0] = modeA;
        modes[1] = modeB;
        modes[2] = modeC;
        modes[3] = modeD;
        modes[4] = modeE;
    }

    public static void setCurrentIndex(int index) {
        // An invalid index is ignored silently and the previous selection stays.
        if (index < 0 || index >= modes.length) return;
        currentIndex = index;
    }
}
