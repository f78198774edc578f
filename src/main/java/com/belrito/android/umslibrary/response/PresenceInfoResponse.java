/*
 * Response listing one aggregated PresenceBean per queried JID.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.List;

/**
 * The aggregated presence of each asked JID.
 */
public class PresenceInfoResponse extends UMSResponse {

    private List<PresenceBean> users;

    public List<PresenceBean> getUsers() {
        return users;
    }

    @Override
    public String toString() {
        // Prints only the user count, with 0 for a null list, and the body error flag from
        // isErrorResponse.
        return "PresenceInfoResponse{users=" + (users == null ? 0 : users.size()) + ", error=" + isErrorResponse() + "}";
    }
}
