package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

/**
 * The super presence set for the user: show, priority, free text and location.
 */
public class SuperPresenceResponse extends UMSResponse {

    private PresenceBean superPresence;

    public PresenceBean getSuperPresence() {
        return superPresence;
    }
}
