package org.belrito.iris;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * What the tests share: the stand-in server on 127.0.0.1, the host's part (starting the activities
 * that the app asks for, running the main looper while the app's background work goes on), and the
 * stored state that a licensed sign-in leaves behind.
 */
public class AppHarness extends ExternalResource {

    public static final String ACTIONS_PATH = "xsi-actions";

    /** The app's singletons: each test leaves none behind, so the next starts as a new process would. */
    private static final String[][] SINGLETONS = {
            {"org.belrito.iris.util.PreferenceUtil", "instance"},
            {"org.belrito.iris.http.HttpManager", "instance"},
            {"org.belrito.iris.manager.NetworkManager", "instance"},
            {"org.belrito.iris.manager.DialManager", "instance"},
            {"org.belrito.iris.manager.CallSettingsManager", "mInstance"},
            {"org.belrito.iris.manager.XSIManager", "instance"},
            {"org.belrito.iris.manager.HubManager", "_instance"},
            {"org.belrito.iris.manager.SystemNotificationManager", "instance"},
            {"org.belrito.iris.manager.MessageHistoryManager", "instance"},
            {"org.belrito.iris.manager.PresenceManager", "instance"},
            {"org.belrito.iris.manager.NativeContactCacheManager", "mInstance"},
            {"org.belrito.iris.manager.ContactsManager", "instance"},
            {"org.belrito.iris.push.GCMListenerService", "httpManager"},
            {"org.belrito.iris.logger.DebugUtil", "instance"},
            {"org.belrito.iris.analytics.Analytics", "instance"},
            {"org.belrito.iris.http.DNSResolver", "url"},
    };

    public StandInServer server;
    private static final Map<String, ServiceController<? extends Service>> SERVICES =
            new HashMap<String, ServiceController<? extends Service>>();
    private static int startId;

    @Override
    protected void before() throws Throwable {
        // The device's part: every device has an id.
        android.provider.Settings.Secure.putString(context().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5e7d1e9a0c0ffee1");
        server = StandInServer.start(0, 0);
    }

    @Override
    protected void after() {
        server.stop();
        SERVICES.clear();
        try {
            for (String[] singleton : SINGLETONS) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public JsonObject user(String userId) {
        for (com.google.gson.JsonElement user : server.data().getAsJsonArray("users")) {
            if (userId.equals(user.getAsJsonObject().get("userId").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        throw new AssertionError("no user " + userId);
    }

    /**
     * Writes what a licensed sign-in of the user leaves in the preferences (LoginActivity,
     * LoginHelper.doLogin, XSIManager.loadDeviceManagement and RegistrationIntentService write
     * these): the accepted EULA, the credentials with the server address, the user's directories,
     * the profile, the device
     * config address and credentials, and the push token. The licence itself is never granted.
     */
    public void signedInState(String userId) throws Exception {
        JsonObject user = user(userId);
        String password = user.get("password").getAsString();
        PreferenceUtil.setAppInfo(PreferenceUtil.KEY_SHOW_EULA, false);
        PreferenceUtil.getInstance().saveLoginCredentials(userId, password,
                user.get("mobile").getAsString(), server.httpUrl(), ACTIONS_PATH);
        ((org.belrito.iris.app.IrisApp) context()).createUserDirectories(userId);
        waitFor("the user's directories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceUtil.getUserAppInfo(PreferenceUtil.VCARD_LOCATION, null) != null;
            }
        });

        XsiRequestManager xsi = new XsiRequestManager(context(),
                new XsiCredentials(userId, password, server.httpUrl(), ACTIONS_PATH, true), null);
        PreferenceUtil.setUserAppInfo(PreferenceUtil.KEY_PROFILE_DATA, new Gson().toJson(xsi.getProfileRequest()));
        for (AccessDevice device : xsi.getAccessDevices()) {
            if (device.getDeviceType().equalsIgnoreCase(context().getString(R.string.device_type_connect_mobile))) {
                PreferenceUtil.setUserAppInfo(PreferenceUtil.KEY_IHS_DEVICE_URL, device.getDeviceTypeUrl());
                PreferenceUtil.setUserAppInfo(PreferenceUtil.KEY_IHS_DEVICE_USERNAME, device.getUserName());
                PreferenceUtil.setUserAppInfo(PreferenceUtil.KEY_IHS_DEVICE_PASSWORD, device.getPassword());
            }
        }
        PreferenceUtil.setUserAppInfo(PreferenceUtil.KEY_GCM_TOKEN, InstanceID.getInstance(context())
                .getToken(context().getString(R.string.gcm_defaultSenderId), "GCM"));
        XSIManager.getInstance().disconnect();
    }

    /** The launcher activity of the manifest, started as the launcher starts it. */
    public static SplashActivity launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Starts the activity that the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(from + " started no activity", intent);
        Class<?> started = Class.forName(intent.getComponent().getClassName());
        if (!expected.isAssignableFrom(started)) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but " + started.getSimpleName() + " was started");
        }
        return Robolectric.buildActivity((Class<T>) started, intent).setup().get();
    }

    /** Runs the main looper, with its clock, until the condition holds, as the app's background work goes on. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            step();
            Thread.sleep(20);
        }
        step();
    }

    /** Runs the main looper for a while of its clock, letting background work go on meanwhile. */
    public static void runFor(long millis) throws Exception {
        for (long passed = 0; passed < millis; passed += 50) {
            step();
            Thread.sleep(10);
        }
    }

    /** One turn of the host: 50 ms of the main looper, then the services the app started or stopped. */
    @SuppressWarnings("unchecked")
    private static void step() throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = SERVICES.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                SERVICES.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = application.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = SERVICES.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    // ---- Home screen: the drawer and the lists on screen (contacts, issue [I]) ----

    /** Starts the app behind the licence as the user and waits for its first contact storage sync. */
    public org.belrito.iris.activity.HomeScreenActivity home(String userId) throws Exception {
        signedInState(userId);
        org.belrito.iris.activity.HomeScreenActivity home = next(launch(), org.belrito.iris.activity.HomeScreenActivity.class);
        waitFor("the contact storage sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceUtil.getLastContactStorageSync() > 0;
            }
        });
        runFor(500);
        return home;
    }

