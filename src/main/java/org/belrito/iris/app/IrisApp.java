package org.belrito.iris.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.umslibrary.logger.Log;
import com.crashlytics.android.Crashlytics;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import io.fabric.sdk.android.Fabric;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.emoji.EmojiHandler;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.logger.DebugUtil;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.UtilConstant;
import org.belrito.iris.util.Utils;

/**
 * Application object to initialize all the objects to be used commonly.
 */
@SuppressWarnings("unused")
public class IrisApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = IrisApp.class.getName();
    private boolean userLoggedIn;
    private DatabaseManager mDatabaseManager;

    // To keep track of the transitions of HomeScreen activity in comparison to
    // IRIS application
    private static boolean isHomeScreenActivityFocussed = false;

    private boolean mHomeScreenActivityPaused;

    ANRWatchDog watchDog;

    /**
     * Function to check whether the user is logged in or not.
     */
    public boolean isUserLoggedIn() {
        return userLoggedIn;
    }

    /**
     * Function to set the flag
     *
     * @param userLoggedIn
     */
    public void setUserLoggedIn(boolean userLoggedIn) {
        this.userLoggedIn = userLoggedIn;
    }

    /**
     * Function to initialize various objects for calling only once while the launching the Application
     */
    @SuppressWarnings("Convert2Lambda")
    @Override
    public void onCreate() {
        super.onCreate();
        // The watchdog starts before Crashlytics, so a main-thread stall during the rest of
        // start-up is still logged locally.
        watchDog = new ANRWatchDog();
        watchDog.setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                Log.d(TAG, "===========ANRError===========");
                Log.e(TAG, error.getMessage(), error.fillInStackTrace());
                // Guarded so that a failure while reporting never escapes the watchdog listener.
                try {
                    Crashlytics.logException(error.fillInStackTrace());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Only the main thread's stack is put into the reported ANRError.
        watchDog.setReportMainThreadOnly();
        watchDog.start();

        // Crash-lytics
        boolean enabledCrashlytics = getResources().getBoolean(R.bool.ENABLE_CRASHLYTICS);
        if (enabledCrashlytics) {
            Fabric.with(this, new Crashlytics());
        }
        // XSI Manager
        XSIManager.init(getApplicationContext());

        Utils.init(getApplicationContext());

        // Http Manager
        HttpManager.init(getApplicationContext());

        EmojiHandler.init();

        registerActivityLifecycleCallbacks(this);

        boolean isDebugBuild = DebugUtil.getInstance(this).isLogCatEnabled();

        // File logging follows the same flag as logcat, so both are on or both are off.
        boolean fileLogging = isDebugBuild;
        DebugUtil.getInstance(this).setLogCatPref(fileLogging, false);

        Log.init(getApplicationContext(), isDebugBuild);

        Log.d(TAG, "App Launched. Version " + Utils.getUserAgent());

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Captured when this handler is created, so it chains to whichever handler was
            // registered before, including any set up earlier in onCreate.
            private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.d(TAG, "===========Uncaught Exception===========");
                Log.e(TAG, ex.getMessage(), ex);
                // Handing on to the previous handler keeps the platform's usual crash handling
                // after the local log entry.
                this.defaultUEH.uncaughtException(thread, ex);
            }
        });
    }

    public boolean isHomeScreenActivityFocussed() {
        return isHomeScreenActivityFocussed;
    }

    public DatabaseManager getDatabaseManager() {
        // The read side of Utils.lock is held while the instance is checked or replaced, and
        // released before it is returned.
        Utils.lock.readLock().lock();
        if (mDatabaseManager == null) {
            try {
                mDatabaseManager = new DatabaseManager(this);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            // The database name begins with the user name. If the logged-in user changes, for
            // example "userB" while the name is "userA...", the old connections are closed and a
            // database for the new user is opened.
            String userName = XSIManager.getInstance().getLoggedInUser();
            if (!TextUtils.isEmpty(userName) && mDatabaseManager.getDBName() != null) {
                if (!mDatabaseManager.getDBName().startsWith(userName)) {
                    mDatabaseManager.closeDbConnections();
                    try {
                        mDatabaseManager = new DatabaseManager(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        Utils.lock.readLock().unlock();
        // This is null if the very first construction threw.
        return mDatabaseManager;
    }

    /**
     * Only the reference is dropped and no connections are closed; the next getDatabaseManager
     * call builds a new instance.
     */
    public void destroyDBInstance() {
        mDatabaseManager = null;
    }

    public void createUserDirectories(final String username) {

        // Runs off the calling thread, so VCARD_LOC is stored only after both directories exist. A
        // read straight after this call may still see the previous value.
        Runnable createDirRunnable = new Runnable() {
            @Override
            public void run() {
                Utils.createDirectory(UtilConstant.VCARD_ROOT_LOCATION,
                        UtilConstant.VCARD_LOCATION);
                String vCardUserRoot = UtilConstant.VCARD_ROOT_LOCATION + UtilConstant.VCARD_LOCATION;
                Utils.createDirectory(vCardUserRoot, username + "/");
                vCardUserRoot = vCardUserRoot + username + "/";
                PreferenceUtil.setUserAppInfo("VCARD_LOC", vCardUserRoot);
            }
        };

        Thread thread = new Thread(createDirRunnable);
        thread.start();
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * Started and stopped, not resumed and paused, bound the "focussed" flag, so it stays true
     * while HomeScreen is visible behind a dialog.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof HomeScreenActivity) {
            isHomeScreenActivityFocussed = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof HomeScreenActivity) {
            if (mHomeScreenActivityPaused) {
                mHomeScreenActivityPaused = false;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof HomeScreenActivity) {
            mHomeScreenActivityPaused = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof HomeScreenActivity) {
            isHomeScreenActivityFocussed = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * True whenever an XSIManager instance exists; the lifecycle flags are not consulted.
     */
    public boolean isHomeScreenActivityRunning() {
        if (XSIManager.getInstance() != null) {
            return true;

        }
        return false;
    }

    public int updateUnreadCount() {
        // A count of -1 skips the per-thread bookkeeping, so only the total is recomputed from the
        // database.
        return updateUnreadCount(null, -1);
    }

    public int updateUnreadCount(String threadId, int threadCount) {
        int count = 0;
        int totalUnreadCount = 0;
        try {
            if (!TextUtils.isEmpty(threadId)) {
                count = getDatabaseManager().getUnreadMessageCount(threadId);
                totalUnreadCount = getDatabaseManager().getUnreadMessageCount();
                // Removes the notification posted with the thread id as tag and id 0 once nothing
                // in that thread is unread.
                if (count == 0) {
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(threadId, 0);
                }
            } else {
                totalUnreadCount = getDatabaseManager().getUnreadMessageCount();
            }

            if (threadCount >= 0) {
                // With 0, the thread's own database count is taken out of the total and then added
                // back plus one. Example: total 10, thread 3, giving 7 + 4 = 11.
                if (threadCount == 0) {
                    count = getDatabaseManager().getUnreadMessageCount(threadId);
                    totalUnreadCount = totalUnreadCount - count;
                } else {
                    // With a positive count, the stored total is the base. Example: stored 5,
                    // threadCount 2, giving 5 - 2 + 3 = 6.
                    totalUnreadCount = PreferenceUtil.getUserAppInfo(
                            "notification_unread_count", totalUnreadCount);
                    count = threadCount;
                    totalUnreadCount = totalUnreadCount - count;
                }
                count++;
                PreferenceUtil.setUserAppInfo("notification_unread_count_" + threadId, count);
                totalUnreadCount = count + totalUnreadCount;
            }
            PreferenceUtil.setUserAppInfo("notification_unread_count", totalUnreadCount);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        // Sent even after an exception, carrying whatever total had been reached, which is 0 if
        // the first query failed.
        Intent intent = new Intent();
        intent.setAction("connect.message.UPDATE_UNREAD_COUNT");
        intent.putExtra("unreadcount", totalUnreadCount);
        sendBroadcast(intent);
        return count;
    }
}
