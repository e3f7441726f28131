/*
 * Drives K21MainActivity and K21ModeActivity under Robolectric, with a DevicePlayer standing in
 * for the device over the Bluetooth shadows. setUp starts the service for protocol 0x20 and builds
 * the main screen, which asks for a mode at once; each test takes that request with openModeScreen
 * and answers it with pickMode. Status frames then go through the player, taps go through click,
 * and run lets real time pass for the service timers while collecting every frame written.
 * tearDown destroys the main screen and resets the BleConnector, so each test starts with a fresh
 * screen and no link.
 */
package com.talronex.k21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronex.common.config.PreferenceStore;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.common.ui.activity.WelcomeActivity;
import com.talronex.emsmaster.AppTestRunner;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.emsmaster.R;
import com.talronex.k21.config.DeviceModeManager;
import com.talronex.k21.fitness.service.DeviceConfig;
import com.talronex.k21.fitness.service.FitnessService;
import com.talronex.k21.ui.activity.K21MainActivity;
import com.talronex.k21.ui.activity.K21ModeActivity;
import com.talronex.k21.ui.widget.StrengthView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The jobs of K21MainActivity and K21ModeActivity, the device played through the Bluetooth shadows (PROTOCOL.md §4). */
@RunWith(AppTestRunner.class)
public class K21ScreensTest {
    // PROTOCOL.md §4.2: A = protocol 0x20, on, battery DC, version 18 05 03; B = protocol 0x2D, battery C8.
    private static final String A = "00 FA 20 0F F0 01 01 DC 18 05 03 00 00 00 00 00 00 00 00 00 1D";
    /**
     * The tests expect B to raise the maximum strength to 100 and show the lowest battery icon,
     * where A gives 80 and icon 3.
     */
    private static final String B = "00 FA 2D 0F F0 01 01 C8 18 05 03 00 00 00 00 00 00 00 00 00 04";
    // PROTOCOL.md §4.3; the mask byte 01 and AE mark output on, the strength of channel 0 is byte 8.
    private static final String IDLE = "00 F8 20 12 ED 01 00 00 00 00 00 00 00 00 00 00 00 00 00 07 01 5E EC 6A";
    /**
     * Named for the mode and the strength of channel 0; written frames are compared to them whole,
     * so any change in layout or checksum shows up as a mismatch.
     */
    private static final String MODE1_S1 = "00 F8 20 12 ED 01 00 01 01 00 00 00 00 00 00 00 00 00 00 07 01 5E AE 28";
    private static final String MODE1_S24 = "00 F8 20 12 ED 01 00 01 18 00 00 00 00 00 00 00 00 00 00 07 01 5E AE 31";
    private static final String MODE1_S25 = "00 F8 20 12 ED 01 00 01 19 00 00 00 00 00 00 00 00 00 00 07 01 5E AE 30";
    private static final String MODE1_S80 = "00 F8 20 12 ED 01 00 01 50 00 00 00 00 00 00 00 00 00 00 07 01 5E AE 79";
    private static final String MODE2_S1 = "00 F8 20 12 ED 01 00 01 01 00 00 00 00 00 00 00 00 00 00 05 02 58 AE 2F";
    private static final String MODE2_S10 = "00 F8 20 12 ED 01 00 01 0A 00 00 00 00 00 00 00 00 00 00 05 02 58 AE 24";

    /**
     * One service object across tests; the screen's destroy in tearDown stops it.
     */
    private final FitnessService service = FitnessService.getInstance();
    private DevicePlayer player;
    private ActivityController<K21MainActivity> mainScreen;
    private K21MainActivity main;

    @Before
    public void setUp() {
        // As EntryScanActivity.launchK21Entry does for a device reporting protocol 0x20.
        DeviceModeManager.init(RuntimeEnvironment.getApplication());
        service.start();
        service.getK21Config().setProtocol(0x20);
        // setup() takes the screen through its lifecycle, during which it starts the mode screen
        // for a result that openModeScreen picks up.
        mainScreen = Robolectric.buildActivity(K21MainActivity.class).setup();
        main = mainScreen.get();
        // Linked after the (first time slow) build: 10 s without status would drop the link (heartbeat).
        player = new DevicePlayer("EMS-K21").connect();
    }

    @After
    public void tearDown() {
        mainScreen.pause().stop().destroy(); // stops the screen's timer and the service
        BleConnector.getInstance().setBleListener(null);
        BleConnector.getInstance().disconnect();
        DevicePlayer.idle();
    }