    /**
     * Opens the drawer and taps the item with the given title, as the user does. The drawer opens
     * and closes without its slide, which runs only while views are drawn.
     */
    public static void drawer(org.belrito.iris.activity.HomeScreenActivity home, int title) throws Exception {
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) home.findViewById(R.id.DrawerLayout);
        drawer.openDrawer(android.support.v4.view.GravityCompat.START, false);
        runFor(1000);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) home.findViewById(R.id.RecyclerView);
        for (int scrolls = 0; scrolls < 5; scrolls++, list.scrollBy(0, list.getHeight() / 2), runFor(100))
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            if (text(row).trim().equals(home.getString(title))) {
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long now = android.os.SystemClock.uptimeMillis();
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
                drawer.closeDrawer(android.support.v4.view.GravityCompat.START, false);
                runFor(500);
                return;
            }
        }
        throw new AssertionError("no drawer item " + home.getString(title));
    }

    /** The address book that the stand-in keeps for the IM id. */
    public String addressBook(String jid) {
        return server.data().getAsJsonObject("ums").getAsJsonObject("contactStorage")
                .getAsJsonObject(jid).get("xml").getAsString();
    }

    /** The app's database, as the app has it now. */
    public static org.belrito.iris.datamodel.db.DatabaseManager database() {
        return ((org.belrito.iris.app.IrisApp) context()).getDatabaseManager();
    }

    /** The text that a view shows: its visible text views, each followed by a space. */
    public static String text(android.view.View view) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return "";
        }
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                text.append(text(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** What the rows of a list show, as its adapter draws them; rows that show no text are left out. */
    public static java.util.List<String> rows(android.widget.ListView list) {
        java.util.List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            String shown = row == null ? "" : text(row).trim();
            if (!shown.isEmpty()) {
                rows.add(shown);
            }
        }
        return rows;
    }

    /** What one view of each row shows, e.g. the names of a list of people. */
    public static java.util.List<String> column(android.widget.ListView list, int viewId) {
        java.util.List<String> column = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            android.view.View view = row == null ? null : row.findViewById(viewId);
            if (view != null) {
                column.add(text(view).trim());
            }
        }
        return column;
    }

    /** The first row of the list that shows the given text, as its adapter draws it, tapped when asked. */
    public static android.view.View row(android.widget.ListView list, String shown, boolean tap) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (row != null && text(row).contains(shown)) {
                if (tap) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    runFor(300);
                }
                return row;
            }
        }
        throw new AssertionError("no row shows " + shown + " in " + rows(list));
    }

    /** Taps the first row of the list that shows the given text. */
    public static void tap(android.widget.ListView list, String shown) throws Exception {
        row(list, shown, true);
    }
}
