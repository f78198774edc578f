package com.belrito.android.umslibrary.request;

import java.util.List;

/**
 * Body of the presence query: the bare JIDs whose presence is asked for.
 */
public class PresenceInfoRequest {

    private List<String> jids;

    public void setJids(List<String> jids) {
        this.jids = jids;
    }
}
