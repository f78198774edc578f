/*
 * Listens for package install and removal broadcasts. On either one, it clears the two cached
 * installed-state values kept in Utils, then rechecks them on a new background thread.
 */
package org.belrito.iris.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.belrito.iris.util.Utils;

/*
 *  Intent Receiver Class for Package Installation
 *
 */
public class PackageUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Action matching ignores case, and a null, empty or other action does nothing.
        if(!TextUtils.isEmpty(action)
                &&(action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED) || action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED))) {
            // refresh the cached installation state off the main thread
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Both resets come before the two checks, so the checks run only after the
                    // cached state is cleared.
                    Utils.resetCommunicatorInstalled();
                    Utils.resetIntellinoteInstalled();
                    Utils.isCommunicatorInstalled();
                    Utils.isIntellinoteInstalled();
                }
            };
            thread.start();
        }
    }
}
