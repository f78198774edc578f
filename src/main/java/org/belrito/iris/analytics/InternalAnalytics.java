/*
 * Turns app, conversation, messaging, notification, troubleshooting and request outcomes into
 * small JSON objects and writes them to the debug log. Each method fills a fresh JSONObject with a
 * Category constant plus the given action, type and, in some methods, a count or result, then logs
 * its text under a tag naming the kind of event. Nothing is sent to a tracker and no state is
 * shared between calls, so the methods may be called in any order.
 */
package org.belrito.iris.analytics;

import com.belrito.android.umslibrary.logger.Log;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics builds one of these with its trackers and hands it out through getInternalAnalytics.
 */
public class InternalAnalytics {

    public static final String EVENT_CATEGORY_APPLICATION = "Application";
    public static final String EVENT_CATEGORY_CONVERSATION = "Conversations";
    public static final String EVENT_CATEGORY_NOTIFICATION = "Notification";
    /**
     * Same "Messaging" text as the category in Analytics, but here it only ends up in logged JSON.
     */
    public static final String EVENT_CATEGORY_MESSAGING = "Messaging";
    public static final String EVENT_CATEGORY_TROUBLESHOOTING = "Troubleshooting";
    public static final String EVENT_CATEGORY_XSI_REQ = "XSI";
    public static final String EVENT_CATEGORY_UMS_REQ = "UMS";
    public static final String EVENT_CATEGORY_PUSH_NOTIFICATION = "PN";


    /**
     * Type values for logOnMarkRead.
     */
    public static final String TYPE_MESSAGING_ALL = "all";
    public static final String TYPE_MESSAGING_CONVERSATION = "conversation";

    public static final String ACTION_CONVERSAITION_OPEN = "Open Conversation";
    public static final String ACTION_CONVERSAITION_REMOVE = "Remove Conversation";
    public static final String ACTION_MESSAGING_MARK_READ = "Mark Read";

    public static final String ACTION_TROUBLESHOOTING_SEND_SUPPORT_LOGS = "Send Support Logs";
    public static final String ACTION_TROUBLESHOOTING_TOGGLE_SEND_ANALYTICS = "Toggle Send Analytics";
    public static final String ACTION_TROUBLESHOOTING_TOGGLE_DETAIL_LOGGING = "Toggle Detail Logging";
    /**
     * Type values paired with the troubleshooting toggle actions.
     */
    public static final String TYPE_TROUBLESHOOTING_ON = "on";
    public static final String TYPE_TROUBLESHOOTING_OFF = "off";

    public static final String ACTION_APPLICATION_STATE_CHANGE = "State Change";
    public static final String TYPE_APP_STATE_START = "start";
    public static final String TYPE_APP_STATE_ACTIVE = "active";
    public static final String TYPE_APP_STATE_BACKGROUND = "background";
    public static final String TYPE_APP_STATE_TERMINATE = "terminate";

    public static final String TYPE_NOTIFICATION_TRYAGAIN = "try again";
    public static final String TYPE_NOTIFICATION_RAISE = "raise";
    public static final String TYPE_NOTIFICATION_CLEAR = "clear";
    public static final String TYPE_NOTIFICATION_ACK = "ack";

    /**
     * logPushNotification picks one of these from its isSilent flag.
     */
    public static final String TYPE_AUDIBLE = "audible";
    public static final String TYPE_SILENT = "silent";

    /*
     * Constructor; the trackers are not kept, events are only written to the log.
     */
    public InternalAnalytics(Tracker internalTracker, Tracker externalTracker) {
    }

    /**
     * Prints XSI Response Code to the console.
     */
    public void logXSIRequest(String action, String type, String result, String code) {

        // JSONObject.put with a null value drops that key, so a null argument is simply missing
        // from the logged text.
        JSONObject request = new JSONObject();

        try {
            request.put("Category", EVENT_CATEGORY_XSI_REQ);
            request.put("Action", action);
            request.put("Type", type);
            request.put("Result", result);
            request.put("Code", code);

            // If a put throws JSONException, the catch below ends the method without writing this
            // log line.
            Log.d("XSI Request" , request.toString());
        } catch (JSONException e) {

        }

    }

