/*
 * Exercises the K16, K16C and K16Y screens from end to end. Each test starts the fitness service
 * as startAsScanScreen does, connects a DevicePlayer, opens screens from the K16 chooser, feeds
 * status frames, and checks what the screens show, what the shared DeviceConfig holds and which
 * frames the app writes. Screens are built through start so that tearDown can destroy them newest
 * first before it stops the service and drops the link. The service's timers run in real time, so
 * tests sleep while run keeps the status frames coming, and fastForward moves the session counters
 * on by reflection. Frames are hex strings whose last byte is the XOR checksum that withChecksum
 * builds.
 */
package com.talronex.k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.common.ui.activity.LoginActivity;
import com.talronex.emsmaster.AppTestRunner;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.emsmaster.R;
import com.talronex.k16.config.DeviceModes;
import com.talronex.k16.config.K16ConfigStore;
import com.talronex.k16.fitness.service.DeviceConfig;
import com.talronex.k16.fitness.service.FitnessService;
import com.talronex.k16.ui.activity.K16CMainActivity;
import com.talronex.k16.ui.activity.K16CModeActivity;
import com.talronex.k16.ui.activity.K16EntryActivity;
import com.talronex.k16.ui.activity.K16MainActivity;
import com.talronex.k16.ui.activity.K16ModeActivity;
import com.talronex.k16.ui.activity.K16YMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Jobs of the K16 family screens (issue 6), opened from the K16 chooser after the service was set up as the scan
 * screen does, with the device played through the Bluetooth shadows (frames of PROTOCOL.md §3).
 */
@RunWith(AppTestRunner.class)
public class K16ScreensTest {
    // §3.2 example A (protocol 2, on, battery D0, version 01 02 03) and A with byte 6 = 00.
    private static final String A = "00 FB 02 0F F0 01 01 D0 01 02 03 00 64 1E 1A 0C 12 1A 0C 12 57";
    /**
     * Clearing byte 6 flips the low bit of the XOR checksum, so 57 becomes 56.
     */
    private static final String OFF = "00 FB 02 0F F0 01 00 D0 01 02 03 00 64 1E 1A 0C 12 1A 0C 12 56";
    /**
     * Only byte 2 differs from A (02 to A1), so the checksum becomes 57 ^ 02 ^ A1 = F4. The app
     * must bring unit values down to 30 when it receives this frame.
     */
    private static final String GEAR_30 = "00 FB A1 0F F0 01 01 D0 01 02 03 00 64 1E 1A 0C 12 1A 0C 12 F4";
    // §3.3 examples: mode 1, channels 0 and 1 at 10, channel 7 at 25.
    private static final String START = "00 F2 02 12 ED 01 02 03 0A 0A 00 00 00 00 00 19 00 00 00 55 01 5E AE 40";
    /**
     * Byte 7 goes from 03 to 01 with the channel turned off, and the checksum moves from 40 to 42
     * accordingly.
     */
    private static final String CH1_OFF = "00 F2 02 12 ED 01 02 01 0A 0A 00 00 00 00 00 19 00 00 00 55 01 5E AE 42";
    /**
     * Bytes 6 and 7 are zero here, while the unit values stay as they were when training started.
     */
    private static final String STOP = "00 F2 02 12 ED 01 00 00 0A 0A 00 00 00 00 00 19 00 00 00 55 01 5E EC 03";

