/*
 * Sends app usage to Google Analytics through a lazily created singleton that builds up to two
 * trackers from app resources when it is constructed. Every screen or event call first checks the
 * user's send-analytics setting, then sends the same hit to each tracker that exists. The many
 * string constants supply the category, action, label and screen names, and the small helper
 * methods pair them into fixed events. Calling helpers fill in a label from the saved outgoing
 * call option when none is given. A companion InternalAnalytics, built with the same trackers, is
 * handed out for JSON log output.
 */
package org.belrito.iris.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.umslibrary.logger.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import org.belrito.iris.R;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Callers reach this through getInstance(); the private constructor reads the resources once, and
 * the shown code never replaces the instance, so resource values are read only once.
 */
public class Analytics {

    /**
     * Fallback tracking id, used only when the belrito_trackingid resource cannot be read.
     */
    public static final String DEFAULT_BELRITO_TRACKER_ID = "UA-00000000-1";
    /**
     * Log tag for breadcrumb lines; logScreenName writes at debug level and logEvent at verbose
     * level, whether or not tracking is enabled.
     */
    public static final String BREADCRUMBS_TAG = "BreadCrumbs";

    // Actions
    public static final String ACTION_CALL_MY_ROOM = "Call My Room";
    public static final String ACTION_CALL_PULL = "Call Pull";
    public static final String ACTION_VOICEMAIL = "Call Voicemail";
    public static final String ACTION_CALL_CONTACT_ROOM = "Call Contact Room";
    public static final String ACTION_CALL_DIALPAD = "Call Dialpad";
    public static final String ACTION_CALL_CONTACT_NUMBER = "Call Contact Number";

    public static final String ACTION_ADD_CONTACT = "Add Contact";
    public static final String ACTION_REMOVE_CONTACT = "Remove Contact";
    public static final String ACTION_EDIT_CONTACT = "Edit Contact";
    public static final String ACTION_MY_PROFILE = "Edit My Profile";

    public static final String ACTION_LOGIN = "Login";
    public static final String ACTION_SIGNOUT = "Sign Out";

    public static final String ACTION_SEND_MESSAGE = "Send Message";
    public static final String ACTION_MESSAGE = "Message";

    public static final String ACTION_LOCATION = "Location";
    public static final String ACTION_AVAILABILITY = "Availability";

    public static final String ACTION_INTERAPP_HANDLE = "Handle";
    public static final String ACTION_INTERAPP_LAUNCH = "Launch";

    /**
     * Same text as ACTION_INTERAPP_LAUNCH, so only the event category tells hub launches from
     * inter-app launches.
     */
    public static final String ACTION_HUB_LAUNCH = "Launch";

    // Categories
    public static final String EVENT_CATEGORY_ACTIONS = "Actions";
    public static final String EVENT_CATEGORY_CALLING = "Calling";
    public static final String EVENT_CATEGORY_CONTACTS = "Contacts";
    public static final String EVENT_CATEGORY_AUTHENTICATION = "Authentication";
    public static final String EVENT_CATEGORY_MESSAGING = "Messaging";
    public static final String EVENT_CATEGORY_PRESENCE = "Presence";
    public static final String EVENT_CATEGORY_INTERAPP = "InterApp";
    public static final String EVENT_CATEGORY_HUB = "Hub";

    // Labels
    public static final String LABEL_CALLING_TYPE_VOIP = "voip";
    public static final String LABEL_CALLING_TYPE_CALLTHROUGH = "callthrough";
    public static final String LABEL_CALLING_TYPE_CALLBACK = "callback";
    public static final String LABEL_CALLING_TYPE_PHONE = "phone";

    public static final String LABEL_CONTACTS_TYPE_FAVORITE = "favorite";
    public static final String LABEL_CONTACTS_TYPE_GROUP = "group";
    public static final String LABEL_CONTACTS_AVATAR = "avatar";
    public static final String LABEL_CONTACTS_EDIT = "data";

