/*
 * Checks the K23 main and mode screens against a simulated device: status handling, start and stop
 * frames, strength controls, layout, training time, mode editing, restore and the return path.
 * setUp loads the mode table, starts the singleton service with protocol 5, builds the main screen
 * and links a DevicePlayer. tearDown destroys the screen, stops the service and clears the
 * test-build flag. Tests click through helpers that idle after every tap, and compare the written
 * frames with IDLE, WORK or inline frames. The mode screen opens from the mode button, and
 * closePicker hands its result back.
 */
package com.talronex.k23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.config.PreferenceStore;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.common.ui.activity.LoginActivity;
import com.talronex.common.ui.activity.WelcomeActivity;
import com.talronex.emsmaster.AppTestRunner;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.emsmaster.R;
import com.talronex.k23.config.DeviceModeFactory;
import com.talronex.k23.fitness.service.DeviceConfig;
import com.talronex.k23.fitness.service.FitnessService;
import com.talronex.k23.ui.activity.K23MainActivity;
import com.talronex.k23.ui.activity.K23ModeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Jobs of the K23 screens (issue 9) in this build (useK23Classic false, so MeridaApplication has initialised the K23
 * service); the service is started as the scan screen starts it and the device is played with PROTOCOL.md §6 frames.
 */
@RunWith(AppTestRunner.class)
public class K23ScreensTest {
    private static final String A = "00 FC 05 0F F0 01 01 D5 01 02 03 01 0A 0B 0C 0D 0E 0F 00 00 2F";
    /**
     * Sent while isTestBuild is set, this frame makes the id view show the device id.
     */
    private static final String LOCKABLE = "00 FC 05 0F F0 01 01 D5 01 02 03 03 0A 0B 0C 0D 0E 0F 00 00 2D";
    /**
     * Arriving during a session, this frame stops the session and brings up the lock icon.
     */
    private static final String LOCKED = "00 FC 05 0F F0 01 01 D5 01 02 03 02 0A 0B 0C 0D 0E 0F 00 00 2C";
    // Mode 1 (85 Hz, 350 µs); units 0 and 1 at strength 10, the others at the 1 that Start gives them, where running.
    private static final String IDLE = "00 F3 05 10 EF 01 00 00 00 00 00 00 00 00 55 08 08 08 08 08 EC 4A";
    /**
     * Written during work phases once units 0 and 1 have been raised to 10, 0A in hex.
     */
    private static final String WORK = "00 F3 05 10 EF 01 00 1F 0A 0A 01 01 01 00 55 08 08 08 08 08 AE 16";

    private DevicePlayer player;
    private ActivityController<K23MainActivity> controller;
    private K23MainActivity main;

    @Before
    public void setUp() {
        // As the scan screen opens the K23 screen (PROTOCOL.md §2).
        DeviceModeFactory.init(RuntimeEnvironment.getApplication());
        FitnessService.getInstance().start();
        config().setProtocol(5);
        controller = Robolectric.buildActivity(K23MainActivity.class).setup();
        main = controller.get();
        player = new DevicePlayer("EMS-K23").connect();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        FitnessService.getInstance().stop();
        BleConnector.getInstance().setBleListener(null);
        player.disconnect();
        MeridaApplication.isTestBuild = false;
    }

