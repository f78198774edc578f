/*
 * Checks how a call leaves the app for each way of dialing: the dialpad, the drawer's shortcut
 * buttons and the stored outgoing call option. dial opens the dialpad from the drawer and clicks
 * keys by view id. startedCall waits for the next activity the home screen starts and takes it,
 * whether it is a system call or a hand-off to another app. Tests that go through the server also
 * check the fake server's stored records or recorded requests. The error case checks the
 * notification text and that no activity was started.
 */
package org.belrito.iris;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Placing calls: the dialpad, the drawer's call shortcuts and each dialing service. */
@RunWith(RobolectricTestRunner.class)
public class DialingTest {

    /**
     * A fresh harness and fake server for each test instance.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void dialpadCallsTheTypedDigitsThroughThePhone() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        DialpadFragment dialpad = dial(home, R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1,
                R.id.button2, R.id.button3);
        // The digits field shows 555-0123 with a dash, while the call intent below carries the
        // digits alone.
        assertEquals("555-0123", ((EditText) dialpad.getView().findViewById(R.id.digitsText)).getText().toString());
        dialpad.getView().findViewById(R.id.callbutton).performClick();
        Intent call = startedCall(home);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The scheme-specific part of the tel: URI is the number without formatting.
        assertEquals("5550123", call.getData().getSchemeSpecificPart());
    }

    @Test
    public void callMyRoomDialsTheBridgeAndTheRoomPin() throws Exception {
        final HomeScreenActivity home = app.home("alice@example.test");
        RecyclerView drawer = AppHarness.openDrawer(home);
        // The room shortcut is tapped only after the user's own directory entry has loaded.
        AppHarness.waitFor("the own directory entry", new Callable<Boolean>() {
            public Boolean call() {
                return home.getOwnContactInfo() != null;
            }
        });
        // Drawer position 0 is the header row that holds the shortcut buttons.
        drawer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shortcut_call_room_layout).performClick();
        // The dialed string is the bridge number, two comma pauses, then the room PIN ending in #.
        assertEquals("+15550003000,,1001#", startedCall(home).getData().getSchemeSpecificPart());
    }

    @Test
    public void pullCallDialsTheCallPullCodeFromTheDialpad() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        RecyclerView drawer = AppHarness.openDrawer(home);
        drawer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shortcut_pull_call_layout).performClick();
        // The pull code is looked up through the server's feature access codes (the profile/fac
        // request checked below). It is dialed and also left in the dialpad's digits field.
        assertEquals("*11", startedCall(home).getData().getSchemeSpecificPart());
        DialpadFragment dialpad = (DialpadFragment) home.getSupportFragmentManager().findFragmentByTag(DialpadFragment.TAG);
        assertEquals("*11", ((EditText) dialpad.getView().findViewById(R.id.digitsText)).getText().toString());
        assertTrue(app.server.requests().contains("GET /xsi-actions/v2.0/user/alice@example.test/profile/fac"));
    }

    @Test
    public void callBackAsksTheServerToRingThisPhoneFirst() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        PreferenceUtil.setUserAppInfo("outgoingcalloption", 2);
        dial(home, R.id.button4, R.id.button0, R.id.button0, R.id.button1).getView().findViewById(R.id.callbutton).performClick();
        final String waitingText = home.getString(R.string.waitingforcallback);
        // Waits for a showing dialog whose progress message is the waiting-for-call-back text, and
        // keeps that dialog to check that it closes.
        AppHarness.waitFor("the wait for the call back", new Callable<Boolean>() {
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                TextView message = latest != null && latest.isShowing() ? (TextView) latest.findViewById(R.id.progressMessage) : null;
                return message != null && waitingText.contentEquals(message.getText());
            }
        });
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Index 1 of the server's calls array is the call-back request this dial created. It holds
        // the dialed digits as address and this phone's number as callbackNumber.
        JsonObject call = app.user("alice@example.test").getAsJsonObject("xsi").getAsJsonArray("calls").get(1).getAsJsonObject();
        assertEquals("4001", call.get("address").getAsString());
        assertEquals("+15550002001", call.get("callbackNumber").getAsString());
        // An incoming ring ends the wait, so the dialog must be gone after runFor(100).
        shadowOf((TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550001001");
        AppHarness.runFor(100);
        assertFalse(waiting.isShowing());
    }

    @Test
    public void voipHandsTheNumberToTheCommunicatorApp() throws Exception {
        ComponentName communicator = new ComponentName("org.belrito.communicator", "org.belrito.communicator.Call");
        // Registers a fake communicator activity that accepts tel: VIEW intents, so the app can
        // find an app to hand VoIP calls to.
        shadowOf(AppHarness.context().getPackageManager()).addActivityIfNotPresent(communicator);
        IntentFilter tel = new IntentFilter(Intent.ACTION_VIEW);
        tel.addCategory(Intent.CATEGORY_DEFAULT);
        tel.addDataScheme("tel");
        shadowOf(AppHarness.context().getPackageManager()).addIntentFilterForActivity(communicator, tel);
        // Utils.resetCommunicatorInstalled is called in both VoIP tests before the home screen
        // starts, so each test's package setup is the one the check sees.
        Utils.resetCommunicatorInstalled();
        HomeScreenActivity home = app.home("alice@example.test");
        PreferenceUtil.setUserAppInfo("outgoingcalloption", 4);
        dial(home, R.id.button4, R.id.button0, R.id.button0, R.id.button1).getView().findViewById(R.id.callbutton).performClick();
        Intent call = startedCall(home);
        // The hand-off is an intent aimed at the communicator's package and carrying the dialed
        // digits.
        assertEquals("org.belrito.communicator", call.getPackage());
        assertEquals("4001", call.getData().getSchemeSpecificPart());
    }

    @Test
    public void voipWithoutTheCommunicatorFallsBackToTheConfiguredService() throws Exception {
        Utils.resetCommunicatorInstalled();
        HomeScreenActivity home = app.home("alice@example.test");
        PreferenceUtil.setUserAppInfo("outgoingcalloption", 4);
        dial(home, R.id.button4, R.id.button0, R.id.button0, R.id.button1).getView().findViewById(R.id.callbutton).performClick();
        Intent call = startedCall(home);
        // With no communicator, the call goes out as a plain ACTION_CALL and the stored option is
        // rewritten to 0.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("4001", call.getData().getSchemeSpecificPart());
        assertEquals(0, PreferenceUtil.getUserAppInfo("outgoingcalloption", -1));
    }

    @Test
    public void callThroughWithoutARoutingNumberShowsTheServersError() throws Exception {
        // Bob has no default routing number on the fake server, so call-through ends in
        // notification 1108 carrying the server's message.
        final HomeScreenActivity home = app.home("bob@example.test");
        PreferenceUtil.setUserAppInfo("outgoingcalloption", 1);
        dial(home, R.id.button4, R.id.button0, R.id.button0, R.id.button1).getView().findViewById(R.id.callbutton).performClick();
        AppHarness.waitFor("the error", new Callable<Boolean>() {
            public Boolean call() {
                return SystemNotificationManager.getInstance().getNotificationBean(1108) != null;
            }
        });
        assertEquals("No default routing number is assigned.", ((TextView) home.findViewById(R.id.notification)).getText().toString());
        // No call intent may have been started after the error.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void dialingServiceChosenInSettingsCallsThroughTheServer() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        AppHarness.tapDrawerItem(home, home.getString(R.string.settings));
        AppHarness.clickRow(list(home), home.getString(R.string.dialing_service));
        AppHarness.clickRow(list(home), home.getString(R.string.call_through));
        // toolbar_cancel is the Save action. runFor(500) gives the save time before the
        // dialing-service row's status is read.
        home.findViewById(R.id.toolbar_cancel).performClick();
        AppHarness.runFor(500);
        TextView status = (TextView) AppHarness.row(list(home), home.getString(R.string.dialing_service)).findViewById(R.id.status);
        assertEquals(home.getString(R.string.call_through), status.getText().toString());

        // Back leaves the settings screen so the dialpad can then be opened from the drawer.
        home.onBackPressed();
        AppHarness.runFor(300);
        dial(home, R.id.button4, R.id.button0, R.id.button0, R.id.button1).getView().findViewById(R.id.callbutton).performClick();
        // Call-through dials the server's routing number and not the typed digits. The server's
        // callThrough record ties this phone's number to the dialed 4001.
        assertEquals("+15550008001", startedCall(home).getData().getSchemeSpecificPart());
        JsonObject record = app.user("alice@example.test").getAsJsonObject("xsi").getAsJsonArray("callThrough").get(0).getAsJsonObject();
        assertEquals("+15550002001", record.get("callingPartyNumber").getAsString());
        assertEquals("4001", record.get("calledPartyNumber").getAsString());
    }

    private static ListView list(HomeScreenActivity home) {
        return (ListView) home.findViewById(R.id.content_frame).findViewById(R.id.lstview);
    }

    /**
     * Reopens the dialpad through the drawer on every call, then clicks each key's view in the
     * order given.
     */
    private static DialpadFragment dial(HomeScreenActivity home, int... keys) throws Exception {
        AppHarness.tapDrawerItem(home, home.getString(R.string.dialpad));
        DialpadFragment dialpad = (DialpadFragment) home.getSupportFragmentManager().findFragmentByTag(DialpadFragment.TAG);
        for (int key : keys) {
            dialpad.getView().findViewById(key).performClick();
        }
        return dialpad;
    }

    /** The call handed to the system or to another app (one queue records both). */
    private static Intent startedCall(final HomeScreenActivity home) throws Exception {
        AppHarness.waitFor("a call", new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so getNextStartedActivity below still returns it
                // and removes it from the queue.
                return shadowOf(home).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(home).getNextStartedActivity();
    }
}
