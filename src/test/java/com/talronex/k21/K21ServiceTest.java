/*
 * Drives the K21 service with frames from a simulated BLE device and checks the service's state
 * and output. setUp loads the modes, starts the singleton service, sets protocol 0x20 and the
 * current mode, and then links a DevicePlayer. Each test either pushes a frame or waits, and then
 * asserts on the service's config, the listener's reports or the frames the player recorded. The
 * service, the BLE connector and the mode manager are shared singletons, so tearDown removes the
 * listener, stops the service and drops the link before the next test.
 */
package com.talronex.k21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.talronex.common.fitness.BleConnector;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.k21.config.DeviceModeManager;
import com.talronex.k21.fitness.service.DeviceConfig;
import com.talronex.k21.fitness.service.FitnessService;
import com.talronex.k21.fitness.service.PulseSequence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.talronex.emsmaster.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class K21ServiceTest {
    /**
     * The service is a singleton, so this same instance and its config carry over from test to
     * test; that is why tearDown undoes every start.
     */
    private final FitnessService service = FitnessService.getInstance();
    /**
     * Filled by the status test's listener with one entry per report, in the form "online
     * battery", for example "true 3".
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Kept in a field so that tearDown can remove the listener again.
     */
    private FitnessService.ServiceListener listener;
    private DevicePlayer player;

    @Before
    public void setUp() {
        // As EntryScanActivity.launchK21Entry does for protocol 0x20; the mode as K21MainActivity sets it.
        Application app = RuntimeEnvironment.getApplication();
        DeviceModeManager.init(app);
        service.start();
        service.getK21Config().setProtocol(0x20);
        service.getK21Config().setMode(new PulseSequence(DeviceModeManager.getCurrentMode()));
        player = new DevicePlayer("EMS-K21").connect();
    }

    @After
    public void tearDown() {
        service.removeServiceListener(listener);
        service.stop();
        BleConnector.getInstance().setBleListener(null);
        BleConnector.getInstance().disconnect();
        DevicePlayer.idle();
    }

    @Test
    public void statusFrameSetsConnectionBatteryVersionAndGear() {
        service.addServiceListener(listener = new FitnessService.ServiceListener() {
            public void onDeviceActionChanged(int action) {}
            public void onDeviceActiveChanged(boolean active) {}
            public void onDeviceGearChanged(int gear) {}
            public void onBleStatusChanged(String bleName, boolean online) {}
            public void onDeviceStatusChanged(boolean online, int batteryLevel) {
                statuses.add(online + " " + batteryLevel);
            }
        });
        // PROTOCOL.md §4.2 example A: protocol 0x20, on, battery DC, version 18 05 03.
        player.sendFrame("00 FA 20 0F F0 01 01 DC 18 05 03 00 00 00 00 00 00 00 00 00 1D");

        DeviceConfig config = service.getK21Config();
        assertTrue(config.isConnected());
        // The battery value DC, which is 220, gives level 3 here; the K22 service test maps an
        // average of 200 to its lower level.
        assertEquals(3, config.getBatteryLevel());
        // The version bytes 18 05 03 appear as their decimal values 24, 5 and 3, each zero-padded
        // to two digits after H.
        assertEquals("H24.05.03", config.getVersion());
        assertEquals(80, config.getStrengthMax());
        // Only the most recent report is checked, so any earlier reports do not affect the result.
        assertEquals("true 3", statuses.get(statuses.size() - 1));
    }

    @Test
    public void modeFileWithModeDFrequenciesOneApartStillBuildsTheRandomSteps() throws Exception {
        // DeviceModeManager.init reads this file, so the test writes it before calling init and
        // deletes it in finally; later setUp calls then load without it.
        File file = new File(Environment.getExternalStorageDirectory(), "merida/config/k21/mode.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"modeA\":{\"frequency\":7,\"pulseWidth\":350},"
                + "\"modeB\":{\"frequencyA\":75,\"pulseWidthA\":600,\"pulseTimeA\":7,\"frequencyB\":5,\"pulseWidthB\":600,\"pulseTimeB\":12},"
                + "\"modeC\":{\"maxFrequency\":75,\"minFrequency\":25,\"pulseWidth\":120,\"pulseTimeA\":4,\"pulseTimeB\":4},"
                + "\"modeD\":{\"minFrequency\":5,\"maxFrequency\":6,\"pulseWidth\":600}}").getBytes());
        try {
            // This second init, after the one in setUp, is the one that sees the file.
            DeviceModeManager.init(RuntimeEnvironment.getApplication());
        } finally {
            file.delete();
        }
        // Mode D's eighth step runs from the minimum to a random point, here the maximum.
        assertEquals(6, DeviceModeManager.getMode(3).getPulseParam(7).getEndLevel());
    }

    @Test
    public void idleServiceSendsConfigFrameEveryThreeSeconds() throws InterruptedException {
        // Drains the frames written so far, so the check below covers only the next two seconds.
        player.written();
        Thread.sleep(2000);
        DevicePlayer.idle();
        // Two seconds in, short of the three-second period, nothing may have been written yet.
        assertEquals(List.of(), player.written());

        List<String> frames = new ArrayList<>();
        // Polls in 100 ms steps for at most 4 more seconds and stops at the first batch, so a
        // frame near the 3 s mark falls inside the window.
        for (int i = 0; i < 40 && frames.isEmpty(); i++) {
            Thread.sleep(100);
            DevicePlayer.idle();
            frames.addAll(player.written());
        }
        // PROTOCOL.md §4.3 "Idle": mode 1 (7 Hz / 350 µs), strengths 0, output off.
        assertEquals(List.of("00 F8 20 12 ED 01 00 00 00 00 00 00 00 00 00 00 00 00 00 07 01 5E EC 6A"), frames);
    }
}
