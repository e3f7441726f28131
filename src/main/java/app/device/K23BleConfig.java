/*
 * Saves and reads a BLE device's MAC, name and config version code in the inherited prefs store,
 * with a setter and getter pair per key.
 */
package app.device;

import android.content.Context;
import com.talronex.common.config.PreferenceStore;

public class K23BleConfig extends PreferenceStore {


    public K23BleConfig(Context ctx) {
        super(ctx);
    }

    //存储蓝牙K23接收的mac
    public void setBleMac(String mac) {
        prefs.edit().putString("K23_BLE_MAC", mac).apply();
    }

    public String getBleMac() {
        // Returns an empty string until a MAC has been stored.
        return prefs.getString("K23_BLE_MAC", "");
    }

    public void setBleName(String name) {
        prefs.edit().putString("K23_BLE_NAME", name).apply();
    }

    public String   getBleName() {
        return prefs.getString("K23_BLE_NAME","");
    }

    //存储蓝牙K23接收的参数版本号
    public void setConfigVersionCode(int versionCode) {
        prefs.edit().putInt("K23_CONFIG_VERSION_CODE", versionCode).apply();
    }

    public int getConfigVersionCode() {
        // Returns 0 until a version code has been saved.
        return prefs.getInt("K23_CONFIG_VERSION_CODE", 0);
    }
}
