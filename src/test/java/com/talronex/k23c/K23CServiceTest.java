package com.talronex.k23c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.fitness.BleConnector;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.k23c.config.K23ModeManager;
import com.talronex.k23c.fitness.service.DeviceConfig;
import com.talronex.k23c.fitness.service.FitnessService;
import com.talronex.k23c.fitness.service.TrainingSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.talronex.emsmaster.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * K23C service behind the BLE link (PROTOCOL.md §7), in the build that chooses it: the service is initialised as
 * MeridaApplication.onCreate does when useK23Classic is true, then started as the scan screen starts it.
 */
@RunWith(AppTestRunner.class)
public class K23CServiceTest {
    private boolean classic;
    private DevicePlayer player;

    @Before
    public void setUp() {
        classic = MeridaApplication.useK23Classic;
        MeridaApplication.useK23Classic = true;
        FitnessService.getInstance().init(RuntimeEnvironment.getApplication());
        player = new DevicePlayer("EMS-K23C").connect();
        K23ModeManager.init(RuntimeEnvironment.getApplication());
        FitnessService.getInstance().start();
        FitnessService.getInstance().getK23Config().setProtocol(5);
    }

    @After
    public void tearDown() {
        FitnessService.getInstance().stop();
        BleConnector.getInstance().setBleListener(null);
        player.disconnect();
        MeridaApplication.useK23Classic = classic;
    }

    @Test
    public void statusFrameSetsDeviceState() {
        // §7.2 A three times: one battery block, average D6 = 214 → level 2 with the K23C thresholds.
        for (int i = 0; i < 3; i++) {
            player.sendFrame("00 FC 05 12 ED 01 01 D6 01 02 03 01 11 22 33 44 55 66 00 00 00 00 00 5A");
        }
        DeviceConfig config = FitnessService.getInstance().getK23Config();
        assertTrue(config.isConnected());
        assertEquals(FitnessService.BATTERY_LOW, config.getBatteryLevel());
        assertEquals("H01.02.03", config.getVersion());
    }

    @Test
    public void idleConfigFrameEveryThreeSeconds() throws InterruptedException {
        // The main screen sets the current mode (mode 1, first stage 7 Hz, 350 µs).
        FitnessService.getInstance().getK23Config().setMode(new TrainingSession(K23ModeManager.getCurrentMode()));
        List<String> frames = new ArrayList<>();
        for (int i = 0; i < 60 && frames.isEmpty(); i++) {
            Thread.sleep(100);
            DevicePlayer.idle();
            frames.addAll(player.written());
        }
        assertEquals(List.of("00 F3 05 10 EF 01 00 00 00 00 00 00 00 00 07 08 08 08 08 08 EC 18"), frames);
    }
}
