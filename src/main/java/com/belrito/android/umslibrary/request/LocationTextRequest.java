package com.belrito.android.umslibrary.request;

/**
 * Body that sets the location label of the super presence, with the offset of its time zone,
 * for example "+05:30".
 */
public class LocationTextRequest {

    private String text;
    private String timeZone;

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
