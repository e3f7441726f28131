/*
 * Robolectric tests of the app's custom views and of the BLE device list adapter. Each test builds
 * views on a freshly set-up Activity, drives them with clicks, touch events or setters, and reads
 * the result back through the shown text and getters. Listener callbacks append to the shared
 * events list, and tests compare the whole list at the end, so the order of callbacks is checked
 * as well. One test swaps in RealSleep so SystemClock.sleep both waits and advances Robolectric's
 * clock, which lets it measure a button's repeat loop in the clock's own time.
 */
package com.talronex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.clj.fastble.data.BleDevice;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.ui.widget.DeviceAdapter;
import com.talronex.emsmaster.AppTestRunner;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.emsmaster.R;
import com.talronex.k16.ui.widget.TurntableView;
import com.talronex.k23.ui.widget.FrequencyView;
import com.talronex.k23.ui.widget.ModeValueView;
import com.talronex.k23.ui.widget.StrengthView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own Activity,
     * already run through setup() so views can be inflated and attached to it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Callbacks from listeners append here in arrival order; assertions compare the full list, so
     * a missing, extra or reordered callback fails the test.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        // BleConnector is a singleton that outlives this test instance; disconnecting here keeps a
        // connection made by one test from being left for the next.
        BleConnector.getInstance().disconnect();
        DevicePlayer.idle();
    }

    /**
     * The cast is unchecked: the id must name a TextView, a Button included, inside parent, or the
     * test fails with an exception instead of an assertion message.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * performClick runs the view's click listener synchronously, so its effect can be asserted on
     * the very next line.
     */
    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
    }

    @Test
    public void everyWidgetInflatesItsLayout() {
        // Pairs read two at a time: a view built through its (Context, AttributeSet) constructor
        // with null attributes, then an id its layout must contain. Several widgets share simple
        // names across the k16, k21, k22, k23 and k23c packages, so most are fully qualified.
        Object[] viewsAndIds = {
                new com.talronex.k16.ui.widget.CountdownView(activity, null), R.id.tvwCountdown,
                new com.talronex.k16.ui.widget.CCountdownView(activity, null), R.id.tvwCountdown,
                new com.talronex.k16.ui.widget.BodyFrontView(activity, null), R.id.imgFrontThing,
                new com.talronex.k16.ui.widget.BodyBackView(activity, null), R.id.imgUpperBack,
                new com.talronex.k16.ui.widget.YBodyFrontView(activity, null), R.id.imgWaistOutside,
                new com.talronex.k16.ui.widget.YBodyBackView(activity, null), R.id.imgOuterThing,
                new TurntableView(activity, null), R.id.tvwTricepsSv,
                new com.talronex.k16.ui.widget.FrequencyView(activity, null), R.id.btnInc,
                new com.talronex.k16.ui.widget.CFrequencyView(activity, null), R.id.btnDec,
                new com.talronex.k16.ui.widget.CStrengthView(activity, null), R.id.imgUnitName,
                new com.talronex.k21.ui.widget.StrengthView(activity, null), R.id.pbrStrength,
                new com.talronex.k22.ui.widget.ModeValueView(activity, null), R.id.pbrValue,
                new StrengthView(activity, null), R.id.btnSelect,
                new com.talronex.k23.ui.widget.CountdownView(activity, null), R.id.pbrCountdown,
                new com.talronex.k23.ui.widget.BodyFrontView(activity, null), R.id.imgAbdomen,
                new com.talronex.k23.ui.widget.BodyBackView(activity, null), R.id.imgWaist,
                new FrequencyView(activity, null), R.id.imgLock,
                new com.talronex.k23c.ui.widget.StrengthView(activity, null), R.id.pbrStrength,
                new com.talronex.k23c.ui.widget.ModeValueView(activity, null), R.id.pbrValue,
                new com.talronex.k23c.ui.widget.CountdownView(activity, null), R.id.tvwCountdown,
                new com.talronex.k23c.ui.widget.BodyFrontView(activity, null), R.id.imgFrontThing,
                new com.talronex.k23c.ui.widget.BodyBackView(activity, null), R.id.imgLowerBack,
        };
        for (int i = 0; i < viewsAndIds.length; i += 2) {
            // The class name is the failure message, so a failing entry names the widget whose
            // layout lacks the id.
            assertNotNull(viewsAndIds[i].getClass().getName(), ((View) viewsAndIds[i]).findViewById((Integer) viewsAndIds[i + 1]));
        }
    }

    @Test
    public void deviceRowsOfferConnectOrDisconnect() {
        // The player is created but not connected here; the row first shows the unconnected state,
        // and player.connect() below flips it.
        DevicePlayer player = new DevicePlayer("EMS-K21");
        DeviceAdapter adapter = new DeviceAdapter(activity);
        adapter.setOnDeviceClickListener(new DeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onDisconnectClick(BleDevice device) {
                events.add("disconnect " + device.getName());
            }

            @Override
            public void onConnectClick(BleDevice device) {
                events.add("connect " + device.getName());
            }
        });
        // A second scan result of the same device replaces the first.
        adapter.add(new BleDevice(player.device));
        adapter.add(new BleDevice(player.device));
        // The two calls pass distinct BleDevice objects wrapping the same device, so a count of 1
        // shows the adapter matches entries by device, not by wrapper identity.
        assertEquals(1, adapter.getCount());

        // A null convertView makes the adapter create a new row; no parent is needed to read its
        // texts.
        View row = adapter.getView(0, null, null);
        assertEquals("EMS-K21", text(row, R.id.tvwName));
        assertEquals(activity.getString(R.string.ble_connect), text(row, R.id.btnConnect));
        // While the device is unconnected, this click goes to onConnectClick, which records
        // "connect EMS-K21".
        click(row, R.id.btnConnect);

        player.connect();
        // Passing the old row as convertView must return that same View, rebound to the connected
        // state, rather than a new one.
        assertTrue(row == adapter.getView(0, row, null));
        assertEquals(activity.getString(R.string.ble_disconnect), text(row, R.id.btnConnect));
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), ((TextView) row.findViewById(R.id.tvwName)).getCurrentTextColor());
        // Now that the device is connected, the same button goes to onDisconnectClick, giving the
        // second entry in the expected list.
        click(row, R.id.btnConnect);
        assertEquals(List.of("connect EMS-K21", "disconnect EMS-K21"), events);
    }

    /** SystemClock.sleep as on a device: it takes real time, and moves Robolectric's clock by as much. */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        /**
         * With Robolectric's paused clock, time moves only when something advances it; this sleep
         * waits in real time, then advances the clock by the same amount, so the clock ends up
         * counting exactly the sleeps made.
         */
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the sleeping loop can still see it; the clock
                // is advanced even when the wait was cut short.
                Thread.currentThread().interrupt();
            }
            ShadowPausedSystemClock.sleep(millis);
        }
    }

    @Test
    @Config(shadows = RealSleep.class)
    public void holdingAStepButtonClicksEveryFifthIntervalUntilReleased() throws InterruptedException {
        ModeValueView view = new ModeValueView(activity, null);
        activity.setContentView(view);
        // Value 0 with range 0..100 leaves room for every click in a one-second hold, so
        // getValue() below equals the number of clicks.
        view.setMinValue(0).setMaxValue(100).setValueQuiet(0).setRepeatInterval(20);
        View btnInc = view.findViewById(R.id.btnInc);

        long down = SystemClock.uptimeMillis();
        btnInc.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // This runs the main looper forward by the long-press timeout, so delayed work posted by
        // ACTION_DOWN runs now; start is taken after it, which keeps that wait out of held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        long start = SystemClock.uptimeMillis();
        // Real time passes here while the button is held; the clock moves only through the sleeps
        // that RealSleep intercepts.
        Thread.sleep(1000);
        btnInc.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        DevicePlayer.idle();
        Thread.sleep(100);
        DevicePlayer.idle();
        // Robolectric's clock moved only by the loop's 20 ms intervals; every fifth one clicked (100 ms).
        long held = SystemClock.uptimeMillis() - start;
        float clicks = view.getValue();
        // Worked example: if the loop sleeps 50 intervals of 20 ms, held is 1000 and held / 100
        // gives 10 (integer division), so 9 to 11 clicks pass. The clicks >= 3 bound shows the
        // loop really ran.
        assertTrue("clicks " + clicks + " in " + held + " ms", clicks >= 3 && Math.abs(clicks - held / (5 * 20)) <= 1);

        // Released: the loop has ended, no more clicks and no more intervals.
        Thread.sleep(100);
        DevicePlayer.idle();
        // Another 100 ms after release changes neither the value nor the clock, so the loop has
        // stopped clicking and stopped sleeping.
        assertEquals(clicks, view.getValue(), 0f);
        assertEquals(held, SystemClock.uptimeMillis() - start);
    }

    @Test
    public void strengthStaysInRangeAndARaiseCanBeVetoed() {
        StrengthView view = new StrengthView(activity, null);
        // A one-element array, so the anonymous listener can read a flag that the test changes
        // later.
        final boolean[] training = {false};
        view.setStrengthListener(new StrengthView.OnStrengthChangeListener() {
            @Override
            public void onDecreased(StrengthView v) {
            }

            @Override
            public void onIncreased(StrengthView v) {
            }

            @Override
            public void onSelectChanged(StrengthView v) {
                events.add("active " + v.isActive());
            }

            @Override
            public boolean onStrengthChanging(StrengthView v, int oldStrength, int newStrength) {
                // As the K23 screen: lowering is always allowed, raising only while training.
                return newStrength <= oldStrength || training[0];
            }

            @Override
            public void onStrengthChanged(StrengthView v, int strength) {
                events.add("strength " + strength);
            }
        });
        // A value from the device comes in quietly, past the veto; one above the maximum is dropped.
        view.setMaxStrength(2).setStrengthQuiet(1).setStrengthQuiet(3);
        assertEquals(1, view.getStrength());
        // btnSelect makes the view active, which the listener records as "active true"; until then
        // the buttons would do nothing.
        click(view, R.id.btnSelect);

        // Trace from 1 with maximum 2: this raise is vetoed, since training is false, so no event.
        // Two lowerings give 0, then nothing at 0. With training on, the raises give 1 and 2, and
        // the third is refused at the maximum.
        click(view, R.id.btnInc);
        assertEquals("1", text(view, R.id.tvwValue));
        click(view, R.id.btnDec);
        click(view, R.id.btnDec);
        training[0] = true;
        click(view, R.id.btnInc);
        click(view, R.id.btnInc);
        click(view, R.id.btnInc);
        assertEquals("2", text(view, R.id.tvwValue));

        // Inactive, the buttons change nothing.
        click(view, R.id.tvwUnitName);
        click(view, R.id.btnDec);
        assertEquals(2, view.getStrength());
        assertEquals(List.of("active true", "strength 0", "strength 1", "strength 2", "active false"), events);
    }

    @Test
    public void k23cStrengthComesDownToALoweredMaximum() {
        com.talronex.k23c.ui.widget.StrengthView view = new com.talronex.k23c.ui.widget.StrengthView(activity, null);
        // The value 5 is set before the maximum 3; the decrement giving 2 shows the stored
        // strength itself was lowered to 3, not only its display.
        view.setStrength(5).setMaxStrength(3);
        assertEquals("3", text(view, R.id.tvwStrength));
        click(view, R.id.btnDec);
        assertEquals(2, view.getStrength());
    }

    @Test
    public void modeValuesStepWithinTheirBounds() {
        // Set up as K23ModeActivity does: frequency 1..120 Hz, pulse width 50..400 µs in steps of 50.
        FrequencyView frequency = new FrequencyView(activity, null);
        frequency.setUnit("Hz").setMinValue(1).setMaxValue(120);
        frequency.setOnValueChangeListener((v, value) -> events.add("Hz " + (int) value));
        frequency.setValueQuiet(9);
        // Traced from the events: 9 goes up to 10 and then 15, and down to 10 and then 9. One
        // press does not always step by 1.
        click(frequency, R.id.btnInc);
        click(frequency, R.id.btnInc);
        click(frequency, R.id.btnDec);
        click(frequency, R.id.btnDec);
        assertEquals("9Hz", text(frequency, R.id.tvwValue));
        // A step past a bound is refused, not clamped.
        frequency.setValueQuiet(118);
        // Neither this press at 118 nor the one at 1 below adds an event, so both are refused
        // without any change being reported.
        click(frequency, R.id.btnInc);
        frequency.setValueQuiet(1);
        click(frequency, R.id.btnDec);
        assertEquals("1Hz", text(frequency, R.id.tvwValue));
        assertEquals(List.of("Hz 10", "Hz 15", "Hz 10", "Hz 9"), events);

        ModeValueView pulseWidth = new ModeValueView(activity, null);
        pulseWidth.setStep(50).setUnit("μs").setMinValue(50).setMaxValue(400).setValueQuiet(400);
        // Disabled, the view shows imgLock and hides btnInc; enabling it again restores the steps
        // checked next.
        pulseWidth.setEnabled(false);
        assertEquals(View.VISIBLE, pulseWidth.findViewById(R.id.imgLock).getVisibility());
        assertEquals(View.GONE, pulseWidth.findViewById(R.id.btnInc).getVisibility());
        pulseWidth.setEnabled(true);
        // At 400, the maximum, this press is refused; the decrement then takes one step of 50, to
        // 350.
        click(pulseWidth, R.id.btnInc);
        click(pulseWidth, R.id.btnDec);
        assertEquals("350μs", text(pulseWidth, R.id.tvwValue));
        // A lower maximum pulls the value down to it.
        pulseWidth.setMaxValue(300);
        assertEquals(300f, pulseWidth.getValue(), 0f);
        assertEquals("300μs", text(pulseWidth, R.id.tvwValue));
    }

    @Test
    public void turntableStepsOnlyTheSelectedUnits() {
        TurntableView turntable = new TurntableView(activity, null);
        // The maximum of 2 caps each unit, so the third incrementAll below adds no events.
        turntable.setMaxValue(2).setStrengthListener(new TurntableView.OnStrengthChangeListener() {
            @Override
            public void onUnitValueChanged(TurntableView tv, int index, int newValue) {
                events.add(index + "=" + newValue);
            }

            @Override
            public void onUnitActiveChanged(TurntableView tv, int index) {
                events.add(index + (tv.isUnitActive(index) ? " on" : " off"));
            }
        });
        // Units 0..9: Biceps, Breast, Abdomen, FrontThing, UpperBack, Shoulder, LowerBack, Hip, BackThing, Triceps.
        for (int id : new int[]{R.id.btnBicepsSv, R.id.btnAbdomenSv, R.id.btnFrontThingSv, R.id.btnUpperBackSv,
                R.id.btnShoulderSv, R.id.btnLowerBackSv, R.id.btnHipSv, R.id.btnBackThingSv}) {
            // After these clicks only units 1 (Breast) and 9 (Triceps) are stepped by
            // incrementAll, as the expected events show; the clicks themselves add no events.
            click(turntable, id);
        }
        // Clicking the Triceps button itself, not its Sv button, switches unit 9 on and gives the
        // first event "9 on".
        click(turntable, R.id.btnTriceps);
        turntable.incrementAll();
        turntable.incrementAll();
        turntable.incrementAll();
        assertEquals("2", text(turntable, R.id.tvwBreastSv));
        assertEquals("0", text(turntable, R.id.tvwBicepsSv));

        // Not all selected: toggling selects all; then all selected: toggling clears all.
        turntable.toggleAllSelected();
        assertTrue(turntable.isUnitSelected(0));
        turntable.toggleAllSelected();
        // Both toggles add no events, and neither does this decrementAll, so units 1 and 9 keep
        // the value 2.
        turntable.decrementAll();
        assertFalse(turntable.isUnitSelected(9));
        assertEquals(List.of("9 on", "1=1", "9=1", "1=2", "9=2"), events);
    }
}
