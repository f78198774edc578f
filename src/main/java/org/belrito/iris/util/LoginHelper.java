/*
 * Signs the user in and restores a session. doLogin runs a full server login: it fetches version,
 * profile, call settings, license and device access list, stores them on the XSIManager singleton,
 * and saves the profile as JSON under PROFILE_DATA in per-user preferences. doFastLogin reads that
 * PROFILE_DATA back, along with other cached preference values, and rebuilds the XSIManager and
 * HttpManager state without fetching the profile. It does this only when a stored token exists.
 * launchHomeScreen ends a successful sign-in by marking the user logged in, preparing user
 * directories and replacing the current activity with the home screen.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.google.gson.Gson;

import org.belrito.iris.R;
import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.logger.DebugUtil;
import org.belrito.iris.manager.CallSettingsManager;
import org.belrito.iris.manager.XSIManager;

public class LoginHelper {

    private static final String TAG = LoginHelper.class.getName();
    private static final boolean ENABLE_CONFIG_CACHE = false;

    /**
     * Shows the update-password dialog with PASSWORD_EXPIRED set to true, using the activity's
     * support fragment manager under the fragment's own TAG.
     */
    public static void launchUpdatePassword(final FragmentBaseActivity activity) {
        final UpdatePasswordFragment updatePasswordFragment = new UpdatePasswordFragment();
        final Bundle bundle = new Bundle();
        bundle.putBoolean(UpdatePasswordFragment.PASSWORD_EXPIRED, true);
        updatePasswordFragment.setArguments(bundle);
        updatePasswordFragment.show(activity.getSupportFragmentManager(), UpdatePasswordFragment.TAG);
    }

    /**
     * Returns true once every restore step has finished. Returns false when no KEY_GCM_TOKEN is
     * stored or when any step throws; the exception is only logged.
     */
    public static boolean doFastLogin(final Activity activity, final String userName, final String password, final String serverAddress, final String irisLastDeviceUsed) {
        Log.d(TAG, "LoginHelper doing FastSignIn from " + activity);
        String token = PreferenceUtil.getUserAppInfo("KEY_GCM_TOKEN", null);
        //Check for GCM Token
        if (token != null) {
            try {
                HttpManager httpManager = HttpManager.getInstance();
                XSIManager xsiManager = XSIManager.getInstance();

                //login processing
                XsiCredentials xsiCredentials = new XsiCredentials(userName, password, serverAddress, irisLastDeviceUsed, true);

                // Credentials are stored before connect, because connect is handed them back
                // through getLoginCredentials.
                XSIManager.getInstance().setLoginCredentials(xsiCredentials);

                XsiRequestManager mManager = xsiManager.connect(xsiManager.getLoginCredentials());

                Gson gson = new Gson();
                final String strProfileData = PreferenceUtil.getUserAppInfo("PROFILE_DATA", null);
                // When PROFILE_DATA was never saved, the string is null and Gson returns null, so
                // a null profile is set without an error.
                UserProfileData profileData = gson.fromJson(strProfileData, UserProfileData.class);
                XSIManager.getInstance().setUserProfileData(profileData);

                final String deviceUrl = PreferenceUtil.getUserAppInfo("IHS_DEVICE_URL", null);
                final String deviceUsername = PreferenceUtil.getUserAppInfo("IHS_DEVICE_USERNAME", null);
                final String devicePassword = PreferenceUtil.getUserAppInfo("IHS_DEVICE_PASSWORD", null);

                // The device credentials carry no server address and pass false as the last flag,
                // unlike the login credentials, which pass true.
                XsiCredentials deviceCredentials = new XsiCredentials(deviceUsername, devicePassword, null, null, false);
                httpManager.createIHSHttpService(deviceCredentials, deviceUrl);
                httpManager.getConfig();

                //fetch version request
                BroadWorksVersion versions = mManager.getVersion();
                xsiManager.setBroadWorksVersions(versions);

                //fetch call settings request
                CallSettingsData callSettingsData = mManager.getCallSettingsSupportedServicesRequest();
                xsiManager.setCallSettingsData(callSettingsData);
                // postLoginExecute runs only after the versions and call settings are stored on
                // XSIManager.
                CallSettingsManager.getInstance().postLoginExecute();

                ((IrisApp) activity.getApplication()).setUserLoggedIn(true);

                return true;
            } catch (Exception e) {
                Log.e(TAG, "Fast Login failed, trying regular login flow", e);
            }
        }
        return false;
    }

    /**
     * A missing stored version counts as changed. The new version is written back, so the next
     * call returns false until the version changes again: stored "1.0" with current "1.1" returns
     * true and stores "1.1".
     */
    private static boolean hasAppVersionChanged() {
        //Determine app changed.
        String currentAppInfo = PreferenceUtil.getAppInfo("KEY_APP_VERSION", null);
        String nextAppInfo = Utils.getAppVersion();
        boolean changed = (currentAppInfo == null || !currentAppInfo.equals(nextAppInfo));
        if (changed) {
            PreferenceUtil.setAppInfo("KEY_APP_VERSION", nextAppInfo);
        }
        return changed;
    }

    /**
     * Order matters: the user is marked logged in and directories are created before the home
     * screen starts. finish() removes this activity, so back does not return to it.
     */
    public static void launchHomeScreen(final Activity activity) {
        ((IrisApp) activity.getApplication()).setUserLoggedIn(true);
        createUserDirectories(activity);

        // Reads the current logcat flag and writes the same value back, which re-applies the
        // stored setting.
        boolean fileLogging = DebugUtil.getInstance(activity).isLogCatEnabled();
        DebugUtil.getInstance(activity).setLogCatPref(fileLogging);

        Utils.dismissProgressDialog();
        activity.startActivity(new Intent(activity, HomeScreenActivity.class));
        activity.finish();
    }

    /**
     * Create directories for the current active user.
     */
    private static void createUserDirectories(final Activity activity) {
        // Directories are keyed by the stored "uName"; if it is absent, null is passed on.
        final String userName = PreferenceUtil.getAppInfo("uName", null);
        ((IrisApp) activity.getApplicationContext()).createUserDirectories(userName);
    }


    /**
     * loginCredentials is positional: [0] user name, [1] password, [2] server address, [3] the
     * fourth XsiCredentials argument. Index 2 is read outside the try, so fewer than three
     * elements throws to the caller. Returns null on success, otherwise a message for display.
     */
    public static String doLogin(final Activity activity, final XSIManager xsiManager,
                                 final String... loginCredentials) {

        XsiRequestManager mManager;
        String errorMessage = null;
        int errorCode = XSIManager.NO_ERROR;
        String serverAddress = loginCredentials[2].trim();
        if (!serverAddress.startsWith("http://") && !serverAddress.startsWith("https://")) {
            serverAddress = "http://" + serverAddress;
        }
        // An invalid URL returns the generic network error without connecting; the progress dialog
        // is not dismissed on this path.
        if (!URLUtil.isValidUrl(serverAddress)) {
            errorMessage = activity.getString(R.string.networkerror);

        } else {
            try {
                // login processing
                XsiCredentials xsiCredentials = new XsiCredentials(loginCredentials[0], loginCredentials[1], serverAddress, loginCredentials[3], true);

                mManager = xsiManager.connect(xsiCredentials);

                // fetch version request
                BroadWorksVersion versions = mManager.getVersion();
                xsiManager.setBroadWorksVersions(versions);

                // Credentials are kept on XSIManager only after the version request has succeeded.
                xsiManager.setLoginCredentials(xsiCredentials);

                // fetch profile request
                UserProfileData profileData = mManager.getProfileRequest();
                Gson gson = new Gson();
                final String strProfileData = gson.toJson(profileData);
                //create User specific shared Preference with userId
                PreferenceUtil.getInstance().createUserSharedPreference(loginCredentials[0]);
                PreferenceUtil.setUserAppInfo("PROFILE_DATA", strProfileData);

                long lastUpdateTime = PreferenceUtil.getInstance().getlastPasswordDisplayTime(loginCredentials[0]);

                // When the stored time is nonzero and below 60000, the in-memory profile gets
                // Integer.MAX_VALUE expiry days. The JSON was serialized before this, so the saved
                // profile keeps the server's value.
                if (lastUpdateTime != 0 && lastUpdateTime < 60000) {
                    profileData.setPasswordExpiresDays(String.valueOf(Integer.MAX_VALUE));
                }

                xsiManager.setUserProfileData(profileData);

                //fetch call settings request
                CallSettingsData callSettingsData = mManager.getCallSettingsSupportedServicesRequest();
                xsiManager.setCallSettingsData(callSettingsData);

                // Failures from assertLicense or fetchDeviceAccessList map through the same catch
                // blocks below.
                xsiManager.assertLicense();

                xsiManager.fetchDeviceAccessList();

                return null;

            } catch (final XsiRequestException xre) {
                XsiError xsiError = xre.getXsiError();
                errorMessage = xsiError.getErrorMessage();
                errorCode = xsiError.getErrorCode();

            } catch (final UnauthorizedXsiException e) {
                errorMessage = e.getMessage();
                errorCode = XSIManager.NO_AUTH;
                PreferenceUtil.getInstance().clearAllLoginDetails();

            } catch (MissingCredentialsException e) {
                errorMessage = e.getMessage();
                errorCode = XSIManager.NO_AUTH;
                PreferenceUtil.getInstance().clearAllLoginDetails();

            } catch (NetworkProblemException e) {
                errorMessage = e.getMessage();
                errorCode = XSIManager.NO_NETWORK;

            } catch (final XsiException e) {
                errorMessage = e.getMessage();
                errorCode = XSIManager.UNKOWN_ERROR;

            } catch (final Exception ex) {
                errorMessage = ex.getMessage();
                errorCode = XSIManager.UNKOWN_ERROR;
            }


            // The dismissal is posted to the UI thread, since the network calls above run on the
            // calling thread.
            activity.runOnUiThread(() -> Utils.dismissProgressDialog());

            // Success has already returned, so an exception was caught. Known codes are formatted
            // by displayError. UNKOWN_ERROR with an empty message falls back to the network error
            // string. A server error whose code equals NO_ERROR yields null.
            if (errorCode != XSIManager.NO_ERROR) {
                if (errorCode != XSIManager.UNKOWN_ERROR) {
                    errorMessage = XSIManager.displayError(errorMessage, errorCode);
                } else {
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = activity.getString(R.string.networkerror);
                    }
                }
            } else {
                errorMessage = null;
            }
        }

        return errorMessage;
    }
}
