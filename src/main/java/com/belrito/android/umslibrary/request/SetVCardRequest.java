package com.belrito.android.umslibrary.request;

/**
 * Body of the own vCard upload: the base64 encoded vcard-temp XML and the device that sends it.
 */
public class SetVCardRequest {

    private String udid;
    private String vcard;

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setVcard(String vcard) {
        this.vcard = vcard;
    }
}
