/*
 * Checks what the application does at start-up under Robolectric: it reads its product settings
 * from resources, sets each product service's battery and gear values, and starts the foreground
 * service. It also checks that a crash report saved earlier is deleted once sent.
 */
package com.talronex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.talronex.common.app.CrashHandler;
import com.talronex.common.app.ForegroundService;
import com.talronex.common.app.MeridaApplication;
import com.talronex.emsmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.talronex.emsmaster.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(AppTestRunner.class)
public class StartupTest {

    @Test
    public void applicationStartsLinkServicesAndForegroundService() {
        Application app = RuntimeEnvironment.getApplication();
        // The runner builds the Application named in the manifest, so this fails if the manifest
        // points at another class.
        assertTrue(app instanceof MeridaApplication);
        assertEquals(app.getString(R.string.app_name), MeridaApplication.productName);
        // This static mirrors the resource flag, and the branch below depends on it.
        assertEquals(app.getResources().getBoolean(R.bool.useK23Classic), MeridaApplication.useK23Classic);

        // Each product service's init sets its own battery thresholds; only the K23 one of the build is started.
        assertEquals(238, com.talronex.k16.fitness.config.BatteryLevel.LEVEL_3);
        assertEquals(238, com.talronex.k21.fitness.config.BatteryLevel.LEVEL_3);
        assertEquals(238, com.talronex.k22.fitness.config.BatteryLevel.LEVEL_3);
        // Either the classic K23 service or the other one is started, so only one K23 battery
        // table has been set.
        if (MeridaApplication.useK23Classic) {
            assertEquals(238, com.talronex.k23c.fitness.config.BatteryLevel.LEVEL_3);
        } else {
            assertEquals(0xEE, com.talronex.k23.fitness.config.BatteryLevel.LEVEL_3);
        }
        // maxWirelessStrength 80 gives the K16 default gear 80.
        assertEquals(80, com.talronex.k16.fitness.service.FitnessService.GEAR_DEFAULT);

        // getNextStartedService hands out the oldest start intent not yet taken, so the first
        // service the app started must be the foreground one.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void crashReportSavedBeforeIsClearedWhenSent() throws Exception {
        // A crash ends the process, so the report is one a former run saved where the handler writes it.
        File report = new File(Environment.getExternalStorageDirectory(), "example/crash/ems-crash-20260101-120000.log");
        report.getParentFile().mkdirs();
        // createNewFile returns true only if the file was absent, so the test starts from a clean
        // report.
        assertTrue(report.createNewFile());
        CrashHandler.getInstance().sendPreviousReports();
        // sendPreviousReports must delete each report it sends.
        assertFalse(report.exists());
    }
}
