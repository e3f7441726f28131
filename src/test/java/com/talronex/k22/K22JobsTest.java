/*
 * Exercises the K22 main, mode and parameter screens against a simulated device, checking both the
 * views and the frames the app writes. setUp loads the modes, starts the singleton service with
 * protocol 4, builds the main screen and then links a DevicePlayer. Tests feed the status frames
 * below, click through the helpers, and collect written frames with play or written. The main
 * screen requests the mode screen by itself, so openModes takes that pending request and
 * closeModes hands the mode screen's result back. tearDown destroys the screen, drops the link and
 * clears the test-build flag that some tests set.
 */
package com.talronex.k22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.config.PreferenceStore;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.common.ui.activity.LoginActivity;
import com.talronex.emsmaster.AppTestRunner;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.emsmaster.R;
import com.talronex.k22.config.DeviceModeConfig;
import com.talronex.k22.config.DeviceModeManager;
import com.talronex.k22.fitness.service.DeviceConfig;
import com.talronex.k22.fitness.service.FitnessService;
import com.talronex.k22.ui.activity.K22MainActivity;
import com.talronex.k22.ui.activity.K22ModeActivity;
import com.talronex.k22.ui.activity.K22ParamActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Jobs of the K22 screens (issue 8), the device played with the frames of PROTOCOL.md §5. */
@RunWith(AppTestRunner.class)
public class K22JobsTest {
    private static final String A = "00 FC 04 12 ED 01 01 DC 18 05 03 01 11 22 33 44 55 66 00 00 00 00 00 4F";
    private static final String B = "00 FC 04 12 ED 01 01 C8 18 05 03 02 11 22 33 44 55 66 00 00 00 00 00 58";
    /**
     * Sent while isTestBuild is set, this frame makes the main screen show the device id.
     */
    private static final String LOCKABLE = "00 FC 04 12 ED 01 01 DC 18 05 03 03 11 22 33 44 55 66 00 00 00 00 00 4D";
    /**
     * The tests treat it as a device key: sent at strength 97, it lifts every channel to 99.
     */
    private static final String PLUS2 = "00 FC 04 12 ED 01 01 DC 18 05 03 01 11 22 33 44 55 66 00 00 02 00 00 4D";
    /**
     * Sent at strength 100, it lowers every channel to 97.
     */
    private static final String MINUS3 = "00 FC 04 12 ED 01 01 DC 18 05 03 01 11 22 33 44 55 66 00 00 00 03 00 4C";
    /**
     * Each send flips the session, from active to stopped and back.
     */
    private static final String TOGGLE = "00 FC 04 12 ED 01 01 DC 18 05 03 01 11 22 33 44 55 66 00 00 00 F0 00 BF";
    // Mode D (80 Hz; unit 0 at 300 µs, units 3 and 4 at 350 µs) unless named otherwise.
    private static final String S1 = "00 F3 04 10 EF 01 00 19 01 00 00 01 01 00 50 07 01 01 08 08 AE 1B";
    /**
     * The strength-20 counterpart of S1, expected after 19 increments from 1.
     */
    private static final String S20 = "00 F3 04 10 EF 01 00 19 0A 00 00 14 14 00 50 07 01 01 08 08 AE 10";
    /**
     * The start test expects this frame at once on stop and then repeatedly.
     */
    private static final String STOP20 = "00 F3 04 10 EF 01 00 00 00 00 00 14 14 00 50 07 01 01 08 08 EC 41";
    /**
     * The frame the mode test expects at strength 1 after switching to mode A.
     */
    private static final String MODE_A_S1 = "00 F3 04 10 EF 01 00 06 00 01 01 00 00 00 78 01 0A 0A 01 01 AE 2B";
    /**
     * Expected from lockThenUnlock in this order; the last six bytes of UNLOCK are the key
     * 123456789ABC typed there.
     */
    private static final String LOCK = "00 F3 04 08 F7 03 01 AA AA AA AA AA AA F9";
    private static final String UNLOCK = "00 F3 04 08 F7 03 02 12 34 56 78 9A BC D4";

