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
            {"org.belrito.iris.http.DNSResolver", "configDetailsBean"},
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

    // Presence, location and profile (issue K): the user's touches where a plain performClick
    // doesn't reach (the drawer's toggle, rows of a RecyclerView read through a touch listener).

    /** Taps the toolbar's drawer button and draws frames, as the device does, until the drawer is open. */
    public static void openDrawer(Activity activity) throws Exception {
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) activity.findViewById(R.id.tool_bar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        drawFramesUntil(activity, true);
    }

    private static void drawFramesUntil(Activity activity, boolean open) throws Exception {
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout)
                activity.findViewById(R.id.DrawerLayout);
        android.graphics.Canvas frame = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + 5000;
        while (open ? !drawer.isDrawerOpen(android.view.Gravity.START) : drawer.isDrawerVisible(android.view.Gravity.START)) {
            if (System.currentTimeMillis() > end) {
                fail("the drawer did not " + (open ? "open" : "close"));
            }
            activity.getWindow().getDecorView().draw(frame);
            runFor(50);
        }
    }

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

    /** Opens the drawer and taps its row with the title, scrolling the menu to it. */
    public static void tapDrawerItem(Activity activity, String title) throws Exception {
        openDrawer(activity);
        android.support.v7.widget.RecyclerView menu = (android.support.v7.widget.RecyclerView) activity.findViewById(R.id.RecyclerView);
        for (int position = 0; position < menu.getAdapter().getItemCount(); position++) {
            menu.scrollToPosition(position);
            runFor(50);
            android.view.View row = menu.findViewHolderForAdapterPosition(position).itemView;
            android.widget.TextView text = (android.widget.TextView) row.findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                tap(row);
                drawFramesUntil(activity, false);
                return;
            }
        }
        fail("no drawer item " + title);
    }

    /** The home screen after the user's stored sign-in, once the user's own presence is known. */
    public org.belrito.iris.activity.HomeScreenActivity home(String userId) throws Exception {
        signedInState(userId);
        org.belrito.iris.activity.HomeScreenActivity home = next(launch(), org.belrito.iris.activity.HomeScreenActivity.class);
        waitFor("my presence", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return org.belrito.iris.manager.PresenceManager.getInstance().getUserPresence() != null;
            }
        });
        return home;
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
