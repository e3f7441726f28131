/*
 * Starts the application from the manifest and follows its first few seconds, printing a trace. It
 * resolves the launcher activity by walking the declared activities in manifest order against the
 * launcher intent, and builds that activity to its resumed state. Then, for 50 rounds of about 100
 * ms, it idles the main looper, moves to any activity the top screen has just started, and prints
 * the screen's class and visible texts only when that pair changes from the last one printed.
 */
package com.talronex.emsmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talronex.common.fitness.BleConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;

/**
 * The start of the program under Robolectric, its host: creates the real Application from the manifest, prints what it
 * started, then launches the manifest's launcher activity and follows the screens it opens for a few seconds, printing
 * the screen on top and its visible texts. Run with {@code mvn -q test -Dtest=Start}; it asserts nothing.
 */
@RunWith(AppTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Nothing in this run connects a device, so this reports the link's state right after the
        // application was created.
        System.out.println("BLE link: initialised, " + (BleConnector.getInstance().isConnected() ? "connected" : "no device connected yet"));
        System.out.println("Product services: K16, K21, K22, "
                + (app.getResources().getBoolean(R.bool.useK23Classic) ? "K23C" : "K23"));
        Intent service = shadowOf(app).getNextStartedService();
        // getNextStartedService returns null when the application started no service.
        System.out.println("Foreground service: " + (service == null ? "not started" : service.getComponent().getClassName()));

        // The manifest's first launcher entry, as a device's launcher takes it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String first = null;
        // The outer loop runs in manifest order and the inner one over what the resolver matched,
        // so the first declared activity that answers the launcher intent wins, whatever order the
        // resolver uses.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launch, 0)) {
                if (first == null && entry.activityInfo.name.equals(info.name)) {
                    first = info.name;
                }
            }
        }
        // If no activity matches, the trace stops after the start-up lines.
        if (first == null) {
            System.out.println("No launcher activity in the manifest yet.");
            return;
        }
        // setClassName fills in the component that is read back on the next line.
        launch.setClassName(app, first);
        // setup() takes the activity through create, start and resume, as a launch on a device
        // does.
        Activity top = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        String shown = "";
        // Fifty rounds with 100-ms sleeps follow the app for a little over five seconds of real
        // time, so real-time timers in the app can fire.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the activity now on top is asked for started intents; a new screen replaces it,
            // and the old one is neither paused nor destroyed.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                // A started screen is built from its own intent, so it sees the extras its caller
                // put there.
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(top.getWindow().getDecorView(), texts);
            // The screen's class name and its texts together form the signature that decides
            // whether anything is printed.
            String now = top.getClass().getSimpleName() + ":" + texts;
            // Printing only on a change keeps the trace to one line per distinct screen state.
            if (!now.equals(shown)) {
                System.out.println("Screen " + now);
                shown = now;
            }
            Thread.sleep(100);
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so that blank fields do not add brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        // Children are walked depth-first in child order, so texts appear in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
