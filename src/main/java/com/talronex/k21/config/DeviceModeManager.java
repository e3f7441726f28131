/*
 * Builds and holds the four runnable DeviceModes and tracks which one is selected. init loads a
 * DeviceModeConfig from a JSON file on external storage, or falls back to built-in defaults, then
 * expands each mode's parameters into a list of PulseParam entries and stores the results in the
 * static modes array. All state is static and shared by every caller. init must run before
 * getCurrentMode or getMode return anything but null, and calling it again rebuilds every mode and
 * resets the selection to the first.
 */
package com.talronex.k21.config;

import android.content.Context;
import android.os.Environment;

import com.talronex.common.utils.JsonUtils;
import com.talronex.emsmaster.R;
import com.talronex.k21.fitness.service.DeviceMode;
import com.talronex.k21.fitness.service.PulseParam;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;

public class DeviceModeManager {
    private static final String CONFIG_PATH = "/merida/config/k21/";
    /**
     * The array is fixed at four slots, and its length bounds getMode, setCurrentIndex and
     * getModeCount.
     */
    private static final DeviceMode[] modes = new DeviceMode[4];
    private static int currentIndex;

    public static DeviceMode getCurrentMode() {
        return modes[currentIndex];
    }

    /**
     * This runs only when loadConfig gets no object from the file.
     */
    private static DeviceModeConfig createDefaultConfig() {
        DeviceModeConfig config = new DeviceModeConfig();
        config.setModeA(new DeviceModeConfig.NormalMode().setFrequency(7).setPulseWidth(350));
        config.setModeB(new DeviceModeConfig.StrengthMode().setFrequencyA(75).setPulseWidthA(600).setPulseTimeA(7).setFrequencyB(5).setPulseWidthB(600).setPulseTimeB(12));
        config.setModeC(new DeviceModeConfig.FrequencyMode().setMaxFrequency(75).setMinFrequency(25).setPulseWidth(120).setPulseTimeA(4).setPulseTimeB(4));
        config.setModeD(new DeviceModeConfig.RandomFrequencyMode().setMinFrequency(1).setMaxFrequency(10).setPulseWidth(600));
        return config;
    }

