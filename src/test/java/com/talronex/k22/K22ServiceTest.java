/*
 * Runs the K22 service without screens against a DevicePlayer. setUp links the player first, loads
 * the modes, starts the singleton service and sets protocol 4; tearDown stops the service and
 * drops the link. One test feeds status frames and reads the resulting config, and the other waits
 * for the service's own periodic frame.
 */
package com.talronex.k22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talronex.common.fitness.BleConnector;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.k22.config.DeviceModeManager;
import com.talronex.k22.fitness.service.DeviceConfig;
import com.talronex.k22.fitness.service.FitnessService;
import com.talronex.k22.fitness.service.PulseSequencer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.talronex.emsmaster.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** K22 service behind the BLE link, started as the scan screen starts it (PROTOCOL.md §5). */
@RunWith(AppTestRunner.class)
public class K22ServiceTest {
    private DevicePlayer player;

    @Before
    public void setUp() {
        player = new DevicePlayer("EMS-K22").connect();
        DeviceModeManager.init(RuntimeEnvironment.getApplication());
        FitnessService.getInstance().start();
        FitnessService.getInstance().getK22Config().setProtocol(4);
    }

    @After
    public void tearDown() {
        FitnessService.getInstance().stop();
        BleConnector.getInstance().setBleListener(null);
        player.disconnect();
    }

    @Test
    public void statusFrameSetsDeviceState() {
        // §5.2 B (locked, battery C8), three times: one battery block, average 200 → level 1.
        for (int i = 0; i < 3; i++) {
            player.sendFrame("00 FC 04 12 ED 01 01 C8 18 05 03 02 11 22 33 44 55 66 00 00 00 00 00 58");
        }
        DeviceConfig config = FitnessService.getInstance().getK22Config();
        assertTrue(config.isConnected());
        assertEquals(FitnessService.BATTERY_LOWER, config.getBatteryLevel());
        assertEquals("H24.05.03", config.getVersion());
        assertEquals("112233445566", config.getDeviceName());
        // Level 2 is the state that the screen test shows with the lock icon.
        assertEquals(2, config.getLevel());
    }

    @Test
    public void idleConfigFrameEveryThreeSeconds() throws InterruptedException {
        // The main screen sets the current mode (D after init).
        FitnessService.getInstance().getK22Config().setMode(new PulseSequencer(DeviceModeManager.getCurrentMode()));
        List<String> frames = new ArrayList<>();
        // Polls for at most 6 s in 100 ms steps and stops at the first batch, which is enough to
        // catch a three-second period.
        for (int i = 0; i < 60 && frames.isEmpty(); i++) {
            Thread.sleep(100);
            DevicePlayer.idle();
            frames.addAll(player.written());
        }
        // The same bytes as STOP20 in the jobs test, except that units 3 and 4 are 00 instead of
        // 14; the checksum stays EC 41 because 14 ^ 14 is 0.
        assertEquals(List.of("00 F3 04 10 EF 01 00 00 00 00 00 00 00 00 50 07 01 01 08 08 EC 41"), frames);
    }
}
