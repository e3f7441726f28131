/*
 * Sets up the process when it starts: it installs the crash handler, copies build-variant flags
 * from resources into static fields, and initializes the BLE connector and the fitness service for
 * each device model. It also sets the default gear from the configured maximum wireless strength,
 * records the version name and, when the resources allow it, starts ForegroundService. The crash
 * handler is installed first so that failures in the steps after it are reported.
 */
package com.talronex.common.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talronex.common.fitness.BleConnector;
import com.talronex.emsmaster.R;
import com.talronex.k16.fitness.service.FitnessService;

public class MeridaApplication extends Application {

    public static String productName;
    public static String versionName;
    public static String userId;

    public static String sourceTag;

    /**
     * Reads FLAG_DEBUGGABLE from the application info; any exception leaves the result false.
     */
    @Deprecated
    public boolean isDebuggable() {
        boolean debuggable = false;
        try {
            debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            //ignore
        }
        return debuggable;
    }

    public static boolean isDebugBuild;
    public static boolean isTestBuild;
    public static boolean limited;
    public static boolean useK23Classic;
    public static boolean useK23ClassicAlt;

    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler.getInstance().init(getApplicationContext());
        productName = getString(R.string.app_name);
        limited = getResources().getBoolean(R.bool.limited);
        useK23Classic = getResources().getBoolean(R.bool.useK23Classic);
        useK23ClassicAlt = getResources().getBoolean(R.bool.useK23Classic);

        BleConnector.getInstance().init(this);
        BleConnector.getInstance().setEnabled(true);
        com.talronex.k16.fitness.service.FitnessService.getInstance().init(this);
        com.talronex.k21.fitness.service.FitnessService.getInstance().init(this);
        com.talronex.k22.fitness.service.FitnessService.getInstance().init(this);
        // Only one of the two k23 services is initialized, chosen by the useK23Classic resource.
        if (useK23Classic) {
            com.talronex.k23c.fitness.service.FitnessService.getInstance().init(this);
        } else {
            com.talronex.k23.fitness.service.FitnessService.getInstance().init(this);
        }

        int maxStrength = getResources().getInteger(R.integer.maxWirelessStrength);
        // Only a value of exactly 30 gives a default gear of 30; any other value, such as 50,
        // gives 80.
        if (maxStrength == 30) {
            FitnessService.GEAR_DEFAULT = 30;
        } else {
            FitnessService.GEAR_DEFAULT = 80;
        }
        
        try {
            // If the package lookup fails, versionName stays null.
            versionName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean support = getResources().getBoolean(R.bool.supportsForegroundService);
        // The intent is kept so onTerminate can stop the same service. From Android 8.0,
        // startForegroundService is used, and the service then calls startForeground in its own
        // onCreate.
        if (foregroundServiceIntent == null && support) {
            foregroundServiceIntent = new Intent(this, ForegroundService.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(foregroundServiceIntent);
            } else {
                startService(foregroundServiceIntent);
            }
        }
    }

    private Intent foregroundServiceIntent;

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so on real devices the service
        // ends with the process instead.
        if (foregroundServiceIntent != null) {
            stopService(foregroundServiceIntent);
        }
        super.onTerminate();
    }
}
