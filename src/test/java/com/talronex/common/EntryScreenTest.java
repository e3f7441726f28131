/*
 * Checks the product chooser screens. Each button on EntryActivity must close the chooser and
 * start the expected product screen. It must also leave that product's FitnessService configured
 * with the protocol number held in the app's integer resources. On the K16 chooser, only the
 * screen each of its three buttons opens is checked. Every tap builds a fresh activity, so the
 * only state shared between cases is the FitnessService singletons, which tearDown stops for each
 * product.
 */
package com.talronex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.ui.activity.EntryActivity;
import com.talronex.emsmaster.AppTestRunner;
import com.talronex.emsmaster.R;
import com.talronex.k16.ui.activity.K16CMainActivity;
import com.talronex.k16.ui.activity.K16EntryActivity;
import com.talronex.k16.ui.activity.K16MainActivity;
import com.talronex.k16.ui.activity.K16YMainActivity;
import com.talronex.k21.ui.activity.K21MainActivity;
import com.talronex.k22.ui.activity.K22MainActivity;
import com.talronex.k23.ui.activity.K23MainActivity;
import com.talronex.k23c.ui.activity.K23CMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.IntSupplier;

@RunWith(AppTestRunner.class)
public class EntryScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // All five services are stopped because any case may have configured one, and a leftover
        // config would be read by the next test.
        com.talronex.k16.fitness.service.FitnessService.getInstance().stop();
        com.talronex.k21.fitness.service.FitnessService.getInstance().stop();
        com.talronex.k22.fitness.service.FitnessService.getInstance().stop();
        com.talronex.k23.fitness.service.FitnessService.getInstance().stop();
        com.talronex.k23c.fitness.service.FitnessService.getInstance().stop();
        BleConnector.getInstance().setBleListener(null);
    }

    /** Opens the screen, taps the button and returns the screen it opened; the chooser closes. */
    private static String click(Class<? extends Activity> screen, int button) {
        // setup() takes the activity through create, start and resume, so its buttons have their
        // click listeners before the tap.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        activity.findViewById(button).performClick();
        // The tap must finish the chooser as well as start the next screen.
        assertTrue(activity.isFinishing());
        // A tap that started nothing makes getNextStartedActivity return null, and the test fails
        // here with a NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachProductButtonSetsUpItsProductAndOpensItsScreen() {
        // Suppliers read the protocol lazily, after the click, because the click is what
        // configures the product's service.
        IntSupplier k16 = () -> com.talronex.k16.fitness.service.FitnessService.getInstance().getK13Config().getProtocol();
        IntSupplier k21 = () -> com.talronex.k21.fitness.service.FitnessService.getInstance().getK21Config().getProtocol();
        IntSupplier k22 = () -> com.talronex.k22.fitness.service.FitnessService.getInstance().getK22Config().getProtocol();
        // The K23 button is served by one of two services depending on the static build flag, so
        // both the supplier and the expected screen follow useK23Classic.
        IntSupplier k23 = MeridaApplication.useK23Classic
                ? () -> com.talronex.k23c.fitness.service.FitnessService.getInstance().getK23Config().getProtocol()
                : () -> com.talronex.k23.fitness.service.FitnessService.getInstance().getK23Config().getProtocol();
        Class<?> k23Screen = MeridaApplication.useK23Classic ? K23CMainActivity.class : K23MainActivity.class;
        // Products 3 and 4 both open K21 (GAPS.md: leave as it is).
        Object[][] cases = {
                {R.id.btnProduct1, K22MainActivity.class, R.integer.k22_protocol, k22},
                {R.id.btnProduct2, k23Screen, R.integer.k23_protocol, k23},
                {R.id.btnProduct3, K21MainActivity.class, R.integer.k21_protocol, k21},
                {R.id.btnProduct4, K21MainActivity.class, R.integer.k21_protocol, k21},
                {R.id.btnProduct5, K16MainActivity.class, R.integer.k16_protocol, k16},
        };
        // Each row holds a button id, the expected screen, the resource holding the expected
        // protocol and the supplier that reads it; the protocol is read right after that row's own
        // tap.
        for (Object[] c : cases) {
            assertEquals(((Class<?>) c[1]).getName(), click(EntryActivity.class, (Integer) c[0]));
            assertEquals(app.getResources().getInteger((Integer) c[2]), ((IntSupplier) c[3]).getAsInt());
        }
    }

    @Test
    public void k16ChooserOpensEachK16Screen() {
        // Each button gets its own freshly built K16EntryActivity, since click leaves the previous
        // one finishing.
        assertEquals(K16MainActivity.class.getName(), click(K16EntryActivity.class, R.id.btnK16));
        assertEquals(K16CMainActivity.class.getName(), click(K16EntryActivity.class, R.id.btnK16C));
        assertEquals(K16YMainActivity.class.getName(), click(K16EntryActivity.class, R.id.btnK16Y));
    }
}
