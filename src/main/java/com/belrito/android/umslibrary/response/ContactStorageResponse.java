package com.belrito.android.umslibrary.response;

/**
 * The stored address book (base64 encoded XML; empty when it has not changed since the asked
 * timestamp) and the server time (ms) of its last change.
 */
public class ContactStorageResponse extends UMSResponse {

    private String contactStorage;
    private long timestamp;

    public String getContactStorage() {
        return contactStorage;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