    private DevicePlayer player;
    private ActivityController<K22MainActivity> controller;
    private K22MainActivity main;
    /**
     * The last request to open the mode screen; closeModes replies to it with the mode screen's
     * result.
     */
    private ShadowActivity.IntentForResult modeRequest;

    @Before
    public void setUp() {
        // As the scan screen opens the K22 screen for a device reporting protocol 04 (PROTOCOL.md §2).
        DeviceModeManager.init(RuntimeEnvironment.getApplication());
        FitnessService.getInstance().start();
        config().setProtocol(4);
        // setup() takes the screen through create, start and resume, and its onCreate already
        // requests the mode screen that openModes later picks up.
        controller = Robolectric.buildActivity(K22MainActivity.class).setup();
        main = controller.get();
        // Linked after the (first time slow) build: 10 s without status would drop the link.
        player = new DevicePlayer("EMS-K22").connect();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // stops the screen's timer and the service
        BleConnector.getInstance().setBleListener(null);
        player.disconnect();
        // The flag is static, so it would outlive a test that sets it unless it is cleared here.
        MeridaApplication.isTestBuild = false;
    }

    @Test
    public void statusShowsDeviceLockStopsAndDisablesStartSilenceDisconnects() throws Exception {
        // The manifest must fix the screen in portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getPackageManager().getActivityInfo(main.getComponentName(), 0).screenOrientation);
        ImageView battery = view(R.id.imgBattery);
        // Before any status frame, the battery icon is hidden and Start is disabled.
        assertEquals(View.GONE, battery.getVisibility());
        assertFalse(view(R.id.btnActive).isEnabled());
        player.sendFrame(A);
        assertTrue(config().isConnected());
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(R.drawable.app_ic_battery_3, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertTrue(view(R.id.btnActive).isEnabled());
        // Handling the status frame also stores the hardware version in preferences.
        assertEquals("H24.05.03", new PreferenceStore(main).getHwVersion());
        assertEquals("112233445566", config().getDeviceName());
        assertEquals(View.GONE, view(R.id.imgLock).getVisibility());

        click(R.id.btnActive);
        assertTrue(config().isActive());
        // Three readings rather than one, because the service test shows that three readings form
        // one battery block; here that block gives level 1.
        for (int i = 0; i < 3; i++) {
            player.sendFrame(B);
        }
        assertFalse(config().isActive());
        DevicePlayer.idleFor(2500); // past the 2-s hold after a stop
        assertFalse(view(R.id.btnActive).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.imgLock).getVisibility());
        assertEquals(View.GONE, view(R.id.tvwId).getVisibility());
        assertEquals(R.drawable.app_ic_battery_1, shadowOf(battery.getDrawable()).getCreatedFromResId());

        player.sendFrame(A);
        assertTrue(view(R.id.btnActive).isEnabled());
        assertEquals(View.GONE, view(R.id.imgLock).getVisibility());
        // The device stays silent for at most 70 rounds of 100 ms, and the loop exits as soon as
        // the link is reported down.
        for (int i = 0; i < 70 && config().isConnected(); i++) {
            Thread.sleep(100);
            DevicePlayer.idle();
        }
        assertFalse(config().isConnected());
        assertEquals(View.GONE, battery.getVisibility());
        assertFalse(view(R.id.btnActive).isEnabled());
    }

