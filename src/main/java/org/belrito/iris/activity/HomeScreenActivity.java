/*
 * Runs the signed-in home screen: a navigation drawer built from menu resources, one content frame
 * whose fragments are swapped through back-stack transactions, a toolbar search, and a bottom
 * sliding layer for system notifications. onCreate checks the stored credentials and rebuilds a
 * lost session on a worker thread. showChatFragment then registers local receivers, builds the
 * location client and routes deep-link or share extras to a chat, the dialer or a new chat. The
 * items list is shared by the drawer touch listener, the do-not-disturb receiver and
 * SwitchListener. Back-stack and configuration changes re-run onAttachDetachFragment to reshape
 * the toolbar.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.belrito.iris.R;
import org.belrito.iris.adapters.SliderListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.customviews.DrawableGenerator;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.datamodel.NativeContactInfo;
import org.belrito.iris.datamodel.SliderListItem;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.AnyWhereFragment;
import org.belrito.iris.fragments.BWKSAnyWhereLocationFragment;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallForwardRingFragment;
import org.belrito.iris.fragments.CallForwardSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ChatWindowFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupMembersFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.IrisMessengerTour;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.NativeContactDetailFragment;
import org.belrito.iris.fragments.NewChatFragment;
import org.belrito.iris.fragments.PAFragment;
import org.belrito.iris.fragments.PreferenceFragment;
import org.belrito.iris.fragments.UCOneHubFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.WebLinkFragment;
import org.belrito.iris.http.DNSResolver;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.imagecache.AsyncTask;
import org.belrito.iris.listeners.LocationListener;
import org.belrito.iris.listeners.SystemNotificationListener;
import org.belrito.iris.logger.IDebugApp;
import org.belrito.iris.manager.CallSettingsManager;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.DialManager;
import org.belrito.iris.manager.HubManager;
import org.belrito.iris.manager.MessageHistoryManager;
import org.belrito.iris.manager.NetworkManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.ContactHelper;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

/**
 * Besides being a click listener, the activity receives the Google API client callbacks, the
 * toolbar search query events, the debug-report hooks and the system notification callbacks. All
 * of those events therefore land on this one instance and share its fields, such as items,
 * mAdapter, toolbar and mSlidingLayer.
 */
