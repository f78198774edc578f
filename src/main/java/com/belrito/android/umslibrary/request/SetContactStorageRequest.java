package com.belrito.android.umslibrary.request;

/**
 * Body of the contact storage upload: the whole address book XML and the timestamp element, each
 * base64 encoded.
 */
public class SetContactStorageRequest {

    private String contactStorage;
    private String timestampBlob;

    public void setContactStorage(String contactStorage) {
        this.contactStorage = contactStorage;
    }

    public void setTimestampBlob(String timestampBlob) {
        this.timestampBlob = timestampBlob;
    }
}
