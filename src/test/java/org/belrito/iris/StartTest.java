/*
 * Robolectric tests of how the app starts: the splash screen's first-run route to the EULA, the
 * EULA's accept and decline, the tour that accepting leads to and its JavaScript bridge, a chat
 * deep link and a shared text. eula() reaches the EULA screen the way a first run does, press()
 * taps a button of the latest dialog, and onBridgeThread() calls the tour page's bridge by
 * reflection on a thread of its own. The tests advance looper time by hand with
 * AppHarness.runFor(), so a step that posts work is followed by runFor() before its effect is
 * checked.
 */
package org.belrito.iris;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import org.belrito.iris.activity.EulaActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.fragments.IrisMessengerTour;
import org.belrito.iris.fragments.NewChatFragment;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: splash routing, the EULA, the tour, a deep link and a shared text. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A new harness for each test; its signedInState() puts the app in a signed-in state for the
     * deep-link and share tests.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void splashOpensEulaOnFirstRunAfterItsDelay() throws Exception {
        SplashActivity splash = AppHarness.launch();
        // The test runs 900 ms, then 200 more: nothing has started at 900 ms and the EULA has
        // started by 1100 ms, so the splash delay ends in between.
        AppHarness.runFor(900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        AppHarness.runFor(200);
        AppHarness.next(splash, EulaActivity.class);
        assertTrue(splash.isFinishing());
    }

    /** The first run's EULA screen, as the splash screen opens it. */
    private static EulaActivity eula() throws Exception {
        SplashActivity splash = AppHarness.launch();
        AppHarness.runFor(1100);
        return AppHarness.next(splash, EulaActivity.class);
    }

    @Test
    public void eulaShowsTheLicenceMailsItAndDeclineExits() throws Exception {
        EulaActivity eula = eula();
        WebView page = (WebView) eula.findViewById(R.id.eulaWebView);
        // The licence is loaded as data with a base URL rather than from a URL, so its text is
        // checked in that data.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("licence agreement"));

        // The mail icon starts a chooser around an ACTION_SEND whose body holds the licence text.
        eula.findViewById(R.id.email_license_imgview).performClick();
        Intent chooser = shadowOf(eula).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("licensed, not sold"));

        // Decline asks for confirmation first, and the negative button ends the activity.
        // KEY_SHOW_EULA is read with true as the default, so the last check holds whether true was
        // stored or nothing was.
        eula.findViewById(R.id.eula_reject_button).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(eula.isFinishing());
        assertTrue(PreferenceUtil.getAppInfo(PreferenceUtil.KEY_SHOW_EULA, true));
    }

    @Test
    public void acceptingTheEulaOpensTheTourWhoseSkipOpensLogin() throws Exception {
        EulaActivity eula = eula();
        eula.findViewById(R.id.eula_accept_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The flag is read with a default of true, so false here proves that accepting stored it.
        assertFalse(PreferenceUtil.getAppInfo(PreferenceUtil.KEY_SHOW_EULA, true));

        IrisTourActivity tourActivity = AppHarness.next(eula, IrisTourActivity.class);
        // Lets the tour fragment's transaction run before the fragment is looked up by its tag.
        AppHarness.runFor(100);
        IrisMessengerTour tour = (IrisMessengerTour) tourActivity.getSupportFragmentManager()
                .findFragmentByTag(IrisMessengerTour.TAG);
        WebView page = (WebView) tour.getView().findViewById(R.id.loadTour);
        assertEquals("file:///android_asset/tutorial.html", shadowOf(page).getLastLoadedUrl());
        // What the page's script calls, on the WebView's bridge thread as a device runs it.
        final Object bridge = shadowOf(page).getJavascriptInterface("Android");
        assertEquals("Welcome", onBridgeThread(bridge, "getTourTitle", 0));
        // Page indexes start at 0, so index 3 gives the fourth page's description.
        assertEquals(tourActivity.getString(R.string.tutorial_page4_description), onBridgeThread(bridge, "getTourDescription", 3));
        assertEquals("Skip", onBridgeThread(bridge, "getSkipText"));
        onBridgeThread(bridge, "tourCompleted", 0);
        // tourCompleted runs on the bridge thread, which the test joins without running the main
        // looper, so anything it posts to the main thread runs only in these 100 ms. After that,
        // login has been started, the fragment has been removed and the tour activity is
        // finishing.
        AppHarness.runFor(100);
        AppHarness.next(tourActivity, LoginActivity.class);
        assertNull(tourActivity.getSupportFragmentManager().findFragmentByTag(IrisMessengerTour.TAG));
        assertTrue(tourActivity.isFinishing());
    }

    @Test
    public void deepLinkToAChatOpensItOnTheHomeScreenWhenSignedIn() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("iris://message/chat/carol@im.example.test"));
        // Through the manifest, the link resolves to the alias LauncherActivity; the intent is
        // then given the alias's target activity, which the test builds as a SplashActivity.
        ResolveInfo target = AppHarness.context().getPackageManager().resolveActivity(link, 0);
        assertEquals("org.belrito.iris.LauncherActivity", target.activityInfo.name);
        link.setClassName(AppHarness.context(), target.activityInfo.targetActivity);
        // Signed out, the link is dropped and the sign-in sequence runs.
        SplashActivity signedOut = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        AppHarness.runFor(1100);
        AppHarness.next(signedOut, EulaActivity.class);

        app.signedInState("alice@example.test");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        final HomeScreenActivity home = AppHarness.next(splash, HomeScreenActivity.class);
        // Polls until the home screen's content frame holds a new-chat fragment.
        AppHarness.waitFor("the chat", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewChatFragment;
            }
        });
        // No conversation with her yet: a new chat addressed to her.
        List<?> members = (List<?>) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getArguments().getSerializable("members");
        // The first entry of the fragment's members argument is the contact named in the link's
        // path.
        assertEquals("carol@im.example.test", ((ContactInfo) members.get(0)).getImpId());
    }

    @Test
    public void sharedTextOpensANewChatWithIt() throws Exception {
        app.signedInState("alice@example.test");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See you at 3");
        // The share intent resolves straight to HomeScreenActivity under its own name, with no
        // alias, so the test builds that activity directly.
        ResolveInfo target = AppHarness.context().getPackageManager().resolveActivity(share, 0);
        assertEquals(HomeScreenActivity.class.getName(), target.activityInfo.name);
        share.setClassName(AppHarness.context(), target.activityInfo.name);
        final HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, share).setup().get();
        AppHarness.waitFor("the new chat", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewChatFragment;
            }
        });
        EditText compose = (EditText) home.findViewById(R.id.messageComposeEdtText);
        // The shared text is put in the new chat's compose field.
        assertEquals("See you at 3", compose.getText().toString());
    }

    /** Taps a button of the dialog on screen. */
    static void press(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Lets the work that the button posts run before the caller checks its effect.
        AppHarness.runFor(50);
    }

    /** Calls a method of the JavaScript bridge as the page does: by name and argument count, off the main thread. */
    private static Object onBridgeThread(final Object bridge, final String name, final Object... args) throws Exception {
        // Slot 0 takes the method's return value and slot 1 any failure, so both can be handed
        // back across the thread.
        final Object[] result = new Object[2];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A method matches only if it is declared on the bridge's own class and has
                    // the name, the argument count and the JavascriptInterface mark that a page
                    // could reach; the first match wins. For getSkipText, args is empty, so only a
                    // method with no parameters matches.
                    for (Method method : bridge.getClass().getDeclaredMethods()) {
                        if (method.getName().equals(name) && method.getParameterTypes().length == args.length
                                && method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                            // Needed to call a method of a class that is not public, such as an
                            // anonymous class.
                            method.setAccessible(true);
                            result[0] = method.invoke(bridge, args);
                            return;
                        }
                    }
                    // Finding no matching method is a failure, not a null result.
                    result[1] = new AssertionError("no bridge method " + name);
                } catch (Throwable e) {
                    result[1] = e;
                }
            }
        }, "JavaBridge");
        thread.start();
        // The caller waits for the call to end, and the main looper does not run in the meantime.
        thread.join();
        if (result[1] != null) {
            // The failure is rethrown on the test thread with the method's name as its message; an
            // exception thrown inside the bridge arrives wrapped in an InvocationTargetException.
            throw new AssertionError(name, (Throwable) result[1]);
        }
        return result[0];
    }
}
