/*
 * Drives the K23C main screen under Robolectric against a simulated device. setUp sets the static
 * useK23Classic flag and initialises the K23C service and mode manager. It then starts the
 * service, builds the main activity and links the player last. tearDown undoes these steps in
 * reverse order and restores both static flags, so later tests see the original build settings.
 * The pick helper answers the mode picker the main screen opens, and each click helper lets
 * pending work run so asserts see the result.
 */
package com.talronex.k23c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.config.PreferenceStore;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.common.ui.activity.LoginActivity;
import com.talronex.emsmaster.AppTestRunner;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.emsmaster.R;
import com.talronex.k23c.config.K23ModeManager;
import com.talronex.k23c.fitness.service.DeviceConfig;
import com.talronex.k23c.fitness.service.FitnessService;
import com.talronex.k23c.ui.activity.K23CMainActivity;
import com.talronex.k23c.ui.activity.K23CModeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * Jobs of the K23C screens (issue 10) in the build that chooses them: useK23Classic set and the K23C service
 * initialised as MeridaApplication.onCreate does, the service started as the scan screen starts it, the device played
 * with the frames of PROTOCOL.md §7.
 */
@RunWith(AppTestRunner.class)
public class K23CScreensTest {
    /**
     * Status frame used by most tests. LOCKABLE and LOCKED differ from it only in one byte and in
     * the last byte.
     */
    private static final String A = "00 FC 05 12 ED 01 01 D6 01 02 03 01 11 22 33 44 55 66 00 00 00 00 00 5A";
    private static final String LOCKABLE = "00 FC 05 12 ED 01 01 D6 01 02 03 03 11 22 33 44 55 66 00 00 00 00 00 58";
    private static final String LOCKED = "00 FC 05 12 ED 01 01 D6 01 02 03 02 11 22 33 44 55 66 00 00 00 00 00 59";
    // Mode 1, first stage 7 Hz, units at 350 µs.
    private static final String IDLE = "00 F3 05 10 EF 01 00 00 00 00 00 00 00 00 07 08 08 08 08 08 EC 18";
    /**
     * Matches IDLE except in the next-to-last byte. RUN_AT_1 further differs in the bytes that
     * change once units are raised to 1.
     */
    private static final String RUN_AT_0 = "00 F3 05 10 EF 01 00 00 00 00 00 00 00 00 07 08 08 08 08 08 AE 5A";
    private static final String RUN_AT_1 = "00 F3 05 10 EF 01 00 1F 01 01 01 01 01 00 07 08 08 08 08 08 AE 44";

    /**
     * Holds the static flag's value from before the test so tearDown can put it back.
     */
    private boolean classic;
    private DevicePlayer player;
    private ActivityController<K23CMainActivity> controller;
    private K23CMainActivity main;

    @Before
    public void setUp() {
        classic = MeridaApplication.useK23Classic;
        MeridaApplication.useK23Classic = true;
        FitnessService.getInstance().init(RuntimeEnvironment.getApplication());
        // As the scan screen opens the K23C screen (PROTOCOL.md §2).
        K23ModeManager.init(RuntimeEnvironment.getApplication());
        FitnessService.getInstance().start();
        config().setProtocol(5);
        // setup() drives create, start and resume. The main screen then already has a pending
        // mode-picker request, which pick reads.
        controller = Robolectric.buildActivity(K23CMainActivity.class).setup();
        main = controller.get();
        // Linked last: the first screen of a run can take longer than the link's 10-s heartbeat.
        player = new DevicePlayer("EMS-K23C").connect();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        FitnessService.getInstance().stop();
        BleConnector.getInstance().setBleListener(null);
        player.disconnect();
        MeridaApplication.useK23Classic = classic;
        MeridaApplication.isTestBuild = false;
    }

