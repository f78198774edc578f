package com.belrito.android.umslibrary.request;

/**
 * Body that sets the free text of the super presence.
 */
public class FreeTextRequest {

    private String freeText;

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }
}