    @Test
    public void modeScreenPicksModeAndTrainTimeThatScreenAndFramesFollow() throws InterruptedException {
        ActivityController<K22ModeActivity> modes = openModes(); // the main screen opens it by itself
        // After init, mode D is the selected mode.
        assertTrue(modes.get().findViewById(R.id.btnModeD).isSelected());
        modes.get().findViewById(R.id.tvwMode).performClick(); // parameters only for the special account
        // Without isTestBuild, tapping the title starts no parameter screen.
        assertNull(shadowOf(modes.get()).getNextStartedActivityForResult());
        closeModes(modes, R.id.btnModeA);
        // Index 0 is mode A.
        assertEquals(0, DeviceModeManager.getCurrentIndex());
        assertEquals(main.getString(R.string.k22_mode_a), text(main, R.id.tvwMode));
        assertEquals(R.drawable.k22_body_a, shadowOf(((ImageView) view(R.id.imgBody)).getDrawable()).getCreatedFromResId());

        // Back on the main screen requests the mode screen again, which openModes then takes.
        click(R.id.btnBack);
        modes = openModes();
        // Each tap adds a minute, so two taps turn 20:00 into 22:00.
        click(modes.get().findViewById(R.id.btnTimeInc), 2);
        assertEquals("22:00", text(modes.get(), R.id.tvwClock));
        closeModes(modes, R.id.btnModeA);

        player.sendFrame(A);
        click(R.id.btnActive);
        // For 1.6 s with the device answering A, every frame written must be the mode A strength-1
        // frame.
        List<String> frames = player.play(1600, A);
        assertEquals(Set.of(MODE_A_S1), Set.copyOf(frames));
        // 22:00 less the 1.6 s run gives 21:58, so the clock must start with 21:5; the clock text
        // also serves as the failure message.
        assertTrue(text(main, R.id.tvwClock), text(main, R.id.tvwClock).startsWith("21:5"));
    }

    @Test
    public void partOffsetsAndActivePartTimesEditedOnMainScreenReachTheFrames() throws InterruptedException {
        // Mode D shows part 1 (unit 0) and part 4 (units 3 and 4, the active part).
        assertEquals(View.GONE, view(R.id.mvwValue2).getVisibility());
        assertEquals(View.GONE, view(R.id.mvwValue4).getVisibility());
        click(view(R.id.mvwValue1).findViewById(R.id.btnInc), 3); // offset 3
        click(view(R.id.mvwValue3).findViewById(R.id.btnInc), 2); // offset 2
        click(view(R.id.mvwValue5).findViewById(R.id.btnInc), 2); // pulse 1.0 -> 2.0 s
        click(view(R.id.mvwValue6).findViewById(R.id.btnInc), 2); // pause 0.0 -> 1.0 s
        assertEquals("2.0", text(view(R.id.mvwValue5), R.id.tvwValue));

        player.sendFrame(A);
        click(R.id.btnActive);
        // Strength 1 read 3 and 2 places further on in the wave tables; part 4 fires 8 ticks, rests 4.
        String on = cs("00 F3 04 10 EF 01 00 19 02 00 00 03 03 00 50 07 01 01 08 08 AE");
        String rest = cs("00 F3 04 10 EF 01 00 01 02 00 00 00 00 00 50 07 01 01 08 08 AE");
        StringBuilder phases = new StringBuilder();
        // Each written frame becomes P for part 4 on, r for rest, or nothing, which turns 5.5 s of
        // output into a trace of the phases.
        for (String frame : player.play(5500, A)) {
            phases.append(frame.equals(on) ? "P" : frame.equals(rest) ? "r" : "");
        }
        // At one frame every 250 ms, a 2.0 s pulse is 8 frames and a 1.0 s pause is 4, so a full
        // pulse must appear between two rests.
        assertTrue(phases.toString(), phases.toString().contains("rrrrPPPPPPPPrrrr"));
    }

    @Test
    public void aNewModeClearsBothUnitsOfPart4() throws InterruptedException {
        // Mode C, whose first editor is part 4's offset.
        closeModes(openModes(), R.id.btnModeC);
        click(view(R.id.mvwValue1).findViewById(R.id.btnInc), 1); // mode C's first editor: part 4 (units 3 and 4)
        click(R.id.btnBack);
        // Switching to A and then back to C must bring that offset back to 0.
        closeModes(openModes(), R.id.btnModeA);
        click(R.id.btnBack);
        closeModes(openModes(), R.id.btnModeC);
        assertEquals("0", text(view(R.id.mvwValue1), R.id.tvwValue));

        player.sendFrame(A);
        click(R.id.btnActive);
        // Five increments after Start put every channel at 1 + 5 = 6, so the units carry non-zero
        // values to compare.
        click(R.id.btnInc, 5);
        List<String> frames = player.play(1500, A);
        assertFalse(frames.isEmpty());
        for (String frame : frames) {
            String[] bytes = frame.split(" ");
            // bytes[11] and bytes[12] are the two units of part 4; an offset left on only one of
            // them would show up as a mismatch.
            assertEquals(frame, bytes[11], bytes[12]);
        }
    }