    @Test
    public void statusFrameShowsDeviceLockAndSilenceDisconnects() throws InterruptedException {
        pick(R.id.btnMode1);
        // The hip unit shows 0 before any session has run.
        assertEquals("0", ((TextView) view(R.id.svwHip).findViewById(R.id.tvwStrength)).getText().toString());
        TextView start = view(R.id.btnActive);
        ImageView battery = view(R.id.imgBattery);
        // Start stays disabled until the first status frame arrives.
        assertFalse(start.isEnabled());
        player.sendFrame(A);
        assertTrue(start.isEnabled());
        assertEquals(View.VISIBLE, battery.getVisibility());
        // A single frame shows the third battery icon. After the third frame the block average
        // gives the second icon.
        assertEquals(R.drawable.app_ic_battery_black_3, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals("H01.02.03", new PreferenceStore(main).getHwVersion());
        assertEquals(View.GONE, view(R.id.imgLock).getVisibility());
        player.sendFrame(A);
        player.sendFrame(A);
        assertEquals(R.drawable.app_ic_battery_black_2, shadowOf(battery.getDrawable()).getCreatedFromResId());

        click(R.id.btnActive);
        assertTrue(config().isActive());
        // A locked status ends the active session, disables Start, shows the lock icon and hides
        // the device ID.
        player.sendFrame(LOCKED);
        assertFalse(config().isActive());
        assertFalse(start.isEnabled());
        assertEquals(View.VISIBLE, view(R.id.imgLock).getVisibility());
        assertEquals(View.GONE, view(R.id.tvwId).getVisibility());

        // Three quiet seconds keep the link. The loop then plays up to 40 more steps of 100 ms and
        // stops as soon as the service reports the device disconnected.
        player.play(3000, null);
        assertTrue(config().isConnected());
        for (int i = 0; i < 40 && config().isConnected(); i++) {
            player.play(100, null);
        }
        assertFalse(config().isConnected());
        // On disconnect the battery icon hides and Start stays disabled.
        assertEquals(View.GONE, battery.getVisibility());
        assertFalse(start.isEnabled());
    }

    @Test
    public void pickerOpensAtOnceAndPickSwitchesTheSession() {
        ShadowActivity.IntentForResult request = pick(R.id.btnMode1);
        assertEquals(K23CModeActivity.class.getName(), request.intent.getComponent().getClassName());
        // The picker opens as soon as the main screen is set up, with request code 1001.
        assertEquals(1001, request.requestCode);
        player.sendFrame(A);
        click(R.id.btnActive);
        assertTrue(config().isActive());

        // Back reopens the picker, so the next pick answers that request.
        click(R.id.btnBack);
        pick(R.id.btnMode4);
        // The fourth button gives index 3, as the index is zero-based.
        assertEquals(3, K23ModeManager.getCurrentIndex());
        // Picking another mode ends the running session.
        assertFalse(config().isActive());
        assertEquals(100, config().getModeCode());
        assertEquals(main.getString(R.string.k23c_mode_4), text(R.id.tvwMode));
    }

    @Test
    public void startRunsTheSessionAndStopSendsStopFrames() throws Exception {
        pick(R.id.btnMode1);
        player.sendFrame(A);
        // Collects the frames written so far. The test's own frame list likewise expects each call
        // to return only frames written since the previous one, so the next call returns only what
        // Start writes.
        player.written();
        click(R.id.btnActive);
        assertTrue(player.written().contains(RUN_AT_0));
        for (int i = 0; i < 5; i++) {
            // Start raises each of the five units to strength 1.
            assertEquals(1, config().getStrength(i));
        }
        assertEquals("20:00", text(R.id.tvwClock));
        // Plays two seconds with status frame A as the device's traffic.
        List<String> frames = player.play(2000, A);
        assertTrue(frames.size() >= 4);
        // By then the service repeats RUN_AT_1, which carries the units at 1, and the clock has
        // counted down from 20:00 to 19:5x.
        assertEquals(Collections.nCopies(3, RUN_AT_1), frames.subList(frames.size() - 3, frames.size()));
        assertTrue(text(R.id.tvwClock).startsWith("19:5"));
        assertEquals(View.VISIBLE, view(R.id.cvwCountdown).getVisibility());
        assertTrue(text(R.id.tvwCountdown).matches("\\d\\d"));

        click(R.id.btnActive);
        assertFalse(config().isActive());
        frames = player.written();
        // Stop writes IDLE at once.
        assertEquals(IDLE, frames.get(frames.size() - 1));
        // Loops until 11 IDLE frames are seen, for up to 50 steps of 100 ms. Every fifth step
        // sends A so the link stays up.
        for (int i = 0; i < 50 && Collections.frequency(frames, IDLE) < 11; i++) {
            frames.addAll(player.play(100, i % 5 == 0 ? A : null));
        }
        assertTrue(Collections.frequency(frames, IDLE) >= 11); // one at once, 10 more at 250 ms
        // Start stays disabled right after stopping and is enabled again after two idle seconds.
        assertFalse(view(R.id.btnActive).isEnabled());
        DevicePlayer.idleFor(2000);
        assertTrue(view(R.id.btnActive).isEnabled());

        // Started again the session resumes (units at 1 stay at 1); put its clock at the end of the 20 minutes.
        click(R.id.btnActive);
        assertEquals(1, config().getStrength(0));
        // Setting the private spanTime to 1200 (20 × 60 seconds) puts the session at its end. The
        // loop below then sees it finish within 30 steps.
        Field spanTime = DeviceConfig.class.getDeclaredField("spanTime");
        spanTime.setAccessible(true);
        spanTime.setInt(config(), 20 * 60);
        frames.clear();
        for (int i = 0; i < 30 && config().isActive(); i++) {
            frames.addAll(player.play(100, i % 5 == 0 ? A : null));
        }
        assertFalse(config().isActive());
        // At the end the clock reads 00:00 and the button shows the start label again.
        assertEquals("00:00", text(R.id.tvwClock));
        assertEquals(main.getString(R.string.k23c_start), text(R.id.btnActive));
        frames.addAll(player.play(300, null));
        assertTrue(frames.contains(IDLE));
    }

    @Test
    public void strengthButtonsResetAndUnitSwitch() {
        pick(R.id.btnMode1);
        player.sendFrame(A);
        View abdomen = view(R.id.svwAbdomen);
        View all = view(R.id.svwAll);
        click(abdomen, R.id.btnInc);
        // Before Start, taps on a unit leave every strength at 0.
        assertStrengths(0, 0, 0, 0, 0); // no raise before Start
        click(R.id.btnActive);
        click(abdomen, R.id.btnInc);
        click(abdomen, R.id.btnInc);
        click(abdomen, R.id.btnDec);
        // From 1 after Start, two raises and one lowering leave the abdomen (unit 0) at 2 and the
        // other units at 1.
        assertStrengths(2, 1, 1, 1, 1);
        click(all, R.id.btnInc);
        // The all-units control moves every unit by one: 2→3 and 1→2, then back.
        assertStrengths(3, 2, 2, 2, 2);
        click(all, R.id.btnDec);
        assertStrengths(2, 1, 1, 1, 1);

        View thigh = view(R.id.svwFrontThing);
        player.written();
        // Tapping the thigh unit's name switches unit 1 off and hides its image. The frame written
        // then differs from RUN_AT_1 in its unit bytes and checksum. A second tap switches the
        // unit back on.
        click(thigh, R.id.tvwUnitName);
        assertFalse(config().getSwitch(1));
        assertEquals(View.GONE, view(R.id.imgFrontThing).getVisibility());
        assertTrue(player.written().contains("00 F3 05 10 EF 01 00 1D 02 01 01 01 01 00 07 08 08 08 08 08 AE 45"));
        click(thigh, R.id.tvwUnitName);
        assertTrue(config().getSwitch(1));
        assertEquals(View.VISIBLE, view(R.id.imgFrontThing).getVisibility());

        click(R.id.btnReset);
        // Reset puts every unit back to 0.
        assertStrengths(0, 0, 0, 0, 0);
    }

    @Test
    public void trainTimeAndModeParamsEdit() {
        pick(R.id.btnMode1);
        click(R.id.btnTimeInc);
        // Each time tap moves the clock by one minute: 20:00 → 21:00, then two taps down give
        // 19:00, which is 1140 seconds.
        assertEquals("21:00", text(R.id.tvwClock));
        click(R.id.btnTimeDec);
        click(R.id.btnTimeDec);
        assertEquals("19:00", text(R.id.tvwClock));
        assertEquals(19 * 60, config().getInvertedTime());

        // Mode 4: fixed training time, one stage (1 s pulse, 1 s pause) that the dialog edits while it runs.
        click(R.id.btnBack);
        pick(R.id.btnMode4);
        // Mode 4 hides both time buttons. INVISIBLE keeps their space in the layout.
        assertEquals(View.INVISIBLE, view(R.id.btnTimeInc).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btnTimeDec).getVisibility());
        player.sendFrame(A);
        click(R.id.btnActive);
        click(R.id.btnModeSetup);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View pulse = dialog.findViewById(R.id.mvwPulseTime);
        View pause = dialog.findViewById(R.id.mvwPauseTime);
        assertEquals(10, ((ProgressBar) pulse.findViewById(R.id.pbrValue)).getProgress()); // 1 s at its minimum, in tenths
        click(pulse, R.id.btnInc);
        click(pulse, R.id.btnInc);
        click(pause, R.id.btnInc);
        dialog.findViewById(R.id.btnOK).performClick();
        // Each tap adds one second. The pulse goes from 1 s to 3 s and the pause from 1 s to 2 s,
        // and OK stores them as cycles 3 and rest time 2.
        assertEquals(3, config().getMode().getCycles());
        assertEquals(2, config().getMode().getRestTime());
    }

