/*
 * Tests the K16 FitnessService against a DevicePlayer that plays the device's side of the
 * Bluetooth link. setUp starts the service and sets its config as the entry screen does for
 * protocol 2, then connects the player. The tests push status frames through the player and read
 * back the config, the listener calls and the frames the service wrote. tearDown stops the service
 * and resets the shared BleConnector so the next test starts unlinked.
 */
package com.talronex.k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talronex.common.fitness.BleConnector;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.emsmaster.R;
import com.talronex.k16.config.DeviceModes;
import com.talronex.k16.fitness.service.DeviceConfig;
import com.talronex.k16.fitness.service.FitnessService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.talronex.emsmaster.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class K16ServiceTest {
    // PROTOCOL.md §3.2 example A: protocol 2, on, battery D0, version 01 02 03.
    private static final String STATUS = "00 FB 02 0F F0 01 01 D0 01 02 03 00 64 1E 1A 0C 12 1A 0C 12 57";

    /**
     * The same service object is configured in setUp and stopped in tearDown, so state left by one
     * test must be cleared there before the next.
     */
    private final FitnessService service = FitnessService.getInstance();
    private final List<String> statuses = new ArrayList<>();
    /**
     * Kept as a field so tearDown can remove the listener the test added; the second test adds
     * none.
     */
    private FitnessService.ServiceListener listener;
    private DevicePlayer player;

    @Before
    public void setUp() {
        // As EntryScanActivity.launchK16Entry does for a device reporting protocol 2.
        Application app = RuntimeEnvironment.getApplication();
        DeviceModes.init(app);
        service.start();
        // The config is set after start() and before the player connects, so the first status
        // frame already meets protocol 2, the mode and the limits.
        service.getK13Config().setMode(DeviceModes.getCurrentMode());
        service.getK13Config().setLimitEnabled(app.getResources().getBoolean(R.bool.limited));
        service.getK13Config().setProtocol(2);
        // 10 * 60 gives 600 as the first argument.
        service.getK13Config().setLimitTime(10 * 60, 60);
        player = new DevicePlayer("EMS-K16").connect();
    }

    @After
    public void tearDown() {
        service.removeServiceListener(listener);
        service.stop();
        // The BLE listener is detached before disconnect, and idle() runs afterwards so work
        // queued by the teardown is handled here and not in the next test.
        BleConnector.getInstance().setBleListener(null);
        BleConnector.getInstance().disconnect();
        DevicePlayer.idle();
    }

    @Test
    public void statusFrameSetsConnectionBatteryVersionAndGear() {
        // Assigned inline so tearDown can remove this exact listener.
        service.addServiceListener(listener = new FitnessService.ServiceListener() {
            public void onBleStatusChanged(String address, boolean running) {}
            public void onDeviceActionChanged(int address, int action) {}
            public void onDeviceActiveChanged(int address, boolean active) {}
            public void onDeviceGearChanged(int address, int gear) {}
            public void onDeviceStatusChanged(int address, boolean worn, int battery) {
                // Each status callback is recorded as "worn battery", so the last entry shows the
                // final reported state.
                statuses.add(worn + " " + battery);
            }
        });
        // The asserts follow with no idle() call, so the frame must be handled by the time
        // sendFrame returns.
        player.sendFrame(STATUS);

        DeviceConfig config = service.getK13Config();
        assertTrue(config.isConnected());
        assertEquals(3, config.getBatteryLevel());
        assertEquals("H01.02.03", config.getVersion());
        assertEquals(80, config.getStrengthMax());
        // Only the last callback is checked, since one frame may report status more than once.
        assertEquals("true 3", statuses.get(statuses.size() - 1));
    }

    @Test
    public void startSendsConfigFrameAtOnce() {
        // A status frame first, so the device counts as connected before output is turned on.
        player.sendFrame(STATUS);
        DeviceConfig config = service.getK13Config();
        config.setStrength(0, (byte) 10);
        config.setStrength(1, (byte) 10);
        config.setStrength(7, (byte) 25);
        // Frames written so far are read and dropped, so the contains check below sees only what
        // follows setActive.
        player.written();

        config.setActive(true);
        // No time is allowed to pass, only pending work is run: the config frame must be written
        // at once, not on a later timer tick.
        DevicePlayer.idle();
        // PROTOCOL.md §3.3 "Start": mode 1 (85 Hz / 350 µs), channels 0 and 1 at 10, channel 7 at 25, output on.
        assertTrue(player.written().contains("00 F2 02 12 ED 01 02 03 0A 0A 00 00 00 00 00 19 00 00 00 55 01 5E AE 40"));
    }
}
