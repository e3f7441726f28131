/*
 * Holds the four device modes as static state and builds them from a per-mode frequency and
 * pulse-width config stored as mode.json under external storage. init must run before getMode or
 * getCurrentMode return anything but null. It calls loadConfig, which reads and validates the file
 * or falls back to built-in defaults and writes them out. It then assembles each mode's training
 * units using pulse tables from buildPulseTable. A config version stored through K23BleConfig
 * decides whether the file is read at all.
 */
package com.talronex.k22.config;

import android.content.Context;
import android.os.Environment;

import com.talronex.common.utils.JsonUtils;
import com.talronex.emsmaster.R;
import com.talronex.k22.fitness.service.DeviceMode;
import com.talronex.k22.fitness.service.PulseParam;
import com.talronex.k22.fitness.service.TrainingUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.device.K23BleConfig;

public class DeviceModeManager {
    private static final String CONFIG_DIR = "/merida/config/k22/";
    private static final int CONFIG_VERSION = 1;
    /**
     * Active mode index. init sets it to 3 and setCurrentIndex accepts only 0..3, so
     * getCurrentMode never indexes outside the array.
     */
    private static int currentIndex = 0;
    /**
     * Filled only at the end of init; every slot is null until then.
     */
    private static final DeviceMode[] modes = new DeviceMode[4];

    public static DeviceMode getMode(int index) {
        // Out-of-range indexes give null rather than throwing, e.g. getMode(4) returns null.
        return index >= 0 && index < modes.length ? modes[index] : null;
    }

    public static DeviceMode getCurrentMode() {
        return modes[currentIndex];
    }

