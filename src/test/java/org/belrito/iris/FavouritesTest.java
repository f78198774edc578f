/*
 * Robolectric tests of favourites. They toggle Bob's favourite from his profile, star Carol in the
 * directory, read the favourites list before and after a pull-to-refresh, and check that a failed
 * upload changes nothing. Stored state is checked in the address book XML that app.addressBook
 * returns for Alice's IM id, polled by waitForStorage. The app's database is checked through
 * AppHarness.database(). Each test first opens the home screen for Alice, then reaches the
 * directory through search, and Bob's profile through bobsProfile.
 */
package org.belrito.iris;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Favourites: added and removed from the profile and the directory's star, and their list. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Polls until the presence of the fragment equals held. With held false, it waits until the
     * fragment has left the stored XML.
     */
    private void waitForStorage(String what, String part, boolean held) throws Exception {
        AppHarness.waitFor(what, () -> app.addressBook("alice@im.example.test").contains(part) == held);
    }

    /**
     * Returns the results only after the named row is rendered, so callers can tap or find it at
     * once.
     */
    private static ListView search(HomeScreenActivity home, String query, String shown) throws Exception {
        AppHarness.tapDrawerItem(home, home.getString(R.string.directory));
        ListView results = home.findViewById(R.id.directory_list);
        ((TextView) home.findViewById(android.support.v7.appcompat.R.id.search_src_text)).setText(query);
        AppHarness.waitFor("the results of " + query, () -> AppHarness.rows(results).contains(shown));
        return results;
    }

    /** Bob's profile, opened from the directory; its rows. */
    private static ListView bobsProfile(HomeScreenActivity home) throws Exception {
        AppHarness.tap(search(home, "bob", "Bob Baker"), "Bob Baker");
        // The wait lets the profile dialog commit before it is found by tag.
        AppHarness.runFor(1000);
        DialogFragment profile = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(ContactProfileFragment.TAG);
        return profile.getView().findViewById(android.R.id.list);
    }

    @Test
    public void removeAndAddFromTheProfile() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        ListView rows = bobsProfile(home);

        AppHarness.tap(rows, home.getString(R.string.remove_favorite));
        // Bob's favourite is stored under id 7301001. The row label is checked only after the
        // stored entry is gone.
        waitForStorage("the favourite removed", "<favourite q=\"0\" id=\"7301001\"/>", false);
        AppHarness.waitFor("the profile's row", () -> AppHarness.rows(rows).contains(home.getString(R.string.add_to_favorite)));
        // The database is looked up by Bob's IM id, while the stored entry uses his contact id.
        assertFalse(AppHarness.database().isFavorite("bob@im.example.test"));

        AppHarness.tap(rows, home.getString(R.string.add_to_favorite));
        // Adding back writes the same element, with the same q and id, as the one removed above.
        waitForStorage("the favourite added", "<favourite q=\"0\" id=\"7301001\"/>", true);
        AppHarness.waitFor("the profile's row", () -> AppHarness.rows(rows).contains(home.getString(R.string.remove_favorite)));
        assertTrue(AppHarness.database().isFavorite("bob@im.example.test"));
    }

    @Test
    public void favouritesListAfterTheStarAndANewSync() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        ListView results = search(home, "carol", "Carol Cooper");
        // Carol is in the directory without an IM id: she is stored under her directory id.
        AppHarness.row(results, "Carol Cooper", false).findViewById(R.id.contact_favorite).performClick();
        // Carol's favourite entry has q="1" and her email as its id, unlike Bob's q="0" entry
        // under his contact id.
        waitForStorage("Carol as a favourite", "<favourite q=\"1\" id=\"carol@example.test\"/>", true);
        // Starring her also stores Carol herself as a contact with her name, work phone and
        // extension, so she can be shown without the directory.
        assertTrue(app.addressBook("alice@im.example.test").contains("<contact id=\"carol@example.test\"><display_name>Carol Cooper</display_name>"));
        assertTrue(app.addressBook("alice@im.example.test").contains("<communication type=\"work_phone\">+15550004001</communication><communication type=\"extension_number\">4001</communication></contact>"));
        AppHarness.runFor(500);
        ImageView star = AppHarness.row(results, "Carol Cooper", false).findViewById(R.id.contact_favorite);
        // After the wait, the star's drawable comes from remove_favorite_selector, so the row now
        // offers removal.
        assertEquals(R.drawable.remove_favorite_selector, Shadows.shadowOf(star.getDrawable()).getCreatedFromResId());
        home.onBackPressed();

        AppHarness.tapDrawerItem(home, home.getString(R.string.favorites));
        Fragment favourites = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        PullToRefreshListView list = favourites.getView().findViewById(R.id.favorites_list);
        // The list is compared in order, with Bob before Carol.
        AppHarness.waitFor("both favourites", () -> AppHarness.column(list.getRefreshableView(), R.id.full_name).equals(Arrays.asList("Bob Baker", "Carol Cooper")));

        // setRefreshing(true) starts a sync. The wait ends only when the last sync time has passed
        // the fixed value and the list has stopped refreshing.
        list.setRefreshing(true);
        AppHarness.waitFor("the new sync", () -> PreferenceUtil.getLastContactStorageSync() > 1736150400000L && !list.isRefreshing());
        assertEquals(Arrays.asList("Bob Baker", "Carol Cooper"), AppHarness.column(list.getRefreshableView(), R.id.full_name));
        List<String> stored = new ArrayList<String>();
        for (Contact contact : AppHarness.database().getFavorites()) {
            stored.add(contact.getDisplayName());
        }
        // After the sync, the database holds the same two favourites in the same order as the
        // list.
        assertEquals(Arrays.asList("Bob Baker", "Carol Cooper"), stored);
        Contact carol = AppHarness.database().findContactByContactId("carol@example.test");
        // Carol's contact, stored by her email, still has the work phone at number index 2 after
        // the sync.
        assertEquals("+15550004001", ContactsManager.getInstance().getContactNumber(carol, 2).getAddress());
    }

    @Test
    public void anUploadThatFailsLeavesTheFavouriteAsItWas() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        ListView rows = bobsProfile(home);

        // With the server stopped, the removal cannot be stored. The error toast appears, and both
        // the profile row and the database still show Bob as a favourite.
        app.server.stop();
        AppHarness.tap(rows, home.getString(R.string.remove_favorite));
        AppHarness.waitFor("the error", () -> home.getString(R.string.set_contact_storage_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppHarness.rows(rows).contains(home.getString(R.string.remove_favorite)));
        assertTrue(AppHarness.database().isFavorite("bob@im.example.test"));
    }
}
