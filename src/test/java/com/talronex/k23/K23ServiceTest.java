/*
 * Tests the K23 fitness service against a simulated BLE device. Each test links a DevicePlayer and
 * initialises the mode factory. It then starts the singleton service at protocol 5 and either
 * feeds device frames to check the service's DeviceConfig or collects the frames the service
 * writes back. tearDown stops the service and clears the BLE listener before unlinking the player,
 * so the shared singleton starts each test without a listener or a running session.
 */
package com.talronex.k23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talronex.common.fitness.BleConnector;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.k23.config.DeviceModeFactory;
import com.talronex.k23.fitness.service.DeviceConfig;
import com.talronex.k23.fitness.service.FitnessService;
import com.talronex.k23.fitness.service.TrainingSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.talronex.emsmaster.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** K23 service behind the BLE link, started as the scan screen starts it (PROTOCOL.md §6). */
@RunWith(AppTestRunner.class)
public class K23ServiceTest {
    /**
     * The simulated device; it sends status frames into the link and records the frames the
     * service writes.
     */
    private DevicePlayer player;

    @Before
    public void setUp() {
        player = new DevicePlayer("EMS-K23").connect();
        DeviceModeFactory.init(RuntimeEnvironment.getApplication());
        // The service is a process-wide singleton, so setUp starts it and tearDown stops it around
        // every test.
        FitnessService.getInstance().start();
        FitnessService.getInstance().getK23Config().setProtocol(5);
    }

    @After
    public void tearDown() {
        FitnessService.getInstance().stop();
        BleConnector.getInstance().setBleListener(null);
        player.disconnect();
    }

    @Test
    public void statusFrameSetsDeviceState() {
        // §6.2 A three times: one battery block, average D5 = 213 → level 2 with the K23 thresholds.
        for (int i = 0; i < 3; i++) {
            player.sendFrame("00 FC 05 0F F0 01 01 D5 01 02 03 01 0A 0B 0C 0D 0E 0F 00 00 2F");
        }
        DeviceConfig config = FitnessService.getInstance().getK23Config();
        // The connected flag, the battery level and the hardware version all come from the same
        // three status frames.
        assertTrue(config.isConnected());
        assertEquals(FitnessService.BATTERY_LOW, config.getBatteryLevel());
        assertEquals("H01.02.03", config.getVersion());
    }

    @Test
    public void statusFrameBeforeStartIsIgnored() throws Exception {
        // As in a fresh process: the BLE listener handed back before the service has ever started.
        FitnessService service = FitnessService.getInstance();
        // Stopping first leaves no running service, so nulling the field below matches a process
        // where start never ran.
        service.stop();
        // Clearing the private deviceConfig field by reflection leaves the service with no config
        // at all. The frame sent after registerBleListener must then be dropped without failing.
        // The same frame sent after start must mark the device connected.
        Field deviceConfig = FitnessService.class.getDeclaredField("deviceConfig");
        deviceConfig.setAccessible(true);
        deviceConfig.set(service, null);
        service.registerBleListener();
        player.sendFrame("00 FC 05 0F F0 01 01 D5 01 02 03 01 0A 0B 0C 0D 0E 0F 00 00 2F");
        service.start();
        player.sendFrame("00 FC 05 0F F0 01 01 D5 01 02 03 01 0A 0B 0C 0D 0E 0F 00 00 2F");
        assertTrue(service.getK23Config().isConnected());
    }

    @Test
    public void idleConfigFrameEveryThreeSeconds() throws InterruptedException {
        // The main screen sets the current mode (mode 1: 85 Hz, 350 µs).
        FitnessService.getInstance().getK23Config().setMode(new TrainingSession(DeviceModeFactory.getCurrentMode()));
        List<String> frames = new ArrayList<>();
        // Polls for up to 60 steps of 100 ms, twice the three-second period, and stops at the
        // first step that collects any written frame.
        for (int i = 0; i < 60 && frames.isEmpty(); i++) {
            Thread.sleep(100);
            DevicePlayer.idle();
            frames.addAll(player.written());
        }
        // Exactly one frame is expected, so the first batch written while idle must hold only the
        // idle config frame.
        assertEquals(List.of("00 F3 05 10 EF 01 00 00 00 00 00 00 00 00 55 08 08 08 08 08 EC 4A"), frames);
    }
}
