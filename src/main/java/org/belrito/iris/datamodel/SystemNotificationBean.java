/*
 * Carries one system notification: an int id taken from the code constants below, an optional
 * message and a long time value. Two beans are equal when their ids match. So List.remove or
 * contains treats every notification with the same code as the same entry, whatever its message or
 * time.
 */
package org.belrito.iris.datamodel;

public class SystemNotificationBean {

    /**
     * Notification codes. The values 1001 to 1010 run in sequence, and XSI_NO_AUTH_ERROR stands
     * apart at -2.
     */
    public static final int NETWORK_FAILURE = 1001;
    public static final int BW_MOBILITY_DEACTIVATED = 1002;
    public static final int INVALID_PHONE_NUMBER = 1003;
    public static final int MESSAGE_DELIVERY_FAILED = 1004;
    public static final int UMS_REGISTRATION_FAILED = 1005;
    public static final int MESSAGE_RETRIEVAL_FAILED = 1006;
    public static final int CS_RETRIEVAL_FAILED = 1007;
    public static final int PASSWORD_EXPIRY = 1008;
    public static final int UMS_COMPLAINT_FAILED = 1009;
    public static final int HUB_TOKEN_REQUEST_FAILED = 1010;
    public static final int XSI_NO_AUTH_ERROR = -2;

    private int id;
    private String message;
    private long notificationTime;
    /**
     * Stays -1 until setTotalLines is called, so -1 means no line count has been given.
     */
    private int mTotalLines = -1;

    /**
     * @param id
     */
    public SystemNotificationBean(int id) {
        // Only id is set here; message stays null and notificationTime stays 0 until their setters
        // run.
        super();
        this.id = id;
    }

    /**
     * @param id
     * @param message
     * @param notificationTime
     */
    public SystemNotificationBean(int id, String message, long notificationTime) {
        super();
        this.id = id;
        this.message = message;
        this.notificationTime = notificationTime;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message
     *            the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the notificationTime
     */
    public long getNotificationTime() {
        return notificationTime;
    }

    /**
     * @param notificationTime
     *            the notificationTime to set
     */
    public void setNotificationTime(long notificationTime) {
        this.notificationTime = notificationTime;
    }

    public void setTotalLines(int totalLines) {
        this.mTotalLines = totalLines;
    }

    public int getTotalLines() {
        return mTotalLines;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false. Message, time and line
        // count play no part in the comparison.
        if (o instanceof SystemNotificationBean) {
            return ((SystemNotificationBean) o).getId() == id;
        }
        return false;
    }

}
