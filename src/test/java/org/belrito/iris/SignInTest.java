/*
 * Robolectric tests of the sign-in screen. Each test reaches it through loginScreen(), which marks
 * the EULA as accepted, launches the splash screen and lets its delay pass. type() fills the four
 * fields and points the server address at the harness's server, so the tests can read back the
 * app's calls from app.server.requests(). signInError() taps sign-in and returns the message of
 * the dialog that ends the attempt, which the tests compare with the app's own string resources.
 */
package org.belrito.iris;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.logger.DebugUtil;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen, reached from the app's start once the EULA is accepted. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * JUnit makes a new instance of the class for each test method, so each test gets a new
     * harness; its server field is what type() points the app at.
     */
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Storing false for KEY_SHOW_EULA sends the splash screen to login instead of the EULA, which
     * it opens on a first run. The 1100 ms pass the splash delay, which StartTest shows ends
     * between 900 and 1100 ms.
     */
    private LoginActivity loginScreen() throws Exception {
        PreferenceUtil.setAppInfo(PreferenceUtil.KEY_SHOW_EULA, false);
        SplashActivity splash = AppHarness.launch();
        AppHarness.runFor(1100);
        return AppHarness.next(splash, LoginActivity.class);
    }

    /**
     * Only the user and password vary between tests. The phone number is fixed, and the server
     * address is the harness server's URL, so every request the sign-in makes is logged there.
     */
    private void type(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((EditText) login.findViewById(R.id.phone_number)).setText("+15550002001");
        ((EditText) login.findViewById(R.id.serverAddress)).setText(app.server.httpUrl());
    }

    /** A tap, then the looper runs as time goes by (ButterKnife's click debouncing waits for it). */
    private static void tap(LoginActivity login, int id) throws Exception {
        login.findViewById(id).performClick();
        AppHarness.runFor(50);
    }

    private String signInError(LoginActivity login) throws Exception {
        tap(login, R.id.signIn);
        // The wait ends only on a showing dialog that has a message view, and that text is taken
        // as the sign-in's outcome; a showing dialog without that view does not end it.
        AppHarness.waitFor("the sign-in to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Sign-in stays off while a field is empty; a phone number of separators only is empty to the check. */
    @Test
    public void emptyFieldGivesItsMessage() throws Exception {
        LoginActivity login = loginScreen();
        type(login, "alice@example.test", "");
        // An empty password keeps the sign-in button disabled.
        assertFalse(login.findViewById(R.id.signIn).isEnabled());
        type(login, "alice@example.test", "alice-pass");
        ((EditText) login.findViewById(R.id.phone_number)).setText("-");
        assertTrue(login.findViewById(R.id.signIn).isEnabled());
        assertEquals(login.getString(R.string.phone_number_missing), signInError(login));
        // The check fails before any call reaches the server, so its log stays empty.
        assertTrue(app.server.requests().isEmpty());
    }

    @Test
    public void wrongPasswordGivesTheLoginError() throws Exception {
        LoginActivity login = loginScreen();
        type(login, "alice@example.test", "not-her-password");
        assertEquals(login.getString(R.string.invalidpassword), signInError(login));
        // A refused sign-in stores no password in the preferences.
        assertNull(PreferenceUtil.getAppPassword());
    }

    /** Version, profile and services, then the licence check, which the stand-in never passes. */
    @Test
    public void rightPasswordReachesTheLicenceCheck() throws Exception {
        LoginActivity login = loginScreen();
        type(login, "alice@example.test", "alice-pass");
        assertEquals(login.getString(R.string.license_not_available), signInError(login));
        // The list must equal exactly these three calls in this order, so the licence check adds
        // no request to this server's log.
        assertEquals(Arrays.asList("GET /xsi-actions/v2.0/versions",
                "GET /xsi-actions/v2.0/user/alice@example.test/profile",
                "GET /xsi-actions/v2.0/user/alice@example.test/services"), app.server.requests());
        // With the licence refused, no further screen is started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordOpensItsLinkWithTheTypedUser() throws Exception {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.login_username)).setText("alice@example.test");
        tap(login, R.id.forgotPassword);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The typed user goes in as bwid, and the default locale goes in as lang in its toString
        // form, such as en_US.
        assertEquals("https://example.test/password/forgot?bwid=alice@example.test&lang=" + Locale.getDefault(),
                browser.getDataString());
    }

    @Test
    public void fourTapsOnTheLogoOfferTheLogMail() throws Exception {
        LoginActivity login = loginScreen();
        // The device has an e-mail app.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // A mail app that accepts SENDTO with a mailto scheme is registered on the shadow package
        // manager, so an e-mail intent resolves on this test device.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        shadowOf(login.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(login.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        // Each tap runs 50 ms of looper time, so the four taps are 50 ms apart.
        for (int tap = 0; tap < 4; tap++) {
            tap(login, R.id.logo);
        }
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the mail intent, whose stream extra is the zipped log; the file must
        // exist and have content.
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(DebugUtil.ZIPPED_LOG_FILENAME, zip.getLastPathSegment());
        assertTrue(new File(zip.getPath()).length() > 0);
        assertEquals("support@example.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void passwordBeatcalShowsTheAdvancedFields() throws Exception {
        LoginActivity login = loginScreen();
        // "beatcal" as the password is handled as a command: the tap shows the XSI action panel
        // and sends no request.
        type(login, "alice@example.test", "beatcal");
        assertEquals(View.GONE, login.findViewById(R.id.xsiaction_panel).getVisibility());
        tap(login, R.id.signIn);
        assertEquals(View.VISIBLE, login.findViewById(R.id.xsiaction_panel).getVisibility());
        assertTrue(app.server.requests().isEmpty());
    }
}
