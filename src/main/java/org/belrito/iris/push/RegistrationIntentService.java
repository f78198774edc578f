package org.belrito.iris.push;

import android.app.IntentService;
import android.content.Intent;

import com.belrito.android.umslibrary.logger.Log;
import com.google.android.gms.iid.InstanceID;

import org.belrito.iris.R;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Gets the push token from Play services, keeps it for the signed-in user and registers it with
 * UMS: the server version is checked first, and a compatible server gets the registration
 * (which then sets the presence and fetches the messages). Started after every UMS
 * initialisation and on every token refresh.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM");
            Log.d(TAG, "Push token received");
            PreferenceUtil.setUserAppInfo(PreferenceUtil.KEY_GCM_TOKEN, token);

            HttpManager httpManager = HttpManager.getInstance();
            // Without UMS credentials (no config yet, e.g. a token refresh before sign-in) there
            // is no UMS client to register with; the token is kept for the next initialisation.
            if (httpManager.getUMSCredential() != null) {
                httpManager.checkUMSVersion(token, null);
            } else {
                Log.d(TAG, "UMS not initialised, registration deferred");
            }
        } catch (Exception e) {
            Log.e(TAG, "Push token registration failed", e);
        }
    }
}
