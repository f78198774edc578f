package com.belrito.android.xsilibrary.core;

import java.util.Date;

/**
 * One entry of the call logs: who, which number, when, and whether it was placed, received or
 * missed.
 */
public class CallLogInfo {

    static final int PLACED = 1;
    static final int RECEIVED = 2;
    static final int MISSED = 3;

    private final String name;
    private final String number;
    private final Date time;
    private final int type;

    CallLogInfo(String name, String number, Date time, int type) {
        this.name = name;
        this.number = number;
        this.time = time;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Date getTime() {
        return time;
    }

    public boolean isMissed() {
        return type == MISSED;
    }

    public boolean isPlaced() {
        return type == PLACED;
    }
}
