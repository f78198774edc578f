/*
 * Robolectric tests of the home screen reached through the launcher from a stored sign-in. They
 * cover the drawer and conversations, signing out back to the login screen, and password-expiry
 * handling when the user returns. home() stores the signed-in state, launches the splash, builds
 * HomeScreenActivity from the intent it started, and waits for the profile and at least one
 * conversation. The splash is kept in a field for the finishing check. drawerRow and tap work the
 * drawer through real touch events. homeWithPasswordExpiringIn sets the expiry days in the user's
 * data before home(), then calls comeBack.
 */
package org.belrito.iris;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Behind the licence: the home screen after the fast sign-in, sign-out, password expiry. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static final String ALICE = "alice@example.test";

    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Assigned in home() so a test can check afterwards that the splash finished.
     */
    private SplashActivity splash;

    /** From the stored state of a licensed sign-in: the launcher, then the home screen once the fast sign-in is done. */
    private ActivityController<HomeScreenActivity> home() throws Exception {
        app.signedInState(ALICE);
        splash = AppHarness.launch();
        // The splash must have started the home screen. Building the activity from that same
        // intent carries its extras over.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup();
        final ListView conversations = ((PullToRefreshListView) home.get().findViewById(R.id.mesgHistoryListView)).getRefreshableView();
        AppHarness.waitFor("the conversations", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ready means the user profile has loaded and the list has more items than footer
                // views, so at least one conversation row is shown.
                return XSIManager.getInstance().getUserProfileData() != null && conversations.getAdapter() != null
                        && conversations.getAdapter().getCount() > conversations.getFooterViewsCount();
            }
        });
        return home;
    }

    /** Opens the drawer (as a swipe from the edge ends) and finds the row with the title, scrolling to it. */
    private static View drawerRow(HomeScreenActivity home, int title) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        RecyclerView menu = (RecyclerView) home.findViewById(R.id.RecyclerView);
        // Each position is scrolled into view and given a moment, so recycled rows are bound
        // before their titles are read. The search fails with an AssertionError if no row matches.
        for (int position = 0; position < menu.getAdapter().getItemCount(); position++) {
            menu.scrollToPosition(position);
            AppHarness.runFor(50);
            for (int i = 0; i < menu.getChildCount(); i++) {
                TextView text = (TextView) menu.getChildAt(i).findViewById(R.id.title);
                if (text != null && home.getString(title).contentEquals(text.getText())) {
                    return menu.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no drawer row " + home.getString(title));
    }

    /** A finger's tap on the view, through its parent's touch handling. */
    private static void tap(View view) throws Exception {
        // The coordinates are the view's centre in the parent's coordinate space. For example,
        // left 20 and width 100 give x 70.
        View parent = (View) view.getParent();
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up, 50 ms apart, go through the parent, so its touch handling decides what the
        // tap does, as for a finger.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.runFor(100);
    }

    @Test
    public void fastSignInShowsHomeWithDrawerAndConversations() throws Exception {
        HomeScreenActivity home = home().get();
        assertNotNull(drawerRow(home, R.string.favorites));
        final RecyclerView menu = (RecyclerView) home.findViewById(R.id.RecyclerView);
        // Scrolling back to the top brings the header, with the user's name and presence, into
        // view.
        menu.scrollToPosition(0);
        AppHarness.waitFor("the user's presence in the drawer header", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView presence = (TextView) menu.findViewById(R.id.presence);
                return presence != null && presence.getText().length() > 0;
            }
        });
        assertEquals("Alice Archer", ((TextView) menu.findViewById(R.id.userName)).getText().toString());
        assertTrue(((TextView) menu.findViewById(R.id.presence)).getText().toString().startsWith("Available"));
        // Back from home leaves the app rather than going back to the splash.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signOutReturnsToLoginClearsThePasswordAndUnregisters() throws Exception {
        final HomeScreenActivity home = home().get();
        final JsonObject registrations = app.server.data().getAsJsonObject("ums").getAsJsonObject("registrations");
        // Alice has one registration before signing out, and zero after.
        assertEquals(1, registrations.getAsJsonObject("alice@im.example.test").size());
        tap(drawerRow(home, R.string.sign_out));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor("the login screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.isFinishing();
            }
        });
        assertEquals(0, registrations.getAsJsonObject("alice@im.example.test").size());
        // Signing out clears the stored password but keeps the username, which the login screen
        // shows with an empty password field.
        assertNull(PreferenceUtil.getAppPassword());
        LoginActivity login = AppHarness.next(home, LoginActivity.class);
        assertEquals(ALICE, ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
    }

    /** The home screen of a user whose profile gives the days until the password expires, as the user comes back to it. */
    private ActivityController<HomeScreenActivity> homeWithPasswordExpiringIn(String days) throws Exception {
        // The days are stored as a string in the user's xsi data before the home screen is built,
        // so the first profile load sees them.
        app.user(ALICE).getAsJsonObject("xsi").addProperty("passwordExpiresDays", days);
        ActivityController<HomeScreenActivity> home = home();
        comeBack(home);
        return home;
    }

    private static void comeBack(ActivityController<HomeScreenActivity> home) throws Exception {
        // Pausing, stopping, restarting and resuming is how the user leaves the screen and comes
        // back. The wait lets any dialog show.
        home.pause().stop().restart().resume();
        AppHarness.runFor(100);
    }

    @Test
    public void passwordExpiringWithinTheWarningDaysIsAnnouncedOnceADay() throws Exception {
        ActivityController<HomeScreenActivity> home = homeWithPasswordExpiringIn("7");
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(home.get().getString(R.string.password_expires_in_days, 7),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.dismiss();
        comeBack(home);
        // Coming back again the same day opens no new dialog, so the dismissed warning is still
        // the latest.
        assertSame(warning, ShadowDialog.getLatestDialog());
    }

    /** Expired yesterday or expiring today: both open the forced update. */
    @Test
    public void expiredPasswordOpensTheUpdatePasswordScreen() throws Exception {
        // Each value builds a fresh home screen, and the forced update must be marked as expired
        // in its arguments.
        for (String days : new String[] {"-1", "0"}) {
            ActivityController<HomeScreenActivity> home = homeWithPasswordExpiringIn(days);
            UpdatePasswordFragment update = (UpdatePasswordFragment) home.get().getSupportFragmentManager()
                    .findFragmentByTag(UpdatePasswordFragment.TAG);
            assertTrue(days, update.getArguments().getBoolean(UpdatePasswordFragment.PASSWORD_EXPIRED));
        }
    }
}
