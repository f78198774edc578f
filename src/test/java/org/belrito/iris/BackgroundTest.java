/*
 * Robolectric tests that drive the signed-in home screen through platform events: connectivity
 * changes, package installs, location-provider changes, a push message, and the drawer entry that
 * opens a companion app. Private helpers play the device's part. systemBroadcast hands an intent
 * straight to the receivers the manifest declares. network sets both network types and broadcasts
 * the change. install registers a package with a launcher activity in the shadow package manager.
 * send posts a chat message to the harness server as another user. Each test starts from the
 * AppHarness rule, which provides the context, the server and the wait helpers.
 */
package org.belrito.iris;

import android.Manifest;
import android.app.Instrumentation;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.ProfileInfo;
import org.belrito.iris.fragments.LocationFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.push.GCMListenerService;
import org.belrito.iris.util.Utils;
import org.belrito.iris.widget.IrisWidgetProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app does on the system's broadcasts and a push, and Workspaces. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * JUnit rebuilds this rule for each test. Its home(...) signs a user in and returns the home
     * activity, and its server field is the HTTP server that send posts to.
     */
    @Rule
    public AppHarness app = new AppHarness();

    /** The system's part: the broadcast handed to each receiver that the manifest declares for it. */
    private static void systemBroadcast(Intent intent) throws Exception {
        Context context = AppHarness.context();
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Fails at once when the manifest declares no receiver for the action, so a missing
        // declaration shows up as an assertion rather than as a broadcast that does nothing.
        assertFalse("no receiver for " + intent, receivers.isEmpty());
        // Each receiver is created by reflection from its class name and called on this thread, so
        // each receiver needs a public no-argument constructor.
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(context, intent);
        }
    }

    /**
     * Wi-Fi and mobile are both set to the same state, so code that checks either type gets the
     * same answer. The fourth argument marks the info as available.
     */
    private static void network(boolean connected) throws Exception {
        Context context = AppHarness.context();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        // Unlike systemBroadcast, this goes through the context's own broadcast path, which also
        // reaches receivers registered at runtime. runFor(300) then lets the queued UI work run
        // before the banner is checked.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.runFor(300);
    }

    @Test
    public void losingTheNetworkShowsTheBannerAndRegainingItTakesItAway() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        SlidingLayer banner = (SlidingLayer) home.findViewById(R.id.slidingLayer);
        network(false);
        assertTrue(banner.isOpened());
        assertEquals(home.getString(R.string.network_unavailable),
                ((TextView) home.findViewById(R.id.notification)).getText().toString());
        network(true);
        assertFalse(banner.isOpened());
        // Getting the network back must close the banner and leave the notification manager's
        // count at zero.
        assertEquals(0, SystemNotificationManager.getInstance().getCount());
    }

    /** A companion app as the device installs it: a package with a launcher activity. */
    private static void install(String packageName) {
        ShadowPackageManager packages = shadowOf(AppHarness.context().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        // The launcher activity is always named package + ".Main". workspacesOpensItsApp expects
        // exactly this component.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // addIntentFilterForActivity declares a checked exception. Rethrowing it as an
        // AssertionError means callers need no throws clause.
        try {
            packages.addIntentFilterForActivity(main, launcher);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void workspacesOpensItsApp() throws Exception {
        // The companion package name is read from the app's own resources, so the test follows
        // whichever package the app looks for.
        String workspaces = AppHarness.context().getString(R.string.intellinote_package);
        install(workspaces);
        HomeScreenActivity home = app.home("alice@example.test");
        AppHarness.tapDrawerItem(home, home.getString(R.string.menu_workspaces));
        // getNextStartedActivity returns the intent the app launched. Its component must be the
        // launcher activity that install registered.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(workspaces, workspaces + ".Main"), started.getComponent());
    }

    @Test
    public void installingTheCompanionAppsIsNoticed() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        // Nothing is installed yet, so both checks start false.
        assertFalse(Utils.isIntellinoteInstalled() || Utils.isCommunicatorInstalled());
        // the user leaves the app, installs the companion apps and comes back: the drawer offers Workspaces
        Instrumentation instrumentation = new Instrumentation();
        // The activity is paused before the installs and resumed after them, in the order the
        // device would report these events.
        instrumentation.callActivityOnPause(home);
        install(home.getString(R.string.intellinote_package));
        install(home.getString(R.string.communicator_package));
        // Only the second package's package-added broadcast is sent. The wait then polls until
        // both utility checks see their packages.
        systemBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + home.getString(R.string.communicator_package))));
        AppHarness.waitFor("the installed apps", () -> Utils.isIntellinoteInstalled() && Utils.isCommunicatorInstalled());
        instrumentation.callActivityOnResume(home);
        AppHarness.tapDrawerItem(home, home.getString(R.string.menu_workspaces));
    }

    @Test
    public void turningLocationServicesOnRefreshesTheLocationScreen() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        LocationManager location = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // Coarse location is granted and the network provider is off, so the location screen opens
        // in its services-off state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // My profile (the drawer's header), then its "Publish location" row
        home.findViewById(R.id.slider_header).performClick();
        AppHarness.runFor(300);
        Fragment profile = home.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG);
        ListView rows = ((PullToRefreshListView) profile.getView().findViewById(R.id.profile_list)).getRefreshableView();
        // The loop finds the row whose label equals the publish-location string and clicks it. The
        // adapter position is turned into a child index by subtracting the first visible position;
        // for example, position 5 with first visible 2 clicks child 3.
        for (int position = 0; position < rows.getCount(); position++) {
            Object row = rows.getItemAtPosition(position);
            if (row instanceof ProfileInfo && home.getString(R.string.publish_location).equals(((ProfileInfo) row).getLabel())) {
                rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, 0);
            }
        }
        AppHarness.runFor(300);
        // The location screen is a child fragment of the profile fragment, so it is looked up in
        // the profile's child fragment manager.
        Fragment screen = profile.getChildFragmentManager().findFragmentByTag(LocationFragment.TAG);
        RecyclerView locations = ((SuperRecyclerView) screen.getView().findViewById(R.id.recycler_view)).getRecyclerView();
        // The expected text is the services-off template filled with the settings label. It is
        // passed through Html.fromHtml so it matches the rendered label without markup.
        String off = String.format(home.getString(R.string.location_service_off), home.getString(R.string.settings));
        TextView first = (TextView) locations.getChildAt(0).findViewById(R.id.label);
        assertEquals(Html.fromHtml(off).toString(), first.getText().toString());

        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Once the provider is enabled, the providers-changed broadcast goes to the manifest
        // receivers. The first row must then show the automatic-location text, compared ignoring
        // case.
        systemBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        AppHarness.runFor(300);
        first = (TextView) locations.getChildAt(0).findViewById(R.id.label);
        assertTrue(home.getString(R.string.location_set_automatically).equalsIgnoreCase(first.getText().toString()));
    }

    @Test
    public void widgetShowsTheUnreadCountAfterAMessageArrives() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHarness.context()));
        // The widget exists before the home screen opens. getViewFor returns its inflated layout,
        // whose count view the test polls.
        int widget = widgets.createWidget(IrisWidgetProvider.class, R.layout.widget_layout);
        HomeScreenActivity home = app.home("alice@example.test");
        TextView count = (TextView) widgets.getViewFor(widget).findViewById(R.id.count);
        // The count reads 1 before any message is sent, so the push below must raise it to 2.
        AppHarness.waitFor("the first unread count", () -> "1".contentEquals(count.getText()));

        // Bob's phone sends Alice a message; the messaging server pushes it to Alice's device
        String msgId = send("bob@im.example.test", "bob-ums-pass", "alice@im.example.test", "Lunch at noon?");
        // The intent carries what a push delivers: the from extra must equal the app's default
        // sender id, and type, sender and msgId describe the new text. The service is started
        // directly rather than through the platform's push delivery.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(home, GCMListenerService.class)
                .putExtra("from", home.getString(R.string.gcm_defaultSenderId)).putExtra("type", "NewText")
                .putExtra("sender", "bob@im.example.test").putExtra("msgId", msgId);
        home.startService(push);
        AppHarness.waitFor("the new unread count", () -> "2".contentEquals(count.getText()));
    }

    /** Another user's client sending a chat message through the messaging server; its msgid. */
    private String send(String from, String password, String to, String body) throws Exception {
        // Posts to the server's send endpoint with HTTP Basic credentials for the sender, so the
        // message is stored as coming from that account.
        HttpURLConnection connection = (HttpURLConnection) new URL(app.server.httpsUrl() + "/gateway/v2/msg/send/other-device").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((from + ":" + password).getBytes("UTF-8")));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"message\":{\"type\":\"chat\",\"thread_id\":\"" + to + "\",\"to\":\"" + to + "\",\"body\":\"" + body + "\"}}").getBytes("UTF-8"));
        }
        // The \\A delimiter makes Scanner return the whole response body as one token. That body's
        // msgid field is the id the push intent refers to.
        String answer = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return new com.google.gson.JsonParser().parse(answer).getAsJsonObject().get("msgid").getAsString();
    }
}
