/*
 * Drives the welcome, login, register and policy screens as a user would, checking the screens
 * they start, the toasts they show and what they remember. register reaches RegisterActivity only
 * through the login screen's link and saves an account. type fills the login fields. answerPolicy
 * plays a policy page and feeds its result back with receiveResult, because each activity here is
 * built on its own. Saved accounts, the remembered user name and ticked agreements outlive a
 * LoginActivity instance. tearDown therefore resets the static userId and the BLE connector the
 * scan screen may have started.
 */
package com.talronex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talronex.common.app.MeridaApplication;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.ui.activity.EntryScanActivity;
import com.talronex.common.ui.activity.LoginActivity;
import com.talronex.common.ui.activity.PolicyActivity;
import com.talronex.common.ui.activity.RegisterActivity;
import com.talronex.common.ui.activity.WelcomeActivity;
import com.talronex.emsmaster.AppTestRunner;
import com.talronex.emsmaster.DevicePlayer;
import com.talronex.emsmaster.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class LoginFlowTest {

    @After
    public void tearDown() {
        BleConnector.getInstance().cancelScan();
        BleConnector.getInstance().setBleListener(null);
        BleConnector.getInstance().disconnect();
        DevicePlayer.idle();
        // userId is static, so without this the logged-in user would leak into the next test.
        MeridaApplication.userId = null;
    }

    @Test
    public void splashCountsDownThenOpensLogin() throws Exception {
        // The screen is only created here so the watcher is attached before start begins the
        // countdown; the list begins with the text shown before any tick.
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).create();
        TextView time = splash.get().findViewById(R.id.tvwTime);
        List<String> shown = new ArrayList<>(List.of(time.getText().toString()));
        time.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int start, int count, int after) {}
            public void onTextChanged(CharSequence t, int start, int before, int count) {}
            public void afterTextChanged(Editable t) {
                shown.add(t.toString());
            }
        });
        // The countdown starts from this point.
        splash.start().postCreate(null).resume().visible();
        // Ticks at 2, 3 and 4 s of real time (java.util.Timer); the last one opens the login screen.
        Intent next = null;
        // Polls up to 80 times at 100 ms, about 8 s in all, which covers the last tick at 4 s; the
        // loop ends as soon as a started activity appears.
        for (int i = 0; i < 80 && next == null; i++) {
            Thread.sleep(100);
            DevicePlayer.idle();
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        // The initial text is "03"; the next two ticks change it to "02" and "01", and the third
        // opens login without changing it again.
        assertEquals(List.of("03", "02", "01"), shown);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void tapOnSplashOpensLoginAtOnce() {
        // No polling here: the tap alone must start login and finish the splash.
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).create().start().resume();
        splash.get().findViewById(R.id.layWelcome).performClick();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy(); // as after finish(): onDestroy stops the countdown
    }

    @Test
    public void registeredAccountLogsInAndOpensScanScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The account is created through the register screen reached from this login screen.
        register(login, "anna", "secret7");
        assertEquals("Account saved", ShadowToast.getTextOfLatestToast());

        type(login, "anna", "secret7");
        // Both agreements are ticked by clicking their boxes; without them login refuses, as the
        // next test shows.
        login.findViewById(R.id.chkServiceAgreement).performClick();
        login.findViewById(R.id.chkPrivacyPolicy).performClick();
        login.findViewById(R.id.btnLogin).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(EntryScanActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // A successful login stores the user name in the static userId.
        assertEquals("anna", MeridaApplication.userId);

        // Opened from login (no "entry" extra), the scan screen offers no way back.
        EntryScanActivity scan = Robolectric.buildActivity(EntryScanActivity.class, next).setup().get();
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.btnBack).getVisibility());

        // The next start remembers the user and the agreements.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("anna", ((EditText) again.findViewById(R.id.edtUserName)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.chkPrivacyPolicy)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.chkServiceAgreement)).isChecked());
    }

    @Test
    public void refusalsOfEmptyFieldsWrongPasswordUnknownUserAndUnagreedTerms() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty password is refused and the register screen stays open.
        Activity registerScreen = register(login, "bert", "");
        assertEquals("Enter a user name and a password", ShadowToast.getTextOfLatestToast());
        assertFalse(registerScreen.isFinishing());
        register(login, "", "pw");
        assertEquals("Enter a user name and a password", ShadowToast.getTextOfLatestToast());
        // This valid account is the one the cases below log in to.
        register(login, "bert", "right1");

        // Cases run in order on one screen with both boxes unticked: the service agreement is
        // checked before the privacy policy, and the loop ticks each box after its refusal so
        // later rows reach the password and user checks; an empty name counts as an unknown user.
        String[][] cases = {
                {"bert", "right1", "Please accept the service agreement"},
                {"bert", "right1", "Please accept the privacy policy"},
                {"bert", "wrong1", "Wrong password"},
                {"bert", "", "Wrong password"},
                {"carl", "right1", "The user does not exist"},
                {"", "", "The user does not exist"},
        };
        for (String[] c : cases) {
            type(login, c[0], c[1]);
            login.findViewById(R.id.btnLogin).performClick();
            // The message names the failing case as name/password.
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
            // No refusal may start another screen.
            assertNull(shadowOf(login).getNextStartedActivity());
            // Ticks the box just refused so the next row gets past this check.
            if (c[2].contains("service")) {
                login.findViewById(R.id.chkServiceAgreement).performClick();
            } else if (c[2].contains("privacy")) {
                login.findViewById(R.id.chkPrivacyPolicy).performClick();
            }
        }
        // After all refusals the login screen must still be open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void agreeingOnPolicyTicksItsBox() throws IOException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CheckBox privacy = login.findViewById(R.id.chkPrivacyPolicy);
        CheckBox service = login.findViewById(R.id.chkServiceAgreement);

        answerPolicy(login, R.id.tvwPrivacyPolicy, R.id.btnBack); // declined
        assertFalse(privacy.isChecked());
        answerPolicy(login, R.id.tvwPrivacyPolicy, R.id.btnAgree);
        assertTrue(privacy.isChecked());
        // Agreeing to one policy must leave the other box unticked.
        assertFalse(service.isChecked());
        answerPolicy(login, R.id.tvwServiceAgreement, R.id.btnAgree);
        assertTrue(service.isChecked());
    }

    /** Opens RegisterActivity through the login screen's link and saves the account; returns the register screen. */
    private static Activity register(LoginActivity login, String name, String password) {
        // The register screen is built from the intent login started, so it receives whatever
        // extras login put in it.
        login.findViewById(R.id.tvwRegisterLnk).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.edtUserName)).setText(name);
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
        // The screen is returned so callers can check whether the tap finished it.
        screen.findViewById(R.id.btnRegister).performClick();
        return screen;
    }

    private static void type(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.edtUserName)).setText(name);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
    }

    /**
     * Taps a policy link, checks that the page shown is in the app's assets, answers PolicyActivity with the given
     * button and hands its result back to the login screen.
     */
    private static void answerPolicy(LoginActivity login, int link, int button) throws IOException {
        login.findViewById(link).performClick();
        // The policy screen is started for a result; its intent is kept because receiveResult
        // matches the request by it.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
        String url = shadowOf((WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl();
        try (InputStream page = policy.getAssets().open(url.replace("file:///android_asset/", ""))) {
            // read() > 0 requires a non-empty page whose first byte is not zero; the URL is the
            // failure message.
            assertTrue(url, page.read() > 0);
        }
        policy.findViewById(button).performClick();
        // Both Back and Agree must close the policy screen.
        assertTrue(policy.isFinishing());
        // Hands the policy screen's result code and data to login exactly as set, which is what
        // decides whether the box is ticked.
        shadowOf(login).receiveResult(intent, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
    }
}