public class HomeScreenActivity extends FragmentBaseActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener,
        IDebugApp, SystemNotificationListener {

    /**
     * Request code passed to startResolutionForResult in checkLocationSettingEnabled.
     * onActivityResult compares against it to tell the location-settings dialog answer apart from
     * the other results it forwards.
     */
    public static final int REQUEST_CHECK_SETTINGS = 10010;
    static final String TAG = HomeScreenActivity.class.getSimpleName();
    /**
     * Log tag for the deep-link routing in showChatFragment and callNumber, kept apart from TAG so
     * those paths can be filtered on their own.
     */
    private static final String DL_TAG = "DeepLink";
    /**
     * Registered in onStart and unregistered in onStop, so connectivity notifications are posted
     * only while the activity is visible.
     */
    private NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();
    private DrawerLayout Drawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private Toolbar toolbar;
    private View notificationPanel;
    /**
     * When true, onOptionsItemSelected returns false so that menu items reach the fragments. It is
     * set together with the drawer toggle in fragmentHandlingMenus.
     */
    private boolean mIsFragmentHandlingMenus = false;
    private TextView notification;
    private TextView notificationsCount;
    private ImageView cancel;
    /**
     * Set only in setMessageHistoryFragment, where it is also sent to analytics.
     */
    private String screenName = null;
    /**
     * Slider rows in adapter order, rebuilt by createOrUpdateSliderMenu. getSliderListItems always
     * inserts the header entry with id 0 at index 0, so adapter positions index this list
     * directly.
     */
    private ArrayList<SliderListItem> items;
    private SlidingLayer mSlidingLayer;
    private SwitchListener switchListener;
    /**
     * Filled by the background thread in fetchUserProfileContact and read on the UI thread by
     * callRoom and the two getters. Both stay null until that thread finishes, and also when its
     * lookup throws before assigning them.
     */
    private ContactInfo ownContactInfo = null, dbOwnContactInfo = null;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequestBalancedAccuracy = null;
    private Status mStatus;
    private LocationListener mLocationListener;
    private PresenceBean.Location geoLocation;
    /**
     * Last text typed or submitted in the toolbar search. The message-details launchers pass it to
     * the new fragment as queryString; it is null until something is searched.
     */
    private String searchQuery;
    /**
     * Set in onPause together with a snapshot of the installed-app check. onResume compares that
     * snapshot with a fresh check and rebuilds the slider menu only when the result changed,
     * because getSliderListItems drops the workspaces row based on that check.
     */
    private boolean isPauseMode;
    private boolean isIntellinoteInstalled;
    /**
     * Set by both sign-out paths, so that opening the drawer afterwards no longer reloads the
     * avatar or refetches the profile contact.
     */
    private boolean mSignout;
    private SliderListAdapter mAdapter;
    private View.OnClickListener mOriginalListener;
    private View mPresenceView;
    /**
     * Collects the presence subscriptions made in getUserPresence, so that onDestroy and
     * cleanUpData can cancel them together. onCreate creates it before anything else because
     * cleanUpData, which unsubscribes it, can run later in that same onCreate.
     */
    private CompositeSubscription mCompositeSubscription;
    /**
     * Local receiver for the call-forward do-not-disturb action. It copies the new on/off state
     * into the slider's DND row and redraws the list, keeping the switch in step with changes made
     * elsewhere.
     */
    private BroadcastReceiver mCallfwdDonotDisturbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, which turns the row's switch off.
            boolean doNotDisturb = intent.getBooleanExtra("donotdisturb_value",
                    false);
            // Probe item carrying only the DND menu id. indexOf finds the real row through
            // SliderListItem's equals and returns -1 when the current menu has no such row; in
            // that case only the redraw below happens.
            SliderListItem item = new SliderListItem(getResources().getInteger(
                    R.integer.menu_dnd_id), 0, 0);
            int idx = items.indexOf(item);
            if (idx != -1) {
                SliderListItem listItem = items.get(idx);
                if (listItem != null) {
                    listItem.setSelected(doNotDisturb);
                }
            }
            // Runs even when no row matched. mAdapter is whichever adapter the latest
            // createOrUpdateSliderMenu installed.
            mAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Receives push payloads relayed as local broadcasts. Each broadcast is expected to carry a
     * bundle under "message" whose type selects the refresh to perform.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle msgInfo = intent.getBundleExtra("message");
            /*
             * The push message only carries its type, so the type decides the action to take.
             */
            String type = msgInfo.getString("type");
            // NewText triggers a full message fetch. SelfPresence refreshes this user's presence
            // and, when that completes, the slider header. Any other type is ignored.
            if ("NewText".equals(type)) {
                Log.d(TAG, "[GCM] App will do the updating of all the messages");
                HttpManager.getInstance().getAllMessages();
            } else if ("SelfPresence".equals(type)) {
                Log.d(TAG, "[GCM] App will do the updating of user presence");
                getUserPresence(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "HomeScreenActivity onCreate");
        mCompositeSubscription = new CompositeSubscription();
        super.onCreate(R.layout.activity_home, savedInstanceState);

        // canLaunchActivity as defined here only logs share launches and returns true, so control
        // continues to the credential check below.
        if (!canLaunchActivity()) {
            Log.v(TAG, "canLaunchActivity(): Start launching the LoginActivity, Since the logged info was not available");
            cleanUpData();
            startActivity(new Intent(this,
                    LoginActivity.class));
            finish();
        } else {
            // With the developer option that destroys activities when they are left, the restored
            // back-stack entries are popped one by one before the normal screen is rebuilt. The
            // loop counts down from the current entry count, so a count of 3 pops three times and
            // leaves the stack empty.
            if (Utils.isAlwaysFinishActivities(this)) {
                Log.v(TAG, "Developer option with Always finish activity is enabled");
                for (int i = getSupportFragmentManager().getBackStackEntryCount(); i > 0; i--) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }

            // Both stored values must be non-empty. Otherwise the session state is cleared, login
            // starts with AUTO_LOGIN false, and this activity finishes without building any of its
            // receivers.
            String loggedInUserName = PreferenceUtil.getAppInfo(
                    "uName", null);
            String loggedInPassword = PreferenceUtil.getAppPassword();
            if (TextUtils.isEmpty(loggedInUserName)
                    || TextUtils.isEmpty(loggedInPassword)) {
                Log.v(TAG, "Either username or password is empty,so launching the LoginActivity");
                cleanUpData();
                Intent t = new Intent(this, LoginActivity.class);
                t.putExtra("AUTO_LOGIN", false);
                startActivity(t);
                finish();
            } else {
                // The session is rebuilt when the activity is being restored or the profile data
                // is missing. If no user is logged in, a full fast login runs in the background;
                // otherwise only the UMS connection is reinitialized.
                if (savedInstanceState != null || XSIManager.getInstance().getUserProfileData() == null) {
                    Log.v(TAG, "HomeScreenActivity.onCreate called after kill");
                    if (XSIManager.getInstance().getLoggedInUser() == null) {
                        Log.d(TAG, "Trying fast login in HomeScreenActivity");
                        final String userName = loggedInUserName;
                        final String password = loggedInPassword;
                        final String domain = PreferenceUtil.getAppInfo(
                                "uServerAdd", null);

                        final String xsiAction = PreferenceUtil.getAppInfo(
                                "uAction", null);

                        Analytics.getInstance().logOnSignInAutomatic();
                        // Fast login runs on a worker thread because it waits on the server. Both
                        // outcomes return to the UI thread before touching views or starting
                        // activities.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!LoginHelper.doFastLogin(HomeScreenActivity.this,
                                        userName, password, domain, xsiAction)) {
                                    HomeScreenActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.v(TAG, "Since FastLogin got failed, launching the LoginActivity");
                                            //Fast login failed.
                                            cleanUpData();
                                            Intent t = new Intent(HomeScreenActivity.this, LoginActivity.class);
                                            t.putExtra("AUTO_LOGIN", false);
                                            startActivity(t);
                                            HomeScreenActivity.this.finish();
                                        }
                                    });

                                } else {
                                    // The slider is rebuilt after login because getSliderListItems
                                    // filters rows by CallSettingsManager feature support, and
                                    // that data may not have been available when the menu was
                                    // first built.
                                    processOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Refreshing the slide menu after a successful fast login.
                                            createOrUpdateSliderMenu();
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        Log.v(TAG, "Started reinitializing the UMS");
                        HttpManager.getInstance().reinitializeUMS();
                    }
                }

                // Reached whenever credentials are present, whether or not the background login
                // has finished, so the receivers and deep-link handling are set up at once.
                showChatFragment();
            }
        }
    }

    /**
     * Registers the two local receivers, builds the location client and routes the launching
     * intent. A msgId opens that message; a launch-action of message opens the thread; otherwise
     * the first recipient is dialed as a number, as a contact's number or as a room bridge. It
     * ends by opening a new chat for a shared text or by showing the progress dialog.
     */
    private void showChatFragment() {

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mCallfwdDonotDisturbReceiver,
                new IntentFilter(getString(R.string.call_fwd_donotdisturb)));

        // Register to receive GCM messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver,
                new IntentFilter(getString(R.string.gcm_broadcast_event_name)));

        //Build GoogleApiClient to get the location of the phone.
        buildGoogleApiClient();

        // A message id wins over every other extra. The lookup runs on a worker thread, and
        // nothing opens if the message is not in the database.
        String msgId = getIntent().getStringExtra("msgId");
        if (!TextUtils.isEmpty(msgId)) {
            Log.v(DL_TAG, "Launching the ChatWindowFragment by using Message Id");
            launchChatFragment(msgId);
        } else {
            final List<String> recipients = getIntent().getStringArrayListExtra("recipients");
            // launch-type can be number, contact or otherwise a room
            final String type = getIntent().getStringExtra("launch-type");
            String action = getIntent().getStringExtra("launch-action");

            // With the message action but no threadId extra, nothing is opened here.
            if ("message".equalsIgnoreCase(action)) {
                String threadId = getIntent().getStringExtra("threadId");
                if (threadId != null) {
                    Log.v(DL_TAG, "Launching the ChatWindowFragment by using Thread Id");
                    launchChatFragmentByThreadId(threadId, recipients, type);
                }
            } else {
                // Only the first recipient is used for calls; any further entries are ignored on
                // this path.
                if (recipients != null && recipients.size() > 0) {
                    final String recipient = recipients.get(0);
                    // Type number dials the recipient string as it is; callNumber splits off any
                    // access code after a comma.
                    if ("number".equalsIgnoreCase(type)) {
                        Log.d(DL_TAG, "Calling Number thru deep link : number=" + recipient);
                        callNumber(recipient);
                    } else {

                        Log.d(DL_TAG, "Calling Room thru deep link : type=" + type + ", recipient=" + recipient);

                        // The recipient is treated as a contact id and looked up in the local
                        // database first, so a known contact can be dialed without a network
                        // request.
                        DatabaseManager databaseManager = ((IrisApp) getApplicationContext()).getDatabaseManager();
                        final Contact contact = databaseManager.findContactByContactId(recipient);
                        String bridgeId = null;
                        String roomId = null;
                        if (contact != null) {
                            // For contact type with a local match, the call is placed and
                            // showChatFragment returns at once. The share-intent check and the
                            // progress dialog at the end of this method are therefore skipped on
                            // this path.
                            if ("contact".equalsIgnoreCase(type)) {
                                String number = Utils.getNumber(contact);
                                Log.d(DL_TAG, "Calling Number thru deep link : number=" + recipient);
                                callNumber(number);
                                return;
                            } else {

                                // For a room, the first stored number whose type equals 3 supplies
                                // the bridge id, through XSIManager.getBridgeId of its address,
                                // and the room id, from its first pin. The loop stops at that
                                // match.
                                List<ContactNumber> contactNumberList = contact.getContactNumberList();
                                if (contactNumberList != null) {
                                    for (ContactNumber number : contactNumberList) {
                                        if (number.getType() == 3) {
                                            bridgeId = XSIManager.getBridgeId(number.getAddress());
                                            roomId = number.getPin1();
                                            Log.d(DL_TAG, "Deep link invocation. Found bridge details in DB for " + recipient + "\tBridge: " + bridgeId + ", roomId: " + roomId);
                                            break;
                                        }
                                    }
                                }
                            }

                        }

                        // No bridge was found locally, either because the contact is not in the
                        // database or because it has no type-3 number. The directory is then
                        // queried on a worker thread while a progress dialog shows.
                        if (bridgeId == null) {
                            Utils.showProgressDialog(this, "");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    Log.d(DL_TAG, "Deep link Requesting contact details for " + recipient);
                                    // Network call made on the worker thread. Only the first
                                    // enterprise contact in the reply is used; a null or empty
                                    // reply is only logged.
                                    final ContactsData data = XSIManager.getInstance().getDirectoryContactDetail(recipient);

                                    if (data != null && data.getEnterpriseContacts().size() > 0) {
                                        final ContactInfo contactInfo = data.getEnterpriseContacts().get(0);
                                        if ("contact".equalsIgnoreCase(type)) {
                                            // The directory record is converted to a local
                                            // Contact, so the same Utils.getNumber rule as the
                                            // database path chooses the number.
                                            final String number = Utils.getNumber(ContactsManager.getInstance().transformContactInfoToContact(contactInfo));
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callNumber(number);
                                                }
                                            });
                                        } else {
                                            Analytics.getInstance().callContactRoom(null);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Here the bridge and room ids come straight from
                                                    // the directory record, without passing through
                                                    // XSIManager.getBridgeId as the database path does.
                                                    DialManager.getInstance().launchDialer(HomeScreenActivity.this, contactInfo.getBridgeId(), contactInfo.getRoomId());
                                                }
                                            });

                                        }

                                    } else {
                                        Log.d(DL_TAG, "Deep link invocation failed for type " + type + " for " + recipient);
                                    }
                                }
                            }).start();
                        } else {
                            Analytics.getInstance().callContactRoom(null);
                            // Bridge details were found locally, so the room is dialed on the UI
                            // thread without any network lookup.
                            DialManager.getInstance().launchDialer(this, bridgeId, roomId);
                        }
                    }
                }

            }
        }

        // handleShareIntent returns true only for a plain-text SEND, and in that case it has
        // already opened the new chat. Every other launch shows the progress dialog instead.
        if (!handleShareIntent(getIntent())) {
            Log.v(TAG, "Displaying progress bar only when activity is not launched by SEND intent");
            Utils.showProgressDialog(this, "");
        }
    }

    /**
     * Splits a number at its first comma: the part before it is dialed and the rest is passed as
     * an access code. For "5551234,789" the dialer gets "5551234" and "789"; a number without a
     * comma is dialed whole. A null number fails at indexOf.
     */
    private void callNumber(String number) {
        Log.d(DL_TAG, "Calling Number thru deep link : number=" + number);
        Analytics.getInstance().callContactNumber(null);

        int index = number.indexOf(',');
        if (index != -1) {
            String accessCode = number.substring(index + 1);
            String dialNumber = number.substring(0, index);
            DialManager.getInstance().launchDialer(this, dialNumber, accessCode);
        } else {
            DialManager.getInstance().launchDialer(this, number);
        }
    }

    @Override
    public boolean canLaunchActivity() {
        String action = getIntent().getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Log.v(TAG, "canLaunchActivity(): Called this activity via Share Intent");
        }

        return true;
    }

    /*
     * Handles a SEND intent carrying plain text by opening a new chat with the shared text.
     */
    private boolean handleShareIntent(Intent intent) {
        // Starts as true and is cleared for any other action or MIME type, so callers learn
        // whether a new chat was opened here.
        boolean result = true;
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Opened as if from the floating button, with no members, chat type 2 and the shared
            // text prefilled.
            launchNewChatWindow(true, null, 2, text);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Reads the message from the database on a worker thread and opens it on the UI thread. A
     * message missing from the database opens nothing.
     */
    private void launchChatFragment(final String msgId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                IrisApp app = (IrisApp) getApplication();
                final MessageBean messageBean = app.getDatabaseManager().getMessage(msgId);
                if (messageBean != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            launchChatMessage(messageBean);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opens the thread through its newest stored message, fetching the history by conversation id
     * with argument 1. When nothing is stored, a new chat is started with the recipients as
     * placeholder contacts; with neither messages nor recipients, nothing happens.
     */
    private void launchChatFragmentByThreadId(final String threadId, final List<String> recipients, final String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IrisApp app = (IrisApp) getApplication();
                final ArrayList<MessageBean> msgList = app.getDatabaseManager().getMessageHistoryByConversationId(threadId, 1);

                if (msgList != null && msgList.size() != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            launchChatMessage(msgList.get(0));
                        }
                    });
                } else if (recipients != null && recipients.size() != 0) {

                    // Each recipient becomes a ContactInfo whose id and IMP id are the recipient
                    // string and whose other fields are empty strings, enough for the new-chat
                    // screen to list them as members.
                    final List<ContactInfo> contactList = new ArrayList<ContactInfo>();
                    for (String jid : recipients) {
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.setImpId(jid);
                        contactInfo.setId(jid);
                        contactInfo.setMobile("");
                        contactInfo.setNumber("");
                        contactInfo.setEmailAddress("");
                        contactInfo.setDisplayName("");
                        contactInfo.setExtension("");
                        contactList.add(contactInfo);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Type chat selects chat type 2 and any other value selects 4. The
                            // progress dialog shown at the end of showChatFragment is dismissed
                            // only on this branch.
                            launchNewChatWindow(false, contactList, "chat".equalsIgnoreCase(type) ? 2 : 4);
                            Utils.dismissProgressDialog();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads the warning window in days from resources. If the integer resource is absent the
     * window is 0, so the warning branch in checkForPasswordExpiry can never match, while the
     * expired branch still acts.
     */
    private int getMinimumExpiryDays() {
        int i = 0;

        try {
            i = getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays);
        } catch (Resources.NotFoundException fe) {
        }

        return i;
    }

    /**
     * Runs only when the update-password menu is enabled and profile data exists. The remaining
     * days decide: 1 up to the warning window shows the expiry dialog at most once per 24 hours,
     * and 0 or fewer opens the update-password screen. With a window of 5, 3 days left warns, 10
     * days left does nothing and 0 forces an update.
     */
    private void checkForPasswordExpiry() {
        boolean updatePasswordMenuEnabled = Utils.getResourceBoolData(this, R.bool.enableUpdatePasswordMenu, true);

        if (updatePasswordMenuEnabled) {
            UserProfileData userProfileData = XSIManager.getInstance().getUserProfileData();
            if (userProfileData != null) {
                String expiryDays = userProfileData.getPasswordExpiresDays();
                if (!TextUtils.isEmpty(expiryDays)) {
                    long days = Utils.getDaysDifference(expiryDays);
                    long minimum_expiry_day = getMinimumExpiryDays();

                    Log.d(TAG, "Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:" + expiryDays + "]");
                    if (days > 0 && days <= minimum_expiry_day) {

                        long lastPasswordUpdateTimeShown = PreferenceUtil.getInstance().getlastPasswordDisplayTime(HttpManager.getInstance().getLoggedInUser());
                        // The last display time is stored per logged-in user. 86,400,000 ms is 24
                        // hours, so a dialog last shown at time T may appear again only at T +
                        // 86,400,000 or later.
                        long currentTime = System.currentTimeMillis();

                        // The dialog is shown at most once a day.
                        if (currentTime >= (lastPasswordUpdateTimeShown + 86400000L)) {
                            Log.d(TAG, "Displaying Password Expiry dialog");
                            Utils.showPasswordExpiryDialog(this, days);
                        }
                    } else if (days <= 0) {
                        Log.d(TAG, "Launching the Update Password page since the password was already expired." + "[ExpiryDays:" + expiryDays + "]");
                        //If the password was already expired, launch the update password screen.
                        LoginHelper.launchUpdatePassword(this);
                    }
                }
            } else {
                Log.d(TAG, "User profile Data is null, skipping expiry check");
            }
        }
    }

    /**
     * Reapplies the toolbar layout for whatever fragment is now in the content frame. It is used
     * after configuration changes, when the screen width the layout depends on may have changed.
     */
    public void reinitializeToolbar() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(
                R.id.content_frame);
        onAttachDetachFragment(fragment);
    }

    /**
     * Adjusts the toolbar for the fragment now on top and runs for every back-stack change.
     * Settings-style fragments turn the toolbar's cancel view into a Save button and narrow the
     * custom title area to fit beside it; every other fragment hides that view and lets the title
     * wrap.
     */
    public void onAttachDetachFragment(final Fragment fragment) {

        // Requests a menu rebuild so that the search and filter items match the new fragment.
        processOnUiThread(new Runnable() {
            @Override
            public void run() {
                HomeScreenActivity.this.invalidateOptionsMenu();
            }
        });

        if (fragment instanceof BWKSAnyWhereLocationFragment || fragment instanceof AnyWhereFragment || fragment instanceof UserProfileFragment || fragment instanceof CallForwardSettingsFragment) {
            TextView mSave = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
            mSave.setText(R.string.save);
            mSave.setVisibility(View.VISIBLE);
            // measure(0, 0) measures with unspecified limits, which gives the text's natural width
            // before the view has been laid out.
            mSave.measure(0, 0);

            final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);

            int width = mSave.getMeasuredWidth();

            // Title width is the screen width minus the Save width, the navigation icon width and
            // 50 px of padding. On a 1080 px screen with a 150 px Save and a 144 px icon, the
            // title area gets 736 px.
            int availableWidth = size.x - width - getResources().getDimensionPixelSize(R.dimen.toolbar_nav_icon_width) - 50; //Appropriate padding

            View toolbarRootView = toolbar.findViewById(R.id.customToolbarRoot);
            if (toolbarRootView != null) {
                ViewGroup.LayoutParams params = toolbarRootView.getLayoutParams();
                params.width = availableWidth;

                toolbarRootView.setLayoutParams(params);
            }
        } else {
            // Restores the view to a hidden Cancel, so the next settings fragment starts from a
            // known state.
            TextView mSave = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
            if (mSave != null) {
                mSave.setText(R.string.cancel);
                mSave.setVisibility(View.GONE);
            }
            View toolbarRootView = toolbar.findViewById(R.id.customToolbarRoot);
            if (toolbarRootView != null) {
                ViewGroup.LayoutParams params = toolbarRootView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                toolbarRootView.setLayoutParams(params);
            }
        }

        /*
         * If fragment is MessagesFragment, the drawer toggle is enabled again.
         */
        if (fragment instanceof MessagesFragment) {
            toggleDrawerUse(true, null);
        }

        // The toolbar presence indicator stays visible only for the message details and chat
        // window screens; every other fragment hides it.
        if ((!(fragment instanceof MessageDetailsFragment)) && (!(fragment instanceof ChatWindowFragment))) {
            mPresenceView = toolbar.findViewById(R.id.toolbar_presence);
            if (mPresenceView != null) {
                mPresenceView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Connects the location client and refreshes the location, starts listening for connectivity,
     * consumes a one-shot FORCE_MH flag to refetch all messages, queues the password-expiry check
     * and stops IMHeadService while this screen is in front.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The client exists only after showChatFragment has run; on the login-redirect paths it
        // stays null and this step is skipped.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            PresenceManager.getInstance().updateLocationIfRequired(true);
        }

        // Wrapped so that a failed registration cannot crash onStart; onStop unregisters behind
        // the same kind of guard.
        try {
            registerReceiver(networkStateReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
        }

        // The flag is cleared before the fetch, so the full refetch happens once each time it is
        // set. The stored unread notification count is reset to -1 along with it.
        boolean shouldForceMH = PreferenceUtil.getAppInfo("FORCE_MH", false);
        if (shouldForceMH) {
            PreferenceUtil.setAppInfo("FORCE_MH", false);
            HttpManager.getInstance().getAllMessages();
            //Resetting the unread notification count.
            PreferenceUtil.setUserAppInfo("notification_unread_count", -1);
        }

        processOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkForPasswordExpiry();
            }
        });

        // The service is stopped each time the home screen comes to the front.
        stopService(new Intent(this, IMHeadService.class));
    }

    /**
     * Checks whether the device location settings satisfy a balanced-power request. SUCCESS
     * reports true to the listener at once. A resolvable failure shows the system dialog, whose
     * answer arrives in onActivityResult under REQUEST_CHECK_SETTINGS. Any other status reports
     * nothing. The check uses mGoogleApiClient, which showChatFragment builds.
     */
    public void checkLocationSettingEnabled(LocationListener locationListener) {
        mLocationListener = locationListener;
        mLocationRequestBalancedAccuracy = new LocationRequest();
        mLocationRequestBalancedAccuracy
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequestBalancedAccuracy.setInterval(60000);
        mLocationRequestBalancedAccuracy.setFastestInterval(3600000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequestBalancedAccuracy);
        // setAlwaysShow(true) makes the settings dialog offer only accept or decline, without an
        // option to stop future prompts.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                .checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                mStatus = result.getStatus();
                switch (mStatus.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        Log.d(TAG,
                                "Location::log Device Location service is already enabled.");
                        result.getLocationSettingsStates();
                        if (mLocationListener != null) {
                            mLocationListener
                                    .onLocationSettings(mStatus.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be
                        // fixed by showing the user
                        // a dialog.
                        try {
                            Log.d(TAG,
                                    "Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
                            // Show the dialog by calling
                            // startResolutionForResult(), and check the result
                            // in onActivityResult().
                            mStatus.startResolutionForResult(
                                    HomeScreenActivity.this,
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Only share intents are handled for an already running instance. setIntent is not called, so
     * getIntent keeps returning the launching intent and deep-link extras in the new one are not
     * read.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent called");
        handleShareIntent(intent);
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // Built once and then reused; the method is synchronized with the null check so two
        // callers cannot create two clients. The connection itself starts in onStart and ends in
        // onDestroy.
        if (mGoogleApiClient == null) {
            Log.v(TAG, "Building Google API Client for GCM");
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Rebuilds the slider rows and a fresh adapter with new header and switch listeners. The
     * replaced items list is what the touch listener, SwitchListener and the do-not-disturb
     * receiver read from then on.
     */
    private void createOrUpdateSliderMenu() {
        items = getSliderListItems(this, R.array.leftslidemenu);
        // Setup adapter
        mAdapter = new SliderListAdapter(items);
        mAdapter.setHeaderOnClickListener(this);
        //Adding the SwitchListener to the adapter.
        switchListener = new SwitchListener();
        mAdapter.setSlideListener(switchListener);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Wires the toolbar, the slider RecyclerView with its adapter and dividers, the drawer toggle
     * whose open callback refreshes the header, and a touch listener that turns single taps on
     * rows into navigation. It ends by showing the message list and setting up the notification
     * layer, after the toolbar and toggle that those steps use have been assigned.
     */
    @Override
    public void getUiControls(View root) {

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The title is left to the custom toolbar views that onAttachDetachFragment resizes.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Assigning the RecyclerView Object to the xml View
        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        mRecyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        createOrUpdateSliderMenu();

        // Creating a layout Manager
        mLayoutManager = new LinearLayoutManager(this);

        // Setting the layout Manager
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.list_divider));

        Drawer = (DrawerLayout) findViewById(R.id.DrawerLayout);
        mDrawerToggle = new ActionBarDrawerToggle(this, Drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            // Each opening refreshes the header: the avatar when needed, the notification badge
            // from the SystemNotificationManager count, the cached presence at once and then a
            // fresh presence request, the vCard, and the DND feature data behind the switch row.
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                setUserProfile();
                if (SystemNotificationManager.getInstance().getCount() > 0) {
                    mAdapter.getHeaderView().updateSliderNotificationVisibility(View.VISIBLE);
                } else {
                    mAdapter.getHeaderView().updateSliderNotificationVisibility(View.GONE);
                }

                mAdapter.getHeaderView().updateSliderNotification(
                        getApplicationContext());
                updatePresence(PresenceManager.getInstance()
                        .getUserPresence());
                getUserPresence(false);
                getUserVCard();

                requestDNDData();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        Drawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        fetchUserProfileContact();

        // Single taps are the only gesture recognized. onSingleTapUp returns true, so onTouchEvent
        // reports a tap only on the up event of a tap, and scrolls or long presses fall through to
        // the list.
        final GestureDetector mGestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }

                });

        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                boolean result = false;
                View child = recyclerView.findChildViewUnder(motionEvent.getX(),
                        motionEvent.getY());
                // Only a tap over a child row is handled. Position 0 is the header, which has its
                // own click listener, so the event is left unconsumed for it.
                if (child != null && mGestureDetector.onTouchEvent(motionEvent)) {

                    int position = recyclerView.getChildAdapterPosition(child);
                    if (position == 0) {
                        result = false;
                    } else {
                        if (position != -1) {
                            SliderListItem listItem = items.get(position);
                            SliderListItem item = items.get(position);
                            // A tap on the DND row toggles its state through CallForwardOperation.
                            // When the row holds a slide switch, the touch is not consumed, so the
                            // switch view also gets it and the drawer stays open.
                            if (item.getId() == getResources().getInteger(R.integer.menu_dnd_id)) {
                                if (switchListener != null) {
                                    switchListener.doAction(listItem,
                                            !listItem.isSelected());
                                }

                                View slideView = child.findViewById(R.id.slideswitch);
                                if (slideView != null) {
                                    Rect rect = new Rect();
                                    slideView.getHitRect(rect);
                                    return false;
                                }
                            }
                            // Divider rows are not navigable, so the touch is passed on
                            // unconsumed.
                            if (item.getId() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
                                return false;
                            }
                            // Any other row closes the drawer and opens the screen for that row's
                            // id.
                            Drawer.closeDrawers();

                            setFragment(position);
                        }
                        result = true;
                    }
                }
                return result;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }
        });

        setMessageHistoryFragment();
        setSystemNotificationBar();
    }

    private void getUserVCard() {
        HttpManager.getInstance().getUserVCard();
    }

    /**
     * Requests presence from the server and adds the subscription to the composite, so it is
     * cancelled on destroy. On completion the header shows PresenceManager's cached presence;
     * onNext values are ignored and the argument does not change the request.
     */
    private void getUserPresence(boolean pushMessageTriggered) {
        mCompositeSubscription.add(HttpManager.getInstance().getUserPresence().subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
                updatePresence(PresenceManager.getInstance()
                        .getUserPresence());
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "Refreshing Userpresence Failed", e);
            }

            @Override
            public void onNext(Object o) {

            }

        }));
    }

    /**
     * Looks up this user's contact by the profile's IMP id on a new thread. Any exception,
     * including missing profile data, is printed and stops the work at the failing step. The copy
     * kept for the database gets its id set to the IMP id.
     */
    private void fetchUserProfileContact() {
        final ContactsManager contactManager = ContactsManager.getInstance();
        Thread profileUpdateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ownContactInfo = contactManager.getContactInfoById(XSIManager
                            .getInstance().getUserProfileData().getImpId());
                    if (ownContactInfo != null) {
                        dbOwnContactInfo = contactManager.copyContactInfo(ownContactInfo);
                        dbOwnContactInfo.setId(dbOwnContactInfo.getImpId());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        profileUpdateThread.start();
    }

    /**
     * Called on each drawer opening. reloadAvatar redraws the header from profile data and, when
     * that data exists, the profile contact is fetched again. Both steps are skipped after
     * sign-out.
     */
    private void setUserProfile() {
        if (!mSignout && reloadAvatar()) {
            Log.d(TAG, "Reloading of user avatar.");
            fetchUserProfileContact();
        }
    }

    /**
     * Sizes the bottom sliding layer to full width and the layer_height dimension, aligned to the
     * parent's bottom. It tints the close icon, sends clicks on both the close icon and the panel
     * to onClick, and registers this activity as the notification listener.
     */
    private void setSystemNotificationBar() {
        mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
        // Set the edge to use, the edge must match the position of the
        // SlidingLayer
        mSlidingLayer.setStickTo(-5);
        // Set the width and height of the sliding layer
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mSlidingLayer
                .getLayoutParams();
        rlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rlp.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mSlidingLayer.setLayoutParams(rlp);

        cancel = (ImageView) findViewById(R.id.cancel);
        Drawable cancelDrawable = cancel.getDrawable();
        if (cancelDrawable != null) {
            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other users of the same drawable resource.
            Utils.tintColor(cancelDrawable.mutate(), R.color.TertiaryContentText);
        }

        cancel.setOnClickListener(this);

        notificationPanel = findViewById(R.id.notificationPanel);
        notificationPanel.setOnClickListener(this);

        notification = (TextView) findViewById(R.id.notification);
        notificationsCount = (TextView) findViewById(R.id.notificationCount);

        SystemNotificationManager.getInstance().setSystemNotificationListener(this);
    }

    /**
     * Shows the newest notification's text and the pending count in the footer and mirrors it into
     * the slider header. The hamburger badge is refreshed only while the message list is on
     * screen, the only fragment for which the drawer is switched back on.
     */
    public void updateFooterNotification(
            SystemNotificationBean systemNotificationBean) {
        notification.setText(systemNotificationBean.getMessage());
        if (SystemNotificationManager.getInstance().getCount() > 0) {
            notificationsCount.setVisibility(View.VISIBLE);
            notificationsCount
                    .setText(String.format(
                            getString(R.string.notification_count),
                            SystemNotificationManager.getInstance()
                                    .getCount()));
        } else {
            notificationsCount.setVisibility(View.GONE);
        }

        updateSliderNotification(systemNotificationBean);

        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(
                R.id.content_frame);
        if (fragment != null && fragment instanceof MessagesFragment) {
            updateHamburgerIcon();
        }
    }

    /**
     * With pending notifications, the navigation icon is replaced by a layered drawable whose
     * layers 0, 1 and 3 are tinted. With none, syncState restores the drawer toggle's own icon.
     */
    private void updateHamburgerIcon() {
        if (SystemNotificationManager.getInstance().getCount() > 0) {
            Log.v(TAG, "Updating the Hamburger Icon");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_notification);
            if (layerDrawable != null) {
                Utils.tintColor(layerDrawable.getDrawable(3), R.color.AppNotification);
                Utils.tintColor(layerDrawable.getDrawable(1), R.color.PrimaryBackground);
                Utils.tintColor(layerDrawable.getDrawable(0), R.color.ContentBackground);
            }
            getSupportActionBar().setHomeAsUpIndicator(layerDrawable);
        } else {
            mDrawerToggle.syncState();
        }
    }

    public void updateSliderNotification(
            SystemNotificationBean systemNotificationBean) {
        mAdapter.getHeaderView().updateSliderNotification(this,
                systemNotificationBean);
    }

    /**
     * Toggles the bottom layer open or closed. The toggle is posted to the UI thread, so callers
     * on any thread can use it.
     */
    public void handleSystemNotificationSlider() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mSlidingLayer.isOpened()) {
                    mSlidingLayer.closeLayer(true);
                } else {
                    mSlidingLayer.openLayer(true);
                }
            }
        });
    }

    /**
     * Every back-stack change re-runs the toolbar adjustment for the fragment now in the content
     * frame. This is how pushes and pops update the Save button and the presence view.
     */
    @Override
    public void initialize() {
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        Fragment fragment = getSupportFragmentManager()
                                .findFragmentById(R.id.content_frame);
                        onAttachDetachFragment(fragment);
                    }
                });
    }

    @Override
    public void bindCallbacks() {
    }

    @Override
    public void requestData() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed here.
        return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * Context menu selections are reported as handled without any action being taken.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Inflates the main menu and wires the search view. Expanding search routes query text to this
     * activity and hides the message list's floating button. Collapsing restores it, pops a
     * DirectoryFragment off the stack and hides the toolbar cancel view. Focus changes tell a
     * DirectoryFragment whether to show its empty view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.v(TAG, "Setting visibility of FAB button to invisible based on search option expansion");
                SearchView searchView = (SearchView) item.getActionView();
                searchView.setOnQueryTextListener(HomeScreenActivity.this);

                BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (fragment != null) {
                    if (fragment instanceof MessagesFragment) {
                        ((MessagesFragment) fragment).setFABVisibility(false);
                    }
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.v(TAG, "Setting visibility of FAB button to visible based on search option expansion");
                SearchView actionView = (SearchView) item.getActionView();

                FragmentManager manager = getSupportFragmentManager();
                BaseFragment fragment = (BaseFragment) manager.findFragmentById(R.id.content_frame);
                if (fragment != null) {
                    if (fragment instanceof DirectoryFragment) {
                        manager.popBackStack();
                    }

                    if (fragment instanceof MessagesFragment) {
                        ((MessagesFragment) fragment).setFABVisibility(true);

                        // Posted to the main thread's queue, so the hide runs after this callback
                        // and any work already queued ahead of it.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                toolbar.findViewById(R.id.toolbar_cancel).setVisibility(View.GONE);
                            }
                        });
                    }
                }

                return true;
            }
        });

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (fragment instanceof DirectoryFragment) {
                    ((DirectoryFragment) fragment).handleEmptyVisibility(b);
                }
            }
        });

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The search view is shown expanded inside its action view instead of collapsing to an
        // icon.
        searchView.setIconifiedByDefault(false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search item is refreshed on every menu preparation. onBackPressed reads it directly,
        // while setFragment and the message launchers check it for null first.
        search = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false lets the framework pass the item on to the fragments while one of them
        // owns the menu.
        return mIsFragmentHandlingMenus ? false : super.onOptionsItemSelected(item);
    }

    MenuItem search;

    @Override
    public void onBackPressed() {
        // Back closes the open drawer first, then an expanded search. On the message list it sends
        // the whole task to the background instead of finishing, so Back never pops the base entry
        // from that screen. Any other screen gets the default handling.
        if (Drawer.isDrawerOpen(Gravity.START)) {
            Log.v(TAG, "Closing the Navigation Drawer");
            Drawer.closeDrawer(Gravity.START);
        } else {
            if (search.isActionViewExpanded()) {
                Log.v(TAG, "Closing the Expanded SearchView");
                search.collapseActionView();
            } else {
                BaseFragment fragment = (BaseFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.content_frame);
                if (fragment != null && fragment instanceof MessagesFragment) {
                    Log.v(TAG, " Move the task containing this activity to the back of the activity stack");
                    moveTaskToBack(true);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Temporary contacts are removed 20,000 ms, that is 20 seconds, after each resume.
        postDelayedOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContactHelper.deleteTempContact(XSIManager.getInstance().getAppName());
            }
        }, 20000);
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // The message list gets the drawer back on every resume, in case another screen had
        // switched it off.
        if (fragment != null && fragment instanceof MessagesFragment) {
            toggleDrawerUse(true, null);
        }

        if (isPauseMode) {
            isPauseMode = false;
            if (isIntellinoteInstalled != Utils.isIntellinoteInstalled()) {
                // The menu is rebuilt because the workspaces row depends on the installed-app
                // check, whose result changed since onPause.
                mAdapter.notifyDataSetChanged();
                createOrUpdateSliderMenu();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any dialer progress dialog is dismissed when leaving the screen, and the installed-app
        // state is recorded for the comparison in onResume.
        DialManager.getInstance().dismissProgressDialog();
        isPauseMode = true;
        isIntellinoteInstalled = Utils.isIntellinoteInstalled();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws, so the call is guarded, matching
        // the guarded registration in onStart.
        try {
            unregisterReceiver(networkStateReceiver);
        } catch (Exception e) {

        }
        Utils.dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "HomeScreenActivity onDestroy Started");
        // Releases in turn the location client, the presence subscriptions, and the two local
        // receivers registered in showChatFragment.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mCompositeSubscription.unsubscribe();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mCallfwdDonotDisturbReceiver);
        super.onDestroy();
        Log.d(TAG, "HomeScreenActivity onDestroy Completed");
    }

    /**
     * Makes the message list the base screen. Every back-stack entry above the first is popped
     * synchronously, then MessagesFragment replaces the content and is added as a new entry.
     * commitAllowingStateLoss lets this run even after the state was saved, at the cost of the
     * transaction not being restored.
     */
    private void setMessageHistoryFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager
                .beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        while (manager.getBackStackEntryCount() > 1) {
            manager.popBackStackImmediate();
        }
        screenName = "Conversation Summary";
        fragmentTransaction.replace(R.id.content_frame,
                new MessagesFragment(), MessagesFragment.TAG);
        Analytics.getInstance().logScreenName(screenName);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();

        //To Show the Filter Menu and Search layout if present.
        invalidateOptionsMenu();
    }

    /**
     * Opens the screen for the slider row at position. Unless the current fragment is the
     * directory, the back stack is trimmed to its first entry, so drawer navigation does not pile
     * screens up. Screens slide into the content frame; About, Tutorial and Update Password show
     * as dialogs and sign-out asks for confirmation, leaving the transaction empty.
     */
    private void setFragment(int position) {

        if (position >= 0 || position < items.size()) {

            // The switch below uses the row's action id from the menu resources, not its position
            // in the list.
            int fragmentId = items.get(position).getId();
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = manager
                    .beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);

            BaseFragment fragment = (BaseFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
            if (fragment != null) {
                if (!(fragment instanceof DirectoryFragment)) {
                    while (manager.getBackStackEntryCount() > 1) {
                        manager.popBackStackImmediate();
                    }
                }
            }

            switch (fragmentId) {

                case 1007:
                    Log.v(TAG, "Launching Directory fragment");
                    fragmentTransaction.replace(R.id.content_frame,
                            new DirectoryFragment(), DirectoryFragment.TAG);
                    break;

                case 1005:
                    Log.v(TAG, "Launching Favories fragment");
                    fragmentTransaction.replace(R.id.content_frame,
                            new FavoritesFragment(), FavoritesFragment.TAG);
                    break;

                case 1006:
                    Log.v(TAG, "Launching Groups fragment");
                    fragmentTransaction.replace(R.id.content_frame,
                            new GroupsFragment(), GroupsFragment.TAG);
                    break;
                case 1009:
                    Log.v(TAG, "Launching DialPad fragment");
                    fragmentTransaction.replace(R.id.content_frame,
                            new DialpadFragment(), DialpadFragment.TAG);
                    break;

                case 1013:
                    Log.v(TAG, "Launching Call Forward fragment");
                    fragmentTransaction.replace(R.id.content_frame, new CallForwardFragment(), CallForwardFragment.TAG);
                    break;

                case 1010:
                    Log.v(TAG, "Launching Call History fragment");
                    fragmentTransaction.replace(R.id.content_frame,
                            new CallsFragment(), CallsFragment.TAG);
                    break;

                case 1015:
                    Log.v(TAG, "Launching Preferences fragment");
                    fragmentTransaction.replace(R.id.content_frame,
                            new PreferenceFragment(), PreferenceFragment.TAG);
                    break;

                case 1014:
                    Log.v(TAG, "Launching Personal Assistant fragment");
                    fragmentTransaction.replace(R.id.content_frame,
                            new PAFragment(), PAFragment.TAG);
                    break;

                case 1018:
                    Log.v(TAG, "Launching Support Links fragment");
                    fragmentTransaction.replace(R.id.content_frame,
                            new WebLinkFragment(), WebLinkFragment.TAG);
                    break;

                case 1019:
                    Log.v(TAG, "Launching About fragment");
                    AboutFragment aboutFragment = new AboutFragment();
                    aboutFragment.show(getSupportFragmentManager(), AboutFragment.TAG);
                    break;

                case 1020:
                    Log.v(TAG, "Launching Tutorial fragment");
                    // The tour is flagged as opened from the home screen before it is shown as a
                    // dialog through getDebugFragmentManager.
                    IrisMessengerTour irisMessengerTour = new IrisMessengerTour();
                    irisMessengerTour.isLaunchFromHomeScreen = true;
                    irisMessengerTour.show(getDebugFragmentManager(), IrisMessengerTour.TAG);
                    break;

                case 1021:
                    Log.v(TAG, "Clicked on Signout option");
                    // Only the positive button acts: it shows a signing-out progress dialog and
                    // calls doSignOut(false), which clears every stored login detail.
                    Utils.showConfirmationDialog(this, getString(R.string.sign_out), getString(R.string.signout_cfm), getString(R.string.sign_out), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Utils.showProgressDialog(HomeScreenActivity.this, getString(R.string.signing_out));
                                doSignOut(false);
                            }
                        }
                    });

                    break;

                case 1017:
                    Log.v(TAG, "Launching Update Password fragment");
                    launchUpdatePassword();
                    break;

                case 1022:
                    Log.v(TAG, "Clicked on Intellinote option");
                    Utils.launchIntellinote();
                    break;
                default:
                    break;
            }
            // Dialog and action cases add nothing to the transaction, so only real fragment swaps
            // get a back-stack entry.
            if (!fragmentTransaction.isEmpty()) {
                fragmentTransaction.addToBackStack(null);
            }
            // The collapse listener runs against the fragment still in the frame, so a
            // DirectoryFragment is popped there, and that pop is queued ahead of this commit.
            if (search != null && search.isActionViewExpanded()) {
                search.collapseActionView();
            }

            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shown as a dialog through the fragment manager that getDebugFragmentManager returns.
     */
    private void launchUpdatePassword() {
        UpdatePasswordFragment updatePasswordFragment = new UpdatePasswordFragment();
        updatePasswordFragment.show(getDebugFragmentManager(), UpdatePasswordFragment.TAG);
    }

    /**
     * Dispatches clicks from the notification layer, the slider header and its shortcuts, and the
     * toolbar, by view id. The header and notification entries close the drawer or toggle the
     * layer first; the toolbar cancel view pops the current screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                handleSystemNotificationSlider();
                break;
            case R.id.shortcut_call_room_layout:
                Analytics.getInstance().callMyRoom(null);
                callRoom();
                break;
            case R.id.shortcut_join_room_layout:
                joinRoom();
                break;
            case R.id.shortcut_pull_call_layout:
                Drawer.closeDrawers();
                pullCall();
                break;
            case R.id.slider_header:
                if (Drawer.isDrawerOpen(Gravity.START)) {
                    Drawer.closeDrawer(Gravity.START);
                }
                launchUserProfile();
                break;
            case R.id.sliderNotificationPanel:

                if (Drawer.isDrawerOpen(Gravity.START)) {
                    Drawer.closeDrawer(Gravity.START);
                }

                startActivity(new Intent(this, SystemNotificationsActivity.class));
                break;
            case R.id.notificationPanel:
                handleSystemNotificationSlider();
                startActivity(new Intent(this, SystemNotificationsActivity.class));
                break;
            case R.id.toolbar_cancel:
                FragmentManager manager = getSupportFragmentManager();
                manager.popBackStack();
                break;
            default:
                break;
        }
    }

    /**
     * Tears down the session: cancels the subscriptions, disconnects XSI, unregisters the local
     * receivers, stops DNS resolution, clears each manager singleton, marks the app logged out,
     * and closes then destroys the database. All steps share one try, so an exception stops the
     * remaining steps and is only logged.
     */
    public void cleanUpData() {
        Log.d(TAG, "HomeScreenActivity cleanUpData Started");
        try {
            mCompositeSubscription.unsubscribe();
            XSIManager.getInstance().disconnect();

            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    mMessageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    mCallfwdDonotDisturbReceiver);

            DNSResolver.stop();

            ContactsManager.getInstance().clearInstance();
            DialManager.getInstance().clearInstance();

            MessageHistoryManager.getInstance().clearInstance();

            NetworkManager.getInstance().clearInstance();
            PresenceManager.getInstance().clearInstance();
            HubManager.getInstance().clearInstance();
            SystemNotificationManager.getInstance().clearInstance();
            HttpManager.getInstance().clearInstance();
            IrisApp irisApp = (IrisApp) getApplicationContext();
            irisApp.setUserLoggedIn(false);
            // Connections are closed before the database instance is destroyed, so nothing is left
            // open on it.
            irisApp.getDatabaseManager().closeDbConnections();

            irisApp.destroyDBInstance();

            DNSResolver.clear();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Log.d(TAG, "HomeScreenActivity cleanUpData Completed");
    }

    /*
     * Broadcasts an unread count of 0 for the widget.
     */
    private void resetWidgetCount() {
        Intent intent1 = new Intent();
        intent1.setAction("connect.message.UPDATE_UNREAD_COUNT");
        intent1.putExtra("unreadcount", 0);
        sendBroadcast(intent1);
    }

    /**
     * Signs out through the server. After a password update the stored login details are kept and
     * only the push token is cleared; otherwise every login detail is wiped. Presence is set
     * offline first, and logout runs from both the response and the failure callback, so it
     * happens whatever the presence request returns.
     */
    public void doSignOut(boolean isPasswordUpdated) {
        // Set first, so drawer openings during the network round trip no longer reload the
        // profile.
        mSignout = true;
        Log.d(TAG, "Signing out...");
        Analytics.getInstance().logOnSignOut();
        resetWidgetCount();
        if (!isPasswordUpdated) {
            PreferenceUtil.getInstance().clearAllLoginDetails();
        } else {
            //Only the GCM Token is cleared.
            PreferenceUtil.setUserAppInfo("KEY_GCM_TOKEN", null);
        }

        HttpManager.getInstance().setOfflinePresence(new Callback<SetPresenceInfoResponse>() {
            @Override
            public void onResponse(Call<SetPresenceInfoResponse> call, Response<SetPresenceInfoResponse> response) {
                SetPresenceInfoResponse setPresenceInfoResponse = response.body();
                if (setPresenceInfoResponse != null && !setPresenceInfoResponse.isErrorResponse()) {
                    Log.d(TAG, "Presence set to offline during logout");
                } else {
                    Log.d(TAG, "Error Setting user presence offline while logging out : " + response.code() + "::" + response.message());
                }
                HttpManager.getInstance().logout(HomeScreenActivity.this);
            }

            @Override
            public void onFailure(Call<SetPresenceInfoResponse> call, Throwable error) {
                Log.e(TAG, "Error Setting user presence offline while logging out : ", error);
                HttpManager.getInstance().logout(HomeScreenActivity.this);
            }
        });
    }


    /**
     * Sign-out done without any server call: login details are wiped, XSI is disconnected and
     * login starts with onSingoutAction false. No presence update or logout request is sent.
     */
    public void doActionNoAuth() {
        mSignout = true;
        Log.d(TAG, "Signing out...");
        Analytics.getInstance().logOnSignOut();
        resetWidgetCount();
        PreferenceUtil.getInstance().clearAllLoginDetails();
        XSIManager.getInstance().disconnect();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("onSingoutAction", false);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the slider rows from a typed array of row arrays. Call history needs
     * CallSettingsManager feature 217, update password needs its bool resource, and the workspaces
     * row is dropped when the installed-app check fails. Rows with a group id are collected per
     * group, counting only kept rows; a group with none kept loses its header row, whose id equals
     * the group id.
     */
    private ArrayList<SliderListItem> getSliderListItems(Context context,
                                                         int resId) {
        Resources resources = context.getResources();
        TypedArray array = resources.obtainTypedArray(resId);

        ArrayList<SliderListItem> items = new ArrayList<SliderListItem>();
        HashMap<Integer, ArrayList<SliderListItem>> groupHashMap = new HashMap<Integer, ArrayList<SliderListItem>>();

        for (int i = 0; i < array.length(); i++) {
            // Each entry is a reference to another typed array describing one row, so its resource
            // id is read and handed to getSliderListItem.
            TypedValue val = new TypedValue();
            array.getValue(i, val);
            SliderListItem sliderListItem = getSliderListItem(context,
                    val.resourceId);

            if (sliderListItem.getId() == resources
                    .getInteger(R.integer.menu_call_history_id)) {
                if (CallSettingsManager
                        .getInstance()
                        .isFeatureSupported(217)) {
                    items.add(sliderListItem);
                }
            } else if (sliderListItem.getId() == resources.getInteger(R.integer.menu_update_password_id)) {
                if (Utils.getResourceBoolData(this, R.bool.enableUpdatePasswordMenu, true)) {
                    items.add(sliderListItem);
                }
            } else {
                items.add(sliderListItem);
            }

            //Removing the workspaces item when Intellinote is not installed
            if (sliderListItem.getId() == getResources().getInteger(R.integer.menu_workspaces_id)) {
                // The row was already added by the generic branch and is removed again here, so
                // the group bookkeeping below counts it as not kept.
                if (!Utils.isIntellinoteInstalled()) {
                    items.remove(sliderListItem);
                }
            }

            if (sliderListItem.getGroupId() != 0) {

                ArrayList<SliderListItem> tempItemList = groupHashMap.get(sliderListItem.getGroupId());
                // The first row of a group creates that group's list even when the row itself was
                // filtered out. A group whose rows were all filtered therefore keeps an empty list
                // and is pruned below: group 7 with rows A and B, both dropped, maps to an empty
                // list and row 7 is removed.
                if (tempItemList == null) {

                    ArrayList<SliderListItem> tempItemList1 = new ArrayList<SliderListItem>();
                    if (items.contains(sliderListItem)) {
                        tempItemList1.add(sliderListItem);
                    }
                    groupHashMap.put(sliderListItem.getGroupId(), tempItemList1);
                } else {
                    if (items.contains(sliderListItem)) {
                        tempItemList.add(sliderListItem);
                    }
                }
            }
        }

        // A TypedArray must be recycled after use; the values already read stay valid.
        array.recycle();

        // Groups without any visible item lose their header item
        Set<Integer> groupIdSet = groupHashMap.keySet();
        for (int groupId : groupIdSet) {

            ArrayList<SliderListItem> tempItemList = groupHashMap.get(groupId);

            if (tempItemList == null || tempItemList.size() == 0) {
                SliderListItem item = new SliderListItem(groupId, 0, 0);
                items.remove(item);
            }
        }

        // Placeholder for the header at position 0, which the touch listener leaves to the
        // header's own click handling.
        SliderListItem item = new SliderListItem(0, 0, 0);
        items.add(0, item);

        return items;
    }

    /**
     * Reads one row: the action id, title string and icon drawable at indices taken from integer
     * resources, an action hint when the array has more than 3 entries, and a group id when it has
     * more than 4. The group id is stored as a reference to an integer resource, so its resource
     * id is resolved and then read as an integer.
     */
    private SliderListItem getSliderListItem(Context context, int resId) {
        Resources res = context.getResources();
        TypedArray array = res.obtainTypedArray(resId);
        SliderListItem sliderListItem = new SliderListItem(array.getInt(
                res.getInteger(R.integer.actionId), 0),
                array.getResourceId(res.getInteger(R.integer.string), 0),
                array.getResourceId(res.getInteger(R.integer.drawable), 0));

        if (array.length() > 3) {
            sliderListItem.setActionHint(array.getResourceId(res.getInteger(R.integer.actionHint), 0));
        }

        if (array.length() > 4) {
            sliderListItem.setGroupId(res.getInteger(array.getResourceId(res.getInteger(R.integer.groupId), 0)));
        }
        array.recycle();
        return sliderListItem;
    }

    /**
     * Opens the chat for the given message, optionally popping the new chat screen first.
     *
     * @param detail
     */
    public void launchChatMessageViaNewChat(MessageBean detail, boolean newChatScreen) {
        if (search != null && search.isActionViewExpanded()) {
            search.collapseActionView();
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        MessageDetailsFragment messageDetailsFragment = new MessageDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", detail);
        // Carries the last search text, so the details screen can work with the active query; it
        // is null when nothing has been searched.
        bundle.putString("queryString", searchQuery);
        messageDetailsFragment.setArguments(bundle);

        // popBackStack only queues the pop, and it is queued before the replace commit below. The
        // new chat screen is therefore removed first and the details screen takes its place, so
        // Back returns to the screen that was under the new chat.
        if (newChatScreen) {
            getSupportFragmentManager().popBackStack();
        }
        fragmentTransaction.replace(R.id.content_frame, messageDetailsFragment,
                MessageDetailsFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Opens the chat for the given message.
     *
     * @param detail
     */
    public void launchChatMessage(MessageBean detail) {
        launchChatMessageViaNewChat(detail, false);
    }

    /**
     * Shows the message details screen.
     *
     * @param detail
     */
    public void launchMessageDetailsFragment(MessageBean detail) {
        // Same transaction as launchChatMessageViaNewChat but without the pop; an expanded search
        // is collapsed first.
        if (search != null && search.isActionViewExpanded()) {
            search.collapseActionView();
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        MessageDetailsFragment messageDetailsFragment = new MessageDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", detail);
        bundle.putString("queryString", searchQuery);
        messageDetailsFragment.setArguments(bundle);

        fragmentTransaction.replace(R.id.content_frame, messageDetailsFragment,
                MessageDetailsFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Opens the new-chat screen. From the floating button only a from_fab flag is stored and
     * chatType is dropped; otherwise chatType is stored. Members are added only for a non-empty
     * list, which must be serializable because it is stored as one Serializable. The shared text
     * may be null.
     */
    public void launchNewChatWindow(boolean isFab, List<?> objects, int chatType, String shareText) {
        NewChatFragment newChatFragment = new NewChatFragment();
        Bundle bundle = new Bundle();
        if (isFab) {
            bundle.putBoolean(getString(R.string.from_fab), isFab);
        } else {
            bundle.putInt("chat_type", chatType);
        }
        if (objects != null && objects.size() > 0) {
            bundle.putSerializable("members", (Serializable) objects);
        }
        bundle.putString("shared_text", shareText);
        newChatFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, newChatFragment,
                NewChatFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void launchNewChatWindow(boolean isFab, List<?> objects, int chatType) {
        Log.v(TAG, "Launching new chat window without share text");
        launchNewChatWindow(isFab, objects, chatType, null);
    }

    /*
     * Launches the User Profile dialog screen.
     */
    public void launchUserProfile() {
        // Needs profile data; without it the click does nothing. The profile dialog is keyed by
        // the logged-in user's id.
        if (XSIManager.getInstance().getUserProfileData() != null) {
            Log.v(TAG, "Launching User Profile Screen");
            UserProfileFragment userProfileFragment = new UserProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("contactId", HttpManager.getInstance().getLoggedInUser());
            userProfileFragment.setArguments(bundle);
            userProfileFragment.show(getSupportFragmentManager(),
                    UserProfileFragment.TAG);
        }
    }

    /**
     * This method launches the contact profile screen.
     *
     * @param contactId
     */
    public void launchContactProfile(String contactId) {
        if (contactId != null) {
            Log.v(TAG, "Launching Contact Profile Screen [ContactId:" + contactId + "]");
            ContactProfileFragment contactProfileFragment = new ContactProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("contactId", contactId);
            contactProfileFragment.setArguments(bundle);
            contactProfileFragment.show(getSupportFragmentManager(),
                    ContactProfileFragment.TAG);
        }
    }

    /**
     * This method launches the contact details screen for Native Contacts.
     *
     * @param contactInfo
     */
    public void launchNativeContactDetail(ContactInfo contactInfo) {
        // Only NativeContactInfo instances open the screen; other ContactInfo types and null do
        // nothing. The dialog is shown under ContactProfileFragment's tag.
        if (contactInfo instanceof NativeContactInfo) {
            NativeContactInfo nativeContactInfo = (NativeContactInfo) contactInfo;
            if (nativeContactInfo != null) {
                Log.v(TAG, "Launching Contact Details Screen for Native contacts");
                NativeContactDetailFragment nativeContactDetailFragment = new NativeContactDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("contactInfo", nativeContactInfo);
                nativeContactDetailFragment.setArguments(bundle);
                nativeContactDetailFragment.show(getSupportFragmentManager(),
                        ContactProfileFragment.TAG);
            }
        }
    }

    /**
     * Reuses the native contact screen with unavailableContact set, for any non-null ContactInfo,
     * under ContactProfileFragment's tag.
     */
    public void launchUnavailableContactDetail(ContactInfo contactInfo) {
        if (contactInfo != null) {
            NativeContactDetailFragment nativeContactDetailFragment = new NativeContactDetailFragment();
            Log.v(TAG, "Launching Contact Details Screen for Unavailable Contact.");
            Bundle bundle = new Bundle();
            bundle.putSerializable("contactInfo", contactInfo);
            bundle.putBoolean("unavailableContact", true);
            nativeContactDetailFragment.setArguments(bundle);
            nativeContactDetailFragment.show(getSupportFragmentManager(),
                    ContactProfileFragment.TAG);
        }
    }

    /**
     * This method is start the group member fragment based on group data.
     *
     * @param group
     */
    public void launchGroupMember(Group group) {
        // Both overloads push the member list screen with slide animations and a back-stack entry;
        // this one builds it from a Group, the other from a list of contacts.
        Log.v(TAG, "Launching Group Member from group data");
        GroupMembersFragment groupMembersFragment = new GroupMembersFragment();
        groupMembersFragment.setGroupMemberList(group);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, groupMembersFragment,
                GroupMembersFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * This method is start the group member fragment based on the members list.
     *
     * @param memberList
     */
    public void launchGroupMember(ArrayList<Contact> memberList) {
        Log.v(TAG, "Launching Group Member from Member List");
        GroupMembersFragment groupMembersFragment = new GroupMembersFragment();
        groupMembersFragment.setGroupMemberList(memberList);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, groupMembersFragment,
                GroupMembersFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * this method used to start UC-One HubSettings Fragment.
     */
    public void launchUCOneHubSettingsFragment() {
        // Pushes the hub settings screen with mode 15 in its arguments, registered under
        // DialingServiceFragment's tag, so a lookup by that tag can find either screen.
        Log.v(TAG, "Launching UC One HubSettings Fragment");
        UCOneHubFragment ucOneHubFragment = new UCOneHubFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 15);
        ucOneHubFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, ucOneHubFragment,
                DialingServiceFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * this method used to start Dialing Service Fragment.
     */
    public void launchDialingServiceFragment() {
        Log.v(TAG, "Launching Dialing Service Screen");
        DialingServiceFragment dialingServiceFragment = new DialingServiceFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, dialingServiceFragment,
                DialingServiceFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * this method used to start CallForward AnyWhere Screen.
     */
    public void launchAnyWhereFragment() {
        Log.v(TAG, "Launching AnyWhere Screen");
        AnyWhereFragment anyWhereFragment = new AnyWhereFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, anyWhereFragment,
                AnyWhereFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * this method used to start CallForward Settings Screen
     *
     * @param id
     */
    public void launchCallForwardSettingsFragment(int id) {
        Log.v(TAG, "Launching Call Forward Settings Screen");
        CallForwardSettingsFragment callForwardSettingsFragment = new CallForwardSettingsFragment();
        Bundle bundle = new Bundle();
        // The call-forward settings and ring screens both receive the forwarding id under
        // call_fwd_id. The settings, anywhere and location screens are among those that get the
        // Save button in onAttachDetachFragment.
        bundle.putInt("call_fwd_id", id);
        callForwardSettingsFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame,
                callForwardSettingsFragment, CallForwardSettingsFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * this method used to start CallForward Ring Settings Screen
     *
     * @param id
     */
    public void launchCallForwardRingFragment(int id) {
        Log.v(TAG, "Launching Call Forward Ring Screen");
        CallForwardRingFragment callForwardRingFragment = new CallForwardRingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("call_fwd_id", id);
        callForwardRingFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction
                .replace(R.id.content_frame, callForwardRingFragment,
                        CallForwardRingFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * this method used to start AddLocation Screen.
     *
     * @param telephoneNumber
     */
    public void launchAddLocationFragment(String telephoneNumber) {
        Log.v(TAG, "Launching Add Location Screen");
        BWKSAnyWhereLocationFragment locationFragment = new BWKSAnyWhereLocationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("telephonenumber", telephoneNumber);
        locationFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, locationFragment,
                BWKSAnyWhereLocationFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The application has successfully connected with google api client, so
     * the client is handed to the presence manager.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Only from this point does PresenceManager hold the client; the updateLocationIfRequired
        // call in onStart can run before the connection completes.
        Log.v(TAG, "Google API Client On Connected");
        PresenceManager.getInstance().setGoogleAPIClient(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.v(TAG, "Google API Client On Suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.v(TAG, "Google API Client On Failed");
        // Request code 0. getErrorDialog returns null for codes that have no user-resolvable
        // dialog, hence the check.
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 0);
        if (errorDialog != null) {
            errorDialog.show();
        }
    }

    /**
     * True only when Play services report SUCCESS for this device.
     */
    private boolean isGooglePlayServicesConnected() {
        int resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Refreshes the name and the letter avatar in the slider header.
     *
     * @return true if the user profile data is available
     */
    public boolean reloadAvatar() {
        UserProfileData userProfileData = XSIManager.getInstance().getUserProfileData();
        if (userProfileData != null) {
            String displayLetter = Utils.getUserFirstLetters(userProfileData.getFirstName(),
                    userProfileData.getLastName());
            DrawableGenerator drawableGenerator = new DrawableGenerator(this);
            // The name is updated only when both first and last names are non-empty. The letter
            // avatar is redrawn in either case, from whatever letters Utils.getUserFirstLetters
            // derives.
            if (!TextUtils.isEmpty(userProfileData.getFirstName()) && !TextUtils.isEmpty(userProfileData.getLastName())) {
                mAdapter.getHeaderView().updateName(userProfileData.getFirstName() + " " + userProfileData.getLastName());
            }
            TextDrawable drawable = drawableGenerator.getRoundWithBorder(getResources()
                    .getDimensionPixelSize(R.dimen.FixedXLargeStyle), displayLetter, -1, 2);
            mAdapter.getHeaderView().updatePhoto(getApplicationContext(), drawable);
        }
        return userProfileData != null;
    }

    /**
     * Changes the active state of feature 200 on the server. onPreExecute compares the requested
     * state with the loaded data and cancels when nothing would change. doInBackground maps each
     * failure to an error code. onPostExecute posts a system notification on failure, or clears
     * and re-requests the feature data on success.
     */
    class CallForwardOperation extends AsyncTask<Void, Void, Boolean> {
        private boolean selected;
        private CallForwardData mCallForwardData, mNewData;
        private String errorMessage;
        private int errorCode;

        public CallForwardOperation(boolean selected) {
            this.selected = selected;

        }

        @Override
        protected void onPreExecute() {
            CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance()
                    .getFeatureData(200);
            if (featureData != null && featureData.isSupported()
                    && featureData.isFeatureLoaded()) {
                mCallForwardData = (CallForwardData) featureData.getData();
                if (mCallForwardData != null) {
                    // The comparison below uses isActive of this new object and of the loaded
                    // data; an equal result means there is nothing to change.
                    mNewData = new CallForwardData(selected, null, false, 0);

                    if (mCallForwardData.isActive() == mNewData.isActive()) {
                        cancel(true);
                        return;
                    }
                }
            }

            // mNewData stays null when the feature is unsupported, not loaded or has no data, so
            // the task is cancelled; otherwise a progress dialog shows during the request.
            if (mNewData == null) {
                cancel(true);
            } else {
                Utils.showProgressDialog(HomeScreenActivity.this, "");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // errorCode starts at 0 and stays 0 when nothing is thrown, which is what the
                // return value below tests.
                CallSettingsManager.getInstance().updateCallFwdData(
                        200, mNewData,
                        mCallForwardData);
            } catch (XsiRequestException e) {
                // Error codes: the server's own code for request errors, -2 for unauthorized or
                // missing credentials, -1 for network problems and -3 for any other XsiException.
                XsiError xsiError = e.getXsiError();
                errorMessage = xsiError.getErrorMessage();
                errorCode = xsiError.getErrorCode();
            } catch (UnauthorizedXsiException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (MissingCredentialsException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (NetworkProblemException e) {
                errorMessage = e.getMessage();
                errorCode = -1;
            } catch (XsiException e) {
                errorMessage = e.getMessage();
                errorCode = -3;
            }
            // Success means errorCode is still 0.
            return errorCode != 0 ? false : true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Utils.dismissProgressDialog();

            if (!success) {
                // The failure is shown as a system notification carrying the error code and
                // message, through the same manager this activity listens to for the sliding
                // layer.
                SystemNotificationBean bean = new SystemNotificationBean(
                        errorCode, errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().add(bean);
            } else {
                CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance()
                        .getFeatureData(200);
                if (featureData != null && featureData.isSupported()
                        && featureData.isFeatureLoaded()) {
                    // After a successful DND update, the existing data is
                    // cleared so that it is retrieved again from the server.
                    featureData.clearFeatureData();
                    // Request for new feature data for DND
                    CallSettingsManager.getInstance().requestData(featureData);
                }
            }

        }

    }

    /**
     * Turns switch changes in slider rows into CallForwardOperation runs. The row position is read
     * from the view's tag under preference_slideswitch, so the adapter must store an Integer
     * there. doAction starts a new operation with only the requested state.
     */
    public class SwitchListener implements CompoundButton.OnCheckedChangeListener {

        public void open(View v) {
            int position = (Integer) v.getTag(R.id.preference_slideswitch);
            SliderListItem listItem = items.get(position);
            doAction(listItem, true);
        }

        public void close(View v) {
            int position = (Integer) v.getTag(R.id.preference_slideswitch);
            SliderListItem listItem = items.get(position);
            doAction(listItem, false);
        }

        private void doAction(SliderListItem item, boolean selected) {
            CallForwardOperation op = new CallForwardOperation(selected);
            op.execute();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                open(buttonView);
            } else {
                close(buttonView);
            }
        }
    }

    /**
     * On each connectivity change: with a connected network, notification 1001, which this
     * receiver posts when connectivity is lost, is removed and an open layer is closed. Without
     * one, a network-unavailable notification is added under 1001.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "Received message during network state change");
            NetworkManager.getInstance();
            NetworkInfo currentNetworkInfo = NetworkManager.getAvailableNetwork(context);

            if (currentNetworkInfo != null
                    && currentNetworkInfo.isConnected()) {
                SystemNotificationManager.getInstance().remove(1001, false);
                if (mSlidingLayer.isOpened()) {
                    handleSystemNotificationSlider();
                }
            } else {
                // No connectivity.
                SystemNotificationBean bean = new SystemNotificationBean(
                        1001,
                        getString(R.string.network_unavailable),
                        System.currentTimeMillis());
                SystemNotificationManager.getInstance().add(bean);
            }
        }
    }

    /**
     * Submitting and every text change both run the search. Returning true marks the event as
     * handled, so the SearchView does not launch its default search.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "[onQueryTextSubmit]Searching from the Toolbar search [SearchQuery:" + query + "]");
        getResults(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d(TAG, "[onQueryTextChange]Searching from the Toolbar search [SearchQuery:" + newText + "]");
        getResults(newText);

        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(
                R.id.content_frame);
        if (fragment instanceof DirectoryFragment) {
            ((DirectoryFragment) fragment).hideEmptyTextView(newText);
        }

        return true;
    }

    /**
     * Stores the query for later message-details screens and forwards it to the message list or
     * the directory when either is shown; other fragments ignore it.
     */
    private void getResults(String query) {
        searchQuery = query;
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);

        if (fragment != null) {
            if (fragment instanceof MessagesFragment) {
                ((MessagesFragment) fragment).search(query);
            } else if (fragment instanceof DirectoryFragment) {
                ((DirectoryFragment) fragment).search(query);
            }
        }
    }

    /**
     * These methods serve IDebugApp: this build reports itself as non-production, the report
     * subject and body come from Utils, and the recipients come from the log_to_list array.
     */
    @Override
    public boolean isProductionBuild() {
        return false;
    }

    @Override
    public void showProgressbar() {
        Utils.showProgressDialog(this, "");
    }

    @Override
    public void dismissProgressbar() {
        Utils.dismissProgressDialog();
    }

    @Override
    public void showErrorMessage(String message) {

    }

    @Override
    public String getReportingMailSubject() {
        return Utils.getReportingSubject(this);
    }

    @Override
    public String getReportingMailContent() {
        return Utils.getBuildDetails(this);
    }

    @Override
    public FragmentManager getDebugFragmentManager() {

        return getSupportFragmentManager();
    }

    @Override
    public String[] getSenderEmailId() {
        return getResources().getStringArray(R.array.log_to_list);
    }

    /**
     * Posted to the UI thread, so callers on any thread can notify. The layer opens if it is
     * closed, then the footer shows the new notification.
     */
    @Override
    public void onNewNotification(final SystemNotificationBean bean) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "Opening the Notification in the Snackbar");
                if (!mSlidingLayer.isOpened()) {
                    handleSystemNotificationSlider();
                }
                updateFooterNotification(bean);
            }
        });
    }

    /**
     * Posted to the UI thread, so callbacks from any thread can use it. The header receives the
     * presence together with the geoLocation field.
     */
    private void updatePresence(final PresenceBean presenceBean) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.v(TAG, "Updating the presence");
                mAdapter.getHeaderView().updatePresence(presenceBean, geoLocation);
            }
        });
    }

    /**
     * Lets a fragment take over the menu and the navigation button. True sends menu items to
     * fragments and installs the given listener on the navigation button; false restores the
     * drawer.
     */
    public void fragmentHandlingMenus(boolean isFragmentHandlingMenus, View.OnClickListener newHomeButtonListener) {
        mIsFragmentHandlingMenus = isFragmentHandlingMenus;
        toggleDrawerUse(!isFragmentHandlingMenus, newHomeButtonListener);
    }

    /**
     * With the drawer on, the hamburger badge is recomputed and the navigation click listener is
     * reset to mOriginalListener. With it off, the given listener handles the navigation button.
     */
    public void toggleDrawerUse(boolean useDrawer, View.OnClickListener listener) {
        mDrawerToggle.setDrawerIndicatorEnabled(useDrawer);

        if (useDrawer) {
            updateHamburgerIcon();

            mDrawerToggle.setToolbarNavigationClickListener(mOriginalListener);
        } else {
            mDrawerToggle.setToolbarNavigationClickListener(listener);
        }
    }

    /**
     * Pops synchronously but never below one entry, so the message list base screen stays.
     */
    public void popBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 1) {
            manager.popBackStackImmediate();
        }
    }

    /**
     * Handles the location-settings answer and forwards every result to an open
     * UserProfileFragment dialog. Accepting tells the location listener true; declining only logs,
     * so the listener gets no callback.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        Log.v(TAG, "[onActivityResult] requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + (data != null ? data.toString() : ""));
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CHECK_SETTINGS) {

            if (resultCode == Activity.RESULT_OK) {
                // All location settings are satisfied.
                if (mLocationListener != null) {
                    Log.d(TAG, "Location::log Device Location service is accepted");
                    mLocationListener.onLocationSettings(true);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG,
                        "Location::log Device Location service is rejected");
            }
        }

        /*
         * The result is forwarded to the UserProfileFragment dialog when it is shown.
         */
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG);
        // findFragmentByTag finds only fragments currently added, so the result is forwarded only
        // while the profile dialog is open.
        if (fragment != null && fragment instanceof UserProfileFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public ContactInfo getOwnContactInfo() {
        return ownContactInfo;
    }

    public ContactInfo getDBOwnContactInfo() {
        return dbOwnContactInfo;
    }

    /**
     * Asks CallSettingsManager to load feature 200 on demand. It runs each time the drawer opens,
     * so the DND switch can reflect the server state.
     */
    public void requestDNDData() {
        CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance()
                .getFeatureData(200);
        if (featureData != null) {
            CallSettingsManager.getInstance().requestDataOnDemand(
                    featureData);
        }
    }

    private void callRoom() {
        // Needs the own contact fetched by fetchUserProfileContact. Before that thread finishes,
        // or when the contact has no bridge id, the tap does nothing.
        if (ownContactInfo != null && !TextUtils.isEmpty(ownContactInfo.getBridgeId())) {
            DialManager.getInstance().launchDialer(this, XSIManager.getBridgeId(ownContactInfo.getBridgeId()), ownContactInfo.getRoomId());
        }
    }

    private void joinRoom() {
    }

    /**
     * Subscribes a PullCallSubscriber to the feature access codes request; the subscriber receives
     * the codes.
     */
    private void pullCall() {

        /* Executes the Request for Getting the FeatureAccessCodes */
        XSIManager.getInstance().getFeatureAccessCodes().subscribe(new PullCallSubscriber(this));
    }

    /**
     * The Save-button layout in onAttachDetachFragment depends on the screen width, so it is
     * recomputed after a configuration change such as rotation.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        processOnUiThread(new Runnable() {
            @Override
            public void run() {
                reinitializeToolbar();
            }
        });
    }

}