    /**
     * Prints UMS Response Code to the console.
     */
    public void logUMSRequest(String action, String type, String result, String code) {

        // Same shape as logXSIRequest; only the category and the log tag differ.
        JSONObject request = new JSONObject();

        try {
            request.put("Category", EVENT_CATEGORY_UMS_REQ);
            request.put("Action", action);
            request.put("Type", type);
            request.put("Result", result);
            request.put("Code", code);

            Log.d("UMS Request" , request.toString());
        } catch (JSONException e) {

        }

    }

    /**
     * Prints Push Notification to the console.
     */
    public void logPushNotification(String action, boolean isSilent) {

        JSONObject request = new JSONObject();

        try {
            request.put("Category", EVENT_CATEGORY_PUSH_NOTIFICATION);
            request.put("Action", action);
            // isSilent true gives Type "silent", and false gives "audible".
            request.put("Type", (isSilent) ? TYPE_SILENT : TYPE_AUDIBLE);

            Log.d("PUSH Notification" , request.toString());
        } catch (JSONException e) {

        }

    }

    /**
     * Log Conversations opened
     *
     * @param type conversation type
     * @param numberOfUnread
     */
    public void logOnConversationsOpened(String type, int numberOfUnread) {
        JSONObject request = new JSONObject();

        try {
            request.put("Category", EVENT_CATEGORY_CONVERSATION);
            request.put("Action", ACTION_CONVERSAITION_OPEN);
            request.put("Type", type);
            // Count is stored as a JSON number, so 0 unread still appears as "Count":0.
            request.put("Count", numberOfUnread);

            Log.d("Conversations" , request.toString());
        } catch (JSONException e) {

        }
    }

    /**
     * Log Conversations removed
     *
     * @param type conversation type
     * @param numberOfUnread
     */
    public void logOnConversationsRemoved(String type, int numberOfUnread) {

        // Mirrors logOnConversationsOpened with the remove action; both log under the
        // Conversations tag.
        JSONObject request = new JSONObject();

        try {
            request.put("Category", EVENT_CATEGORY_CONVERSATION);
            request.put("Action", ACTION_CONVERSAITION_REMOVE);
            request.put("Type", type);
            request.put("Count", numberOfUnread);

            Log.d("Conversations" , request.toString());
        } catch (JSONException e) {

        }
    }

    /**
     * Log Unread Message Mark read
     *
     * @param type all or conversation
     */
    public void logOnMarkRead(String type, int numberOfUnread) {
        JSONObject request = new JSONObject();

        try {
            request.put("Category", EVENT_CATEGORY_MESSAGING);
            request.put("Action", ACTION_MESSAGING_MARK_READ);
            request.put("Type", type);
            // The count is logged as given, with no range check, so a negative number appears as
            // it is.
            request.put("Count", numberOfUnread);

            Log.d("Mark Read" , request.toString());
        } catch (JSONException e) {

        }
    }

    /**
     * Log Application State change
     *
     * @param type Active or background
     */
    public void logOnApplicationStateChange(String type) {
        JSONObject request = new JSONObject();

        try {
            request.put("Category", EVENT_CATEGORY_APPLICATION);
            request.put("Action", ACTION_APPLICATION_STATE_CHANGE);
            // Any string is accepted as the type; the TYPE_APP_STATE constants are the matching
            // values.
            request.put("Type", type);


            Log.d("Application State Change" , request.toString());
        } catch (JSONException e) {

        }
    }

    /**
     * Log Troubleshooting
     *
     * @param type on or off
     */
    public void logOnTroubleShooting(String action, String type) {
        JSONObject request = new JSONObject();

        try {
            request.put("Category", EVENT_CATEGORY_TROUBLESHOOTING);
            // Any action and type strings are accepted; the troubleshooting actions and on/off
            // types above are the matching values.
            request.put("Action", action);
            request.put("Type", type);


            Log.d("TroubleShooting" , request.toString());
        } catch (JSONException e) {

        }
    }

    /**
     * Log Notification of PN or Local
     *
     * @param type notification type
     */
    public void logOnNotification(String action, String type) {

        // Action and type come from the caller; the TYPE_NOTIFICATION constants are the matching
        // types, logged under the Notifications tag.
        JSONObject request = new JSONObject();

        try {
            request.put("Category", EVENT_CATEGORY_NOTIFICATION);
            request.put("Action", action);
            request.put("Type", type);


            Log.d("Notifications" , request.toString());
        } catch (JSONException e) {

        }
    }
}
