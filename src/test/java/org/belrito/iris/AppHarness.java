package org.belrito.iris;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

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
            {"org.belrito.iris.util.Utils", "sIntellinoteInstalled"},
            {"org.belrito.iris.util.Utils", "sCommunicatorInstalled"},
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
        // The services end with the process; an IntentService's worker first ends the intent in hand.
        for (ServiceController<? extends Service> service : SERVICES.values()) {
            service.destroy();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("IntentService[")) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        server.stop();
        SERVICES.clear();
        // The log's handlers hang on a logger of the whole JVM: the next test's app makes its own.
        com.belrito.android.umslibrary.logger.Log.enableDisableFileLogging(false);
        com.belrito.android.umslibrary.logger.Log.enableDisableConsoleLogs(false);
        // The UMS address that the last device config gave.
        org.belrito.iris.http.DNSResolver.clear();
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

    // ------------------------------------------------------------------ the home screen and its lists

    /**
     * The user's home screen, started from the launcher behind the stored licensed sign-in, once
     * the app has reached UMS, the call settings that the login loads (Do Not Disturb, Anywhere,
     * Mobility: those the user has) have come in, the first contact storage sync is done and the
     * user's own presence is known.
     */
    public org.belrito.iris.activity.HomeScreenActivity home(String userId) throws Exception {
        signedInState(userId);
        org.belrito.iris.activity.HomeScreenActivity home = next(launch(), org.belrito.iris.activity.HomeScreenActivity.class);
        waitFor("the first sync and the call settings of the login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (PreferenceUtil.getLastContactStorageSync() == 0
                        || org.belrito.iris.manager.PresenceManager.getInstance().getUserPresence() == null) {
                    return false;
                }
                for (int feature : new int[]{200, 207, 208}) {
                    org.belrito.iris.manager.CallSettingsManager.FeatureData<?> data =
                            org.belrito.iris.manager.CallSettingsManager.getInstance().getFeatureData(feature);
                    if (data == null || (data.isSupported() && !data.isFeatureLoaded())) {
                        return false;
                    }
                }
                return true;
            }
        });
        return home;
    }

    /** The drawer's list, opened as the user swipes it in. */
    public static android.support.v7.widget.RecyclerView openDrawer(Activity home) throws Exception {
        runFor(100); // a frame: the drawer's list is laid out before a finger can reach it
        ((android.support.v4.widget.DrawerLayout) home.findViewById(R.id.DrawerLayout))
                .openDrawer(android.view.Gravity.START, false);
        runFor(100);
        return (android.support.v7.widget.RecyclerView) home.findViewById(R.id.RecyclerView);
    }

    /** The row of the opened drawer with the given title, laid out as on the screen. */
    public static View drawerRow(Activity home, String title) throws Exception {
        android.support.v7.widget.RecyclerView drawer = openDrawer(home);
        for (int position = 0; position < drawer.getAdapter().getItemCount(); position++) {
            drawer.scrollToPosition(position);
            runFor(100);
            View row = drawer.findViewHolderForAdapterPosition(position).itemView;
            android.widget.TextView text = (android.widget.TextView) row.findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                return row;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** Taps the drawer row with the given title, as a finger does (down, then up). */
    public static void tapDrawerItem(Activity home, String title) throws Exception {
        View row = drawerRow(home, title);
        tap((android.view.ViewGroup) row.getParent(), row);
        // the app slides the drawer shut; the slide moves only as frames are drawn
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) home.findViewById(R.id.DrawerLayout);
        android.graphics.Canvas frame = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (int frames = 0; frames < 100 && drawer.isDrawerVisible(android.view.Gravity.START); frames++) {
            home.getWindow().getDecorView().draw(frame);
            runFor(50);
        }
    }

    /** A finger's tap on the child of the given parent: down, then up, at the child's centre. */
    public static void tap(android.view.ViewGroup parent, android.view.View child) throws Exception {
        float x = (child.getLeft() + child.getRight()) / 2f;
        float y = (child.getTop() + child.getBottom()) / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        runFor(500);
    }

    /** The row of a list whose item reads the given label, laid out as on the screen. */
    public static View row(android.widget.ListView list, String label) throws Exception {
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof com.belrito.android.umslibrary.model.PreferenceItem
                    && label.equals(((com.belrito.android.umslibrary.model.PreferenceItem) item).getLabel())) {
                list.setSelection(position);
                runFor(100);
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps the row of a list whose item reads the given label. */
    public static void clickRow(android.widget.ListView list, String label) throws Exception {
        View row = row(list, label);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        runFor(300);
    }

    // ---------------------------------------------------------------- messaging

    /**
     * A request to the stand-in's UMS as the given user would make it from another device (Basic
     * credentials of its impId); the answer's JSON.
     */
    public JsonObject ums(String userId, String method, String path, String json) throws Exception {
        JsonObject user = user(userId);
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL(server.httpsUrl() + "/gateway/" + path).openConnection();
        connection.setRequestMethod(method);
        String credentials = user.get("impId").getAsString() + ":"
                + user.getAsJsonObject("ums").get("password").getAsString();
        connection.setRequestProperty("Authorization", "Basic "
                + java.util.Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes("UTF-8"));
        }
        java.io.InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try {
            return new com.google.gson.JsonParser().parse(new java.io.InputStreamReader(in, "UTF-8")).getAsJsonObject();
        } finally {
            in.close();
        }
    }

    /** The conversation on the home screen (the chat page of MessageDetailsFragment), or null. */
    public static org.belrito.iris.fragments.ChatWindowFragment thread(org.belrito.iris.activity.HomeScreenActivity home) {
        android.support.v4.app.Fragment details = home.getSupportFragmentManager()
                .findFragmentByTag(org.belrito.iris.fragments.MessageDetailsFragment.TAG);
        if (details != null && details.isResumed()) {
            for (android.support.v4.app.Fragment child : details.getChildFragmentManager().getFragments()) {
                if (child instanceof org.belrito.iris.fragments.ChatWindowFragment && child.getView() != null) {
                    return (org.belrito.iris.fragments.ChatWindowFragment) child;
                }
            }
        }
        return null;
    }

    /** The text of each bubble of the conversation, oldest first (none while it loads). */
    public static java.util.List<String> bubbles(org.belrito.iris.fragments.ChatWindowFragment thread) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        android.widget.ListView list = thread == null ? null
                : (android.widget.ListView) thread.getView().findViewById(R.id.chat_listView);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((android.widget.TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.chatMessage)).getText().toString());
        }
        return texts;
    }

    // ---- the lists on screen and the stored contacts ----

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

    // ---- presence, location and profile: touches through the window, My profile ----


    /** A finger down and up at the middle of the view, through its window. */
    public static void tap(android.view.View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        android.view.View root = view.getRootView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        runFor(100);
    }



    /** Waits, as the user does, until the app's loading indicator is gone. */
    public static void waitWhileLoading() throws Exception {
        waitFor("the loading indicator to go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                    if (dialog instanceof org.belrito.iris.dialogs.LoadingIndicator && dialog.isShowing()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** The dialog the fragment showed under the tag, once it is shown. */
    @SuppressWarnings("unchecked")
    public static <T extends android.support.v4.app.Fragment> T child(android.support.v4.app.Fragment parent, String tag) throws Exception {
        runFor(300);
        return (T) parent.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Opens My profile by a tap on the drawer's header and waits for its rows. */
    public static org.belrito.iris.fragments.UserProfileFragment profile(android.support.v7.app.AppCompatActivity home) throws Exception {
        openDrawer(home);
        home.findViewById(R.id.slider_header).performClick();
        runFor(300);
        final org.belrito.iris.fragments.UserProfileFragment profile = (org.belrito.iris.fragments.UserProfileFragment)
                home.getSupportFragmentManager().findFragmentByTag(org.belrito.iris.fragments.UserProfileFragment.TAG);
        waitFor("the profile rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.getView() != null && profileList(profile).getAdapter().getCount() > 3;
            }
        });
        return profile;
    }

    public static android.widget.ListView profileList(org.belrito.iris.fragments.UserProfileFragment profile) {
        return ((com.handmark.pulltorefresh.library.PullToRefreshListView) profile.getView().findViewById(R.id.profile_list))
                .getRefreshableView();
    }

    /** Clicks the profile row with the label. */
    public static void clickRow(org.belrito.iris.fragments.UserProfileFragment profile, String label) {
        android.widget.ListView list = profileList(profile);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((org.belrito.iris.datamodel.ProfileInfo) list.getAdapter().getItem(i)).getLabel())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail("no row " + label);
    }
}