    public static DeviceMode getMode(int index) {
        // An out-of-range index gives null rather than throwing, so callers must check the result.
        if (index < 0 || index >= modes.length) {
            return null;
        }
        return modes[index];
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static int getModeCount() {
        return modes.length;
    }

    public static void init(Context context) {
        DeviceModeConfig config = loadConfig();
        // 初始化模式参数
        currentIndex = 0;
        DeviceModeConfig.NormalMode configA = config.getModeA();
        DeviceMode modeA = new DeviceMode(context.getString(R.string.k21_mode_1), 20).addPulseParam(new PulseParam(configA.getFrequency(), configA.getPulseWidth(), 1200, 0));
        DeviceModeConfig.StrengthMode configB = config.getModeB();
        // Mode B opens and closes with fixed entries that ignore the config. Only the 61
        // alternating pairs between them come from configB, giving 2 + 122 + 1 = 125 entries.
        DeviceMode modeB = new DeviceMode(context.getString(R.string.k21_mode_2), 20).addPulseParam(new PulseParam(5, 600, 20, 0)).addPulseParam(new PulseParam(5, 600, 1, 1).withFullScale());
        for (int i = 0; i < 61; i++) {
            modeB.addPulseParam(new PulseParam(configB.getFrequencyA(), configB.getPulseWidthA(), configB.getPulseTimeA(), 0).withFullScale());
            modeB.addPulseParam(new PulseParam(configB.getFrequencyB(), configB.getPulseWidthB(), configB.getPulseTimeB(), 0).withScale(0.5f));
        }
        modeB.addPulseParam(new PulseParam(5, 600, 19, 0).markLast());

        DeviceModeConfig.FrequencyMode configC = config.getModeC();
        // Mode C likewise has a fixed first and last entry around 145 pairs of two-frequency
        // entries, 292 entries in all.
        DeviceMode modeC = new DeviceMode(context.getString(R.string.k21_mode_3), 20).addPulseParam(new PulseParam(5, 600, 22, 0));
        for (int i = 0; i < 145; i++) {
            modeC.addPulseParam(new PulseParam(configC.getMinFrequency(), configC.getMaxFrequency(), configC.getPulseWidth(), configC.getPulseTimeA(), 0));
            modeC.addPulseParam(new PulseParam(configC.getMaxFrequency(), configC.getMinFrequency(), configC.getPulseWidth(), configC.getPulseTimeB(), 0));
        }
        modeC.addPulseParam(new PulseParam(5, 600, 18, 0).markLast());

        DeviceModeConfig.RandomFrequencyMode configD = config.getModeD();
        DeviceMode modeD = new DeviceMode(context.getString(R.string.k21_mode_4), 20).addPulseParam(new PulseParam(7, 600, 40, 0)).addPulseParam(new PulseParam(5, 600, 10, 0)).addPulseParam(new PulseParam(3, 600, 10, 0));
        // The candidate count is roughly half the range minus one, floored at 1 so that
        // random.nextInt never gets zero. The defaults 1 and 10 give round(4.5) - 1 = 4, so the
        // lows are 1, 2, 3, 4 and the highs 10, 9, 8, 7. A min of 5 and a max of 6 give round(0.5)
        // - 1 = 0, which is raised to 1.
        int length = Math.max(1, Math.round((configD.getMaxFrequency() - configD.getMinFrequency()) / 2.0f) - 1);
        int[] minFrequencyList = new int[length];
        int[] maxFrequencyList = new int[length];
        for (int i = 0; i < length; i++) {
            minFrequencyList[i] = configD.getMinFrequency() + i;
            maxFrequencyList[i] = configD.getMaxFrequency() - i;
        }
        // Each of the nine cycles adds eight entries: one at min, one with min and max, one at
        // max, and one with max and min. Then come four two-frequency entries chaining min, three
        // freshly drawn random points and min again, with each entry starting at the previous
        // one's end value. With the three fixed lead-in entries, mode D holds 75 entries.
        for (int i = 0; i < 9; i++) {
            modeD.addPulseParam(new PulseParam(configD.getMinFrequency(), configD.getPulseWidth(), 40, 0));
            modeD.addPulseParam(new PulseParam(configD.getMinFrequency(), configD.getMaxFrequency(), configD.getPulseWidth(), 20, 0));
            modeD.addPulseParam(new PulseParam(configD.getMaxFrequency(), configD.getPulseWidth(), 10, 0));
            modeD.addPulseParam(new PulseParam(configD.getMaxFrequency(), configD.getMinFrequency(), configD.getPulseWidth(), 10, 0));
            Random random = new Random();
            int randomMaxPointA = maxFrequencyList[random.nextInt(length)];
            int randomMinPointA = minFrequencyList[random.nextInt(length)];
            int randomMaxPointB = maxFrequencyList[random.nextInt(length)];
            modeD.addPulseParam(new PulseParam(configD.getMinFrequency(), randomMaxPointA, configD.getPulseWidth(), 10, 0));
            modeD.addPulseParam(new PulseParam(randomMaxPointA, randomMinPointA, configD.getPulseWidth(), 10, 0));
            modeD.addPulseParam(new PulseParam(randomMinPointA, randomMaxPointB, configD.getPulseWidth(), 10, 0));
            modeD.addPulseParam(new PulseParam(randomMaxPointB, configD.getMinFrequency(), configD.getPulseWidth(), 10, 0));
        }
        // The modes are stored only after all four are built, so an exception during building
        // leaves the previous array contents in place.
        modes[0] = modeA;
        modes[1] = modeB;
        modes[2] = modeC;
        modes[3] = modeD;
    }

    private static DeviceModeConfig loadConfig() {
        DeviceModeConfig config = null;
        String filePath = Environment.getExternalStorageDirectory().getPath() + CONFIG_PATH;
        String modeFilePath = filePath + "mode.json";
        FileInputStream fis = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            fis = new FileInputStream(modeFilePath);
            byte[] buffer = new byte[1024];
            int size = fis.read(buffer);
            // read returns -1 at end of file, which ends the loop. Each 1024-byte chunk is decoded
            // on its own with the platform default charset.
            while (size > 0) {
                stringBuilder.append(new String(buffer, 0, size));
                size = fis.read(buffer);
            }
            // 读取文档完成，解析JSON数据
            String configString = stringBuilder.toString();
            config = JsonUtils.fromJson(configString, DeviceModeConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (config == null) {
            config = createDefaultConfig();
        }
        return config;
    }

    public static void setCurrentIndex(int index) {
        // An invalid index is ignored without notice, and the previous selection stays.
        if (index < 0 || index >= modes.length) {
            return;
        }
        currentIndex = index;
    }
}
