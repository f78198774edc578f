package com.belrito.android.umslibrary.request;

/**
 * Body that sets the show value and priority of the super presence.
 */
public class ShowPresenceRequest {

    private String show;
    private int priority;

    public void setShow(String show) {
        this.show = show;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