    public static final String LABEL_LOGIN_AUTOMATIC = "automatic";
    public static final String LABEL_LOGIN_PROMPTED = "prompted";

    public static final String LABEL_CHAT_TYPE_CHAT = "chat";
    public static final String LABEL_CHAT_TYPE_GROUPBROADCAST = "groupbroadcast";
    public static final String LABEL_CHAT_TYPE_GROUPALIAS = "groupalias";
    public static final String LABEL_CHAT_TYPE_GROUPALERT = "groupalert";
    public static final String LABEL_CHAT_TYPE_MYROOM = "myroom";

    /**
     * Same text as LABEL_LOGIN_AUTOMATIC; the category keeps presence events apart from login
     * events.
     */
    public static final String LABEL_PRESENCE_AUTOMATIC = "automatic";
    public static final String LABEL_PRESENCE_CLEAR = "clear";
    public static final String LABEL_PRESENCE_SUPPRESS = "suppress";
    public static final String LABEL_PRESENCE_MANUAL = "manual";
    public static final String LABEL_PRESENCE_SET = "set";
    public static final String LABEL_PRESENCE_PUBLISH = "publish";
    public static final String LABEL_SCHEME = "scheme";

    public static final String LABEL_HUB_SETTINGS = "Hub Settings";
    public static final String LABEL_HUB_CONTEXTUAL_VIEW = "Hub Contextual Gadget";

    // Screens
    public static final String SCREEN_GROUPS = "Groups";
    public static final String SCREEN_TUTORIAL = "Tutorial";
    public static final String SCREEN_UPDATE_PASSWORD = "Update Password";
    public static final String SCREEN_CONTACT_PROFILE = "Contact Profile";
    public static final String SCREEN_GROUP_MEMBERS = "Group Members";
    public static final String SCREEN_MY_PROFILE = "My Profile";
    public static final String SCREEN_DIALPAD = "DialPad";
    public static final String SCREEN_FAVORITES = "Favorites";
    public static final String SCREEN_CALLHISTORY = "Call History";
    public static final String SCREEN_PREFERENCES = "Settings";
    public static final String SCREEN_DIRECTORY = "Directory";
    public static final String SCREEN_LOGIN = "Login";
    public static final String SCREEN_CONVERSATION_SUMMARY = "Conversation Summary";
    public static final String SCREEN_CONVERSATION_DETAILS = "Conversation Details";
    public static final String SCREEN_MY_STATUS = "My Status";
    public static final String SCREEN_SET_MY_AVAILABILITY = "Set My Availability";
    public static final String SCREEN_SET_MY_LOCATION = "Set My Location";
    public static final String SCREEN_ADD_LOCATION_LABEL = "Add Location Label";
    public static final String SCREEN_CALL_FORWARD = "Call Forwarding";
    public static final String SCREEN_DIALING_SERVICES = "Dialing Service";
    public static final String SCREEN_ABOUT_LICENSE = "About License";
    public static final String SCREEN_ABOUT_INFO = "About Info";
    public static final String SCREEN_ABOUT_LEGAL = "About Legal";
    public static final String SCREEN_ANYWHERE = "BroadWorks Anywhere";

    /**
     * Created by getInstance() on first use; the static internalAnalytics is first set by the
     * constructor.
     */
    private static Analytics instance = null;
    private static InternalAnalytics internalAnalytics = null;

    /**
     * Each tracker stays null when its id is empty or there is no context; every send checks for
     * null, so either tracker, or both, may be absent.
     */
    private Tracker belritoTracker;
    private Tracker customerTracker;

