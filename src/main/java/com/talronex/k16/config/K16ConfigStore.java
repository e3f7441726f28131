/*
 * Saves and restores the BLE device name and MAC address, plus the last training setup, in the
 * inherited preferences. The name and MAC use fixed keys. The setup is stored as JSON under a key
 * prefixed with the current user id, so each user has their own. saveCapture reads the selected
 * preset from DeviceModes and ten strengths from a DeviceConfig. restoreCapture reverses this: it
 * reselects the preset, updates it and pushes it into the given DeviceConfig.
 */
package com.talronex.k16.config;

import android.content.Context;
import android.text.TextUtils;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.config.PreferenceStore;
import com.talronex.common.utils.JsonUtils;
import com.talronex.k16.fitness.service.DeviceConfig;
import com.talronex.k16.fitness.service.DeviceMode;

public class K16ConfigStore extends PreferenceStore {
    public K16ConfigStore(Context context) {
        super(context);
    }

    public String getMacAddress() {
        return prefs.getString("K16_BLE_MAC", "");
    }

    public String getDeviceName() {
        return prefs.getString("K16_BLE_NAME", "");
    }

    public void restoreCapture(DeviceConfig mDeviceConfig) {
        String mCaptureJson = prefs.getString(MeridaApplication.userId + "_K16_CAPTURE", "");
        if (TextUtils.isEmpty(mCaptureJson)) return;
        try {
            DeviceCapture mDeviceCapture = JsonUtils.fromJson(mCaptureJson, DeviceCapture.class);
            // The index is applied before the current mode is fetched, so the values below land on
            // the saved preset. If the saved index is outside the list, the selection is unchanged
            // and the values go to whichever preset is current.
            DeviceModes.setCurrentIndex(mDeviceCapture.getModeIndex());
            DeviceModes.PresetMode mCurrentMode = (DeviceModes.PresetMode) DeviceModes.getCurrentMode();
            // Frequency and pulse width are written back only for a preset whose adjustable flag
            // is false. The DeviceMode setters also drop out-of-range values.
            if (!mCurrentMode.isAdjustable()) {
                mCurrentMode.setFrequency(mDeviceCapture.getFrequency());
                mCurrentMode.setPulseWidth(mDeviceCapture.getPulseWidth());
            }
            mCurrentMode.setTrainTime(mDeviceCapture.getTrainTime());
            mCurrentMode.setPulseTime(mDeviceCapture.getPulseTime());
            mCurrentMode.setPauseTime(mDeviceCapture.getPauseTime());
            // setMode resets the config's pulse cycle and elapsed time. setStrength then skips any
            // value outside 0 to 100 and any channel beyond ten.
            mDeviceConfig.setMode(mCurrentMode);
            for (int i = 0; i < mDeviceCapture.getStrengths().length; i++) {
                mDeviceConfig.setStrength(i, mDeviceCapture.getStrengths()[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDeviceName(String mDeviceName) {
        prefs.edit().putString("K16_BLE_NAME", mDeviceName).apply();
    }

    public void setMacAddress(String mMacAddress) {
        prefs.edit().putString("K16_BLE_MAC", mMacAddress).apply();
    }

    public void saveCapture(DeviceConfig mDeviceConfig) {
        try {
            DeviceCapture mCapture = new DeviceCapture();
            DeviceMode mCurrentMode = DeviceModes.getCurrentMode();
            mCapture.setModeIndex(DeviceModes.getCurrentIndex());
            mCapture.setFrequency(mCurrentMode.getFrequency());
            mCapture.setPulseWidth(mCurrentMode.getPulseWidth());
            mCapture.setTrainTime(mCurrentMode.getTrainTime());
            mCapture.setPulseTime(mCurrentMode.getPulseTime());
            mCapture.setPauseTime(mCurrentMode.getPauseTime());
            byte[] mStrengths = new byte[10];
            for (int i = 0; i < 10; i++) {
                mStrengths[i] = mDeviceConfig.getStrength(i);
            }
            mCapture.setStrengths(mStrengths);
            String jsonString = JsonUtils.toJson(mCapture);
            prefs.edit().putString(MeridaApplication.userId + "_K16_CAPTURE", jsonString).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
