/*
 * Checks EntryScanActivity, which lists advertising devices and connects to one. On the first
 * status frame it opens the screen for the product the protocol byte selects. open passes an
 * "entry" extra, with 0 used for the login path and 2 for the way back from the K21 screen. With
 * 2, Back is shown, and a frame from the same product finishes the scan screen instead of starting
 * another. Connected devices are remembered in BleCache under name@mac with their protocol, and a
 * remembered device is connected without a tap. Tests share the BleConnector and FitnessService
 * singletons, so tearDown stops every service, clears the listener, cancels the scan and
 * disconnects.
 */
package com.talronex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.config.BleCache;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.emsmaster.AppTestRunner;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.emsmaster.R;
import com.talronex.k16.ui.activity.K16CMainActivity;
import com.talronex.k16.ui.activity.K16EntryActivity;
import com.talronex.k21.ui.activity.K21MainActivity;
import com.talronex.k22.ui.activity.K22MainActivity;
import com.talronex.k23.ui.activity.K23MainActivity;
import com.talronex.k23c.ui.activity.K23CMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class ScanScreenTest {
    // Status frames of PROTOCOL.md §3.2 (K16 A, protocol 02), §4.2 (K21 A, 20) and §5.2 (K22 A, 04).
    private static final String K16_A = "00 FB 02 0F F0 01 01 D0 01 02 03 00 64 1E 1A 0C 12 1A 0C 12 57";
    private static final String K21_A = "00 FA 20 0F F0 01 01 DC 18 05 03 00 00 00 00 00 00 00 00 00 1D";
    private static final String K22_A = "00 FC 04 12 ED 01 01 DC 18 05 03 01 11 22 33 44 55 66 00 00 00 00 00 4F";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        com.talronex.k16.fitness.service.FitnessService.getInstance().stop();
        com.talronex.k21.fitness.service.FitnessService.getInstance().stop();
        com.talronex.k22.fitness.service.FitnessService.getInstance().stop();
        com.talronex.k23.fitness.service.FitnessService.getInstance().stop();
        com.talronex.k23c.fitness.service.FitnessService.getInstance().stop();
        BleConnector.getInstance().setBleListener(null);
        BleConnector.getInstance().cancelScan();
        BleConnector.getInstance().disconnect();
        DevicePlayer.idle();
    }

    /**
     * Each call builds a new scan screen; idle lets the scan started on creation report its
     * devices before the test looks at the list.
     */
    private EntryScanActivity open(int entry) {
        Intent intent = new Intent(app, EntryScanActivity.class).putExtra("entry", entry);
        EntryScanActivity scan = Robolectric.buildActivity(EntryScanActivity.class, intent).setup().get();
        DevicePlayer.idle();
        return scan;
    }

    private static ListView list(Activity scan) {
        ListView list = scan.findViewById(R.id.lvwDevices);
        // populateItems makes the ListView build its rows from the adapter, so getChildAt works
        // without a layout pass.
        shadowOf(list).populateItems();
        return list;
    }

    private static Button rowButton(Activity scan) {
        // Only the first row is used; each test advertises a single device.
        return list(scan).getChildAt(0).findViewById(R.id.btnConnect);
    }

    private static String started(Activity scan) {
        Intent next = shadowOf(scan).getNextStartedActivity();
        // Null when nothing was started, so tests can assert that no screen opened.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The user taps the first row's Connect; the device accepts. */
    private static void connectRow(Activity scan, DevicePlayer player) {
        rowButton(scan).performClick();
        DevicePlayer.idle();
        // The device accepts only after idle has let the connect request reach it.
        player.accept();
    }

    private int remembered(String key) {
        BleCache cache = new BleCache();
        cache.load(app);
        // A fresh cache is loaded each time, so this reads what the screen saved; -1 means the key
        // is not held.
        return cache.findItem(key) == null ? -1 : cache.findItem(key).getProtocol();
    }

    @Test
    public void fromLoginScanListsNamedDevicesAtOnce() {
        DevicePlayer player = new DevicePlayer("EMS-K16").advertise();
        // An extra scan result is added to the shadow scanner; the list must still show a single
        // row.
        shadowOf(player.adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(player.adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), null, -60, 0));
        EntryScanActivity scan = open(0);

        // The back control carries its word, hidden with it.
        Button back = scan.findViewById(R.id.btnBack);
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertEquals("Back", back.getText().toString());
        ListView list = list(scan);
        assertEquals(1, list.getChildCount());
        assertEquals("EMS-K16", ((TextView) list.getChildAt(0).findViewById(R.id.tvwName)).getText().toString());
        assertEquals(app.getString(R.string.ble_connect), rowButton(scan).getText().toString());
        // A device that is not remembered waits for the user.
        assertTrue(shadowOf(player.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void connectingARowRoutesOnTheFirstStatusAndRemembersTheDevice() {
        DevicePlayer player = new DevicePlayer("EMS-K16").advertise();
        EntryScanActivity scan = open(0);
        connectRow(scan, player);
        // Once the link is up, the row's button reads Disconnect.
        assertEquals(app.getString(R.string.ble_disconnect), rowButton(scan).getText().toString());

        // The first status frame must route to the K16 chooser, set the K16 config's protocol to 2
        // and store the device with protocol 2.
        player.sendFrame(K16_A);
        assertEquals(K16EntryActivity.class.getName(), started(scan));
        assertEquals(2, com.talronex.k16.fitness.service.FitnessService.getInstance().getK13Config().getProtocol());
        assertEquals(2, remembered("EMS-K16@" + DevicePlayer.MAC));
    }

    @Test
    public void protocolByteChoosesTheProduct() {
        DevicePlayer player = new DevicePlayer("EMS");
        String k23 = (MeridaApplication.useK23Classic ? K23CMainActivity.class : K23MainActivity.class).getName();
        // Parallel arrays of protocol byte and expected screen; 0xA2 must open nothing.
        int[] protocols = {0x01, 0x02, 0x03, 0xA1, 0xA3, 0x04, 0x05, 0x20, 0x2D, 0xA2};
        String[] screens = {K16EntryActivity.class.getName(), K16EntryActivity.class.getName(),
                K16EntryActivity.class.getName(), K16EntryActivity.class.getName(), K16EntryActivity.class.getName(),
                K22MainActivity.class.getName(), k23, K21MainActivity.class.getName(), K21MainActivity.class.getName(), null};
        for (int i = 0; i < protocols.length; i++) {
            assertEquals(String.format("%02X", protocols[i]), screens[i], route(player, protocols[i]));
        }
        // The other K23 screen when the build chooses the other one.
        MeridaApplication.useK23Classic = !MeridaApplication.useK23Classic;
        try {
            assertEquals(MeridaApplication.useK23Classic ? K23CMainActivity.class.getName() : K23MainActivity.class.getName(),
                    route(player, 0x05));
        } finally {
            MeridaApplication.useK23Classic = !MeridaApplication.useK23Classic;
        }
    }

    /** Opens the scan screen from login, connects the device and sends one status frame with that protocol byte. */
    private String route(DevicePlayer player, int protocol) {
        // Drops the previous call's link so each protocol is checked on a fresh connection and a
        // fresh scan screen.
        BleConnector.getInstance().disconnect();
        EntryScanActivity scan = open(0);
        player.connect();
        // L = 4; the scan screen does not check the checksum.
        player.sendFrame(String.format("00 FC %02X 04 FB 01 01 D0 00 00", protocol));
        return started(scan);
    }

    @Test
    public void rememberedDeviceConnectsByItselfFromLogin() {
        BleCache cache = new BleCache();
        cache.load(app);
        // The device is stored with protocol 4 before the screen opens, so the scan finds it
        // already remembered.
        cache.addItem("EMS-K22@" + DevicePlayer.MAC, 4);
        cache.save(app);
        DevicePlayer player = new DevicePlayer("EMS-K22").advertise();
        EntryScanActivity scan = open(0);

        // One GATT connection exists before any tap, made by the screen itself.
        assertEquals(1, shadowOf(player.device).getBluetoothGatts().size());
        // accept completes that connection so the status frame can route.
        player.accept();
        assertTrue(BleConnector.getInstance().isConnected());
        player.sendFrame(K22_A);
        assertEquals(K22MainActivity.class.getName(), started(scan));
    }

    @Test
    public void fromProductScreenSameProductReturns() {
        // Entry 2 shows Back, and a frame on the link that existed before the screen's own Connect
        // routes nowhere.
        EntryScanActivity scan = open(2);
        // The K21 screen's link: its status frames do not route while Back is shown.
        DevicePlayer player = new DevicePlayer("EMS-K21").advertise().connect();
        player.sendFrame(K21_A);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.btnBack).getVisibility());
        assertFalse(scan.isFinishing());

        // After a rescan and the row's Connect, the same product's frame finishes the screen
        // without starting anything and remembers protocol 0x20.
        scan.findViewById(R.id.btnScan).performClick();
        DevicePlayer.idle();
        connectRow(scan, player);
        player.sendFrame(K21_A);
        assertTrue(scan.isFinishing());
        assertNull(started(scan));
        assertEquals(0x20, remembered("EMS-K21@" + DevicePlayer.MAC));
    }

    @Test
    public void fromProductScreenOtherProductOpensANewTask() {
        DevicePlayer player = new DevicePlayer("EMS-K22").advertise();
        EntryScanActivity scan = open(2);
        scan.findViewById(R.id.btnScan).performClick();
        DevicePlayer.idle();
        connectRow(scan, player);
        player.sendFrame(K22_A);

        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(K22MainActivity.class.getName(), next.getComponent().getClassName());
        // A different product starts in a new task that clears the old one, so the earlier
        // product's screens are not kept under it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals(4, com.talronex.k22.fitness.service.FitnessService.getInstance().getK22Config().getProtocol());
    }

    @Test
    public void disconnectingFromTheRowStaysDisconnected() throws InterruptedException {
        DevicePlayer player = new DevicePlayer("EMS-K16").advertise();
        EntryScanActivity scan = open(0);
        connectRow(scan, player);
        // GATT count after connecting; any reconnect would raise it.
        int gatts = shadowOf(player.device).getBluetoothGatts().size();

        rowButton(scan).performClick();
        DevicePlayer.idle();
        assertFalse(BleConnector.getInstance().isConnected());
        // The drop is reported after the tap.
        assertDrawnRowReadsConnect(scan);
        // No auto-reconnect (it would try after 2 s).
        Thread.sleep(3000);
        // The 3 s wait outlasts the 2 s retry, so an equal count means no new connection was made.
        DevicePlayer.idle();
        assertEquals(gatts, shadowOf(player.device).getBluetoothGatts().size());
    }

    @Test
    public void backOnTheScreenAProductOpensAgain() {
        DevicePlayer player = new DevicePlayer("EMS-K16").advertise();
        // Built without an entry extra, like the login path, and kept as a controller so it can be
        // stopped and restarted around each product screen.
        ActivityController<EntryScanActivity> controller =
                Robolectric.buildActivity(EntryScanActivity.class, new Intent(app, EntryScanActivity.class)).setup();
        DevicePlayer.idle();

        // Back on the K16 chooser.
        ActivityController<K16EntryActivity> chooser = reopened(controller, player);
        // Back on the chooser drops the link; after the scan screen restarts, its row must read
        // Connect again.
        chooser.get().onBackPressed();
        DevicePlayer.idle(); // the drop reaches the product's listener, not the scan screen's
        chooser.pause().stop().destroy();
        controller.restart().start().resume();
        assertDrawnRowReadsConnect(controller.get());

        // K16C, which shows the device's status, then its Exit.
        chooser = reopened(controller, player);
        chooser.get().findViewById(R.id.btnK16C).performClick();
        // K16C is built from the intent the chooser's button started, and the chooser is then torn
        // down.
        ActivityController<K16CMainActivity> k16c =
                Robolectric.buildActivity(K16CMainActivity.class, shadowOf(chooser.get()).getNextStartedActivity()).setup();
        chooser.pause().stop().destroy();
        player.sendFrame(K16_A);
        ImageView battery = k16c.get().findViewById(R.id.imgBattery);
        // The status frame must reach K16C's listener, shown by the battery icon it sets.
        assertEquals(R.drawable.app_ic_battery_3, shadowOf(battery.getDrawable()).getCreatedFromResId());
        k16c.get().findViewById(R.id.btnReturn).performClick();
        DevicePlayer.idle(); // the drop reaches the product's listener, not the scan screen's
        k16c.pause().stop().destroy();
        controller.restart().start().resume();
        assertDrawnRowReadsConnect(controller.get());

        // A third round checks that scanning and connecting still work after two returns, then
        // both screens are torn down.
        reopened(controller, player).pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    /** The row as the ListView draws it once the link is down (no forced repopulate). */
    private void assertDrawnRowReadsConnect(Activity scan) {
        // idle first, so the drop has reached the list before the drawn row is read.
        DevicePlayer.idle();
        ListView list = scan.findViewById(R.id.lvwDevices);
        assertEquals(app.getString(R.string.ble_connect),
                ((Button) list.getChildAt(0).findViewById(R.id.btnConnect)).getText().toString());
    }

    /** Scan, the row's Connect and a K16 status frame: returns the K16 chooser that opens, the scan screen stopped. */
    private ActivityController<K16EntryActivity> reopened(ActivityController<EntryScanActivity> controller, DevicePlayer player) {
        EntryScanActivity scan = controller.get();
        scan.findViewById(R.id.btnScan).performClick();
        DevicePlayer.idle();
        connectRow(scan, player);
        player.sendFrame(K16_A);
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(K16EntryActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
        // The scan screen is paused and stopped as when the chooser covers it, so callers can
        // later restart it.
        controller.pause().stop();
        return Robolectric.buildActivity(K16EntryActivity.class, next).setup();
    }
}