    private Analytics() {
        // With no context no tracker is made, yet an InternalAnalytics is still built at the end
        // with two null trackers.
        Context c = Utils.getContext();
        if (c != null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(c);

            /**
             * Belrito tracker is only enabled if the setting disableBelriToTracking
             * is set to false!
             */
            boolean disabled = Utils.getResourceBoolData(c, R.bool.disableBelriToTracking, false);
            if (!disabled) {
                // An empty resource string leaves belritoTracker null rather than failing.
                String trackingId = Utils.getResourceStringData(c, R.string.belrito_trackingid, DEFAULT_BELRITO_TRACKER_ID);
                if (!TextUtils.isEmpty(trackingId)) {
                    belritoTracker = ga.newTracker(trackingId);

                    // Exception reporting and auto-activity tracking are turned off
                    belritoTracker.enableExceptionReporting(false);
                    belritoTracker.enableAutoActivityTracking(false);
                }
            }

            // Optional tracker for the customer
            String customerTrackingId = Utils.getResourceStringData(c, R.string.providerTrackingId, null);
            // A missing or empty providerTrackingId, which defaults to null here, means there is
            // no second tracker.
            if (!TextUtils.isEmpty(customerTrackingId)) {
                customerTracker = ga.newTracker(customerTrackingId);

                customerTracker.enableExceptionReporting(false);
                customerTracker.enableAutoActivityTracking(false);
            }

            // allowUserControl defaults to true when the resource can't be read, which keeps any
            // stored user choice.
            boolean allowChange = Utils.getResourceBoolData(c, R.bool.allowUserControl, true);
            if (!allowChange) {
                /**
                 * If App does not allow user to control user settings, remove
                 * send analytics from User file, so that it takes default value
                 * from resources.
                 */

                PreferenceUtil.removeUserAppInfo("send_analytics");
            }
        }
        // Replaces the static internalAnalytics so it is built from the trackers just set up.
        internalAnalytics = new InternalAnalytics(belritoTracker, customerTracker);
    }

    /**
     * Will return a singleton Analytics object
     *
     * @return the shared instance
     */
    public static Analytics getInstance() {
        // The first call builds the trackers; later calls return the same object.
        if (instance == null) {
            instance = new Analytics();
        }

        return instance;
    }

    /**
     * Returns the InternalAnalytics that the constructor built from this object's trackers.
     */
    public InternalAnalytics getInternalAnalytics() {
        if (internalAnalytics == null) {
            internalAnalytics = new InternalAnalytics(belritoTracker, customerTracker);
        }
        return internalAnalytics;
    }
    /**
     * Logs screen name to analytics
     *
     * @param screenName
     */
    public void logScreenName(String screenName) {
        // A null screen name sends nothing and logs nothing.
        if (screenName != null) {
            Log.d(BREADCRUMBS_TAG, "\t\tScreen :: " + screenName);
            // The setting is read again on every call, so turning it on or off takes effect at the
            // next screen.
            if (!this.isAnalyticsTrackingEnabled()) {
                Log.d(BREADCRUMBS_TAG, "\t\tScreen :: tracking is disabled");
            } else {
                if (belritoTracker != null) {
                    // The screen name set on the tracker stays for later hits from that tracker,
                    // and the empty screen-view hit picks it up.
                    belritoTracker.setScreenName(screenName);
                    belritoTracker.send(new HitBuilders.ScreenViewBuilder().build());
                }
                if (customerTracker != null) {
                    customerTracker.setScreenName(screenName);
                    customerTracker.send(new HitBuilders.ScreenViewBuilder().build());
                }
            }
        }
    }

    /**
     * Check users setting to see if they
     * allow Analytics Logging.
     * <p/>
     * Retuns true if User Settings is enabled, false
     * if disabled.
     *
     * @return
     */
    public boolean isAnalyticsTrackingEnabled() {
        // Starts at true so that, with no context, the result depends only on the stored user
        // value, which then falls back to true.
        boolean sendAnalytics = true;
        Context c = Utils.getContext();

        /**
         * By default:
         * - value of sendAnalytics is taken from resources
         * - but if user has modified the value then this value will be used.
         */
        if (c != null) {
            sendAnalytics = Utils.getResourceBoolData(c, R.bool.sendAnalytics, true);
        }

        // A stored user value wins over the resource; for example, a resource of false with the
        // user having turned it on gives true. When allowUserControl is false the constructor
        // deletes this stored value, leaving only the resource value.
        sendAnalytics = PreferenceUtil.getUserAppInfo("send_analytics", sendAnalytics);

        return sendAnalytics;
    }