    /**
     * FitnessService is a singleton shared by every test, so each test's tearDown must stop it and
     * each setUp starts it again.
     */
    private final FitnessService service = FitnessService.getInstance();
    /**
     * Every controller built by start is kept here so that tearDown can destroy the screens still
     * open.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private DevicePlayer player;

    @Before
    public void setUp() {
        MeridaApplication.userId = "tester"; // as LoginActivity sets it
        startAsScanScreen();
        // The service is set up before the device connects, as on the scan screen, so the first
        // status frame finds a config to update.
        player = new DevicePlayer("EMS-K16").connect();
        // The link's 10-s heartbeat is no part of these jobs, and this host may take longer than that to build a screen.
        BleConnector.getInstance().setEnabled(false);
    }

    @After
    public void tearDown() {
        // Destroying in reverse order closes the newest screen first, the order a user leaving
        // them would take.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        service.stop();
        // Clearing the listener stops a destroyed screen from receiving frames from the next test.
        BleConnector.getInstance().setBleListener(null);
        player.disconnect();
        BleConnector.getInstance().setEnabled(true); // as MeridaApplication leaves it
    }

    @Test
    public void job1_statusConnectsSetsGearAndPowerOffOrSilenceDisconnects() throws InterruptedException {
        // The Start button stays disabled until a status frame has marked the device connected.
        K16MainActivity main = open(R.id.btnK16, K16MainActivity.class);
        ImageView battery = main.findViewById(R.id.imgBattery);
        View start = main.findViewById(R.id.btnActive);
        assertFalse(start.isEnabled());
        player.sendFrame(A);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // A single reading of D0 shows level 3, while the average of five readings shows level 1.
        assertEquals(R.drawable.app_ic_battery_3, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertTrue(start.isEnabled());
        // The version bytes 01 02 03 of the status frame are stored as H01.02.03.
        assertEquals("H01.02.03", new K16ConfigStore(main).getHwVersion());
        for (int i = 0; i < 4; i++) {
            player.sendFrame(A); // five readings of D0 average 208: level 1
        }
        assertEquals(R.drawable.app_ic_battery_1, shadowOf(battery.getDrawable()).getCreatedFromResId());

        // Forty taps push every selected unit above 30, so the next frame has to bring them down.
        click(main, R.id.btnInc, 40);
        player.sendFrame(GEAR_30);
        assertEquals(30, config().getStrength(9));
        assertEquals("30", text(main, R.id.tvwTricepsSv));
        // With byte 2 = 03 and the checksum adjusted from 57 to 56, the ceiling the config reports
        // becomes 100.
        player.sendFrame("00 FB 03 0F F0 01 01 D0 01 02 03 00 64 1E 1A 0C 12 1A 0C 12 56");
        assertEquals(100, config().getStrengthMax());

        // A status frame reporting the device off hides the battery icon and disables Start while
        // the link stays up.
        player.sendFrame(OFF);
        assertEquals(View.GONE, battery.getVisibility());
        assertFalse(start.isEnabled());
        player.sendFrame(A);
        assertTrue(start.isEnabled());
        Thread.sleep(5500); // five seconds without a status frame
        // The sleep lets the service's real-time silence check run out; idle then runs whatever
        // the main looper has queued meanwhile.
        DevicePlayer.idle();
        assertFalse(config().isConnected());
        assertEquals(View.GONE, battery.getVisibility());
        assertFalse(start.isEnabled());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void job1_k16cAndK16yShowUnitsWholeFromZeroAndFollowAGearDrop() throws Exception {
        K16CMainActivity c = open(R.id.btnK16C, K16CMainActivity.class);
        assertEquals("0", text(c.findViewById(R.id.svwUnit10), R.id.tvwValue));
        K16YMainActivity y = open(R.id.btnK16Y, K16YMainActivity.class);
        for (int id : new int[]{R.id.svwUnit1, R.id.svwUnit6}) { // a unit of each column: name and value side by side
            View unit = y.findViewById(id);
            View name = unit.findViewById(R.id.tvwUnitName);
            View value = unit.findViewById(R.id.tvwValue);
            // The name and value must not overlap horizontally, whichever of the two comes first.
            assertTrue(name.getRight() <= value.getLeft() || value.getRight() <= name.getLeft());
            // The name and value must both fit inside the unit's own width.
            assertTrue(Math.max(name.getRight(), value.getRight()) <= unit.getWidth());
        }
        View unit = y.findViewById(R.id.svwUnit1);
        assertEquals("0", text(unit, R.id.tvwValue));
        player.sendFrame(A);
        // Forty-five taps go past 30, so the next frame has a drop to follow.
        click(y, R.id.btnInc, 45); // every unit is selected
        player.sendFrame(GEAR_30);
        assertEquals("30", text(unit, R.id.tvwValue));
        // After the drop, a single Minus goes from the capped 30 down to 29, so the shown value is
        // the capped one.
        click(y, R.id.btnDec);
        assertEquals("29", text(unit, R.id.tvwValue));
        for (Class<?> screen : new Class<?>[]{K16MainActivity.class, K16CMainActivity.class, K16YMainActivity.class}) {
            // The orientation is read from the manifest entries, so it is checked without rotating
            // anything.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    y.getPackageManager().getActivityInfo(new ComponentName(y, screen), 0).screenOrientation);
        }
    }

    @Test
    public void job2_sessionSendsPulseAndPauseFramesStopsAndEndsWhenTimeIsUp() throws Exception {
        K16YMainActivity y = open(R.id.btnK16Y, K16YMainActivity.class);
        player.sendFrame(A);
        click(y, R.id.btnMenu);
        K16CModeActivity modes = opened(y, K16CModeActivity.class);
        // The 00 64 and 00 96 near the end of the frames below are these 100 and 150.
        click(modes, R.id.btnMode3); // 100 Hz / 150 µs, 1 s on / 1 s off
        click(modes, R.id.btnBack);
        returnTo(y, modes);
        String pulse = "00 F2 02 12 ED 01 0F 3F 01 01 01 01 01 01 01 01 01 01 00 64 00 96 AE 90";
        String pause = "00 F2 02 12 ED 01 00 00 01 01 01 01 01 01 01 01 01 01 00 64 00 96 EC E2";
        click(y, R.id.btnActive); // every unit is selected and at 0: each starts at 1
        // The pulse frame must be written as soon as Start is tapped, before any timer has run.
        assertTrue(player.written().contains(pulse));
        run(2500);
        List<String> frames = player.written();
        // With 1-s phases, about two or three phase changes fall in 2.5 s; the bounds leave room
        // for timer drift on the host.
        assertTrue(frames.toString(), frames.size() >= 3 && frames.size() <= 6);
        assertTrue(frames.contains(pulse) && frames.contains(pause));
        assertTrue(frames.stream().allMatch(f -> f.equals(pulse) || f.equals(pause)));
        // The 20-minute preset has counted down a few seconds, so the clock shows 19:5x.
        assertTrue(text(y, R.id.tvwClock).startsWith("19:5"));
        assertEquals(View.VISIBLE, y.findViewById(R.id.cvwCountdown).getVisibility());

        // A second tap pauses the session: a pause frame goes out at once and only pause frames
        // follow.
        click(y, R.id.btnActive);
        assertTrue(player.written().contains(pause));
        run(1200);
        frames = player.written();
        assertTrue(frames.size() >= 2 && frames.stream().allMatch(pause::equals));

        click(y, R.id.btnActive);
        // After resuming, the counters are pushed past the preset so that the next real second
        // ends the session.
        fastForward(20 * 60); // the session's 20 minutes have passed
        run(2000);
        assertFalse(config().isActive());
        assertFalse(y.findViewById(R.id.btnActive).isSelected());
        assertTrue(player.written().contains(pause));
        assertEquals(20 * 60, config().getInvertedTime()); // the preset's time is back for the next session
    }

    @Test
    public void job3_turntableSelectsUnitsForPlusMinusAndSwitchesChannels() throws InterruptedException {
        K16MainActivity main = open(R.id.btnK16, K16MainActivity.class);
        player.sendFrame(A);
        // btnAll toggles, and the session starts with every unit selected, so this first tap
        // clears all selections.
        click(main, R.id.btnAll); // every unit was selected: now none
        click(main, R.id.btnBicepsSv); // units 0 and 1
        click(main, R.id.btnBreastSv);
        click(main, R.id.btnInc, 10);
        // Tapping the same unit buttons again deselects them, so the following taps change unit 7
        // only.
        click(main, R.id.btnBicepsSv);
        click(main, R.id.btnBreastSv);
        click(main, R.id.btnHipSv); // unit 7
        click(main, R.id.btnInc, 26);
        // Twenty-six taps and one back give 25, which START carries as 19.
        click(main, R.id.btnDec);
        assertEquals("25", text(main, R.id.tvwHipSv));
        click(main, R.id.btnActive);
        assertTrue(player.written().contains(START));
        click(main, R.id.btnBreast); // channel 1 off
        assertTrue(player.written().contains(CH1_OFF));
        // During training a change goes out at once: compared with CH1_OFF, byte 15 goes from 19
        // to 1A and the checksum from 42 to 41.
        click(main, R.id.btnInc); // unit 7 to 26, sent at once
        assertTrue(player.written().contains("00 F2 02 12 ED 01 02 01 0A 0A 00 00 00 00 00 1A 00 00 00 55 01 5E AE 41"));
        click(main, R.id.btnDec);
        click(main, R.id.btnActive);
        assertTrue(player.written().contains(STOP));

        // Holding the button makes it repeat, so after 800 ms unit 7 is above the 25 it had.
        hold(main, R.id.btnInc, 800);
        assertTrue(config().getStrength(7) > 25);
        // Reset zeroes only the selected unit 7; unit 0 keeps its 10.
        click(main, R.id.btnReset);
        assertEquals(0, config().getStrength(7));
        assertEquals(10, config().getStrength(0));
        click(main, R.id.btnAll);
        assertTrue(main.findViewById(R.id.btnBicepsSv).isSelected() && main.findViewById(R.id.btnHipSv).isSelected());
    }

    @Test
    public void job3_unitViewsOfK16CSendEachChangeAtOnceWhileTraining() {
        K16CMainActivity c = open(R.id.btnK16C, K16CMainActivity.class);
        player.sendFrame(A);
        View unit0 = c.findViewById(R.id.svwUnit1);
        click(c, R.id.btnAll); // none selected
        // Tapping a unit's value selects that unit only; svwUnit1 is unit 0, whose value is the
        // first one in the frame.
        click(unit0, R.id.tvwValue, 1);
        click(c, R.id.btnInc, 10);
        click(c, R.id.btnActive);
        // With one unit at 10 (0A) and channel 0 on, byte 7 is 01 and the checksum is 53.
        assertTrue(player.written().contains("00 F2 02 12 ED 01 00 01 0A 00 00 00 00 00 00 00 00 00 00 55 01 5E AE 53"));
        click(c, R.id.btnInc);
        assertTrue(player.written().contains("00 F2 02 12 ED 01 00 01 0B 00 00 00 00 00 00 00 00 00 00 55 01 5E AE 52"));
        // Turning channel 0 off clears byte 7, so the checksum goes from 52 to 53.
        click(unit0, R.id.imgUnitName, 1); // channel 0 off
        assertTrue(player.written().contains("00 F2 02 12 ED 01 00 00 0B 00 00 00 00 00 00 00 00 00 00 55 01 5E AE 53"));
        // Reset zeroes the selected unit and sends the change while training.
        click(c, R.id.btnReset);
        assertTrue(player.written().contains("00 F2 02 12 ED 01 00 00 00 00 00 00 00 00 00 00 00 00 00 55 01 5E AE 58"));
    }

    @Test
    public void job4_modeScreenAndParameterDialogOfK16() {
        K16MainActivity main = open(R.id.btnK16, K16MainActivity.class);
        player.sendFrame(A);
        click(main, R.id.btnInc, 2);
        // The main screen started the mode screen when it was created, so that intent is already
        // waiting.
        K16ModeActivity modes = opened(main, K16ModeActivity.class); // the main screen opens it first
        assertTrue(modes.findViewById(R.id.btnMode1).isSelected());
        click(modes, R.id.btnMode4);
        returnTo(main, modes);
        assertEquals(main.getString(R.string.k16_mode_4), text(main, R.id.tvwMode));
        assertEquals(0, config().getStrength(0)); // a new mode resets the selected units

        click(main, R.id.btnMenu);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each tap of a parameter's Plus or Minus changes it by one step, as the comments give the
        // values.
        click(dialog.findViewById(R.id.mvwFrequency), R.id.btnInc, 1); // 85 -> 90 Hz
        click(dialog.findViewById(R.id.mvwPulseWidth), R.id.btnInc, 1); // 350 -> 400 µs
        click(dialog.findViewById(R.id.mvwTrainTime), R.id.btnDec, 1); // 20 -> 19 min
        // Here the root passed in is the button itself, which the id check in click allows for.
        click(dialog.findViewById(R.id.btnOK), R.id.btnOK, 1);
        assertFalse(dialog.isShowing());
        click(main, R.id.btnActive); // the selected units, reset to 0, start at 1
        // The 00 5A and 01 90 in this frame are the 90 Hz and 400 µs set in the dialog.
        assertTrue(player.written().contains("00 F2 02 12 ED 01 0F 3F 01 01 01 01 01 01 01 01 01 01 00 5A 01 90 AE A9"));
        // The train time of 19 minutes set in the dialog becomes the clock's start value.
        assertEquals("19:00", text(main, R.id.tvwClock));
    }

    @Test
    public void job4_modeScreenOfK16CListsAndEditsEveryMode() {
        K16CMainActivity c = open(R.id.btnK16C, K16CMainActivity.class);
        player.sendFrame(A);
        click(c, R.id.btnMenu);
        K16CModeActivity modes = opened(c, K16CModeActivity.class);
        assertEquals(c.getString(R.string.k16_mode_4), text(modes, R.id.btnMode4));
        // The mode list offers no fifth mode, so its button is hidden.
        assertEquals(View.GONE, modes.findViewById(R.id.btnMode5).getVisibility());
        assertFalse(modes.findViewById(R.id.mvwFrequency).isEnabled()); // mode 1: only the times

        click(modes, R.id.btnMode4);
        View frequency = modes.findViewById(R.id.mvwFrequency);
        click(frequency, R.id.btnInc, 1); // 85 -> 90 Hz
        click(modes.findViewById(R.id.mvwPulseWidth), R.id.btnInc, 1); // 350 -> 400 µs
        click(modes.findViewById(R.id.mvwPulseTime), R.id.btnInc, 1); // 4 -> 5 s
        click(modes.findViewById(R.id.mvwPauseTime), R.id.btnDec, 1); // 4 -> 3 s
        click(modes.findViewById(R.id.mvwTrainTime), R.id.btnInc, 1); // 20 -> 21 min
        // Switching modes stores the edits of the mode being left, which the return to mode 4
        // shows below.
        click(modes, R.id.btnMode1); // the edits go into mode 4 before mode 1 is shown
        assertEquals("85Hz", text(frequency, R.id.tvwValue));
        click(modes, R.id.btnMode4);
        assertEquals("90Hz", text(frequency, R.id.tvwValue));
        click(modes, R.id.btnBack);
        // The extra tells the main screen that a mode changed, and returnTo delivers it.
        assertTrue(shadowOf(modes).getResultIntent().getBooleanExtra("modeChange", false));
        returnTo(c, modes);
        // The pulse and pause times are stored in the config's current mode, not only on the mode
        // screen.
        assertEquals(5, config().getMode().getPulseTime());
        assertEquals(3, config().getMode().getPauseTime());
        assertEquals("21:00", text(c, R.id.tvwClock));
        click(c, R.id.btnActive);
        // This frame carries the same 90 Hz and 400 µs as in the K16 test, so both screens edit
        // the same mode 4.
        assertTrue(player.written().contains("00 F2 02 12 ED 01 0F 3F 01 01 01 01 01 01 01 01 01 01 00 5A 01 90 AE A9"));
    }

    @Test
    public void job5_leavingRefusedInSessionBleButtonScansAndTakesTheLinkBack() {
        K16CMainActivity c = open(R.id.btnK16C, K16CMainActivity.class);
        player.sendFrame(A);
        click(c, R.id.btnActive);
        // Leaving while a session runs is refused with a toast, and the screen stays open.
        click(c, R.id.btnReturn);
        assertEquals(c.getString(R.string.toast_stop_training), ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());

        click(c, R.id.imgBle);
        assertFalse(config().isActive()); // stopped before the scan screen opens
        EntryScanActivity scan = opened(c, EntryScanActivity.class);
        // The scan screen is told through the entry extra which product screen sent it.
        assertEquals(1, scan.getIntent().getIntExtra("entry", 0));
        player.sendFrame(OFF);
        // While the scan screen is open, an off status does not mark the device disconnected.
        assertTrue(config().isConnected()); // the scan screen holds the link
        click(scan, R.id.btnBack);
        returnTo(c, scan);
        player.sendFrame(OFF);
        // Back on the main screen, the same frame disconnects the device again.
        assertFalse(config().isConnected());

        // With no session running, Return closes the screen, stops the service and drops the link.
        click(c, R.id.btnReturn);
        assertTrue(c.isFinishing());
        assertFalse(service.isActive());
        assertFalse(BleConnector.getInstance().isConnected());
    }

    @Test
    public void job6_captureSavedOnCloseIsRestoredOnOpen() {
        K16MainActivity main = open(R.id.btnK16, K16MainActivity.class);
        player.sendFrame(A);
        K16ModeActivity modes = opened(main, K16ModeActivity.class);
        click(modes, R.id.btnMode4);
        returnTo(main, modes);
        click(main, R.id.btnInc, 3); // every unit is selected
        // The list holds the chooser, the main screen and the mode screen, so index size − 2 is
        // the main screen, whose closing saves the state.
        screens.remove(screens.size() - 2).pause().stop().destroy(); // the main screen closes

        startAsScanScreen(); // the next connect starts the service afresh with mode 1
        assertEquals(0, config().getStrength(0));
        K16YMainActivity y = open(R.id.btnK16Y, K16YMainActivity.class);
        // Opening K16Y restores the mode index (3, mode 4) and the unit values saved when K16
        // closed.
        assertEquals(3, DeviceModes.getCurrentIndex());
        assertSame(DeviceModes.getModeAt(3), config().getMode());
        assertEquals(3, config().getStrength(0));
        assertEquals("3", text(y.findViewById(R.id.svwUnit10), R.id.tvwValue)); // unit 8
    }

    @Test
    public void job7_limitedBuildTakesQuotaFromStatusAndSendsLimitFrames() throws Exception {
        // The limit flag is set directly, so the limit path runs whatever the build's resource
        // says.
        config().setLimitEnabled(true); // as the scan screen does when R.bool.limited is true
        K16MainActivity main = open(R.id.btnK16, K16MainActivity.class);
        // With no minutes left today, Start refuses to begin a session.
        player.sendFrame(status(1, "00 64 00", date(0, 0))); // total 100 min, 0 left today
        click(main, R.id.btnActive);
        assertFalse(config().isActive());

        // An off frame drops the quota held, so the next frame's 100 total and 30 today (1E) are
        // taken.
        player.sendFrame(status(0, "00 64 1E", date(0, 0))); // the quota is taken again after power-off
        player.sendFrame(A);
        click(main, R.id.btnActive);
        assertTrue(config().isActive());
        fastForward(179);
        run(2000); // the 180th second takes 3 minutes off
        // Three minutes come off both figures: 0x64 (100) becomes 0x61 (97) and 0x1E (30) becomes
        // 0x1B (27).
        assertTrue(player.written().contains(limit("00 61 1B")));
        fastForward(20 * 60);
        run(2000); // time over: the 20 minutes since the last limit frame are taken off
        assertFalse(config().isActive());
        // Twenty more minutes come off: 97 becomes 77 (0x4D) and 27 becomes 7 (07).
        assertTrue(player.written().contains(limit("00 4D 07")));
    }

    @Test
    public void quotaFollowsTheStatusDate() {
        config().setLimitEnabled(true);
        // The 600 and 60 ceilings are the ones startAsScanScreen passes to setLimitTime.
        String[][] cases = {
                {"00 64 1E", date(0, 0), "100/30"}, // same day
                {"00 14 1E", date(0, 0), "20/20"}, // today never above the total
                {"00 64 1E", date(0, 1), "100/60"}, // same month, another day
                {"00 64 1E", date(1, 0), "600/60"}, // another month
                {"02 BC 46", date(0, 0), "600/60"}, // 700 / 70 are too many
        };
        for (String[] c : cases) {
            player.sendFrame(A);
            player.sendFrame(status(0, c[0], c[1])); // going off drops the quota held; the frame gives a new one
            // getLimitSurplus(1) is the total and getLimitSurplus(2) is today's figure; the frame
            // and date are named in the message when a case fails.
            assertEquals(c[0] + " " + c[1], c[2], config().getLimitSurplus(1) + "/" + config().getLimitSurplus(2));
        }
    }

    @Test
    public void otherProtocolIsIgnoredAndSplitChecksumIsMirrored() {
        K16MainActivity main = open(R.id.btnK16, K16MainActivity.class);
        // Byte 2 = 04 (checksum 51) is not a protocol the config accepts, so the device stays
        // disconnected.
        player.sendFrame("00 FB 04 0F F0 01 01 D0 01 02 03 00 64 1E 1A 0C 12 1A 0C 12 51");
        assertFalse(config().isConnected());
        // The XOR checksum 57 arrives as its two nibbles, 05 and 07.
        player.sendFrame("00 FB 02 0F F0 01 01 D0 01 02 03 00 64 1E 1A 0C 12 1A 0C 12 05 07");
        click(main, R.id.btnActive);
        // The app answers in the same form: its checksum 68 goes out as 06 08.
        assertTrue(player.written().contains("00 F2 02 12 ED 01 0F 3F 01 01 01 01 01 01 01 01 01 01 00 55 01 5E AE 06 08"));
    }

    @Test
    public void screensWithoutTheServiceConfigOpenLogin() throws ReflectiveOperationException {
        service.stop();
        Field config = FitnessService.class.getDeclaredField("config");
        config.setAccessible(true);
        // Without a config, each screen must finish at once and send the user to login.
        config.set(service, null); // as when Android restores a screen in a new process, where no scan started the service
        for (Class<? extends Activity> screen : List.of(K16MainActivity.class, K16CMainActivity.class, K16YMainActivity.class)) {
            // Passing a null intent builds each screen with no extras, as a restore from scratch
            // would.
            Activity opened = start(screen, null);
            assertTrue(opened.isFinishing());
            assertEquals(LoginActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** What EntryScanActivity.launchK16Entry does for a device reporting protocol 2. */
    private void startAsScanScreen() {
        // The order matters: modes are loaded first, then the service is started, then its config
        // is filled. setLimitTime(600, 60) sets the ceilings used for a new month.
        Application app = RuntimeEnvironment.getApplication();
        DeviceModes.init(app);
        service.start();
        config().setMode(DeviceModes.getCurrentMode());
        config().setLimitEnabled(app.getResources().getBoolean(R.bool.limited));
        config().setProtocol(2);
        config().setLimitTime(10 * 60, 60);
    }

