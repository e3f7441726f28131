/*
 * Reads and writes values in one private SharedPreferences file: the known-device list as a JSON
 * string, a hardware version string, and plain strings under any key. Writes go through apply, and
 * an absent string reads as empty.
 */
package com.talronex.common.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talronex.common.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class PreferenceStore {
    private static final String PREFS_NAME = "EMS_PREFERENCES";
    
    protected SharedPreferences prefs;
    
    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public List<BleCache.BleItem> getBleList() {
        List<BleCache.BleItem> list = null;

        // An absent or empty entry skips parsing and yields an empty list.
        String json = prefs.getString("BLE_LIST", "");

        if (!TextUtils.isEmpty(json)) {
            try {
                // The TypeToken passes the full List<BleItem> type to the parser, which List.class
                // alone could not carry.
                list = JsonUtils.fromJsonType(
                        json,
                        new com.google.gson.reflect.TypeToken<List<BleCache.BleItem>>() {
                        }.getType());
            } catch (Exception e) {
                // A malformed entry is only logged; the caller still receives an empty list, so
                // the return is never null.
                e.printStackTrace();
            }
        }
        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    public String getHwVersion() {
        return prefs.getString("HWVersion", "");
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void saveBleList(List<BleCache.BleItem> list) {
        String json = JsonUtils.toJson(list);
        // apply writes to disk asynchronously, but readers of the same preferences see the new
        // value at once.
        prefs.edit().putString("BLE_LIST", json).apply();
    }

    public void setHwVersion(String version) {
        prefs.edit().putString("HWVersion", version).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