    /**
     * Logs an event with the given category and action.
     *
     * @param category
     * @param action
     */
    public void logEvent(String category, String action) {
        // Integer.MIN_VALUE is the no-value marker read by the four-argument overload.
        this.logEvent(category, action, null, Integer.MIN_VALUE);
    }

    /**
     * Logs an event with the given category, action and label.
     *
     * @param category
     * @param action
     * @param label
     */
    public void logEvent(String category, String action, String label) {
        this.logEvent(category, action, label, Integer.MIN_VALUE);
    }

    /**
     * Logs an event to the available trackers.
     * Integer.MIN_VALUE means no value.
     *
     * @param category
     * @param action
     * @param label
     * @param value
     */
    public void logEvent(String category, String action, String label, int value) {
        // The breadcrumb line is written before the setting check, so events show in the log even
        // when tracking is off.
        Log.v(BREADCRUMBS_TAG, "\t\tEvent" +
                " ::category->" + category +
                "\t::action->" + action +
                "\t::label->" + label +
                "\t::value->" + value);

        if (!this.isAnalyticsTrackingEnabled()) {

            Log.v(BREADCRUMBS_TAG, "\t\t Tracking is disabled");
        } else {

            HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();

            b.setCategory(category);
            b.setAction(action);
            // A null label and a MIN_VALUE value are left out of the hit, so Integer.MIN_VALUE
            // itself can't be sent as a value.
            if (label != null) {
                b.setLabel(label);
            }
            if (value != Integer.MIN_VALUE) {
                b.setValue(value);
            }

            // The one built map is sent to both trackers.
            Map<String, String> m = b.build();

            if (belritoTracker != null) {

                belritoTracker.send(m);
            }

            if (customerTracker != null) {

                customerTracker.send(m);
            }
        }
    }

    /**
     * Log message event
     *
     * @param type:       group chat or chat(1 to 1)
     * @param totalUnread
     */
    public void sendMessage(String type, int totalUnread) {
        // Both branches end in the four-argument logEvent; MIN_VALUE leaves the event without a
        // value, while any other count becomes the event value, so 3 unread gives value 3.
        if (totalUnread == Integer.MIN_VALUE) {
            logEvent(EVENT_CATEGORY_MESSAGING, ACTION_SEND_MESSAGE, type);
        } else {
            logEvent(EVENT_CATEGORY_MESSAGING, ACTION_SEND_MESSAGE, type, totalUnread);
        }
    }

    public void addFavorite() {
        logEvent(EVENT_CATEGORY_CONTACTS, ACTION_ADD_CONTACT, LABEL_CONTACTS_TYPE_FAVORITE);
    }

    public void removeFavorite() {
        logEvent(EVENT_CATEGORY_CONTACTS, ACTION_REMOVE_CONTACT, LABEL_CONTACTS_TYPE_FAVORITE);
    }

    /**
     * Helper routine that maps the saved outgoing call option to a calling label
     *
     * @return calling label
     */
    private String getDialingOptions() {
        String label = LABEL_CALLING_TYPE_PHONE;
        // A missing option reads as -1; -1, 3 or any other unlisted number keeps the default
        // "phone". For example, a stored 2 gives "callback" and a stored 4 gives "voip".
        int optionType = PreferenceUtil.getUserAppInfo("outgoingcalloption", -1);

        if (optionType == 2) {
            label = LABEL_CALLING_TYPE_CALLBACK;
        } else if (optionType == 1) {
            label = LABEL_CALLING_TYPE_CALLTHROUGH;
        } else if (optionType == 0) {
            label = LABEL_CALLING_TYPE_PHONE;
        } else if (optionType == 4) {
            label = LABEL_CALLING_TYPE_VOIP;
        }
        return label;
    }