    private DeviceConfig config() {
        // All device state that the tests set or check goes through this config of the shared
        // service.
        return service.getK13Config();
    }

    /** Opens a product screen from the K16 chooser, as the user does. */
    private <T extends Activity> T open(int button, Class<T> screen) {
        K16EntryActivity entry = start(K16EntryActivity.class, null);
        click(entry, button);
        // The chooser finishes itself when it opens a product screen, so it does not stay
        // underneath.
        assertTrue(entry.isFinishing());
        return opened(entry, screen);
    }

    /** Builds the screen that {@code from} has just started. */
    private <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // This fails early if the last screen opened another activity than the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs the screen to resumed, and keeping the controller lets tearDown destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Hands the result of a closed screen to the screen that started it. */
    private static void returnTo(Activity from, Activity closed) {
        assertTrue(closed.isFinishing());
        // receiveResult hands the closed screen's result code and intent to the opener's
        // onActivityResult; idle then runs what that queued.
        shadowOf(from).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        DevicePlayer.idle();
    }

    private static void click(Activity screen, int id, int... times) {
        // With no count given, the view is tapped once.
        click(screen.getWindow().getDecorView(), id, times.length == 0 ? 1 : times[0]);
    }

    private static void click(View root, int id, int times) {
        // The root itself is clicked when it carries the id, as with a dialog button passed in
        // directly.
        View view = root.getId() == id ? root : root.findViewById(id);
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
        // Idling once after all taps runs the main looper's queued work, such as frames to write.
        DevicePlayer.idle();
    }