    @Test
    public void strengthButtonsHeldRepeatAndDeviceKeysStepAndToggle() throws InterruptedException {
        player.sendFrame(A);
        click(R.id.btnActive); // Start raises every channel from 0 to 1
        assertStrengths(1);
        click(R.id.btnInc);
        click(R.id.btnInc);
        click(R.id.btnDec);
        // 1 + 1 + 1 - 1 = 2.
        assertStrengths(2);
        assertEquals("2", text(main, R.id.tvwStrength));

        // Held for 30 s of the app's clock, + repeats every 5 x 40 ms up to the cap.
        View plus = view(R.id.btnInc);
        // The wait ends after 30 s of the app's clock or 3000 sleeps, whichever comes first.
        long end = SystemClock.uptimeMillis() + 30_000;
        plus.setPressed(true);
        // The button is pressed before the long click and released after the wait, which marks
        // where the repeat starts and stops.
        plus.performLongClick();
        for (int i = 0; i < 3000 && SystemClock.uptimeMillis() < end; i++) {
            Thread.sleep(1); // the repeat thread's sleeps move Robolectric's clock
        }
        plus.setPressed(false);
        Thread.sleep(50);
        DevicePlayer.idle();
        // At 200 ms per step, 30 s would give 150 steps from 2, well past the cap, so every
        // channel stops at 100.
        assertStrengths(100);
        assertEquals("100", text(main, R.id.tvwStrength));

        player.sendFrame(MINUS3);
        // 100 - 3 = 97, and then 97 + 2 = 99.
        assertStrengths(97);
        player.sendFrame(PLUS2);
        assertStrengths(99);
        assertEquals("99", text(main, R.id.tvwStrength));
        player.sendFrame(TOGGLE);
        assertFalse(config().isActive());
        assertFalse(view(R.id.btnActive).isSelected());
        player.sendFrame(TOGGLE);
        assertTrue(config().isActive());
        assertTrue(view(R.id.btnActive).isSelected());
    }

    @Test
    public void startSendsEvery250msClockRunsStopSendsStopFramesAndTimeEndsTheSession() throws Exception {
        player.sendFrame(A);
        // Before Start, the clock shows the 20-minute default.
        assertEquals("20:00", text(main, R.id.tvwClock));
        // Drained so that the window below sees only frames written after Start.
        player.written();
        click(R.id.btnActive);
        List<String> frames = player.play(2000, A);
        // 2 s at one frame every 250 ms gives 8 frames; the range 6 to 9 leaves room for timing.
        assertTrue(frames.toString(), frames.size() >= 6 && frames.size() <= 9);
        assertEquals(Set.of(S1), Set.copyOf(frames));
        assertTrue(text(main, R.id.tvwClock).startsWith("19:5"));
        // 19 increments from 1 give 20, hence S20.
        click(R.id.btnInc, 19);
        assertTrue(player.play(600, A).contains(S20));

        click(R.id.btnActive);
        assertEquals(STOP20, player.written().get(0)); // one at once
        frames = player.play(2800, A);
        // 2.8 s at 250 ms gives about 11 frames, so at least 10 stop frames are required.
        assertTrue(frames.toString(), Collections.frequency(frames, STOP20) >= 10);
        assertEquals(Set.of(STOP20), Set.copyOf(frames));

        // Started again, the session resumes; put its clock one second before the end of the 20 minutes.
        DevicePlayer.idleFor(2000);
        // The two-second wait above clears the hold after a stop, during which Start stays
        // disabled.
        click(R.id.btnActive);
        // spanTime is private, so reflection sets it: 20 * 60 - 1 = 1199 s.
        Field spanTime = DeviceConfig.class.getDeclaredField("spanTime");
        spanTime.setAccessible(true);
        spanTime.setInt(config(), 20 * 60 - 1);
        // Plays in 100 ms steps for at most 4 s, ending as soon as the session stops on its own.
        for (int i = 0; i < 40 && config().isActive(); i++) {
            player.play(100, A);
        }
        assertFalse(config().isActive());
        // When the time runs out, the clock stops at 00:00 rather than going negative.
        assertEquals("00:00", text(main, R.id.tvwClock));
        // After the session ends by itself, the stop frame is still written.
        assertTrue(player.play(600, A).contains(STOP20));
    }