    // Calling
    public void callMyRoom(String type) {

        // A null type is replaced by the label for the saved outgoing call option.
        if (type == null) {
            type = this.getDialingOptions();
        }

        // Only a type that is the LABEL_CALLING_TYPE_VOIP constant object itself, such as the one
        // getDialingOptions returns for option 4, skips logging; every other type is logged under
        // Calling.
        if (type == LABEL_CALLING_TYPE_VOIP) {

            // VoIP calls are not logged here
        } else {

            logEvent(EVENT_CATEGORY_CALLING, ACTION_CALL_MY_ROOM, type);
        }
    }

    /**
     * Same null fill-in and voip skip as callMyRoom, with the Call Pull action; the call helpers
     * below follow this pattern, each with its own action.
     */
    public void pullCall(String type) {
        if (type == null) {
            type = this.getDialingOptions();
        }

        if (type == LABEL_CALLING_TYPE_VOIP) {

            // VoIP calls are not logged here
        } else {
            logEvent(EVENT_CATEGORY_CALLING, ACTION_CALL_PULL, type);
        }
    }

    public void callVoicemail(String type) {
        if (type == null) {
            type = this.getDialingOptions();
        }

        if (type == LABEL_CALLING_TYPE_VOIP) {

            // VoIP calls are not logged here
        } else {

            logEvent(EVENT_CATEGORY_CALLING, ACTION_VOICEMAIL, type);
        }
    }

    public void callContactRoom(String type) {
        if (type == null) {
            type = this.getDialingOptions();
        }

        if (type == LABEL_CALLING_TYPE_VOIP) {

            // VoIP calls are not logged here
        } else {
            logEvent(EVENT_CATEGORY_CALLING, ACTION_CALL_CONTACT_ROOM, type);
        }
    }

    public void callFromDialPad(String type) {
        if (type == null) {
            type = this.getDialingOptions();
        }

        if (type == LABEL_CALLING_TYPE_VOIP) {

            // VoIP calls are not logged here
        } else {
            logEvent(EVENT_CATEGORY_CALLING, ACTION_CALL_DIALPAD, type);
        }
    }

    public void callContactNumber(String type) {
        if (type == null) {
            type = this.getDialingOptions();
        }

        if (type == LABEL_CALLING_TYPE_VOIP) {

            // VoIP calls are not logged here
        } else {
            logEvent(EVENT_CATEGORY_CALLING, ACTION_CALL_CONTACT_NUMBER, type);
        }
    }

    // Groups
    public void addContactsToGroup() {

        logEvent(EVENT_CATEGORY_CONTACTS, ACTION_ADD_CONTACT, LABEL_CONTACTS_TYPE_GROUP);
    }

    /**
     * Uses the Remove Contact action with the group label, the counterpart of addContactsToGroup.
     */
    public void removeContactsToGroup() {
        logEvent(EVENT_CATEGORY_CONTACTS, ACTION_REMOVE_CONTACT, LABEL_CONTACTS_TYPE_GROUP);
    }

    // Authentication
    public void logOnSignInAutomatic() {
        logEvent(EVENT_CATEGORY_AUTHENTICATION, ACTION_LOGIN, LABEL_LOGIN_AUTOMATIC);
    }

    public void logOnSignInPrompted() {
        logEvent(EVENT_CATEGORY_AUTHENTICATION, ACTION_LOGIN, LABEL_LOGIN_PROMPTED);
    }

    /**
     * Sign-out is the one authentication event sent without a label.
     */
    public void logOnSignOut() {
        logEvent(EVENT_CATEGORY_AUTHENTICATION, ACTION_SIGNOUT);
    }

    // Data
    public void logOnEditContactData() {

        this.logEvent(EVENT_CATEGORY_CONTACTS, ACTION_EDIT_CONTACT, LABEL_CONTACTS_EDIT);
    }

    /**
     * Sent under the Authentication category with the Edit My Profile action and the avatar label.
     */
    public void logOnEditContactAvatar() {

        this.logEvent(EVENT_CATEGORY_AUTHENTICATION, ACTION_MY_PROFILE, LABEL_CONTACTS_AVATAR);
    }
}