    /** Holds a repeat button down, as a finger does. */
    private static void hold(Activity screen, int id, long millis) throws InterruptedException {
        View button = screen.findViewById(id);
        // Marking the button pressed before the long click lets its repeat keep going until the
        // release.
        button.setPressed(true);
        button.performLongClick();
        Thread.sleep(millis);
        button.setPressed(false);
        // The extra 100 ms let a repeat already due finish before the looper is idled.
        Thread.sleep(100);
        DevicePlayer.idle();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets real time pass while the device keeps reporting, a status frame every 500 ms. */
    private void run(long millis) throws InterruptedException {
        // A status frame every 500 ms stays well inside the 5-s silence that ends the connection
        // in job1.
        for (long t = 0; t < millis; t += 500) {
            Thread.sleep(500);
            player.sendFrame(A);
        }
    }

    /** Moves the running session's clock on: the service counts real seconds, and a session lasts minutes. */
    private void fastForward(int seconds) throws ReflectiveOperationException {
        // Both private counters get the same seconds so that they stay in step: fastForward(179)
        // puts each at 179, and the next real second makes 180.
        for (String name : new String[]{"elapsedTime", "limitTicks"}) {
            Field field = DeviceConfig.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(config(), field.getInt(config()) + seconds);
        }
    }

    /** The phone's date as status bytes yy mm dd, moved on by months and days. */
    private static String date(int months, int days) {
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        // The year is given as yy, e.g. 2000 + 0x1A. With months = 1, December (12) becomes 01 and
        // the year is kept; with days = 1, day%28+1 never equals the current day (28 → 1, 31 → 4).
        return String.format("%02X %02X %02X", now.get(Calendar.YEAR) - 2000,
                months == 0 ? month : month % 12 + 1, days == 0 ? day : day % 28 + 1);
    }

    /** A status frame of protocol 2 with the quota total (2 bytes) + today and its date. */
    private static String status(int on, String quota, String date) {
        // The quota and date take the place of bytes 11 to 16 in A, and on fills byte 6, so it
        // must be a single digit, 0 or 1.
        return withChecksum("00 FB 02 0F F0 01 0" + on + " D0 01 02 03 " + quota + " " + date + " 1A 0C 12");
    }

    /** A limit frame with the quota total + today and the phone's date twice (§3.3). */
    private static String limit(String quota) {
        // Six header bytes, three quota bytes and two dates make 15 bytes before the checksum.
        return withChecksum("00 F2 02 0A F5 03 " + quota + " " + date(0, 0) + " " + date(0, 0));
    }

    private static String withChecksum(String frame) {
        byte[] bytes = DevicePlayer.hex(frame);
        int cs = 0;
        // The first two bytes stay out of the XOR; for A, the bytes from 02 onward fold to 57, the
        // value it ends with.
        for (int i = 2; i < bytes.length; i++) {
            cs ^= bytes[i] & 0xff;
        }
        return frame + String.format(" %02X", cs);
    }
}