    @Test
    public void specialAccountLocksUnlocksByDeviceIdAndEditsModeParameters() throws InterruptedException {
        // Opens the special-account path; tearDown clears it again.
        MeridaApplication.isTestBuild = true;
        player.sendFrame(LOCKABLE);
        TextView id = view(R.id.tvwId);
        assertEquals(View.VISIBLE, id.getVisibility());
        assertEquals("112233445566", id.getText().toString());
        // The 5-character key sends nothing.
        assertEquals(List.of(LOCK, UNLOCK), player.lockThenUnlock(id, B, "12345", "123456789ABC"));
        assertEquals(View.GONE, view(R.id.imgLock).getVisibility());

        // The mode screen's title opens the parameter screen: 81 Hz, 400 µs for the first unit.
        ActivityController<K22ModeActivity> modes = openModes();
        modes.get().findViewById(R.id.tvwMode).performClick();
        ShadowActivity.IntentForResult request = shadowOf(modes.get()).getNextStartedActivityForResult();
        assertEquals(K22ParamActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<K22ParamActivity> params = Robolectric.buildActivity(K22ParamActivity.class, request.intent).setup();
        // One tap raises the frequency from 80 to 81; five taps raise the first unit's width from
        // 300 to 400 µs, which is 20 µs per tap.
        click(params.get().findViewById(R.id.mvwValue1).findViewById(R.id.btnInc), 1);
        click(params.get().findViewById(R.id.mvwValue2).findViewById(R.id.btnInc), 5);
        // Back finishes the parameter screen, and it is destroyed before the mode screen is
        // closed.
        params.get().findViewById(R.id.btnBack).performClick();
        assertTrue(params.get().isFinishing());
        params.pause().stop().destroy();
        closeModes(modes, R.id.btnModeD);
        // loadConfig reads the stored config again, which checks that the edits were saved and not
        // only held by the screens.
        DeviceModeConfig.NormalMode saved = DeviceModeManager.loadConfig(main).getModeD();
        assertEquals(81, saved.getFrequency());
        assertEquals(400, saved.getPulseWidth()[0]);

        player.sendFrame(A);
        click(R.id.btnActive);
        // Compared with S1, the frequency byte is 51 hex, that is 81, instead of 50.
        assertTrue(player.play(600, A).contains(cs("00 F3 04 10 EF 01 00 19 01 00 00 01 01 00 51 0A 01 01 08 08 AE")));
    }

    @Test
    public void twentyTitleTapsShowRuntimeAndBleButtonOpensScanThenScreenTakesLinkBack() {
        // Nineteen taps leave the runtime line hidden, and the twentieth shows it.
        for (int i = 0; i < 19; i++) {
            view(R.id.imgTitle).performClick();
        }
        assertEquals(View.GONE, view(R.id.tvwRuntime).getVisibility());
        view(R.id.imgTitle).performClick();
        assertEquals(View.VISIBLE, view(R.id.tvwRuntime).getVisibility());

        shadowOf(main).getNextStartedActivityForResult(); // the mode screen of onCreate
        click(R.id.btnBle);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EntryScanActivity.class.getName(), request.intent.getComponent().getClassName());
        // The K23 test expects entry 4 for its own screen, so this value differs from one device
        // screen to another.
        assertEquals(3, request.intent.getIntExtra("entry", 0));
        assertEquals(1002, request.requestCode);
        ActivityController<EntryScanActivity> scan = Robolectric.buildActivity(EntryScanActivity.class, request.intent).setup();
        player.sendFrame(A);
        assertFalse(config().isConnected()); // the scan screen holds the link
        scan.get().findViewById(R.id.btnBack).performClick();
        // Hands the scan screen's result back, after which status frames reach the K22 config
        // again.
        shadowOf(main).receiveResult(request.intent, shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
        scan.pause().stop().destroy();
        player.sendFrame(A);
        assertTrue(config().isConnected());
        // Once the link is back, the BLE button shows as selected.
        assertTrue(view(R.id.btnBle).isSelected());

        click(R.id.btnActive);
        // In mode D after Start, the line shows frequency 80, parts 1 and 4 at strength 1, and
        // 1200 s remaining, which is the full 20 minutes.
        assertEquals("频率：80   强度：1-0-0-1   剩余：1200", text(main, R.id.tvwRuntime));
    }

    @Test
    public void screenOpenedWithoutAStartedServiceGoesToLogin() throws Exception {
        controller.pause().stop().destroy(); // stops the service
        Field deviceConfig = FitnessService.class.getDeclaredField("deviceConfig");
        deviceConfig.setAccessible(true);
        deviceConfig.set(FitnessService.getInstance(), null); // as before the first start(), e.g. when Android restores this screen alone
        controller = Robolectric.buildActivity(K22MainActivity.class).setup();
        // With no config, the main screen starts login and finishes itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    private static DeviceConfig config() {
        return FitnessService.getInstance().getK22Config();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) main.findViewById(id);
    }

