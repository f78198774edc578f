/*
 * Drives a signed-in home screen's settings list and drawer help entries under Robolectric. Each
 * result is checked against stored preferences, started activities, fragments or loaded pages.
 * `settings` opens the list from the drawer. `row` finds a row by the label of its PreferenceItem,
 * scrolls it into view and returns its on-screen child. tapRow, flip and switches all build on
 * `row`, so lookups go by label text, not by position. Each test builds its own home screen with
 * app.home.
 */
package org.belrito.iris;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PreferenceItem;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.IrisMessengerTour;
import org.belrito.iris.fragments.PAFragment;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and what the drawer's help rows open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Reopening from the drawer after going back gives a list rebuilt from the stored values.
     */
    private static ListView settings(HomeScreenActivity home) throws Exception {
        AppHarness.tapDrawerItem(home, home.getString(R.string.settings));
        return (ListView) home.findViewById(R.id.lstview);
    }

    /** The settings row with the label, scrolled into view. */
    private static View row(ListView rows, String label) throws Exception {
        // Matches labels through the adapter, so rows off screen are found too.
        for (int position = 0; position < rows.getCount(); position++) {
            if (label.equals(((PreferenceItem) rows.getItemAtPosition(position)).getLabel())) {
                // Selecting the position and letting the UI run brings the row on screen. The
                // child index is the adapter position minus the first visible one, because a
                // ListView only holds children for rows in view.
                rows.setSelection(position);
                AppHarness.runFor(100);
                return rows.getChildAt(position - rows.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no settings row " + label);
    }

    private static void tapRow(ListView rows, String label) throws Exception {
        View row = row(rows, label);
        // Goes through the list's item-click path with the row's own position, as a tap on the row
        // would.
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        AppHarness.runFor(200);
    }

    private static void flip(ListView rows, String label) throws Exception {
        // Clicks the switch inside the row rather than the row itself.
        row(rows, label).findViewById(R.id.slideswitch).performClick();
        AppHarness.runFor(100);
    }

    /** The switches as the user sees them, label=checked, and whether the Hub row is there. */
    private static String switches(HomeScreenActivity home, ListView rows) throws Exception {
        // Visits every adapter position. Rows with a switch are recorded as label=checked, and the
        // Hub row as its bare label. Rows with no label and other rows without a switch are left
        // out, so the string shows both switch states and which rows exist.
        List<String> seen = new ArrayList<String>();
        for (int position = 0; position < rows.getCount(); position++) {
            String label = ((PreferenceItem) rows.getItemAtPosition(position)).getLabel();
            View row = label == null ? null : row(rows, label);
            if (row != null && row.findViewById(R.id.slideswitch) != null) {
                seen.add(label + "=" + ((CompoundButton) row.findViewById(R.id.slideswitch)).isChecked());
            } else if (home.getString(R.string.UC_One_Hub).equals(label)) {
                seen.add(label);
            }
        }
        return seen.toString();
    }

    @Test
    public void settingsSwitchesAreStoredAndReadBack() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        ListView rows = settings(home);
        // The Enable Hub label is a format string filled in with the Hub name.
        String enableHub = String.format(home.getString(R.string.enable_hub), home.getString(R.string.UC_One_Hub));
        // Defaults: the Hub is on with its Hub row shown, detailed logging is on, usage data and
        // chat heads are off.
        assertEquals("[Enable Hub=true, Hub, Detailed logging=true, Send usage data=false, Chat heads=false]",
                switches(home, rows));

        flip(rows, enableHub);
        flip(rows, home.getString(R.string.detailed_logging));
        flip(rows, home.getString(R.string.send_analytics));
        // Chat heads is turned on by tapping its row, not a switch.
        tapRow(rows, home.getString(R.string.chat_heads));
        // Each getter's default is the opposite of the expected value, so a key that was never
        // written cannot pass.
        assertFalse(PreferenceUtil.getUserAppInfo(PreferenceUtil.KEY_HUB_ENABLED, true));
        assertFalse(PreferenceUtil.getUserAppInfo(PreferenceUtil.ENABLE_DETAILED_LOGGING, true));
        assertTrue(PreferenceUtil.getUserAppInfo(PreferenceUtil.SEND_ANALYTICS, false));
        assertTrue(PreferenceUtil.getHeadsupPreference(PreferenceUtil.KEY_ENABLE_HEADS_UP_ALERT, false));

        // Going back and reopening makes the switches read their state back from storage.
        home.onBackPressed();
        AppHarness.runFor(200);
        rows = settings(home);
        // With the Hub turned off, its Hub row is no longer in the list.
        assertEquals("[Enable Hub=false, Detailed logging=false, Send usage data=true, Chat heads=true]",
                switches(home, rows));
        // The dialing service row swaps its fragment into the content frame.
        tapRow(rows, home.getString(R.string.dialing_service));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DialingServiceFragment);
    }

    @Test
    public void emailLogsHandsTheZippedLogFilesToTheMailApp() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        // the device has a mail app
        ShadowPackageManager packages = shadowOf(home.getPackageManager());
        // Registers an activity that takes SENDTO with a mailto scheme in the default category,
        // giving the app a mail target to name in its send intent.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        packages.addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(mail, mailto);

        tapRow(settings(home), home.getString(R.string.email_logs_to_support));
        // The send intent arrives wrapped in a chooser and is read back from its EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mail, send.getComponent());
        assertEquals("support@example.test", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream extra points at a zip; its first entry must be a log file containing the
        // launch line.
        try (ZipFile logs = new ZipFile(new File(zip.getPath()))) {
            ZipEntry log = logs.entries().nextElement();
            assertTrue(log.getName(), log.getName().startsWith("iris_android_logfile_"));
            // The \A delimiter makes Scanner return the whole stream as one token.
            String text = new Scanner(logs.getInputStream(log), "UTF-8").useDelimiter("\\A").next();
            assertTrue(text.contains("App Launched"));
        }
    }

    @Test
    public void testNotificationShowsInTheFooter() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        tapRow(settings(home), home.getString(R.string.create_notification_alert));
        String footer = ((TextView) home.findViewById(R.id.notification)).getText().toString();
        // The footer starts with a counter value the test does not fix, hence the pattern.
        assertTrue(footer, footer.matches("Test notification \\d+ .*"));
        // The count label is its format string filled with 1, for the single notification just
        // raised.
        assertEquals(String.format(home.getString(R.string.notification_count), 1),
                ((TextView) home.findViewById(R.id.notificationCount)).getText().toString());
    }

    @Test
    public void notificationsScreenListsWhatTheAppRaisedAndClearsOne() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        ListView rows = settings(home);
        tapRow(rows, home.getString(R.string.create_notification_alert));
        // The first stored system notification is the one just raised; the screen's single row
        // must show that same message.
        String raised = SystemNotificationManager.getInstance().getSystemNotifications().get(0).getMessage();

        home.findViewById(R.id.notificationPanel).performClick();
        SystemNotificationsActivity screen = AppHarness.next(home, SystemNotificationsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.notifications_list);
        AppHarness.runFor(200);
        // Exactly one row after the UI has run, so nothing else was stored.
        assertEquals(1, list.getChildCount());
        assertEquals(raised, ((TextView) list.getChildAt(0).findViewById(R.id.notification)).getText().toString());

        list.getChildAt(0).findViewById(R.id.clear).performClick();
        AppHarness.runFor(200);
        // Clearing must remove both the row and the stored notification.
        assertEquals(0, list.getChildCount());
        assertEquals(0, SystemNotificationManager.getInstance().getCount());
    }

    @Test
    public void aboutShowsTheVersionAndTheLegalPages() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        AppHarness.tapDrawerItem(home, home.getString(R.string.menu_about));
        // The about dialog is found by its fragment tag and checked through its view.
        View about = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AboutFragment")).getView();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        assertEquals("Build 1", ((TextView) about.findViewById(R.id.build_number)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.packageName)).getText().toString().endsWith("org.belrito.iris"));
        // Each web view must have been given exactly the text of its raw resource page.
        assertEquals(raw(home, R.raw.info), loaded(about.findViewById(R.id.aboutWebView)));

        // The legal and privacy buttons share one web view, loading the legal and license pages in
        // turn.
        about.findViewById(R.id.legal).performClick();
        assertEquals(raw(home, R.raw.legal), loaded(about.findViewById(R.id.legalWebView)));
        about.findViewById(R.id.privacy).performClick();
        assertEquals(raw(home, R.raw.license), loaded(about.findViewById(R.id.legalWebView)));

        about.findViewById(R.id.sendEmail).performClick();
        // Send email also goes through a chooser; the subject must end with the license agreement
        // title.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(home.getString(R.string.license_agreement)));
    }

    /**
     * Returns the data of the last loadDataWithBaseURL call recorded on the web view's shadow.
     */
    private static String loaded(View web) {
        return shadowOf((WebView) web).getLastLoadDataWithBaseURL().data;
    }

    private static String raw(HomeScreenActivity home, int page) {
        // Reads the whole raw resource as one string, using the same \A delimiter trick.
        return new Scanner(home.getResources().openRawResource(page), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void tutorialFromTheHomeScreenOnlyCloses() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        AppHarness.tapDrawerItem(home, home.getString(R.string.menu_help));
        IrisMessengerTour tour = (IrisMessengerTour) home.getSupportFragmentManager().findFragmentByTag(IrisMessengerTour.TAG);
        WebView page = (WebView) tour.getView().findViewById(R.id.loadTour);
        // The tour must load the tutorial page bundled in the app's assets.
        assertEquals("file:///android_asset/tutorial.html", shadowOf(page).getLastLoadedUrl());

        // the page's part: it asks for its button's label, and the button ends the tour
        Object android = shadowOf(page).getJavascriptInterface("Android");
        assertEquals(home.getString(R.string.close), call(android, "getSkipText"));
        // After tourCompleted, the tour fragment must be gone, no activity started, and the home
        // screen not finishing.
        call(android, "tourCompleted", 3);
        AppHarness.runFor(200);
        assertNull(home.getSupportFragmentManager().findFragmentByTag(IrisMessengerTour.TAG));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    /**
     * Invokes the first declared method with the name after making it accessible. Overloads are
     * not told apart and inherited methods are not searched.
     */
    private static Object call(Object target, String method, Object... args) throws Exception {
        for (Method candidate : target.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                return candidate.invoke(target, args);
            }
        }
        throw new AssertionError("no " + method);
    }

    @Test
    public void personalAssistantShowsItsPage() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        AppHarness.tapDrawerItem(home, home.getString(R.string.pa));
        // The drawer entry must put its fragment in the content frame and set the toolbar title to
        // the same label.
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof PAFragment);
        assertEquals(home.getString(R.string.pa), ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
