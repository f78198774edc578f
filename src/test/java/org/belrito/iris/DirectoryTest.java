/*
 * Robolectric tests that drive the directory screen of the home activity. They type into the
 * toolbar search, tap result rows, and check the rows of the contact profile dialog and the
 * intents its actions start. An in-memory ContentProvider is registered under the contacts
 * authority by the tests that need device contacts. deviceContact fills it before app.home opens
 * the home screen for a user. The helpers are used in a fixed order: openDirectory goes through
 * the drawer, search types a query and waits for a predicate on the rendered rows, profile runs
 * the scheduler before finding the dialog by tag, and started takes the next started activity and
 * checks its action.
 */
package org.belrito.iris;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.manager.ContactsManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The directory screen: search, the contact profile and the device contact's detail. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    @Rule
    public AppHarness app = new AppHarness();

    /** The device's contacts provider, holding the phone rows that the app reads (data/phones). */
    public static class DeviceContacts extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, so each provider instance
         * starts with an empty phones table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The column names are the values of the Phone constants (contact_id, display_name,
            // data1 for the number, data2 for the type). This lets ContentValues built from those
            // constants insert straight into this table.
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id TEXT, display_name TEXT,"
                    + " data1 TEXT, data2 TEXT, account_type TEXT, account_name TEXT, photo_thumb_uri TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A phone_lookup URI carries the number as its last path segment. The query ignores
            // projection, selection and order, and returns the contact id aliased as _id plus the
            // name for rows whose number equals it exactly. For example, phone_lookup/+15550007007
            // yields _id 41 with Derek Erwin once that row is inserted.
            if (uri.getPathSegments().get(0).equals("phone_lookup")) {
                return db.rawQuery("SELECT contact_id AS _id, display_name FROM phones WHERE data1 = ?",
                        new String[]{uri.getLastPathSegment()});
            }
            // Any other URI queries the whole table with the caller's projection, selection and
            // order, so the URI path itself filters nothing.
            return db.query("phones", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id becomes the last segment of the returned URI. For example, the first
            // insert through Phone.CONTENT_URI returns that URI with /1 appended.
            return ContentUris.withAppendedId(uri, db.insert("phones", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows. The tests here only insert
            // and query.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Saves a phone number of a contact in the device's address book. */
    static void deviceContact(String id, String name, int type, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, id);
        values.put(Phone.DISPLAY_NAME_PRIMARY, name);
        // The type is stored as its decimal string, matching the TEXT column, so Phone.TYPE_MOBILE
        // goes in as its number in text.
        values.put(Phone.TYPE, String.valueOf(type));
        values.put(Phone.NUMBER, number);
        // The insert goes through the resolver, so it reaches DeviceContacts only after
        // Robolectric.setupContentProvider has registered it for ContactsContract.AUTHORITY. Every
        // test that calls this registers the provider first.
        AppHarness.context().getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    /**
     * The list is looked up only after the drawer tap, from the activity's views, so it is the
     * directory screen's list that was just shown.
     */
    private static ListView openDirectory(HomeScreenActivity home) throws Exception {
        AppHarness.tapDrawerItem(home, home.getString(R.string.directory));
        return (ListView) home.findViewById(R.id.directory_list);
    }

    /** Types the query into the toolbar's search field and waits until the list shows what is given. */
    private static List<String> search(HomeScreenActivity home, ListView results, String query,
                                       Predicate<List<String>> shown) throws Exception {
        ((TextView) home.findViewById(android.support.v7.appcompat.R.id.search_src_text)).setText(query);
        // The rows are read again after the wait, so the returned list is the state at return
        // rather than the one the predicate accepted.
        AppHarness.waitFor("the results of " + query, () -> shown.test(AppHarness.rows(results)));
        return AppHarness.rows(results);
    }

    /** The rows of the profile dialog that is showing. */
    private static ListView profile(HomeScreenActivity home) throws Exception {
        // Running the scheduler for a second first lets the dialog fragment commit. A missing
        // dialog then fails with the message below instead of a NullPointerException.
        AppHarness.runFor(1000);
        DialogFragment profile = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(ContactProfileFragment.TAG);
        assertNotNull("no profile is showing", profile);
        return (ListView) profile.getView().findViewById(android.R.id.list);
    }

    @Test
    public void searchShowsDirectoryLocalAndDeviceContacts() throws Exception {
        // The provider is registered before the insert, so Derek is on the device before the home
        // screen opens.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        deviceContact("41", "Derek Erwin", Phone.TYPE_MOBILE, "+15550007007");
        HomeScreenActivity home = app.home("alice@example.test");
        ListView results = openDirectory(home);

        // Waiting for all three names keeps the order checks below from running on a half-filled
        // list. "er" matches a device contact, a local contact and a directory entry.
        List<String> rows = search(home, results, "er",
                shown -> shown.containsAll(Arrays.asList("Derek Erwin", "Erin Evans", "Carol Cooper")));
        // The rows are section headers with their matches: the quick-results header first, then
        // local and device matches, then the directory header, then directory matches. The
        // header's index therefore splits the two groups: Derek and Erin come before it and Carol
        // after it.
        int directory = rows.indexOf(home.getString(R.string.directory));
        assertEquals(home.getString(R.string.quick_results), rows.get(0));
        assertTrue(rows.indexOf("Derek Erwin") < directory && rows.indexOf("Erin Evans") < directory);
        assertTrue(rows.indexOf("Carol Cooper") > directory);
        assertFalse("the user's own entry is left out", rows.contains("Alice Archer"));

        String none = home.getString(R.string.layout_no_matches);
        // With no match, each section still shows its header followed by the no-matches row, so
        // the list is exactly four rows.
        List<String> nothing = Arrays.asList(home.getString(R.string.quick_results), none, home.getString(R.string.directory), none);
        search(home, results, "zzz", nothing::equals);

        // An empty query leaves no rows and brings back the large search view.
        search(home, results, "", List::isEmpty);
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_big).getVisibility());
    }

    @Test
    public void profileOfAContactWithItsActions() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        ListView results = openDirectory(home);
        search(home, results, "bob", shown -> shown.contains(home.getString(R.string.directory)));
        AppHarness.tap(results, "Bob Baker");
        ListView rows = profile(home);
        assertTrue(AppHarness.rows(rows).containsAll(Arrays.asList("Work phone +15550001002", "Extension 1002",
                "Mobile +15550002002", "Email bob@example.test", "Chat address bob@im.example.test",
                "Groups Project Team", "Remove from favorites", "Send SMS +15550002002")));

        // Each data string is percent-encoded, so @ becomes %40 and + becomes %2B. The work phone
        // row starts ACTION_CALL, while email and SMS use ACTION_SENDTO.
        AppHarness.tap(rows, "Email");
        assertEquals("mailto:bob%40example.test", started(home, Intent.ACTION_SENDTO).getDataString());
        AppHarness.tap(rows, "Send SMS");
        assertEquals("smsto:%2B15550002002", started(home, Intent.ACTION_SENDTO).getDataString());
        AppHarness.tap(rows, "Work phone");
        assertEquals("tel:%2B15550001002", started(home, Intent.ACTION_CALL).getDataString());

        // Bob's dialog is dismissed first, so the next lookup by the same tag finds Erin's
        // profile.
        dismissProfile(home);
        search(home, results, "erin", shown -> shown.contains("Erin Evans"));
        AppHarness.tap(results, "Erin Evans");
        rows = profile(home);
        assertTrue(AppHarness.rows(rows).contains("Personal phone +15550003003"));
        // Erin is stored under contact id 7301002 with her city. Number index 0 of her contact is
        // the personal phone shown in her profile.
        Contact erin = AppHarness.database().findContactByContactId("7301002");
        assertEquals("Leeds", erin.getContactAddress().getCity());
        assertEquals("+15550003003", ContactsManager.getInstance().getContactNumber(erin, 0).getAddress());
        // The click goes to the pin inside the location row, not the row itself. The map intent is
        // geo:0,0 with the address as its query.
        AppHarness.row(rows, "Leeds, United Kingdom", false).findViewById(R.id.profile_location_pin).performClick();
        assertTrue(started(home, Intent.ACTION_VIEW).getDataString().startsWith("geo:0,0?q="));
    }

    /** An entry with no chat address opens by its user id, with its name and numbers. */
    @Test
    public void profileOfAnEntryWithoutChatAddress() throws Exception {
        // The row list is the assertion message, so a failure prints the whole profile.
        HomeScreenActivity home = app.home("alice@example.test");
        ListView results = openDirectory(home);
        search(home, results, "desk", shown -> shown.contains("Front Desk"));
        AppHarness.tap(results, "Front Desk");
        List<String> rows = AppHarness.rows(profile(home));
        // The first row begins with the name followed by a space, so the name leads the header
        // row.
        assertTrue(rows.toString(), rows.get(0).startsWith("Front Desk ")
                && rows.containsAll(Arrays.asList("Work phone +15550004000", "Extension 4000")));
        assertFalse(rows.toString(), rows.contains("Chat address reception@example.test"));
    }

    @Test
    public void deviceAndUnavailableContacts() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Two rows with the same contact id 41 belong to one contact, and both numbers appear in
        // its one profile.
        deviceContact("41", "Derek Erwin", Phone.TYPE_MOBILE, "+15550007007");
        deviceContact("41", "Derek Erwin", Phone.TYPE_WORK, "+15550007070");
        // This number is also Carol Cooper's directory work phone, so the call history entry for
        // Carol matches this device contact.
        deviceContact("42", "Carol at home", Phone.TYPE_HOME, "+15550004001");
        HomeScreenActivity home = app.home("alice@example.test");
        ListView results = openDirectory(home);
        search(home, results, "derek", shown -> shown.contains("Derek Erwin"));
        AppHarness.tap(results, "Derek Erwin");
        ListView rows = profile(home);
        // For a device contact, the Groups and favourites rows carry this text instead of an
        // action.
        String notForDevice = home.getString(R.string.unavailable_for_androidcontacts);
        assertTrue(AppHarness.rows(rows).containsAll(Arrays.asList("Mobile +15550007007", "Work phone +15550007070",
                "Groups " + notForDevice, "Add to favorites " + notForDevice)));
        AppHarness.tap(rows, home.getString(R.string.view_in_android_contacts));
        // The view row opens the contacts entry built from contact_id 41.
        assertEquals("content://com.android.contacts/contacts/41", started(home, Intent.ACTION_VIEW).getDataString());
        dismissProfile(home);
        // Back is pressed after the dialog is gone, so it leaves the directory rather than closing
        // the profile.
        home.onBackPressed();

        // From the call history: a number that is nowhere, then one that is in the device's contacts.
        AppHarness.tapDrawerItem(home, home.getString(R.string.call_history));
        ListView calls = home.findViewById(android.R.id.list);
        // The call history is ready once its three entries are rendered.
        AppHarness.waitFor("the call history", () -> AppHarness.rows(calls).size() == 3);
        AppHarness.tap(calls, "+15550009999");
        rows = profile(home);
        String unavailable = home.getString(R.string.unavailable);
        // For a number found nowhere, the third and fourth rows are Groups and favourites with the
        // plain unavailable text.
        assertEquals(Arrays.asList("Groups " + unavailable, "Add to favorites " + unavailable),
                AppHarness.rows(rows).subList(2, 4));
        // The call is started from the shortcut inside the row, and the number is encoded as in
        // the other tel: URIs.
        AppHarness.row(rows, "Call", false).findViewById(R.id.shortcut_call_layout).performClick();
        assertEquals("tel:%2B15550009999", started(home, Intent.ACTION_CALL).getDataString());
        dismissProfile(home);

        // Tapping Carol Cooper's entry opens the device contact found by her number. It shows that
        // contact's name, its personal phone and the row to view it in the contacts app.
        AppHarness.tap(calls, "Carol Cooper");
        rows = profile(home);
        assertTrue(AppHarness.rows(rows).containsAll(Arrays.asList("Carol at home " + home.getString(R.string.android_contact),
                "Personal phone +15550004001", home.getString(R.string.view_in_android_contacts))));
    }

    /** The activity that the app started last, which must have the given action. */
    private static Intent started(HomeScreenActivity home, String action) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks
        // the next activity started. The preceding wait lets the start happen first.
        AppHarness.runFor(1000);
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static void dismissProfile(HomeScreenActivity home) throws Exception {
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(ContactProfileFragment.TAG)).dismiss();
        // The short wait lets the dismissal take effect before the next dialog is looked up by the
        // same tag.
        AppHarness.runFor(300);
    }
}