    /**
     * Accepts either a View or an Activity; for an Activity it searches the whole decor view, so
     * any TextView id in its window works.
     */
    private static String text(Object screen, int id) {
        View root = screen instanceof View ? (View) screen : ((android.app.Activity) screen).getWindow().getDecorView();
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        click(view(id), 1);
    }

    private void click(int id, int times) {
        click(view(id), times);
    }

    /**
     * All the taps run first, followed by a single idle, so the effects of a batch of taps settle
     * together.
     */
    private static void click(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
        DevicePlayer.idle();
    }

    /**
     * Checks ten channels, indices 0 to 9, all against the same value.
     */
    private static void assertStrengths(int strength) {
        for (int i = 0; i < 10; i++) {
            assertEquals("channel " + i, strength, config().getStrength(i));
        }
    }

    /** A config frame (PROTOCOL.md §5.4) with its checksum, the XOR of bytes 2 on, appended. */
    private static String cs(String hex) {
        byte[] bytes = DevicePlayer.hex(hex);
        int x = 0;
        for (int i = 2; i < bytes.length; i++) {
            x ^= bytes[i];
        }
        return hex + String.format(" %02X", x & 0xff);
    }

    /** Starts the mode screen with the next intent the main screen sent for request 1001. */
    private ActivityController<K22ModeActivity> openModes() {
        // getNextStartedActivityForResult takes the request off the queue, so each call sees the
        // next one; the request is kept for closeModes.
        modeRequest = shadowOf(main).getNextStartedActivityForResult();
        // The class and the request code are compared as one string so that a failure shows both.
        assertEquals(K22ModeActivity.class.getName() + " 1001", modeRequest.intent.getComponent().getClassName() + " " + modeRequest.requestCode);
        return Robolectric.buildActivity(K22ModeActivity.class, modeRequest.intent).setup();
    }

    /** Taps a mode button, which closes the mode screen, and hands its result to the main screen. */
    private void closeModes(ActivityController<K22ModeActivity> modes, int button) {
        modes.get().findViewById(button).performClick();
        assertTrue(modes.get().isFinishing());
        // The reply passes the original intent, the result code and the result data, as Android
        // does on return.
        shadowOf(main).receiveResult(modeRequest.intent, shadowOf(modes.get()).getResultCode(), shadowOf(modes.get()).getResultIntent());
        modes.pause().stop().destroy();
        DevicePlayer.idle();
    }
}
