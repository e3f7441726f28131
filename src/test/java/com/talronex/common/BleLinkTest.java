/*
 * Exercises the shared BleConnector singleton against a simulated DevicePlayer. One test scans and
 * collects each found device as name@mac. The other connects, feeds notifications through a
 * BleListener, and checks two things: a status frame arrives whole, and a written frame reaches
 * the device unchanged. Callbacks record into per-instance lists, and tearDown clears the listener
 * and disconnects so the singleton carries no link or callback into the next test.
 */
package com.talronex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.clj.fastble.data.BleDevice;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.fitness.IBleConnector;
import com.talronex.emsmaster.DevicePlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.talronex.emsmaster.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class BleLinkTest {
    /**
     * The test expects exactly this text back from onPacketReceived, so it must match how
     * DevicePlayer.hex formats the received bytes, spacing and case included.
     */
    private static final String STATUS = "00 FB 02 0F F0 01 01 D0 01 02 03 00 64 1E 1A 0C 12 1A 0C 12 57";

    /**
     * Filled from scan and link callbacks; the assertions compare whole lists, so any extra or
     * repeated callback fails a test.
     */
    private final List<String> found = new ArrayList<>();
    private final List<String> packets = new ArrayList<>();
    private final List<Integer> protocols = new ArrayList<>();

    @After
    public void tearDown() {
        // The listener is cleared before disconnecting, so the drop cannot reach callbacks of a
        // finished test; idle then lets the disconnect settle.
        BleConnector.getInstance().setBleListener(null);
        BleConnector.getInstance().disconnect();
        DevicePlayer.idle();
    }

    @Test
    public void scanListsNamedDevices() {
        DevicePlayer player = new DevicePlayer("EMS-K16").advertise();
        BleConnector.getInstance().scan(new IBleConnector.ScanCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFound(BleDevice device) {
                found.add(device.getName() + "@" + device.getMac());
            }

            @Override
            public void onFinished(List<BleDevice> results) {
            }
        });
        DevicePlayer.idle();
        // The scan is cancelled only after idle, so found holds every device reported while it
        // ran; the second idle lets the cancel settle before the check.
        BleConnector.getInstance().cancelScan();
        DevicePlayer.idle();
        // List equality needs exactly one entry, so a device reported twice would fail here.
        assertEquals(List.of("EMS-K16@" + DevicePlayer.MAC), found);
    }

    @Test
    public void framesCrossTheLinkWhole() {
        DevicePlayer player = new DevicePlayer("EMS-K16").connect();
        assertTrue(BleConnector.getInstance().isConnected());
        BleConnector.getInstance().setBleListener(new BleConnector.BleListener() {
            @Override
            public void onBleStatusChanged(String name, boolean status) {
            }

            @Override
            public void onDeviceConnected(BleDevice device, int protocol) {
                protocols.add(protocol);
            }

            @Override
            public void onPacketReceived(byte[] data) {
                packets.add(DevicePlayer.hex(data));
            }
        });

        // Two stray bytes that start no frame, then a status frame split over two notifications.
        player.send(DevicePlayer.hex("12 34"));
        player.sendFrame(STATUS);
        // Exactly one packet: the two stray bytes must yield nothing and the two halves of the
        // split frame must be joined into one.
        assertEquals(List.of(STATUS), packets);
        // onDeviceConnected must fire once, reporting protocol 2 for this link.
        assertEquals(List.of(2), protocols);

        String config = "00 F2 02 12 ED 01 00 00 00 00 00 00 00 00 00 00 00 00 00 55 01 5E EC 1A";
        // The result is discarded, so the later written() call returns only the bytes from the
        // write below.
        player.written();
        BleConnector.getInstance().write(DevicePlayer.hex(config));
        DevicePlayer.idle();
        assertEquals(List.of(config), player.written());
    }
}