    @Test
    public void statusShowsBatteryStoresVersionSetsMaximumAndSilenceTurnsDeviceOff() throws Exception {
        // The main screen waits for a mode, so every test picks one before anything else.
        pickMode(openModeScreen(), R.id.btnMode1);
        assertEquals("0", ((TextView) main.findViewById(R.id.svwStrength).findViewById(R.id.tvwValue)).getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getPackageManager().getActivityInfo(main.getComponentName(), 0).screenOrientation);
        ImageView battery = main.findViewById(R.id.imgBattery);
        // With no status yet the battery icon is hidden and Start is disabled.
        assertEquals(View.GONE, battery.getVisibility());
        assertFalse(main.findViewById(R.id.btnActive).isEnabled());

        player.sendFrame(A);
        DeviceConfig config = service.getK21Config();
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(R.drawable.app_ic_battery_3, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertTrue(main.findViewById(R.id.btnActive).isEnabled());
        assertTrue(main.findViewById(R.id.btnDec).isEnabled());
        assertFalse(main.findViewById(R.id.btnInc).isEnabled());
        assertEquals(80, config.getStrengthMax());
        // The version is kept in PreferenceStore, not only in the config.
        assertEquals("H24.05.03", new PreferenceStore(main).getHwVersion());

        for (int i = 0; i < 3; i++) {
            player.sendFrame(B);
        }
        assertEquals(100, config.getStrengthMax());
        assertEquals(R.drawable.app_ic_battery_1, shadowOf(battery.getDrawable()).getCreatedFromResId());

        // The 1-s watchdog turns the device off after five seconds without a status frame.
        Thread.sleep(3000);
        DevicePlayer.idle();
        assertEquals(View.VISIBLE, battery.getVisibility());
        // Stops early as soon as the device is off.
        for (int i = 0; i < 30 && config.isConnected(); i++) {
            Thread.sleep(100);
            DevicePlayer.idle();
        }
        assertFalse(config.isConnected());
        assertEquals(View.GONE, battery.getVisibility());
        assertFalse(main.findViewById(R.id.btnActive).isEnabled());
    }

    @Test
    public void modePickedOnModeScreenShowsInTitleAndDrivesTheFramesRefusedDuringSession() throws InterruptedException {
        ActivityController<K21ModeActivity> modeScreen = openModeScreen();
        String[] names = new String[4];
        int[] buttons = {R.id.btnMode1, R.id.btnMode2, R.id.btnMode3, R.id.btnMode4};
        for (int i = 0; i < 4; i++) {
            names[i] = ((TextView) modeScreen.get().findViewById(buttons[i])).getText().toString();
        }
        assertEquals("K21 Mode 1|K21 Mode 2|K21 Mode 3|K21 Mode 4", String.join("|", names));
        // Mode 1 is marked selected the first time the screen opens.
        assertTrue(modeScreen.get().findViewById(R.id.btnMode1).isSelected());
        pickMode(modeScreen, R.id.btnMode2);
        assertEquals("K21 Mode 2", ((TextView) main.findViewById(R.id.tvwTitle)).getText().toString());

        // Mode 2 begins with 5 Hz / 600 µs; Start raises strength 0 to 1; nine taps on + make 10.
        player.sendFrame(A);
        // Drops frames written before Start, so the check below sees only the Start frames.
        player.written();
        click(R.id.btnActive);
        // Every frame written at Start must equal MODE2_S1; a Set allows repeats.
        assertEquals(Set.of(MODE2_S1), new HashSet<>(player.written()));
        for (int i = 0; i < 9; i++) {
            click(R.id.btnInc);
        }
        // The predicate is never true, so run waits the full 600 ms; contains is used because
        // frames for earlier strengths may also appear.
        assertTrue(run(() -> false, 600).contains(MODE2_S10));

        click(R.id.btnBack);
        // Back during a session is refused with a toast and no screen is started.
        assertEquals("Stop the training first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void strengthPlusMinusAndHeldPlusAreCarriedByTheNextFrame() throws InterruptedException {
        pickMode(openModeScreen(), R.id.btnMode1);
        StrengthView strength = main.findViewById(R.id.svwStrength);
        player.sendFrame(A);
        click(R.id.btnActive);
        // Start gives 1, so 24 taps give 25.
        for (int i = 0; i < 24; i++) {
            click(R.id.btnInc);
        }
        assertTrue(run(() -> false, 600).contains(MODE1_S25));
        click(R.id.btnDec);
        assertTrue(run(() -> false, 600).contains(MODE1_S24));

        // Held for 40 s of the app's clock, + repeats every 5 x 80 ms and stops at the maximum from status A.
        View plus = main.findViewById(R.id.btnInc);
        // The end is measured on Robolectric's clock, and the loop is also capped at 3000 real
        // 1-ms sleeps.
        long end = SystemClock.uptimeMillis() + 40_000;
        plus.setPressed(true);
        plus.performLongClick();
        for (int i = 0; i < 3000 && SystemClock.uptimeMillis() < end; i++) {
            Thread.sleep(1); // the repeat thread's sleeps move Robolectric's clock
        }
        // Releasing the button, the 50 ms sleep and idle() let the repeat thread stop before
        // strength is read.
        plus.setPressed(false);
        Thread.sleep(50);
        DevicePlayer.idle();
        // The held + stopped at 80, the maximum from status A, although 40 s of repeats would go
        // far past it.
        assertEquals(80, strength.getStrength());
        List<String> frames = run(() -> false, 600);
        assertEquals(MODE1_S80, frames.get(frames.size() - 1));
    }

    @Test
    public void startSendsAtOnceThenEvery200msClockCountsDownSessionEndsAndStopSendsStopFrames()
            throws Exception {
        pickMode(openModeScreen(), R.id.btnMode1);
        TextView clock = main.findViewById(R.id.tvwClock);
        View start = main.findViewById(R.id.btnActive);
        player.sendFrame(A);
        player.written();
        click(R.id.btnActive);
        // At Start the clock shows the full 20 minutes and every frame carries strength 1.
        assertEquals(Set.of(MODE1_S1), new HashSet<>(player.written()));
        assertTrue(start.isSelected());
        assertEquals("20:00", clock.getText().toString());

        // Runs until the clock ticks once, up to 3 s; the further second adds more frames for the
        // count below.
        List<String> frames = run(() -> clock.getText().toString().equals("19:59"), 3000);
        assertEquals("19:59", clock.getText().toString());
        frames.addAll(run(() -> false, 1000));
        assertTrue(frames.size() >= 7); // one a 200 ms, where idle sends one in 3 s
        assertEquals(Set.of(MODE1_S1), new HashSet<>(frames));

        click(R.id.btnActive);
        // Stop writes only IDLE frames at once and deselects Start.
        assertEquals(Set.of(IDLE), new HashSet<>(player.written()));
        assertFalse(start.isSelected());
        frames = run(() -> false, 1000);
        assertTrue(frames.size() >= 3); // ten stop frames follow at 200 ms
        assertEquals(Set.of(IDLE), new HashSet<>(frames));

        // Start resumes; the train time running out (its clock put at the end of the 20 min) ends the session by itself.
        click(R.id.btnActive);
        assertFalse(player.written().isEmpty()); // resumed output fades in over 10 s, starting at 0
        // spanTime is set by reflection to 20 * 60 = 1200, the full session, so the session ends
        // on the next timer check without waiting 20 minutes.
        Field spanTime = DeviceConfig.class.getDeclaredField("spanTime");
        spanTime.setAccessible(true);
        spanTime.setInt(service.getK21Config(), 20 * 60);
        frames = run(() -> !start.isSelected(), 3000);
        assertFalse(start.isSelected());
        assertEquals("00:00", clock.getText().toString());
        // The session's end writes IDLE frames like a Stop and shows 00:00.
        assertEquals(IDLE, frames.get(frames.size() - 1));
    }

    @Test
    public void twentyTitleTapsShowRuntimeAndBleButtonOpensScanThenScreenTakesLinkBack() {
        pickMode(openModeScreen(), R.id.btnMode1);
        TextView runtime = main.findViewById(R.id.tvwRuntime);
        // Nineteen taps leave the runtime line hidden; the twentieth shows it.
        for (int i = 0; i < 19; i++) {
            click(R.id.tvwTitle);
        }
        assertEquals(View.GONE, runtime.getVisibility());
        click(R.id.tvwTitle);
        assertEquals(View.VISIBLE, runtime.getVisibility());
        player.sendFrame(A);
        click(R.id.btnActive);
        // After Start the line shows strength 1 and 1200 remaining, the 20 minutes in seconds.
        assertEquals("频率：7   脉宽：350   强度：1   剩余：1200", runtime.getText().toString());

        click(R.id.btnBle);
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EntryScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan screen is opened for a result with the int extra "entry" set to 2.
        assertEquals(2, scan.intent.getIntExtra("entry", 0));
        ActivityController<EntryScanActivity> scanScreen = Robolectric.buildActivity(EntryScanActivity.class, scan.intent).setup();
        player.sendFrame(B); // the scan screen holds the link: the K21 service does not see it
        assertEquals(80, service.getK21Config().getStrengthMax());
        scanScreen.get().findViewById(R.id.btnBack).performClick();
        assertTrue(scanScreen.get().isFinishing());
        // The scan screen's result code is handed to main by hand, after which main takes the link
        // back and the next B reaches the service (maximum 100).
        shadowOf(main).receiveResult(scan.intent, shadowOf(scanScreen.get()).getResultCode(), null);
        scanScreen.pause().stop().destroy();

        player.sendFrame(B);
        assertEquals(100, service.getK21Config().getStrengthMax());
        assertTrue(main.findViewById(R.id.btnBle).isSelected());
    }

    @Test
    public void foreignOrCorruptStatusLeavesDeviceOffAndStartIsRefusedWithoutLink() {
        pickMode(openModeScreen(), R.id.btnMode1);
        player.sendFrame("00 FA 21 0F F0 01 01 DC 18 05 03 00 00 00 00 00 00 00 00 00 1C"); // protocol 0x21
        player.sendFrame("00 FA 20 0F F0 01 01 DC 18 05 03 00 00 00 00 00 00 00 00 00 1E"); // bad checksum
        // Neither frame is taken as status: a foreign protocol and a bad checksum both leave the
        // battery hidden and Start disabled.
        assertEquals(View.GONE, main.findViewById(R.id.imgBattery).getVisibility());
        assertFalse(main.findViewById(R.id.btnActive).isEnabled());

        player.sendFrame(A);
        player.disconnect();
        // A disconnect deselects the BLE button at once, while Start stays enabled.
        assertFalse(main.findViewById(R.id.btnBle).isSelected());
        click(R.id.btnActive); // still enabled: the device counts as on until the 5-s watchdog
        assertEquals("The device is not connected", ShadowToast.getTextOfLatestToast());
        // The refused Start leaves the config inactive.
        assertFalse(service.getK21Config().isActive());
    }

    @Test
    public void reselectingTheModeKeepsStrengthAnotherModeResetsIt() {
        pickMode(openModeScreen(), R.id.btnMode1);
        StrengthView strength = main.findViewById(R.id.svwStrength);
        player.sendFrame(A);
        click(R.id.btnActive);
        // Start gives 1, four taps make 5; Stop then lets Back open the mode screen.
        for (int i = 0; i < 4; i++) {
            click(R.id.btnInc);
        }
        click(R.id.btnActive);
        click(R.id.btnBack);
        pickMode(openModeScreen(), R.id.btnMode1);
        // Picking the same mode again keeps strength 5.
        assertEquals(5, strength.getStrength());
        click(R.id.btnBack);
        pickMode(openModeScreen(), R.id.btnMode3);
        // Another mode resets strength to 0 in both the view and the config.
        assertEquals(0, strength.getStrength());
        assertEquals(0, service.getK21Config().getStrength(0));
        assertEquals("K21 Mode 3", ((TextView) main.findViewById(R.id.tvwTitle)).getText().toString());
    }

    @Test
    public void screenOpenedWithoutAStartedServiceGoesToTheWelcomeScreen() throws Exception {
        // The first screen is destroyed before the field is cleared, so only the new screen sees a
        // null config.
        mainScreen.pause().stop().destroy(); // stops the service
        Field config = FitnessService.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(service, null); // as before the first start(), e.g. when Android restores this screen alone
        // Reassigned so tearDown destroys this screen rather than the first.
        mainScreen = Robolectric.buildActivity(K21MainActivity.class).setup();
        // With no config the screen sends the user to the welcome screen and finishes itself.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(mainScreen.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mainScreen.get().isFinishing());
    }

    /** K21MainActivity opens the mode screen as it starts; returns that screen. */
    private ActivityController<K21ModeActivity> openModeScreen() {
        // Robolectric removes each request as it is read, so every call takes the next mode
        // request; a second call needs the screen to have started another one.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(K21ModeActivity.class.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(K21ModeActivity.class, request.intent).setup();
    }

    private void pickMode(ActivityController<K21ModeActivity> modeScreen, int button) {
        Activity screen = modeScreen.get();
        // The mode button must finish the screen; its result is then delivered to main through
        // receiveResult, since the two controllers are not linked.
        screen.findViewById(button).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        modeScreen.pause().stop().destroy();
    }

    /** A user can tap only an enabled button. */
    private void click(int id) {
        View view = main.findViewById(id);
        // The enabled check makes a test fail if it taps a button a user could not tap.
        assertTrue(view.isEnabled());
        view.performClick();
        DevicePlayer.idle();
    }

    /** Lets real time pass (the service timers), the device reporting status A each second; returns the frames written. */
    private List<String> run(BooleanSupplier until, long millis) throws InterruptedException {
        List<String> frames = new ArrayList<>();
        // Steps of 100 ms; until is checked before each step. Status A goes out at t = 900, 1900,
        // 2900…, so a 600 ms run sends none and a 3000 ms run sends three.
        for (long t = 0; t < millis && !until.getAsBoolean(); t += 100) {
            if (t % 1000 == 900) {
                player.sendFrame(A);
            }
            Thread.sleep(100);
            DevicePlayer.idle();
            // Frames written in each step are collected in order, so the last element is the
            // latest frame.
            frames.addAll(player.written());
        }
        return frames;
    }
}
