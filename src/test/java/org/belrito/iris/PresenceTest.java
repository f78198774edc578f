/*
 * Drives the home screen under Robolectric to check that presence and status text travel between
 * the UI and the server data held by the AppHarness rule. Tests write into, or read from, the
 * server's JSON tree under ums/presence, using the "super" entry for Alice's chat address. They
 * poll views with AppHarness.waitFor until the app catches up, because the app updates those views
 * asynchronously. Helpers open the availability and status editors from the profile header, find
 * list rows by name, and fetch pull-to-refresh lists after letting the app run for a while.
 */
package org.belrito.iris;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.SetMyAvailability;
import org.belrito.iris.fragments.StatusEditProfileFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    /**
     * JUnit builds a new instance of this class for each test method, so each test gets its own
     * harness, server data and helpers.
     */
    @Rule
    public AppHarness app = new AppHarness();

    /** Alice's presence on the stand-in, as others see it. */
    private JsonObject superPresence() {
        // Every getAsJsonObject step assumes that level exists: a missing key yields null, and the
        // next call in the chain throws NullPointerException.
        return app.server.data().getAsJsonObject("ums").getAsJsonObject("presence")
                .getAsJsonObject("alice@im.example.test").getAsJsonObject("super");
    }

    @Test
    public void drawerHeaderShowsMyPresence() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        // Holding the data tree's monitor keeps this write from interleaving with any other code
        // that synchronizes on the same object, as myVCard in ProfileTest does.
        synchronized (app.server.data()) {
            superPresence().addProperty("text", "Back at 3");
        }
        AppHarness.openDrawer(home);
        final View header = home.findViewById(R.id.slider_header);
        // Only the status text is polled; the name and presence asserts that follow rely on the
        // header being filled by the time the freetext matches.
        AppHarness.waitFor("the status message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Back at 3".equals(((TextView) header.findViewById(R.id.freetext)).getText().toString());
            }
        });
        assertEquals("Alice Archer", ((TextView) header.findViewById(R.id.userName)).getText().toString());
        assertEquals("Available on mobile", ((TextView) header.findViewById(R.id.presence)).getText().toString());
    }

    @Test
    public void setAndClearMyAvailability() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        UserProfileFragment profile = AppHarness.profile(home);
        // Picking Busy must set show to dnd on the server and give the entry a priority of 100.
        chooseAvailability(profile, 3);  // Busy
        waitForHeader(profile, R.id.presence, "Busy");
        assertEquals("dnd", superPresence().get("show").getAsString());
        assertEquals(100, superPresence().get("pri").getAsInt());

        // Picking Automatic removes the show key rather than storing a value, and the header falls
        // back to the mobile-availability text.
        chooseAvailability(profile, 0);  // Automatic
        waitForHeader(profile, R.id.presence, "Available on mobile");
        assertFalse(superPresence().has("show"));
    }

    /**
     * Opens the availability screen by tapping the profile row with that title, finds the child
     * fragment by its tag and clicks the item at the given adapter position.
     * findViewHolderForAdapterPosition returns null for a position that isn't laid out, so choice
     * must be a visible row.
     */
    private static void chooseAvailability(UserProfileFragment profile, int choice) throws Exception {
        AppHarness.clickRow(profile, profile.getString(R.string.availability));
        SetMyAvailability availability = AppHarness.child(profile, SetMyAvailability.TAG);
        RecyclerView choices = (RecyclerView) availability.getView().findViewById(R.id.recycler_view);
        choices.findViewHolderForAdapterPosition(choice).itemView.performClick();
    }

    /** Waits until the profile's header shows the text in the view. */
    private static void waitForHeader(final UserProfileFragment profile, final int id, final String text) throws Exception {
        // Child 0 of the profile list is the header row; it is looked up again on every poll
        // because the list may hand a different view back when it rebinds.
        AppHarness.waitFor(text + " in the profile header", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(((TextView) AppHarness.profileList(profile).getChildAt(0).findViewById(id)).getText().toString());
            }
        });
    }

    @Test
    public void setAndDeleteMyStatusMessage() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        UserProfileFragment profile = AppHarness.profile(home);
        editStatus(profile, "In Leeds today");
        waitForHeader(profile, R.id.mood, "In Leeds today");
        assertEquals("In Leeds today", superPresence().get("text").getAsString());

        // An empty message clears the status: the header shows empty text, and the server entry
        // drops the text key instead of keeping an empty string.
        editStatus(profile, "");
        waitForHeader(profile, R.id.mood, "");
        assertFalse(superPresence().has("text"));
    }

    /**
     * Taps the mood view in the profile header to open the status editor, then finds that editor
     * by tag. Writes the text into the editor's own mood field and submits with the done view.
     */
    private static void editStatus(UserProfileFragment profile, String text) throws Exception {
        AppHarness.profileList(profile).getChildAt(0).findViewById(R.id.mood).performClick();
        StatusEditProfileFragment edit = AppHarness.child(profile, StatusEditProfileFragment.TAG);
        ((EditText) edit.getView().findViewById(R.id.mood)).setText(text);
        edit.getView().findViewById(R.id.done).performClick();
    }

    /** The row of the list that shows the name (and the presence, when given), once the list shows it. */
    private static View row(final ListView list, final int nameId, final String name, final String presence) throws Exception {
        // A one-element array lets the anonymous Callable hand the matching row back out, since a
        // captured local must be final.
        final View[] found = new View[1];
        AppHarness.waitFor(name + " in the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only children currently laid out are searched, so a row scrolled out of view is
                // never matched.
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView text = (TextView) list.getChildAt(i).findViewById(nameId);
                    TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.presence);
                    // Rows without the name view are skipped. A null presence matches any row with
                    // that name; a given one also needs a presence view, since shown is used
                    // without a null check.
                    if (text != null && name.equals(text.getText().toString())
                            && (presence == null || presence.equals(shown.getText().toString()))) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Bob's presence as the seed has it: available on mobile, in Leeds. */
    private static void assertShowsBob(ListView list) throws Exception {
        // The location is checked by prefix, so any text after the city and county doesn't fail
        // the test.
        View row = row(list, R.id.full_name, "Bob Baker", "Available on mobile");
        assertTrue(((TextView) row.findViewById(R.id.location)).getText().toString().startsWith("Leeds, West Yorkshire"));
    }

    private static ListView list(HomeScreenActivity home, int id) throws Exception {
        // Runs the app for 500 ms so the list can load before its view is fetched; the ListView
        // returned is the inner view of the pull-to-refresh wrapper.
        AppHarness.runFor(500);
        return ((PullToRefreshListView) home.findViewById(id)).getRefreshableView();
    }

    @Test
    public void othersPresenceInFavouritesGroupMembersAndChat() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        AppHarness.tapDrawerItem(home, home.getString(R.string.favorites));
        assertShowsBob(list(home, R.id.favorites_list));
        home.onBackPressed();

        AppHarness.tapDrawerItem(home, home.getString(R.string.groups));
        ListView groups = list(home, R.id.groups_list);
        // Opens the first group; the seed must put Bob in it for the member check below.
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        assertShowsBob(list(home, R.id.group_members_list));
        home.onBackPressed();
        // Two presses back out of the member list and the group list, back to the screen that
        // holds the chat history list.
        home.onBackPressed();

        ListView chats = list(home, R.id.mesgHistoryListView);
        // A null presence is passed, so this row is matched on its name alone.
        View chat = row(chats, R.id.name, "Bob Baker", null);
        // The position comes from getPositionForView, so the click reaches the adapter item behind
        // that row and not just child index 0.
        chats.performItemClick(chat, chats.getPositionForView(chat), 0);
        final TextView subtitle = (TextView) home.findViewById(R.id.toolbar_subtitle);
        // Once the chat opens, its toolbar subtitle must carry Bob's presence text.
        AppHarness.waitFor("Bob's presence in the chat", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Available on mobile".equals(subtitle.getText().toString());
            }
        });
    }
}
