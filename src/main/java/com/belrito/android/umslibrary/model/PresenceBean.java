package com.belrito.android.umslibrary.model;

import android.location.Address;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.TimeZone;

/**
 * The Class PresenceBean.
 */
public class PresenceBean implements Cloneable {

    /**
     * The Enum PresenceType.
     */
    public enum PresenceType {

        /**
         * The presence offline.
         */
        PRESENCE_OFFLINE,
        /**
         * The presence online.
         */
        PRESENCE_ONLINE,
        /*
         * Available but with a status message
		 */
        PRESENCE_AWAY,
        /**
         * The presence busy.
         */
        PRESENCE_BUSY,

        /**
         * The presence call.
         */
        PRESENCE_CALL,
        /**
         * The presence dnd.
         */
        PRESENCE_DND,
        /**
         * The presence meeting.
         */
        PRESENCE_MEETING,
        /**
         * The presence pending.
         */
        PRESENCE_PENDING,
        /**
         * The presence unavailable.
         */
        PRESENCE_UNAVAILABLE

    }

    /**
     * The Constant TAG.
     */
    private static final String TAG = PresenceBean.class.getName();

    /**
     * The Constant PRIORITY_AWAY.
     */
    public static final int PRIORITY_AWAY = -30;

    /**
     * The Constant PRIORITY_AVAILABLE.
     */
    public static final int PRIORITY_AVAILABLE = -10;

    /**
     * The Constant PRIORITY_DND.
     */
    public static final int PRIORITY_DND = 100;

    /**
     * The res.
     */
    @SerializedName("res")
    private String res;

    /**
     * The id.
     */
    @SerializedName(value = "jid", alternate = "fullJid")
    private String jid;

    /**
     * The show.
     */
    private String show;

    /**
     * The status.
     */
    @SerializedName(value = "text", alternate = {"freeText"})
    private String status;

    /**
     * The priority.
     */
    @SerializedName(value = "pri", alternate = {"priority"})
    private int priority;

    /**
     * Gson accepts "loc" or "location" when reading but always writes "loc".
     */
    @SerializedName(value = "loc", alternate = {"location"})
    private Location location;

    /**
     * The timestamp.
     */
    private long timestamp;


    /**
     * Gets the show string which should be shown on the UI part.
     */
    public String getShowValue() {
        // "busy" in any case is shown as "dnd". A null show stays null.
        return "busy".equalsIgnoreCase(this.show) ? "dnd" : this.show;
    }


    /**
     * No argument constructor
     */
    public PresenceBean() {
        // Logs every instance Gson creates.
        Log.d(TAG, "PresenceBean");
    }

    /**
     * PresenceBean with only show value. No validation!
     *
     * @param show the show value
     */
    public PresenceBean(String show) {
        // All other fields keep their defaults: priority and timestamp are 0, and location is
        // null.
        this.show = show;
    }


    /**
     * Returns the resource.
     *
     * @return the resource
     */
    public String getRes() {
        return res;
    }

    /**
     * Sets the resource.
     *
     * @param res the new resource
     */
    public void setRes(String res) {
        this.res = res;
    }

    /**
     * Returns the id.
     *
     * @return the id
     */
    public String getJid() {
        return this.jid;
    }

    /**
     * Sets the id.
     *
     * @param jid the new id
     */
    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * Returns the show.
     *
     * @return the show
     */
    public String getShow() {
        return show;
    }

    /**
     * Sets the show.
     *
     * @param show the new show
     */
    public void setShow(String show) {
        this.show = show;
    }

    /**
     * Returns the status.
     *
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the status.
     *
     * @param status the new status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the priority.
     *
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Sets the priority.
     *
     * @param priority the new priority
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * <p>{@link Location} object <p/>
     *
     * @return the location
     */

    public Location getLocation() {
        return location;
    }

    /**
     * <p>set the <code>Location</code> object</p>
     *
     * @param location the new location
     */

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Returns the timestamp.
     *
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp the new timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Object.clone is shallow, so a clone shares the same Location instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public static class Location {

        /**
         * Written as "cntry". "cnty" is also accepted when reading.
         */
        @SerializedName(value = "cntry", alternate = "cnty")
        private String country;
        @SerializedName(value = "city", alternate = "lclt")
        private String locality;
        @SerializedName("reg")
        private String region;
        @SerializedName("tz")
        private String timezone;

        @SerializedName("loctext")
        private String locTxt;

        public Location() {
            // required for GSON
        }

        /**
         * Picks the finest available part of the address as locality and the next coarser one as
         * region. When sub-locality, sub-admin area and admin area are all empty, locality takes
         * the admin area and region the country name. Any exception, such as a null address, is
         * logged and leaves the fields set so far.
         */
        public Location(Address address) {
            try {
                this.country = address.getCountryName();
                if (!TextUtils.isEmpty(address.getSubLocality())) {
                    this.locality = address.getSubLocality();
                    this.region = address.getLocality();
                } else if (!TextUtils.isEmpty(address.getSubAdminArea())) {
                    this.locality = address.getSubAdminArea();
                    this.region = address.getLocality();
                } else if (!TextUtils.isEmpty(address.getAdminArea())) {
                    this.locality = address.getLocality();
                    this.region = address.getAdminArea();
                } else {
                    this.locality = address.getAdminArea();
                    this.region = address.getCountryName();
                }
                // Offset of the device's default zone at this moment, not of the address, for
                // example "+05:30".
                this.timezone = PresenceBean.getOffsetString(TimeZone.getDefault());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        public String getLocTxt() {
            return locTxt;
        }

        public void setLocTxt(String locTxt) {
            this.locTxt = locTxt;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getLocality() {
            return locality;
        }

        public void setLocality(String locality) {
            this.locality = locality;
        }

        public String getRegion() {
            return region;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        /**
         * <p>
         * Compares the given address with the object's location
         * and returns whether they are the same, or not.</p>
         *
         * @param currentAddress
         *            - current region address from user.
         */
        public boolean equalsAddress(Address currentAddress) {

            // All four parts must match, ignoring case. A null address or a null part of it
            // throws, is logged, and counts as not equal.
            boolean result = false;
            try {
                String broadCastTime = PresenceBean.getOffsetString(TimeZone.getDefault());

                if (broadCastTime.equalsIgnoreCase(this.timezone)
                        && currentAddress.getCountryCode().equalsIgnoreCase(this.country)
                        && currentAddress.getSubLocality().equalsIgnoreCase(this.locality)
                        && currentAddress.getLocality().equalsIgnoreCase(this.region)) {
                    result = true;
                }

            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            return result;
        }

    }

    /**
     * Uses the offset at the current instant, so daylight saving time is included. A null zone
     * gives null.
     */
    public static String getOffsetString(TimeZone timezone) {
        String result = null;

        if (timezone == null) {
            return result;
        }

        long offsetMinutes = timezone.getOffset(System.currentTimeMillis()) / 1000 / 60;
        char c = '+';
        // The sign is taken off before dividing so hours and minutes stay positive. For example,
        // -90 minutes becomes "-01:30" rather than "+-1:-30".
        if (offsetMinutes < 0) {
            c = '-';
            offsetMinutes *= -1;
        }
        long hours = offsetMinutes / 60;
        long minutes = offsetMinutes % 60;
        result = String.format("%c%02d:%02d", c, hours, minutes);
        return result;
    }
}