    @Test
    public void screenRestoredBeforeTheServiceStartedGoesToLogin() throws Exception {
        // As after a process restore: the screen comes back while the service was never started (no config).
        controller.pause().stop().destroy();
        DeviceConfig config = config();
        Field deviceConfig = FitnessService.class.getDeclaredField("deviceConfig");
        deviceConfig.setAccessible(true);
        // Nulling the field leaves the service with no config. The finally block puts the saved
        // config back so tearDown and later tests still find one.
        deviceConfig.set(FitnessService.getInstance(), null);
        try {
            controller = Robolectric.buildActivity(K23CMainActivity.class).setup();
        } finally {
            deviceConfig.set(FitnessService.getInstance(), config);
        }
        // With no config the screen finishes itself and opens the login screen.
        assertTrue(controller.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testAccountLocksAndUnlocksThroughDeviceId() throws InterruptedException {
        // tearDown sets this static flag back to false.
        MeridaApplication.isTestBuild = true;
        pick(R.id.btnMode1);
        player.sendFrame(LOCKABLE);
        // A lockable status in a test build shows the device ID from the frame's six ID bytes,
        // with no lock icon.
        TextView id = view(R.id.tvwId);
        assertEquals(View.VISIBLE, id.getVisibility());
        assertEquals("112233445566", id.getText().toString());
        assertEquals(View.GONE, view(R.id.imgLock).getVisibility());

        // The 5-character key sends nothing.
        assertEquals(List.of("00 F3 05 08 F7 03 01 AA AA AA AA AA AA F8", "00 F3 05 08 F7 03 02 12 34 56 78 9A BC D5"),
                player.lockThenUnlock(id, LOCKED, "12345", "123456789ABC"));
    }

    @Test
    public void titleTapsShowRuntimeAndBleButtonTakesTheLinkBack() {
        pick(R.id.btnMode1);
        // Nineteen taps leave the runtime line hidden; the twentieth shows it.
        for (int i = 0; i < 19; i++) {
            view(R.id.imgTitle).performClick();
        }
        assertEquals(View.GONE, view(R.id.tvwRuntime).getVisibility());
        view(R.id.imgTitle).performClick();
        assertEquals(View.VISIBLE, view(R.id.tvwRuntime).getVisibility());
        click(R.id.btnTimeInc);
        // The runtime text reflects the first stage of mode 1 (7 Hz).
        assertTrue(text(R.id.tvwRuntime).startsWith("频率：7"));

        click(R.id.btnBle);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EntryScanActivity.class.getName(), request.intent.getComponent().getClassName());
        // The BLE button opens the scan screen for a result, with entry 4.
        assertEquals(4, request.intent.getIntExtra("entry", 0));
        ActivityController<EntryScanActivity> scan = Robolectric.buildActivity(EntryScanActivity.class, request.intent).setup();
        player.sendFrame(A);
        assertFalse(config().isConnected()); // the scan screen holds the link
        scan.get().findViewById(R.id.btnBack).performClick();
        // The scan screen's result is handed to the main screen, which takes the link back. The
        // next status frame then marks the device connected and enables Start.
        shadowOf(main).receiveResult(request.intent, shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
        scan.pause().stop().destroy();
        player.sendFrame(A);
        assertTrue(config().isConnected());
        assertTrue(view(R.id.btnActive).isEnabled());
    }

    /**
     * Reads the config through the singleton on each call, so reflective swaps of the service's
     * field take effect.
     */
    private static DeviceConfig config() {
        return FitnessService.getInstance().getK23Config();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Each click helper lets pending work run after the click, so asserts see its effects and any
     * frames it wrote.
     */
    private void click(int id) {
        view(id).performClick();
        DevicePlayer.idle();
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        DevicePlayer.idle();
    }

    /**
     * Checks units 0 to 4 in order, naming the unit in the failure message.
     */
    private void assertStrengths(int... strengths) {
        for (int i = 0; i < strengths.length; i++) {
            assertEquals("unit " + i, strengths[i], config().getStrength(i));
        }
    }

    /** Answers the mode screen the main screen opened by a tap on one of its mode buttons. */
    private ShadowActivity.IntentForResult pick(int buttonId) {
        // Takes the picker request the main screen already made, runs the picker and taps the
        // button. It then feeds the picker's result back to the main screen and destroys the
        // picker.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<K23CModeActivity> picker = Robolectric.buildActivity(K23CModeActivity.class, request.intent).setup();
        picker.get().findViewById(buttonId).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();
        DevicePlayer.idle();
        return request;
    }
}