    @Test
    public void statusFrameShowsDeviceLockAndSilenceDisconnects() throws Exception {
        // The hip strength reads 0 before any frame arrives.
        assertEquals("0", ((TextView) view(R.id.svwHip).findViewById(R.id.tvwValue)).getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getPackageManager().getActivityInfo(main.getComponentName(), 0).screenOrientation);
        TextView start = view(R.id.btnActive);
        ImageView battery = view(R.id.imgBattery);
        assertFalse(start.isEnabled());
        player.sendFrame(A);
        assertTrue(start.isEnabled());
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(R.drawable.k23_ic_battery_3, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals("H01.02.03", new PreferenceStore(main).getHwVersion());
        assertEquals(View.GONE, view(R.id.imgLock).getVisibility());
        assertEquals(View.GONE, view(R.id.tvwId).getVisibility());
        player.sendFrame(A);
        player.sendFrame(A);
        // After three readings of A in all, the battery icon has moved from level 3 to level 2.
        assertEquals(R.drawable.k23_ic_battery_2, shadowOf(battery.getDrawable()).getCreatedFromResId());

        click(R.id.btnActive);
        assertTrue(config().isActive());
        // LOCKED arriving while the session is active stops it.
        player.sendFrame(LOCKED);
        assertFalse(config().isActive());
        DevicePlayer.idleFor(2000); // past the hold after a stop
        assertFalse(start.isEnabled());
        assertEquals(View.VISIBLE, view(R.id.imgLock).getVisibility());
        assertEquals(View.GONE, view(R.id.tvwId).getVisibility());

        player.sendFrame(A);
        assertTrue(start.isEnabled());
        // play with null answers nothing; after 3 s of silence, the link is still up.
        player.play(3000, null);
        assertTrue(config().isConnected());
        // Then up to 4 s more in 100 ms steps, until the link drops.
        for (int i = 0; i < 40 && config().isConnected(); i++) {
            player.play(100, null);
        }
        assertFalse(config().isConnected());
        assertFalse(start.isEnabled());
    }

    @Test
    public void startAlternatesWorkAndPauseStopSendsTenFramesAndTimeEndsTheSession() throws Exception {
        // Phases of 1 s instead of 4 s, as the mode screen would set them; the frames do not carry them.
        DeviceModeFactory.getCurrentMode().getPulseParam(0).setStep(1);
        DeviceModeFactory.getCurrentMode().getPulseParam(0).setDelay(1);
        player.sendFrame(A);
        click(R.id.btnActive);
        // Nine taps each from Start's value of 1 bring abdomen and front thigh to 10, the two 0A
        // units in WORK.
        raise(R.id.svwAbdomen, 9);
        raise(R.id.svwFrontThing, 9);
        assertEquals("20:00", text(R.id.tvwClock));
        // 3.5 s covers one second of work, one of pause, and work again.
        List<String> frames = player.play(3500, A);
        int work = frames.indexOf(WORK);
        assertTrue(frames.toString(), work >= 0);
        // indexOf on the sublist is relative, so work is added back; a missing IDLE gives -1 +
        // work, which fails pause > work.
        int pause = frames.subList(work, frames.size()).indexOf(IDLE) + work;
        assertTrue(frames.toString(), pause > work && frames.lastIndexOf(WORK) > pause);
        assertTrue(text(R.id.tvwClock).startsWith("19:5"));
        assertEquals(View.VISIBLE, view(R.id.cvwCountdown).getVisibility());
        // The countdown shows a single digit.
        assertTrue(text(R.id.tvwCountdown).matches("\\d"));

        click(R.id.btnActive);
        assertFalse(config().isActive());
        frames = player.play(3000, A);
        assertTrue(frames.toString(), Collections.frequency(frames, IDLE) >= 10 && !frames.contains(WORK));
        // Start stays disabled during the 2 s after a stop, and is enabled again once they have
        // passed.
        assertFalse(view(R.id.btnActive).isEnabled());
        DevicePlayer.idleFor(2000);
        assertTrue(view(R.id.btnActive).isEnabled());

        // Started again, the session resumes; put its clock one second before the end of the 20 minutes.
        click(R.id.btnActive);
        Field spanTime = DeviceConfig.class.getDeclaredField("spanTime");
        spanTime.setAccessible(true);
        // 20 * 60 - 1 = 1199 s, one second short of the session.
        spanTime.setInt(config(), 20 * 60 - 1);
        for (int i = 0; i < 40 && config().isActive(); i++) {
            player.play(100, A);
        }
        assertFalse(config().isActive());
        assertEquals("00:00", text(R.id.tvwClock));
        // At the end the countdown becomes invisible, which keeps its space in the layout, rather
        // than gone.
        assertEquals(View.INVISIBLE, view(R.id.cvwCountdown).getVisibility());
        assertTrue(player.play(600, A).contains(IDLE));
    }

    @Test
    public void strengthButtonsResetAndBodyPartSwitch() throws InterruptedException {
        player.sendFrame(A);
        raise(R.id.svwAbdomen, 1);
        assertStrengths(0, 0, 0, 0, 0); // no raise before Start
        click(R.id.btnActive);
        assertStrengths(1, 1, 1, 1, 1); // Start lifts every unit at 0 to 1
        raise(R.id.svwAbdomen, 9);
        raise(R.id.svwFrontThing, 9);
        click(view(R.id.svwAbdomen), R.id.btnDec);
        // Abdomen is unit 0 and front thigh unit 1: each goes 1 + 9 = 10, and then abdomen steps
        // down to 9.
        assertStrengths(9, 10, 1, 1, 1);
        click(view(R.id.svwAll), R.id.btnInc);
        // ALL raises every unit by one.
        assertStrengths(10, 11, 2, 2, 2);
        click(view(R.id.svwAll), R.id.btnDec);
        click(view(R.id.svwAbdomen), R.id.btnInc);
        // ALL down and then abdomen up bring the units back to 10, 10, 1, 1, 1.
        assertStrengths(10, 10, 1, 1, 1);

        player.play(400, A); // the first tick of the work phase turns the output on
        // Drained so the check below sees only frames from the switch tap.
        player.written();
        View thigh = view(R.id.svwFrontThing);
        // Tapping the unit name turns unit 1's switch off and hides its body image.
        click(thigh, R.id.tvwUnitName);
        assertFalse(config().getSwitch(1));
        assertEquals(View.GONE, view(R.id.imgFrontThing).getVisibility());
        assertTrue(player.written().contains("00 F3 05 10 EF 01 00 1D 0A 0A 01 01 01 00 55 08 08 08 08 08 AE 14"));
        // On/Off turns the switch back on and shows the image again.
        click(thigh, R.id.btnSelect);
        assertTrue(config().getSwitch(1));
        assertEquals(View.VISIBLE, view(R.id.imgFrontThing).getVisibility());

        // Reset sets every unit back to 0.
        click(R.id.btnReset);
        assertStrengths(0, 0, 0, 0, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void strengthColumnsShowWholeAndApartOnAPhone() {
        View left = view(R.id.layStrengthL);
        View right = view(R.id.layStrengthR);
        // The left column ends before the right one begins, and the right column stays inside the
        // window.
        assertTrue(left.getRight() < right.getLeft() && right.getRight() <= main.getWindow().getDecorView().getWidth());
        for (int id : new int[]{R.id.svwAbdomen, R.id.svwFrontThing, R.id.svwWaist, R.id.svwHip, R.id.svwBackThing}) {
            View unit = view(id);
            TextView name = unit.findViewById(R.id.tvwUnitName);
            View value = unit.findViewById(R.id.tvwValue);
            // The measured text width must fit the view, so no unit name is cut off.
            assertTrue(name.getText() + " whole", name.getPaint().measureText(name.getText().toString()) <= name.getWidth());
            // The name and the value must not overlap, whichever side each is on.
            assertTrue(name.getRight() <= value.getLeft() || value.getRight() <= name.getLeft());
            for (int button : new int[]{R.id.btnDec, R.id.btnSelect, R.id.btnInc}) {
                View b = unit.findViewById(button);
                // Each button lies inside its unit horizontally and below the value.
                assertTrue(b.getLeft() >= 0 && b.getRight() <= unit.getWidth() && b.getTop() >= value.getBottom());
            }
            assertEquals("On/Off", ((TextView) unit.findViewById(R.id.btnSelect)).getText().toString());
        }
        // The ALL row hides its On/Off, word included (the search finds visible views only).
        ArrayList<View> onOff = new ArrayList<>();
        view(R.id.svwAll).findViewsWithText(onOff, "On/Off", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(onOff.isEmpty());
        // isShown is false when the view or any of its parents is not visible.
        assertFalse(view(R.id.svwAll).findViewById(R.id.btnSelect).isShown());
    }

    @Test
    public void trainTimeStepsWhereTheModeAllows() {
        // Each tap is one minute: 20 up to 21, then two taps down to 19.
        click(R.id.btnTimeInc);
        assertEquals("21:00", text(R.id.tvwClock));
        click(R.id.btnTimeDec);
        click(R.id.btnTimeDec);
        assertEquals("19:00", text(R.id.tvwClock));
        // The config holds the time in seconds: 19 * 60 = 1140.
        assertEquals(19 * 60, config().getInvertedTime());
        // Twelve taps from 19 would reach 31, so the cap must hold the time at 30.
        for (int i = 0; i < 12; i++) {
            click(R.id.btnTimeInc);
        }
        assertEquals("30:00", text(R.id.tvwClock)); // capped at 30 min

        // Mode 4 has a fixed training time: the buttons are hidden and change nothing.
        ActivityController<K23ModeActivity> picker = openPicker();
        picker.get().findViewById(R.id.layMode4).performClick();
        closePicker(picker);
        assertEquals(View.INVISIBLE, view(R.id.btnTimeInc).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btnTimeDec).getVisibility());
        // With mode 4 picked, the tap changes nothing and the clock stays at 20:00.
        click(R.id.btnTimeInc);
        assertEquals("20:00", text(R.id.tvwClock));
    }

    @Test
    public void pickAndEditModeReachTheScreenAndFrames() throws InterruptedException {
        player.sendFrame(A);
        ActivityController<K23ModeActivity> picker = openPicker();
        K23ModeActivity modes = picker.get();
        // Mode 1 is selected when the picker first opens.
        assertTrue(modes.findViewById(R.id.layMode1).isSelected());
        // Mode 3 keeps frequency and pulse width fixed.
        modes.findViewById(R.id.layMode3).performClick();
        // getMode(2) is the third mode; its first unit's width is shown with a µs suffix, and both
        // editors are disabled.
        assertEquals(DeviceModeFactory.getMode(2).unitAt(0).getPulseWidth() + "\u03bcs", ((TextView) modes.findViewById(R.id.mvwPulseWidth).findViewById(R.id.tvwValue)).getText().toString());
        assertFalse(modes.findViewById(R.id.mvwFrequency).isEnabled());
        assertFalse(modes.findViewById(R.id.mvwPulseWidth).isEnabled());
        // Mode 5: 30 Hz, 350 µs, 30 s pulse, no pause.
        modes.findViewById(R.id.layMode5).performClick();
        // One step up each: 30 to 35 Hz and 350 to 400 µs, as the final frame shows.
        click(modes.findViewById(R.id.mvwFrequency), R.id.btnInc);
        click(modes.findViewById(R.id.mvwPulseWidth), R.id.btnInc);
        // Another row keeps these edits; a rotation keeps the chosen mode and the edits since.
        modes.findViewById(R.id.layMode1).performClick();
        modes.findViewById(R.id.layMode5).performClick();
        // The pulse time goes one step down and the pause one step up.
        click(modes.findViewById(R.id.mvwPulseTime), R.id.btnDec);
        click(modes.findViewById(R.id.mvwPauseTime), R.id.btnInc);
        // recreate rebuilds the mode screen, as a rotation does, and the choice and edits must
        // survive it.
        picker.recreate();
        closePicker(picker);

        // Index 4 is mode 5.
        assertEquals(4, DeviceModeFactory.getCurrentIndex());
        assertEquals(main.getString(R.string.k23_mode_5), text(R.id.btnDeviceMode));
        assertEquals(29, config().getMode().cycleCount());
        assertEquals(1, config().getMode().baseLevel());
        // Drained before Start so that the play below sees only the new frames.
        player.written();
        click(R.id.btnActive);
        // 35 Hz, 400 µs on every unit, each at the 1 that Start gives it.
        assertTrue(player.play(600, A).contains("00 F3 05 10 EF 01 00 1F 01 01 01 01 01 00 23 0A 0A 0A 0A 0A AE 62"));
    }

    @Test
    public void afterAProcessRestoreTheScreensGoToLogin() throws Exception {
        // The screens come back before the K23 service has been started and the mode table set up.
        controller.pause().stop().destroy();
        Field deviceConfig = FitnessService.class.getDeclaredField("deviceConfig");
        deviceConfig.setAccessible(true);
        deviceConfig.set(FitnessService.getInstance(), null);
        Field modes = DeviceModeFactory.class.getDeclaredField("modes");
        modes.setAccessible(true);
        // Every entry of the static modes array is set to null.
        Arrays.fill((Object[]) modes.get(null), null);
        // With the table empty, the mode screen finishes itself at once.
        assertTrue(Robolectric.buildActivity(K23ModeActivity.class).setup().get().isFinishing());
        controller = Robolectric.buildActivity(K23MainActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testAccountLocksAndUnlocksThroughDeviceId() throws InterruptedException {
        MeridaApplication.isTestBuild = true;
        player.sendFrame(LOCKABLE);
        TextView id = view(R.id.tvwId);
        assertEquals(View.VISIBLE, id.getVisibility());
        assertEquals("0A0B0C0D0E0F", id.getText().toString());
        assertEquals(View.GONE, view(R.id.imgLock).getVisibility());

        // The 5-character key sends nothing.
        assertEquals(List.of("00 F3 05 08 F7 03 01 AA AA AA AA AA AA F8", "00 F3 05 08 F7 03 02 11 22 33 44 55 66 8C"),
                player.lockThenUnlock(id, LOCKED, "12345", "112233445566"));
    }

    @Test
    public void logoTapsReturnAndBleButton() {
        for (int i = 0; i < 19; i++) {
            view(R.id.imgLogo).performClick();
        }
        assertEquals(View.GONE, view(R.id.tvwRuntime).getVisibility());
        view(R.id.imgLogo).performClick();
        assertEquals(View.VISIBLE, view(R.id.tvwRuntime).getVisibility());
        click(R.id.btnTimeInc);
        // The runtime line starts with the frequency, 85 for mode 1.
        assertTrue(text(R.id.tvwRuntime).startsWith("频率：85"));

        click(R.id.imgBle);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EntryScanActivity.class.getName(), request.intent.getComponent().getClassName());
        // Entry 4 here, where the K22 screen passes 3.
        assertEquals(4, request.intent.getIntExtra("entry", 0));
        assertEquals(1002, request.requestCode);
        ActivityController<EntryScanActivity> scan = Robolectric.buildActivity(EntryScanActivity.class, request.intent).setup();
        player.sendFrame(A);
        assertFalse(config().isConnected()); // the scan screen holds the link
        scan.get().findViewById(R.id.btnBack).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
        scan.pause().stop().destroy();
        player.sendFrame(A);
        assertTrue(config().isConnected());

        click(R.id.btnActive);
        // Return during a session only shows a toast and keeps the screen open.
        click(R.id.btnReturn);
        assertEquals(main.getString(R.string.toast_stop_training), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        click(R.id.btnActive);
        // Once the session is stopped, Return finishes the screen, opens the welcome screen, and
        // leaves the service inactive and the link down.
        click(R.id.btnReturn);
        assertTrue(main.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(FitnessService.getInstance().isActive());
        assertFalse(BleConnector.getInstance().isConnected());
    }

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
     * Both click helpers idle after every tap, where the K22 helper idles once per batch.
     */
    private void click(int id) {
        view(id).performClick();
        DevicePlayer.idle();
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        DevicePlayer.idle();
    }

    private void raise(int strengthView, int times) {
        for (int i = 0; i < times; i++) {
            click(view(strengthView), R.id.btnInc);
        }
    }

    /**
     * Checks only as many units as there are values given.
     */
    private void assertStrengths(int... strengths) {
        for (int i = 0; i < strengths.length; i++) {
            assertEquals("unit " + i, strengths[i], config().getStrength(i));
        }
    }

    /** Taps the mode button and starts the mode screen with the intent the main screen sent for request 1001. */
    private ActivityController<K23ModeActivity> openPicker() {
        click(R.id.btnDeviceMode);
        // peek leaves the request queued, so closePicker can still take it afterwards.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(K23ModeActivity.class.getName() + " 1001", request.intent.getComponent().getClassName() + " " + request.requestCode);
        return Robolectric.buildActivity(K23ModeActivity.class, request.intent).setup();
    }

    /** Closes the mode screen and hands its result to the main screen. */
    private void closePicker(ActivityController<K23ModeActivity> picker) {
        // Takes the request that openPicker peeked, because the reply has to carry its intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        picker.get().findViewById(R.id.btnClose).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();
        DevicePlayer.idle();
    }
}
