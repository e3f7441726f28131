/*
 * Builds the five stimulation modes the app offers and keeps them, with the selected index, in
 * static state shared by all callers. init gets its settings from loadConfig. loadConfig reads a
 * JSON file on external storage only when the stored config version equals FLAG_READABLE, and
 * otherwise uses built-in defaults and writes them out. Each mode combines fixed pulse steps with
 * the configured frequencies and per-unit widths. Until init runs, getCurrentMode and getMode
 * return null.
 */
package com.talronex.k23c.config;

import android.content.Context;
import android.os.Environment;

import app.device.K23BleConfig;
import com.talronex.common.utils.JsonUtils;
import com.talronex.emsmaster.R;
import com.talronex.k23c.fitness.service.DeviceMode;
import com.talronex.k23c.fitness.service.DeviceUnit;
import com.talronex.k23c.fitness.service.PulseParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class K23ModeManager {

    /**
     * Config version at which loadConfig reads mode.json; any other stored version makes it delete
     * the file and store this value.
     */
    private static final int FLAG_READABLE = 1;
    private static final String CONFIG_DIR = "/merida/config/k23/";
    /**
     * Number of units each width array must cover, matching the five addUnit calls in init.
     */
    private static final int UNIT_COUNT = 5;

    /**
     * Index into modes; setCurrentIndex keeps it in range and init resets it to 0.
     */
    private static int currentIndex = 0;
    /**
     * Filled only by init, so each slot is null beforehand.
     */
    private static final DeviceMode[] modes = new DeviceMode[5];

    public static DeviceMode getCurrentMode() {
        return modes[currentIndex];
    }

    /**
     * Used whenever no complete file could be read; every width array has five entries, so the
     * written copy passes isComplete on the next load.
     */
    private static DeviceModeConfig createDefaultConfig() {
        DeviceModeConfig config = new DeviceModeConfig();
        config.setModeA(new DeviceModeConfig.NormalMode().setFrequency(85).setPulseWidth(new int[]{350, 350, 350, 350, 350}));
        config.setModeB(new DeviceModeConfig.NormalMode().setFrequency(7).setPulseWidth(new int[]{350, 350, 350, 350, 350}));
        config.setModeC(new DeviceModeConfig.StrengthMode().setFrequencyA(75).setFrequencyB(5).setPulseWidth(new int[]{600, 600, 600, 600, 600}).setPulseTimeA(7).setPulseTimeB(12));
        config.setModeD(new DeviceModeConfig.NormalMode().setFrequency(100).setPulseWidth(new int[]{150, 150, 150, 150, 150}));
        config.setModeE(new DeviceModeConfig.NormalMode().setFrequency(30).setPulseWidth(new int[]{350, 350, 350, 350, 350}));
        return config;
    }

    public static DeviceMode getMode(int index) {
        if (index < 0 || index >= modes.length) return null;
        return modes[index];
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static int getModeCount() {
        return modes.length;
    }

    /**
     * Returns 100 bytes. Pattern 1 counts 1 to 100, and the modulo never changes a value because
     * none reaches 255. Pattern 3 holds 1 for 15 slots, then 2 to 9 for ten slots each and 10 for
     * the last five. Pattern 4 repeats 1 to 33 three times each, covering indices 0 to 98, and
     * puts 34 at index 99. Any other pattern leaves all bytes 0.
     */
    public static byte[] buildPulseSequence(int pattern) {
        byte[] sequence = new byte[100];
        if (pattern == 1) {
            for (int w = 0; w < sequence.length; w++) {
                sequence[w] = (byte) ((w + 1) % 0xFF);
            }
        } else if (pattern == 4) {
            for (int w = 0; w < 33; w++) {
                sequence[w * 3] = (byte) (w + 1);
                sequence[w * 3 + 1] = (byte) (w + 1);
                sequence[w * 3 + 2] = (byte) (w + 1);
            }
            sequence[99] = 34;
        } else if (pattern == 3) {
            for (int i = 0; i < 15; i++) {
                sequence[i] = 1;
            }
            for (int i = 15; i < 25; i++) {
                sequence[i] = 2;
            }
            for (int i = 25; i < 35; i++) {
                sequence[i] = 3;
            }
            for (int i = 35; i < 45; i++) {
                sequence[i] = 4;
            }
            for (int i = 45; i < 55; i++) {
                sequence[i] = 5;
            }
            for (int i = 55; i < 65; i++) {
                sequence[i] = 6;
            }
            for (int i = 65; i < 75; i++) {
                sequence[i] = 7;
            }
            for (int i = 75; i < 85; i++) {
                sequence[i] = 8;
            }
            for (int i = 85; i < 95; i++) {
                sequence[i] = 9;
            }
            for (int i = 95; i < 100; i++) {
                sequence[i] = 10;
            }
        } else if (pattern == 2) {
            for (int i = 0; i < 50; i++) {
                // Pair i fills slots 2i and 2i+1, so i=0 writes 1 to slots 0 and 1 and i=49 writes
                // 50 to slots 98 and 99.
                sequence[i * 2 + 1] = sequence[i * 2] = (byte) (i + 1);
            }
        }
        return sequence;
    }

    /**
     * Rebuilds all five modes from the loaded settings and resets the selection to mode A; because
     * the modes are built only here, edits saved through saveConfig reach them only when init runs
     * again.
     */
    public static void init(Context context) {
        // loadConfig returns either a file config that passed isComplete or the defaults, so
        // indexing the width arrays up to 4 below stays within bounds.
        DeviceModeConfig config = loadConfig(context);
        currentIndex = 0;
        DeviceModeConfig.NormalMode na = config.getModeA();
        // Mode A runs three fixed PulseParam(7, 60, 0) steps, the last marked withHold, then one
        // step at the configured frequency; each unit takes its width from the same index of the
        // config array.
        DeviceMode modeA = new DeviceMode(context.getString(R.string.k23c_mode_1), 20)
                .enableTrainTime()
                .addPulseParam(new PulseParam(7, 60, 0))
                .addPulseParam(new PulseParam(7, 60, 0))
                .addPulseParam(new PulseParam(7, 60, 0).withHold())
                .addPulseParam(new PulseParam(na.getFrequency(), 4, 4).setTimes(10, 10))
                .addUnit(new DeviceUnit(0, context.getString(R.string.k23_part_1), na.getPulseWidth()[0], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(1, context.getString(R.string.k23_part_2), na.getPulseWidth()[1], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(2, context.getString(R.string.k23_part_3), na.getPulseWidth()[2], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(3, context.getString(R.string.k23_part_4), na.getPulseWidth()[3], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(4, context.getString(R.string.k23_part_5), na.getPulseWidth()[4], buildPulseSequence(1)));
        DeviceModeConfig.NormalMode nb = config.getModeB();
        // Mode B is a single step at the configured frequency across all five units.
        DeviceMode modeB = new DeviceMode(context.getString(R.string.k23c_mode_2), 20)
                .enableTrainTime()
                .addPulseParam(new PulseParam(nb.getFrequency(), 30, 0).setTimes(30, 30))
                .addUnit(new DeviceUnit(0, context.getString(R.string.k23_part_1), nb.getPulseWidth()[0], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(1, context.getString(R.string.k23_part_2), nb.getPulseWidth()[1], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(2, context.getString(R.string.k23_part_3), nb.getPulseWidth()[2], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(3, context.getString(R.string.k23_part_4), nb.getPulseWidth()[3], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(4, context.getString(R.string.k23_part_5), nb.getPulseWidth()[4], buildPulseSequence(1)));
        DeviceModeConfig.StrengthMode nc = config.getModeC();
        // Mode C drives only unit 2 and reads only pulseWidth[2] from the config.
        DeviceMode modeC = new DeviceMode(context.getString(R.string.k23c_mode_3), 20)
                .addPulseParam(new PulseParam(5, 20, 0))
                .addPulseParam(new PulseParam(5, 1, 1).withUnitScale())
                .addUnit(new DeviceUnit(2, context.getString(R.string.k23_part_3), nc.getPulseWidth()[2], buildPulseSequence(1)));
        // Appends 57 alternating pairs, the A step at unit scale and the B step at half scale;
        // with the defaults that is 57 repeats of 75/7 followed by 5/12, and mode C gets 117
        // addPulseParam calls in all.
        for (int i = 0; i < 57; i++) {
            modeC.addPulseParam(new PulseParam(nc.getFrequencyA(), nc.getPulseTimeA(), 0).withUnitScale());
            modeC.addPulseParam(new PulseParam(nc.getFrequencyB(), nc.getPulseTimeB(), 0).withScale(0.5f));
        }
        modeC.addPulseParam(new PulseParam(5, 22, 0).withSmooth());
        DeviceModeConfig.NormalMode nd = config.getModeD();
        // Mode D, like mode C, skips enableTrainTime.
        DeviceMode modeD = new DeviceMode(context.getString(R.string.k23c_mode_4), 20)
                .addPulseParam(new PulseParam(nd.getFrequency(), 1, 1).setTimes(10, 10))
                .addUnit(new DeviceUnit(0, context.getString(R.string.k23_part_1), nd.getPulseWidth()[0], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(1, context.getString(R.string.k23_part_2), nd.getPulseWidth()[1], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(2, context.getString(R.string.k23_part_3), nd.getPulseWidth()[2], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(3, context.getString(R.string.k23_part_4), nd.getPulseWidth()[3], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(4, context.getString(R.string.k23_part_5), nd.getPulseWidth()[4], buildPulseSequence(1)));
        DeviceModeConfig.NormalMode ne = config.getModeE();
        // Mode E repeats mode A's three fixed steps, but its final step uses the same timing and
        // setTimes(30, 30) as mode B.
        DeviceMode modeE = new DeviceMode(context.getString(R.string.k23c_mode_5), 20)
                .enableTrainTime()
                .addPulseParam(new PulseParam(7, 60, 0))
                .addPulseParam(new PulseParam(7, 60, 0))
                .addPulseParam(new PulseParam(7, 60, 0).withHold())
                .addPulseParam(new PulseParam(ne.getFrequency(), 30, 0).setTimes(30, 30))
                .addUnit(new DeviceUnit(0, context.getString(R.string.k23_part_1), ne.getPulseWidth()[0], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(1, context.getString(R.string.k23_part_2), ne.getPulseWidth()[1], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(2, context.getString(R.string.k23_part_3), ne.getPulseWidth()[2], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(3, context.getString(R.string.k23_part_4), ne.getPulseWidth()[3], buildPulseSequence(1)))
                .addUnit(new DeviceUnit(4, context.getString(R.string.k23_part_5), ne.getPulseWidth()[4], buildPulseSequence(1)));
        // The slots are assigned only after every mode is built, so an exception while building
        // leaves the previous modes in place, although currentIndex has already been reset.
        modes[0] = modeA;
        modes[1] = modeB;
        modes[2] = modeC;
        modes[3] = modeD;
        modes[4] = modeE;
    }

    public static DeviceModeConfig loadConfig(Context context) {
        String path = Environment.getExternalStorageDirectory().getPath();
        String filePath = path + CONFIG_DIR + "mode.json";
        StringBuilder sb = new StringBuilder();
        File modeFile = new File(filePath);
        K23BleConfig bleConfig = new K23BleConfig(context);
        int configVersion = bleConfig.getConfigVersionCode();
        FileInputStream fileInputStream = null;
        DeviceModeConfig config = null;
        // Only a stored version equal to FLAG_READABLE lets the existing file be read; any other
        // value leads to the branch below.
        if (configVersion == FLAG_READABLE) {
            if (modeFile.exists()) {
                try {
                    fileInputStream = new FileInputStream(filePath);
                    byte[] buffer = new byte[1024];
                    int read = fileInputStream.read(buffer);
                    // Reading stops once read returns -1 at end of file, or 0.
                    while (read > 0) {
                        sb.append(new String(buffer, 0, read));
                        read = fileInputStream.read(buffer);
                    }
                    config = JsonUtils.fromJson(sb.toString(), DeviceModeConfig.class);
                    // An incomplete parse is dropped so init never indexes a missing width array,
                    // and the defaults then replace the file.
                    if (!isComplete(config)) {
                        config = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (!modeFile.exists() || modeFile.delete()) {
            // A file from another config version is discarded before the version is updated
            bleConfig.setConfigVersionCode(FLAG_READABLE);
        }
        // Reached with null when the version did not match, the file was missing, or reading
        // failed or gave an incomplete result; writing the defaults back leaves a complete file
        // for the next load.
        if (config == null) {
            config = createDefaultConfig();
            writeConfigFile(modeFile, config);
        }
        return config;
    }

    private static boolean isComplete(DeviceModeConfig config) {
        // Checks only that each mode is present and has enough widths; frequencies and pulse times
        // are not range-checked.
        if (config == null) return false;
        DeviceModeConfig.NormalMode[] normalModes = {config.getModeA(), config.getModeB(), config.getModeD(), config.getModeE()};
        for (DeviceModeConfig.NormalMode mode : normalModes) {
            if (mode == null || !hasUnitWidths(mode.getPulseWidth())) return false;
        }
        DeviceModeConfig.StrengthMode strengthMode = config.getModeC();
        return strengthMode != null && hasUnitWidths(strengthMode.getPulseWidth());
    }

    private static boolean hasUnitWidths(int[] pulseWidth) {
        return pulseWidth != null && pulseWidth.length >= UNIT_COUNT;
    }

    /**
     * Overwrites mode.json with the given config without changing the version flag or the modes
     * init has already built.
     */
    public static void saveConfig(DeviceModeConfig config) {
        String path = Environment.getExternalStorageDirectory().getPath();
        String filePath = path + CONFIG_DIR + "mode.json";
        writeConfigFile(new File(filePath), config);
    }

    private static void writeConfigFile(File modeFile, DeviceModeConfig config) {
        try {
            File dir = modeFile.getParentFile();
            // A missing directory that cannot be created turns the write into a silent no-op.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            // Append is false, so any existing file is truncated and replaced; try-with-resources
            // closes the stream even when the write fails.
            try (FileOutputStream fileOutputStream = new FileOutputStream(modeFile, false)) {
                String json = JsonUtils.toJson(config);
                fileOutputStream.write(json.getBytes());
                fileOutputStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCurrentIndex(int index) {
        // Out-of-range values are ignored, which leaves the current selection unchanged.
        if (index < 0 || index >= modes.length) return;
        currentIndex = index;
    }
}
