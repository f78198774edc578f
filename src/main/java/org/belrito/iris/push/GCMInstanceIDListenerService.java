package org.belrito.iris.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 *  This class is used for Token refresh Service. Which will register the token again automatically
 *  when the token gets refreshed
 */
public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Register again with the refreshed token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Each refresh starts the service anew; no token is put on the intent, so the service has
        // to obtain it itself.
        startService(intent);
    }
}
