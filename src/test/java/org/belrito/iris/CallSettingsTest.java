/*
 * Exercises the server-backed call settings screens against the harness's fake server. Each test
 * changes a setting through the UI, saves, and then checks both the server's stored JSON (through
 * settings and anywhere) and what the screen reads back. The screens load asynchronously, so
 * navigation is followed by loaded or settle. These wait until no feature in ids 200 to 205
 * reports status 1 and no LoadingIndicator dialog is showing. save taps the toolbar's save view
 * and settles, up taps the toolbar's image buttons, and rows are found by their label text through
 * AppHarness.row and clickRow. The error tests check the notification text built from the server's
 * reply and the requests the server recorded.
 */
package org.belrito.iris;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.dialogs.LoadingIndicator;
import org.belrito.iris.manager.CallSettingsManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Call settings kept on the server: Do Not Disturb, call forwarding, Anywhere and the call options. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {

    /**
     * A fresh harness per test instance; its server state is edited directly by the settings and
     * anywhere helpers.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void doNotDisturbIsSwitchedOnTheServerAndReadBackWhenTheDrawerOpens() throws Exception {
        final HomeScreenActivity home = app.home("alice@example.test");
        final String dnd = home.getString(R.string.call_fwd_donotdisturb);
        AppHarness.openDrawer(home);
        // Opening the drawer starts its own load of feature 200, the Do Not Disturb data this test
        // waits on. The tap happens only after that load finishes, so the switch starts from a
        // loaded state.
        AppHarness.waitFor("the drawer's reload of Do Not Disturb", new Callable<Boolean>() {
            public Boolean call() {
                return CallSettingsManager.getInstance().getFeatureData(200).isFeatureLoaded();
            }
        });
        ((CompoundButton) AppHarness.drawerRow(home, dnd).findViewById(R.id.slideswitch)).performClick();
        // All three conditions must hold together: the server stored active=true, the feature has
        // loaded again, and the drawer's switch shows the value that was read back.
        AppHarness.waitFor("Do Not Disturb on the server, read back", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return settings("alice@example.test", "DoNotDisturb").get("active").getAsBoolean()
                        && CallSettingsManager.getInstance().getFeatureData(200).isFeatureLoaded()
                        && ((CompoundButton) AppHarness.drawerRow(home, dnd).findViewById(R.id.slideswitch)).isChecked();
            }
        });
        // The app gets no signal of this edit, so the switch can only turn off by reading the
        // server again, and the wait below requires exactly that.
        settings("alice@example.test", "DoNotDisturb").addProperty("active", false); // switched off elsewhere
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).closeDrawer(Gravity.START, false);
        AppHarness.waitFor("the switch read back", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !((CompoundButton) AppHarness.drawerRow(home, dnd).findViewById(R.id.slideswitch)).isChecked();
            }
        });
    }

    @Test
    public void forwardAlwaysNeedsANumberAndIsSavedAndReadBack() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        AppHarness.tapDrawerItem(home, home.getString(R.string.call_forward));
        // Forward Always is opened with no forward-to number, so turning it on is refused with the
        // invalid-number toast and the switch stays off.
        AppHarness.clickRow(loaded(home), home.getString(R.string.call_fwd_always));
        CompoundButton active = (CompoundButton) AppHarness.row(loaded(home), home.getString(R.string.active)).findViewById(R.id.slideswitch);
        active.performClick();
        assertEquals(home.getString(R.string.call_fwd_invalid_phno), ShadowToast.getTextOfLatestToast());
        assertFalse(active.isChecked());
        ((EditText) AppHarness.row(list(home), home.getString(R.string.forward_to)).findViewById(R.id.editText)).setText("+15550004000");
        active.performClick();
        save(home);
        JsonObject always = settings("alice@example.test", "CallForwardingAlways");
        assertTrue(always.get("active").getAsBoolean());
        assertEquals("+15550004000", always.get("forwardToPhoneNumber").getAsString());
        // Back on the forwarding list, loaded waits for it to settle; the On status then has to
        // match what was saved.
        up(home);
        assertEquals(home.getString(R.string.on), status(loaded(home), home.getString(R.string.call_fwd_always)));
    }

    @Test
    public void noAnswerRingsAndBusyForwardsAreSavedAndReadBack() throws Exception {
        HomeScreenActivity home = app.home("bob@example.test");
        AppHarness.tapDrawerItem(home, home.getString(R.string.call_forward));
        // Bob's stored data starts with no-answer forwarding on at 4 rings and the busy and
        // not-reachable forwards off, as these first checks pin down.
        assertEquals(home.getString(R.string.on), status(loaded(home), home.getString(R.string.call_fwd_no_answer)));
        assertEquals(home.getString(R.string.off), status(list(home), home.getString(R.string.call_fwd_busy)));
        assertEquals(home.getString(R.string.off), status(list(home), home.getString(R.string.call_fwd_not_reachable)));

        AppHarness.clickRow(list(home), home.getString(R.string.call_fwd_no_answer));
        assertEquals("4", status(loaded(home), home.getString(R.string.number_of_rings)));
        AppHarness.clickRow(list(home), home.getString(R.string.number_of_rings));
        // The ring-count chooser lists plain numbers as row labels, plus a "none" row that is
        // picked later.
        AppHarness.clickRow(list(home), "6");
        up(home);
        // Even before saving, the edited count already shows on the no-answer screen after going
        // up from the chooser.
        assertEquals("6", status(list(home), home.getString(R.string.number_of_rings)));
        save(home);
        assertEquals(6, settings("bob@example.test", "CallForwardingNoAnswer").get("numberOfRings").getAsInt());
        assertEquals("6", status(loaded(home), home.getString(R.string.number_of_rings)));
        AppHarness.clickRow(list(home), home.getString(R.string.number_of_rings));
        AppHarness.clickRow(list(home), home.getString(R.string.none));
        up(home);
        save(home);
        // Choosing "none" is saved as 0 rings and reads back as the text "0", not as the none
        // label.
        assertEquals(0, settings("bob@example.test", "CallForwardingNoAnswer").get("numberOfRings").getAsInt());
        assertEquals("0", status(loaded(home), home.getString(R.string.number_of_rings)));

        up(home);
        AppHarness.clickRow(loaded(home), home.getString(R.string.call_fwd_busy));
        ((EditText) AppHarness.row(loaded(home), home.getString(R.string.forward_to)).findViewById(R.id.editText)).setText("+15550004000");
        ((CompoundButton) AppHarness.row(list(home), home.getString(R.string.active)).findViewById(R.id.slideswitch)).performClick();
        save(home);
        // This waits for the stored flag itself instead of asserting straight after save.
        AppHarness.waitFor("the busy forward saved", () -> settings("bob@example.test", "CallForwardingBusy").get("active").getAsBoolean());
        assertEquals("+15550004000", settings("bob@example.test", "CallForwardingBusy").get("forwardToPhoneNumber").getAsString());
    }

    @Test
    public void anywhereAlertAllLocationsIsSavedAndReadBack() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        openAnywhere(home);
        // Alice's stored Anywhere setup holds one active location, +15550002001, with
        // alert-all-locations off.
        assertEquals(home.getString(R.string.on), status(list(home), "+15550002001"));
        CompoundButton alertAll = (CompoundButton) AppHarness.row(list(home), home.getString(R.string.alert_all_locations)).findViewById(R.id.slideswitch);
        assertFalse(alertAll.isChecked());
        alertAll.performClick();
        save(home);
        // The UI's alert-all switch is stored under the server's click-to-dial property.
        assertTrue(anywhere().get("alertAllLocationsForClickToDialCalls").getAsBoolean());
        // Reopening the Anywhere screen makes loaded wait for a fresh read, so the checked switch
        // reflects the server and not the earlier tap.
        AppHarness.clickRow(list(home), home.getString(R.string.broadworks_anywhere));
        assertTrue(((CompoundButton) AppHarness.row(loaded(home), home.getString(R.string.alert_all_locations)).findViewById(R.id.slideswitch)).isChecked());
    }

    @Test
    public void anywhereLocationsAreAddedEditedAndDeleted() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        openAnywhere(home);
        newLocation(home, "+15550007007");
        type(home, R.string.description, "Desk");
        ((CompoundButton) AppHarness.row(list(home), home.getString(R.string.active)).findViewById(R.id.slideswitch)).performClick();
        save(home);
        // The new location is added after the existing one, so it sits at index 1 of the stored
        // array.
        JsonObject added = anywhere().getAsJsonArray("locations").get(1).getAsJsonObject();
        assertEquals("+15550007007", added.get("phoneNumber").getAsString());
        assertEquals("Desk", added.get("description").getAsString());
        assertTrue(added.get("active").getAsBoolean());

        // Locations are listed by phone number, and clicking one opens its edit form.
        AppHarness.clickRow(list(home), "+15550007007");
        type(home, R.string.description, "Front desk");
        save(home);
        assertEquals("Front desk", anywhere().getAsJsonArray("locations").get(1).getAsJsonObject().get("description").getAsString());

        AppHarness.clickRow(list(home), "+15550007007");
        AppHarness.clickRow(list(home), home.getString(R.string.delete_location));
        // The delete row acts without the toolbar's Save, so settle is called directly to let the
        // request finish.
        settle();
        assertEquals(1, anywhere().getAsJsonArray("locations").size());
        // The location's number, plus sign included, is the last segment of the DELETE path.
        assertTrue(app.server.requests().contains("DELETE /xsi-actions/v2.0/user/alice@example.test/services/BroadWorksAnywhere/Location/+15550007007"));
    }

    @Test
    public void anywhereLocationWithATakenNumberGivesTheServersMessage() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        openAnywhere(home);
        // This reuses the existing location's number. The server refuses it, nothing is added, and
        // notification 8251 shows the server's message text in the notification view.
        newLocation(home, "+15550002001");
        save(home);
        assertEquals(1, anywhere().getAsJsonArray("locations").size());
        assertNotNull(SystemNotificationManager.getInstance().getNotificationBean(8251));
        assertEquals("A location with the number +15550002001 exists already.",
                ((TextView) home.findViewById(R.id.notification)).getText().toString());
    }

    @Test
    public void callThroughFollowsThisPhonesNumberThroughMobilityAndAnywhere() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        AppHarness.tapDrawerItem(home, home.getString(R.string.settings));
        AppHarness.clickRow(list(home), home.getString(R.string.dialing_service));
        // Both services start enabled. After this phone's number is set to one the server doesn't
        // hold, both rows become disabled. Once that number is added as an Anywhere location,
        // call-through is enabled again.
        assertTrue(enabled(list(home), home.getString(R.string.call_through)));
        assertTrue(enabled(list(home), home.getString(R.string.call_back)));
        EditText number = (EditText) AppHarness.row(list(home), home.getString(R.string.this_phone_number)).findViewById(R.id.editText);
        number.setText("+15550007007");
        // The Done action fires the field's editor action; runFor(300) then lets the list be
        // rebuilt before its rows are checked.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHarness.runFor(300);
        assertFalse(enabled(list(home), home.getString(R.string.call_through)));
        assertFalse(enabled(list(home), home.getString(R.string.call_back)));

        up(home);
        AppHarness.clickRow(list(home), home.getString(R.string.broadworks_anywhere));
        loaded(home);
        newLocation(home, "+15550007007");
        save(home);
        up(home);
        AppHarness.clickRow(list(home), home.getString(R.string.dialing_service));
        assertTrue(enabled(list(home), home.getString(R.string.call_through)));
    }

    @Test
    public void aMobilityLoadThatKeepsFailingIsRequestedOnceMore() throws Exception {
        // Replaces the stored Mobility settings object with a plain string, so every Mobility load
        // from the server comes back unreadable.
        app.user("alice@example.test").getAsJsonObject("xsi").getAsJsonObject("settings").addProperty("BroadWorksMobility", "unreadable");
        app.signedInState("alice@example.test");
        // The app is launched by hand after the edit, so its very first load already meets the
        // broken Mobility entry.
        AppHarness.next(AppHarness.launch(), HomeScreenActivity.class);
        AppHarness.waitFor("the Mobility error", () -> SystemNotificationManager.getInstance().getNotificationBean(-500) != null);
        AppHarness.runFor(3000);
        // Exactly two Mobility requests: the first load and one retry. No third request may appear
        // within the runFor(3000) window.
        assertEquals(2, app.server.requests().stream().filter(request -> request.endsWith("/services/BroadWorksMobility")).count());
    }

    /**
     * Opens Settings, checks that the Anywhere row reads On, then opens that row and waits for its
     * data.
     */
    private void openAnywhere(HomeScreenActivity home) throws Exception {
        AppHarness.tapDrawerItem(home, home.getString(R.string.settings));
        assertEquals(home.getString(R.string.on), status(list(home), home.getString(R.string.broadworks_anywhere)));
        AppHarness.clickRow(list(home), home.getString(R.string.broadworks_anywhere));
        loaded(home);
    }

    /** Opens the Anywhere form for a new location and types its number. */
    private static void newLocation(HomeScreenActivity home, String number) throws Exception {
        AppHarness.clickRow(list(home), home.getString(R.string.add_location));
        type(home, R.string.telephone_no, number);
    }

    private JsonObject settings(String userId, String service) {
        // Returns the stored object from the fake server itself, which the tests both read and, in
        // the Do Not Disturb test, edit in place.
        return app.user(userId).getAsJsonObject("xsi").getAsJsonObject("settings").getAsJsonObject(service);
    }

    private JsonObject anywhere() {
        return settings("alice@example.test", "BroadWorksAnywhere");
    }

    private static ListView list(HomeScreenActivity home) {
        // Looked up again on each call, because navigating replaces the content frame's list view.
        return (ListView) home.findViewById(R.id.content_frame).findViewById(R.id.lstview);
    }

    /** The screen's list once the settings it asked the server for have come in. */
    private static ListView loaded(HomeScreenActivity home) throws Exception {
        settle();
        return list(home);
    }

    /**
     * Runs the app until its progress indicator is gone and no forward is still loading: the server has answered and
     * it is shown. A load rebuilds the open screen when it ends, a second after its answer.
     */
    private static void settle() throws Exception {
        // The short run first gives a just-started load the chance to begin, so the wait below
        // doesn't pass before it has started.
        AppHarness.runFor(300);
        AppHarness.waitFor("the server's answer", new Callable<Boolean>() {
            public Boolean call() {
                // Feature ids 200 to 205 are checked; a feature whose status reads 1 holds the
                // wait open, and ids with no feature data are skipped.
                for (int featureId = 200; featureId <= 205; featureId++) {
                    CallSettingsManager.FeatureData<?> feature = CallSettingsManager.getInstance().getFeatureData(featureId);
                    if (feature != null && feature.getStatus().get() == 1) {
                        return false;
                    }
                }
                // Only the most recent dialog is checked, and the wait ends when it is not a
                // LoadingIndicator that is still showing.
                return !(ShadowDialog.getLatestDialog() instanceof LoadingIndicator && ShadowDialog.getLatestDialog().isShowing());
            }
        });
    }

    private static String status(ListView list, String label) throws Exception {
        return ((TextView) AppHarness.row(list, label).findViewById(R.id.status)).getText().toString();
    }

    private static boolean enabled(ListView list, String label) throws Exception {
        // This asks the adapter, not the row's view, whether the row's list position is enabled.
        return list.getAdapter().isEnabled(list.getPositionForView(AppHarness.row(list, label)));
    }

    private static void type(HomeScreenActivity home, int label, String text) throws Exception {
        ((EditText) AppHarness.row(list(home), home.getString(label)).findViewById(R.id.editText)).setText(text);
    }

    /** Taps the toolbar's Save. */
    private static void save(HomeScreenActivity home) throws Exception {
        // The save action is the view with id toolbar_cancel.
        home.findViewById(R.id.toolbar_cancel).performClick();
        settle();
    }

    /** Taps the toolbar's navigation button (close or back). */
    private static void up(HomeScreenActivity home) throws Exception {
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.tool_bar);
        // Clicks every ImageButton child of the toolbar, which this screen uses for its close or
        // back button. runFor(300) then lets the screen change.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppHarness.runFor(300);
    }
}
