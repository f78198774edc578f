/*
 * Robolectric tests of publishing the signed-in user's location from the profile's location
 * choices. Before each test the device gets a network fix and a geocoder answer. The app names the
 * place from them, and the tests check the 'loc' object the app writes into the user's presence on
 * app.server, and what the profile header then shows. DeviceGeocoder replaces Geocoder through the
 * class's @Config, so every Geocoder instance reads one static address list; deviceInLeeds resets
 * that list and the LocationManager shadow before each test. Helpers open the choices, find rows
 * by title, switch on automatic location and wait for the server or the header to change.
 */
package org.belrito.iris;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.LocationSettingsStates;
import com.google.gson.JsonObject;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.LocationFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.manager.PresenceManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.DeviceGeocoder.class)
public class LocationTest {

    @Rule
    public AppHarness app = new AppHarness();

    /**
     * The device's geocoding service: Robolectric's ShadowGeocoder answers per Geocoder object,
     * and the app makes a new one for each lookup, so the device's answers are kept here.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * This list is shared by all Geocoder instances and by every test. deviceInLeeds clears it
         * first, so addresses do not carry over from one test to the next.
         */
        static final List<Address> ADDRESSES = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns a new list with at most maxResults addresses, taken from the front. With
            // maxResults 1 and one stored address it returns that address; with nothing stored it
            // returns an empty list.
            return new ArrayList<Address>(ADDRESSES.subList(0, Math.min(maxResults, ADDRESSES.size())));
        }
    }

    /**
     * The LocationManager shadow of the application context. Tests keep it so they can switch the
     * network provider off or move the fix.
     */
    private ShadowLocationManager device;

    @Before
    public void deviceInLeeds() {
        // Both location permissions are granted up front, so no test runs into a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        device = shadowOf((LocationManager) AppHarness.context().getSystemService(android.content.Context.LOCATION_SERVICE));
        // Location is on and the network provider enabled. Tests that start with location off
        // disable the provider after this method has run.
        device.setLocationEnabled(true);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(53.8196);
        fix.setLongitude(-1.5810);
        fix.setTime(System.currentTimeMillis());
        device.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // Clears addresses left by an earlier test, then offers one Headingley, Leeds address to
        // every lookup.
        DeviceGeocoder.ADDRESSES.clear();
        DeviceGeocoder.ADDRESSES.add(leeds("Headingley"));
    }

    /**
     * Builds a UK address with the district as sub-locality and Leeds as locality. The app's label
     * is then the two joined, e.g. "Headingley, Leeds".
     */
    private static Address leeds(String district) {
        Address address = new Address(Locale.UK);
        address.setSubLocality(district);
        address.setLocality("Leeds");
        address.setAdminArea("England");
        address.setCountryName("United Kingdom");
        address.setCountryCode("GB");
        return address;
    }

    /**
     * Reads the user's presence straight from the server data, under ums.presence. The path must
     * exist, or a null is dereferenced; 'loc' appears in it once the location is published.
     */
    private JsonObject superPresence() {
        return app.server.data().getAsJsonObject("ums").getAsJsonObject("presence")
                .getAsJsonObject("alice@im.example.test").getAsJsonObject("super");
    }

    private static LocationFragment locations(UserProfileFragment profile) throws Exception {
        // Taps the profile row titled publish_location and returns the child fragment added under
        // LocationFragment.TAG.
        AppHarness.clickRow(profile, profile.getString(R.string.publish_location));
        return AppHarness.child(profile, LocationFragment.TAG);
    }

    /** Alice's location on the stand-in, once the app has set it. */
    private JsonObject publishedLocation() throws Exception {
        AppHarness.waitFor("the location on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return superPresence().has("loc");
            }
        });
        // Read again after the wait, so the object returned is the one the app last wrote.
        return superPresence().getAsJsonObject("loc");
    }

    /** Closes the location choices; the profile's header then shows the location, with its time. */
    private static void assertProfileShows(LocationFragment locations, final UserProfileFragment profile, final String location)
            throws Exception {
        // Lets loading finish before the close button is tapped.
        AppHarness.waitWhileLoading();
        locations.getView().findViewById(R.id.close).performClick();
        AppHarness.waitFor(location + " in the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View header = AppHarness.profileList(profile).getChildAt(0);
                // startsWith is used because the header puts the location's time after the
                // location.
                return ((TextView) header.findViewById(R.id.location)).getText().toString().startsWith(location);
            }
        });
    }

    /** The row of the location list with the title, scrolled into view. */
    private static View row(LocationFragment locations, String title) throws Exception {
        // SuperRecyclerView wraps a RecyclerView, and only bound rows have view holders. So each
        // position is scrolled into view and laid out before its holder is read.
        RecyclerView list = ((SuperRecyclerView) locations.getView().findViewById(R.id.recycler_view)).getRecyclerView();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            AppHarness.runFor(50);
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            TextView text = (TextView) row.findViewById(R.id.title);
            // Rows with no title view are skipped.
            if (text != null && title.equals(text.getText().toString())) {
                return row;
            }
        }
        // Reaching the end of the adapter with no match fails the test.
        throw new AssertionError("no location row " + title);
    }

    /** Waits for the device's place to be named, then turns on the automatic location. */
    private LocationFragment publishAutomatically(UserProfileFragment profile) throws Exception {
        // The choices are opened only once PresenceManager has named the device's place, so the
        // automatic row's subtitle can be checked.
        AppHarness.waitFor("the device's location named", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PresenceManager.getInstance().getCurrentLocation() != null;
            }
        });
        LocationFragment locations = locations(profile);
        View automatic = row(locations, profile.getString(R.string.automatic_location));
        // The subtitle is the geocoder address's sub-locality followed by its locality.
        assertEquals("Headingley, Leeds", ((TextView) automatic.findViewById(R.id.subTitle)).getText().toString());
        // Tapping the switch turns on automatic publishing; callers then wait for the server or
        // the header.
        automatic.findViewById(R.id.publishLocationSwitch).performClick();
        return locations;
    }

    @Test
    public void publishTheDevicesLocation() throws Exception {
        UserProfileFragment profile = AppHarness.profile(app.home("alice@example.test"));
        LocationFragment locations = publishAutomatically(profile);
        JsonObject published = publishedLocation();
        // From the single address: cntry is the country code GB, city is the sub-locality
        // Headingley, and reg is the locality Leeds.
        assertEquals("GB", published.get("cntry").getAsString());
        assertEquals("Headingley", published.get("city").getAsString());
        assertEquals("Leeds", published.get("reg").getAsString());
        assertProfileShows(locations, profile, "Headingley, Leeds");
    }

    /**
     * With the automatic location on, each return to the home screen checks the last place found
     * against the published one, and looks the device up again: a move is published on the return
     * after the lookup that found it.
     */
    @Test
    public void automaticLocationFollowsTheDeviceWhenTheAppComesBack() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        UserProfileFragment profile = AppHarness.profile(home);
        assertProfileShows(publishAutomatically(profile), profile, "Headingley, Leeds");
        // The profile dialog is dismissed, so the home screen itself goes through the lifecycle
        // calls.
        profile.dismiss();

        // Moves the fix north and east, to 53.8290, -1.5360, and makes the geocoder answer Chapel
        // Allerton. The next lookup therefore finds a new place.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(53.8290);
        fix.setLongitude(-1.5360);
        fix.setTime(System.currentTimeMillis());
        device.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        DeviceGeocoder.ADDRESSES.set(0, leeds("Chapel Allerton"));
        // First return: a new lookup names Chapel Allerton, but the place still published is
        // Headingley.
        comeBack(home);
        AppHarness.waitFor("the new place named", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PresenceManager.getInstance().getCurrentLocation().getLabel().startsWith("Chapel Allerton");
            }
        });
        // Second return: the newly named place differs from the published one, so it is published.
        comeBack(home);
        AppHarness.waitFor("the new place on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Chapel Allerton".equals(superPresence().getAsJsonObject("loc").get("city").getAsString());
            }
        });
    }

    /** The user leaves the home screen and comes back to it. */
    private static void comeBack(HomeScreenActivity home) {
        // Uses the activity's private Instrumentation to drive the callbacks in the order of a
        // real leave and return: pause, stop, restart, start, resume.
        Instrumentation host = ReflectionHelpers.getField(home, "mInstrumentation");
        host.callActivityOnPause(home);
        host.callActivityOnStop(home);
        host.callActivityOnRestart(home);
        host.callActivityOnStart(home);
        host.callActivityOnResume(home);
    }

    @Test
    public void addALabelByHand() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        UserProfileFragment profile = AppHarness.profile(home);
        LocationFragment locations = locations(profile);
        // The add_label row opens AddLocationFragment as a child of the choices.
        row(locations, home.getString(R.string.add_label)).performClick();
        AddLocationFragment add = AppHarness.child(locations, AddLocationFragment.TAG);
        ((EditText) add.getView().findViewById(R.id.location_name)).setText("Orion room");
        // share_location publishes the typed name, which the server stores as loctext.
        add.getView().findViewById(R.id.share_location).performClick();
        AppHarness.waitWhileLoading();
        assertEquals("Orion room", publishedLocation().get("loctext").getAsString());
        // The new label becomes a row of the list, and that row is checked.
        assertTrue(((CheckBox) row(locations, "Orion room").findViewById(R.id.checkbox)).isChecked());

        assertProfileShows(locations, profile, "Orion room");
    }

    @Test
    public void providerTurnedOnRefreshesTheLocationChoices() throws Exception {
        // The provider is turned off before the home screen starts, so the choices open with
        // automatic location unavailable.
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HomeScreenActivity home = app.home("alice@example.test");
        LocationFragment locations = locations(AppHarness.profile(home));
        String automatic = home.getString(R.string.automatic_location);
        // The automatic switch is disabled while the provider is off.
        assertFalse(row(locations, automatic).findViewById(R.id.publishLocationSwitch).isEnabled());

        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The short run gives the app time to react to the provider being turned on and to rebind
        // the rows.
        AppHarness.runFor(300);
        assertTrue(row(locations, automatic).findViewById(R.id.publishLocationSwitch).isEnabled());
    }

    /** Location off: the choices' link to the settings, the host's settings dialog, then the place is found. */
    @Test
    public void turnLocationOnFromTheChoices() throws Exception {
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HomeScreenActivity home = app.home("alice@example.test");
        LocationFragment locations = locations(AppHarness.profile(home));
        RecyclerView list = ((SuperRecyclerView) locations.getView().findViewById(R.id.recycler_view)).getRecyclerView();
        // Position 0 of the list holds the location-off banner; its label carries a clickable
        // span.
        TextView banner = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.label);
        Spanned text = (Spanned) banner.getText();
        // Calling the first ClickableSpan's onClick does what a tap on the link does.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(banner);
        AppHarness.runFor(300);
        // The link must start the system location settings and ask for a result.
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // The user turns location on in the host's dialog.
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Delivers RESULT_OK with EXTRA_LOCATION_USABLE set to true, as the settings dialog does
        // after location is turned on.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK,
                new Intent().putExtra(LocationSettingsStates.EXTRA_LOCATION_USABLE, true));
        AppHarness.waitWhileLoading();
        View automatic = row(locations, home.getString(R.string.automatic_location));
        // With the provider on, the place is named from the geocoder and the switch becomes
        // enabled.
        assertEquals("Headingley, Leeds", ((TextView) automatic.findViewById(R.id.subTitle)).getText().toString());
        assertTrue(automatic.findViewById(R.id.publishLocationSwitch).isEnabled());
    }
}
