/*
 * Drives the signed-in home screen through the call history screen against the harness's fake
 * server and checks what the screen shows and what the app sends. Each test gets its own app from
 * the AppHarness rule. openCallHistory taps the drawer item and returns only once the list has
 * drawn exactly three rows, so rows can then be read by position. The first test checks how rows
 * are coloured and marked, and that tapping a row opens a contact profile. The second deletes the
 * history through the toolbar and checks the request and the server's emptied logs. The third
 * fakes a ringing phone and waits for a toast that names the caller.
 */
package org.belrito.iris;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call history from the server's call logs, its deletion, and naming an enterprise caller. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh harness
     * with its own fake server, stored users and recorded requests.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void callHistoryListsTheServerLogsTellingMissedFromPlacedCalls() throws Exception {
        final HomeScreenActivity home = app.home("alice@example.test");
        // The helper waits until three rows are drawn, so getChildAt(0) to getChildAt(2) below are
        // never null.
        ListView calls = openCallHistory(home);
        // newest first: missed from an unknown number, received from Carol, placed to Bob
        View missed = calls.getChildAt(0);
        View received = calls.getChildAt(1);
        View placed = calls.getChildAt(2);
        assertEquals("+15550009999", text(missed, R.id.number));
        // A missed call is told apart by colour: its name takes the missed-call accent and the
        // call-type icon is hidden. The placed call keeps the primary text colour and shows the
        // icon, and the received call also hides it.
        assertEquals(ContextCompat.getColor(home, R.color.AccentMissedCalls), ((TextView) missed.findViewById(R.id.full_name)).getCurrentTextColor());
        assertEquals(View.GONE, missed.findViewById(R.id.callTypeIcon).getVisibility());
        assertEquals("Carol Cooper", text(received, R.id.full_name));
        assertEquals(View.GONE, received.findViewById(R.id.callTypeIcon).getVisibility());
        assertEquals("Bob Baker", text(placed, R.id.full_name));
        assertEquals(ContextCompat.getColor(home, R.color.PrimaryContentText), ((TextView) placed.findViewById(R.id.full_name)).getCurrentTextColor());
        assertEquals(View.VISIBLE, placed.findViewById(R.id.callTypeIcon).getVisibility());

        // Position and id 2 match the placed row drawn at index 2. The profile fragment is added
        // asynchronously, so the test polls for its tag instead of checking at once.
        calls.performItemClick(placed, 2, 2);
        AppHarness.waitFor("Bob's profile", new Callable<Boolean>() {
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentByTag(ContactProfileFragment.TAG) != null;
            }
        });
        // The fragment is handed the contact's IM address under "contactId", not the name shown in
        // the row.
        assertEquals("bob@im.example.test", home.getSupportFragmentManager().findFragmentByTag(ContactProfileFragment.TAG)
                .getArguments().getString("contactId"));
    }

    @Test
    public void deletingTheCallHistoryClearsItOnTheServer() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        final ListView calls = openCallHistory(home);
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.tool_bar);
        // The delete action is visible while entries are listed; the end of the test checks that
        // it is hidden again once the list is empty.
        assertTrue(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.delete_history), confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The delete choice sits on the dialog's negative button, which is why its label is
        // checked before it is clicked.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.waitFor("the cleared list", new Callable<Boolean>() {
            public Boolean call() {
                return calls.getAdapter().getCount() == 0;
            }
        });
        // Both the DELETE request and the fake server's stored logs are checked, so a client that
        // only emptied its own list would fail this test.
        assertTrue(app.server.requests().contains("DELETE /xsi-actions/v2.0/user/alice@example.test/directories/CallLogs"));
        for (String type : new String[]{"placed", "received", "missed"}) {
            assertEquals(0, app.user("alice@example.test").getAsJsonObject("xsi").getAsJsonObject("callLogs").getAsJsonArray(type).size());
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.nothingView).getVisibility());
        // The empty-state view is already visible at this point, but the delete item is checked
        // only after a further runFor(100), which gives the toolbar menu time to update.
        AppHarness.runFor(100);
        assertFalse(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void aRingingEnterpriseCallerIsNamed() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        TelephonyManager telephony = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow TelephonyManager and the broadcast both report a ringing call from the same
        // number, so the call state the app reads matches the state-change intent it receives.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550001002");
        home.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15550001002"));
        // The name comes from a server lookup and is shown in a toast with a custom view, so the
        // test waits until a toast with a view exists before reading its alert text.
        AppHarness.waitFor("the caller's name", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null;
            }
        });
        assertEquals("Bob Baker", text(ShadowToast.getLatestToast().getView(), R.id.alerttext));
        // The name is resolved through the server's call details for the active call, as the
        // recorded GET shows.
        assertTrue(app.server.requests().contains("GET /xsi-actions/v2.0/user/alice@example.test/calls/callhalf-1001"));
        // Returns the phone to idle so the ringing state is not left set on the shadow.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
    }

    private static ListView openCallHistory(final HomeScreenActivity home) throws Exception {
        AppHarness.tapDrawerItem(home, home.getString(R.string.call_history));
        AppHarness.waitFor("the call logs", new Callable<Boolean>() {
            public Boolean call() {
                // Counts drawn children rather than adapter items, so the wait also covers layout;
                // three matches the three logs stored for this user.
                return ((PullToRefreshListView) home.findViewById(R.id.call_list)).getRefreshableView().getChildCount() == 3;
            }
        });
        return ((PullToRefreshListView) home.findViewById(R.id.call_list)).getRefreshableView();
    }

    /**
     * If the row has no view with that id, the cast yields null and getText throws, which fails
     * the test.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