    /**
     * Each call builds fresh objects, so validation never shares arrays with a config a caller may
     * change. Every default mode has four pulse widths, which sets the length isValidMode demands.
     */
    private static DeviceModeConfig createDefaultConfig() {
        DeviceModeConfig config = new DeviceModeConfig();
        config.setModeA(new DeviceModeConfig.NormalMode().setFrequency(120).setPulseWidth(new int[]{400, 400, 400, 400}));
        config.setModeB(new DeviceModeConfig.NormalMode().setFrequency(120).setPulseWidth(new int[]{400, 400, 400, 400}));
        config.setModeC(new DeviceModeConfig.NormalMode().setFrequency(80).setPulseWidth(new int[]{350, 300, 350, 350}));
        config.setModeD(new DeviceModeConfig.NormalMode().setFrequency(80).setPulseWidth(new int[]{300, 350, 350, 350}));
        return config;
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static void setCurrentIndex(int newIndex) {
        if (newIndex >= 0 && newIndex < modes.length) {
            currentIndex = newIndex;
        }
    }

    /**
     * Returns 100 bytes for tables 1–4 and all zeros for any other index. Table 1 counts 1..100
     * and table 2 repeats each value twice, 1,1,2,2,...,50,50. Table 4 repeats each value three
     * times, 1,1,1,...,33,33,33, over indexes 0–98, and sets index 99 to 34. No value exceeds 100,
     * so the byte cast keeps them positive.
     */
    public static byte[] buildPulseTable(int index) {
        // 初始化
        byte[] pulseArray = new byte[100];
        switch (index) {
            // 模式1
            case 1:
                for (int i = 0; i < 100; i++) {
                    pulseArray[i] = (byte) (i + 1);
                }
                break;
            // 模式2
            case 2:
                for (int i = 0; i < 50; i++) {
                    // 每个相邻的数据都是相等的
                    pulseArray[i * 2] = pulseArray[i * 2 + 1] = (byte) (i + 1);
                }
                break;
            // 模式3
            case 3:
                // Table 3 is a staircase: indexes 0–13 hold 1, then each block of ten from 15
                // holds the next value, e.g. 15–24 hold 2 and 85–94 hold 9, and 95–99 hold 10.
                int start, end;
                for (int i = 0; i < 14; i++) {
                    pulseArray[i] = 1;
                }
                start = 15;
                end = 25;
                for (int i = start; i < end; i++) {
                    pulseArray[i] = 2;
                }
                start = end;
                end = 35;
                for (int i = start; i < end; i++) {
                    pulseArray[i] = 3;
                }
                start = end;
                end = 45;
                for (int i = start; i < end; i++) {
                    pulseArray[i] = 4;
                }
                start = end;
                end = 55;
                for (int i = start; i < end; i++) {
                    pulseArray[i] = 5;
                }
                start = end;
                end = 65;
                for (int i = start; i < end; i++) {
                    pulseArray[i] = 6;
                }
                start = end;
                end = 75;
                for (int i = start; i < end; i++) {
                    pulseArray[i] = 7;
                }
                start = end;
                end = 85;
                for (int i = start; i < end; i++) {
                    pulseArray[i] = 8;
                }
                start = end;
                end = 95;
                for (int i = start; i < end; i++) {
                    pulseArray[i] = 9;
                }
                for (int i = end; i < 100; i++) {
                    pulseArray[i] = 10;
                }
                break;
            // 模式4
            case 4:
                for (int i = 0; i < 33; i++) {
                    pulseArray[i * 3] = pulseArray[i * 3 + 1] = pulseArray[i * 3 + 2] = (byte) (i + 1);
                }
                pulseArray[99] = 34;
                break;
        }
        return pulseArray;
    }

    public static void init(Context context) {
        DeviceModeConfig config = loadConfig(context);
        // Makes mode D, stored at index 3 below, current after every init, whatever
        // setCurrentIndex chose earlier.
        currentIndex = 3;
        // Mode A
        DeviceModeConfig.NormalMode nmA = config.getModeA();
        // Each unit takes its pulse width from the config array by position: A uses entries 0 and
        // 1, B uses 0, 1, 1 and 2, C uses 1, 1 and 0, and D uses 0, 1 and 1. Units marked active
        // also get peak level 10. At least three entries are needed, which isValidMode ensures by
        // requiring the default length of four.
        DeviceMode modeA = new DeviceMode(context.getString(R.string.k22_mode_a), 20)
                .addPulseParam(new PulseParam(nmA.getFrequency(), 1200, 0))
                .addUnit(new TrainingUnit(1, context.getString(R.string.k22_part_2),
                        nmA.getPulseWidth()[0], buildPulseTable(1)).setActive(true).setPeakLevel(10))
                .addUnit(new TrainingUnit(2, context.getString(R.string.k22_part_3), nmA.getPulseWidth()[1], buildPulseTable(4)));
        // Mode B
        DeviceModeConfig.NormalMode nmB = config.getModeB();
        DeviceMode modeB = new DeviceMode(context.getString(R.string.k22_mode_b), 20)
                .addPulseParam(new PulseParam(nmB.getFrequency(), 1200, 0))
                .addUnit(new TrainingUnit(1, context.getString(R.string.k22_part_2), nmB.getPulseWidth()[0], buildPulseTable(1)).setActive(true).setPeakLevel(10))
                .addUnit(new TrainingUnit(3, context.getString(R.string.k22_part_4), nmB.getPulseWidth()[1], buildPulseTable(2)))
                .addUnit(new TrainingUnit(4, context.getString(R.string.k22_part_4), nmB.getPulseWidth()[1], buildPulseTable(2)))
                .addUnit(new TrainingUnit(2, context.getString(R.string.k22_part_3), nmB.getPulseWidth()[2], buildPulseTable(2)));
        // Mode C
        DeviceModeConfig.NormalMode nmC = config.getModeC();
        DeviceMode modeC = new DeviceMode(context.getString(R.string.k22_mode_c), 20)
                .addPulseParam(new PulseParam(nmC.getFrequency(), 1200, 0))
                .addUnit(new TrainingUnit(3, context.getString(R.string.k22_part_4), nmC.getPulseWidth()[1], buildPulseTable(2)))
                .addUnit(new TrainingUnit(4, context.getString(R.string.k22_part_4), nmC.getPulseWidth()[1], buildPulseTable(2)))
                .addUnit(new TrainingUnit(0, context.getString(R.string.k22_part_1),
                        nmC.getPulseWidth()[0], buildPulseTable(1)).setActive(true).setPeakLevel(10));
        // Mode D
        DeviceModeConfig.NormalMode nmD = config.getModeD();
        DeviceMode modeD = new DeviceMode(context.getString(R.string.k22_mode_d), 20)
                .addPulseParam(new PulseParam(nmD.getFrequency(), 1200, 0))
                .addUnit(new TrainingUnit(0, context.getString(R.string.k22_part_1), nmD.getPulseWidth()[0], buildPulseTable(2)))
                .addUnit(new TrainingUnit(3, context.getString(R.string.k22_part_4), nmD.getPulseWidth()[1], buildPulseTable(1)).setActive(true).setPeakLevel(10))
                .addUnit(new TrainingUnit(4, context.getString(R.string.k22_part_4), nmD.getPulseWidth()[1], buildPulseTable(1)).setActive(true).setPeakLevel(10));
        // 添加到模式列表
        modes[0] = modeA;
        modes[1] = modeB;
        modes[2] = modeC;
        modes[3] = modeD;
    }

    public static int getModeCount() {
        return modes.length;
    }

    public static DeviceModeConfig loadConfig(Context context) {
        String configPathDir = Environment.getExternalStorageDirectory().getPath() + CONFIG_DIR;
        String configPath = configPathDir + "mode.json";
        StringBuilder sb = new StringBuilder();
        // 配置
        DeviceModeConfig config = null;
        File configFile = new File(configPath);
        K23BleConfig prefs = new K23BleConfig(context);
        int configVersion = prefs.getConfigVersionCode();
        // The file is read only when the stored version equals CONFIG_VERSION. On a mismatch the
        // old file is deleted, and the version is stored only if that deletion succeeds or no file
        // exists. If deletion fails, the next call takes this path again, and either way defaults
        // are used.
        if (configVersion == CONFIG_VERSION) {
            if (configFile.exists()) {
                FileInputStream inStream = null;
                try {
                    // 读取
                    inStream = new FileInputStream(configPath);
                    byte[] buffer = new byte[1024];
                    // read returns -1 at end of file, which ends the loop; each chunk of up to
                    // 1024 bytes is appended as text.
                    for (int len = inStream.read(buffer); len > 0; len = inStream.read(buffer)) {
                        sb.append(new String(buffer, 0, len));
                    }
                    // 解析JSON
                    config = JsonUtils.fromJson(sb.toString(), DeviceModeConfig.class);
                    // A parsed config that fails isValidConfig is handled like an unreadable one.
                    // config stays null, so defaults replace it and overwrite the file.
                    if (config != null && !isValidConfig(config)) {
                        config = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // 删除旧文件
            if ((!configFile.exists() || configFile.delete())) {
                // 更新版本号
                prefs.setConfigVersionCode(CONFIG_VERSION);
            }
        }
        // Reached with null after a version mismatch, a missing or invalid file, or any read
        // error. The fresh defaults are written back so the file exists for the next call.
        if (config == null) {
            // 默认配置参数
            config = createDefaultConfig();
            // 写入文件
            writeConfigFile(configFile, config);
        }
        return config;
    }

    private static boolean isValidConfig(DeviceModeConfig config) {
        DeviceModeConfig defaults = createDefaultConfig();
        // All four modes must pass, so one missing mode in the JSON rejects the whole file.
        return isValidMode(config.getModeA(), defaults.getModeA())
                && isValidMode(config.getModeB(), defaults.getModeB())
                && isValidMode(config.getModeC(), defaults.getModeC())
                && isValidMode(config.getModeD(), defaults.getModeD());
    }

    private static boolean isValidMode(DeviceModeConfig.NormalMode mode, DeviceModeConfig.NormalMode defaults) {
        // Rejects a null mode, a negative frequency, a width array whose length differs from the
        // default, or any negative width. For example, widths {400, 400, 400} fail because the
        // defaults have four; zero is accepted for both frequency and widths.
        if (mode == null || mode.getFrequency() < 0) {
            return false;
        }
        int[] pulseWidth = mode.getPulseWidth();
        if (pulseWidth == null || pulseWidth.length != defaults.getPulseWidth().length) {
            return false;
        }
        for (int width : pulseWidth) {
            if (width < 0) {
                return false;
            }
        }
        return true;
    }

    public static void saveConfig(DeviceModeConfig config) {
        String configPathDir = Environment.getExternalStorageDirectory().getPath() + CONFIG_DIR;
        String configPath = configPathDir + "mode.json";
        File configFile = new File(configPath);
        // Overwrites the same mode.json that loadConfig reads; the built modes change only when
        // init runs again.
        writeConfigFile(configFile, config);
    }

    private static void writeConfigFile(File configFile, DeviceModeConfig config) {
        try {
            File configDir = configFile.getParentFile();
            // The parent directory is created when missing, and if that fails nothing is written.
            // The stream truncates the file and is closed by try-with-resources. Any exception is
            // printed and swallowed, so callers get no signal of a failed write.
            if (configDir.exists() || configDir.mkdirs()) {
                try (FileOutputStream outStream = new FileOutputStream(configFile, false)) {
                    outStream.write(JsonUtils.toJson(config).getBytes());
                    outStream.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
