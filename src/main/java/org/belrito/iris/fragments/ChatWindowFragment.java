/*
 * Shows one conversation thread and lets the user reply when the conversation type allows it.
 * onViewCreated takes the opening MessageBean from the arguments, refreshes it from the local
 * store, and derives the conversation id, the other party, the type and the group members. After a
 * short delay it binds the views and starts MessageThreadLoader for that conversation id. Loaded
 * messages fill the adapter, and a content observer forces a reload while the fragment is started.
 * The type string decides whether the compose box or a read-only banner is shown, and also sets
 * the toolbar title and menu items. A Retrofit presence callback updates the toolbar subtitle, and
 * sending builds a MessageBean that is handed to HttpManager.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.R;
import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ChatWindowAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.GroupMsgMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.imagecache.AsyncTask;
import org.belrito.iris.loader.MessageThreadLoader;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.DialManager;
import org.belrito.iris.manager.MessageHistoryManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.DateTimeFormatter;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fragment that shows the messages of a single conversation.
 */
public class ChatWindowFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<MessageBean>>, View.OnClickListener,
        retrofit2.Callback<PresenceInfoResponse> {

    public static final String TAG = ChatWindowFragment.class.getSimpleName();
    /**
     * Argument key for the serializable MessageBean that opens the screen. onViewCreated reads it
     * and calls getMsgId on it whenever any arguments bundle is present, so callers that pass
     * arguments must include it.
     */
    public static final String MESSAGE_BEAN = "messageBean";
    /**
     * Argument key for a search query. When it is non-empty, the list scrolls to the opening
     * message instead of the newest one, and the query is also handed to the adapter.
     */
    public static final String QUERY_STRING = "queryString";
    /**
     * Argument key for a flag. When the flag is true, handleToolBar does nothing and setTitle
     * leaves the toolbar title, subtitle and presence views untouched.
     */
    public static final String PAGING_ENABLED = "pagingEnabled";

    /**
     * Window id of the opening message. It is the key the loader queries by, and sendMessage
     * stamps it on every outgoing message.
     */
    private String conversationId;
    /**
     * Conversation type, always compared case-insensitively against "chat", "groupchat",
     * "groupchatad", "groupalias", "groupbroadcast" and "groupalert". When it is empty, the mode,
     * title, participant and menu setup are all skipped.
     */
    private String type;
    private ChatWindowAdapter chatWindowAdapter;
    private ListView chatListView;
    private View readOnlyView;
    private View composeView;
    private EditText composeMsgTV;
    private TextView sendMsgBtn;
    private TextView lastSeenTime;
    private TextView replyTo;
    /**
     * The message the screen was opened with. It is replaced by the stored copy when one exists,
     * otherwise by a new MessageBean built from the argument.
     */
    private MessageBean detail;
    private String domain;
    /**
     * The other party of the conversation: the recipient when the opening message was outbound,
     * otherwise its sender. Sending, the presence lookup and the contact id of sent messages all
     * use it.
     */
    private String messageTo;
    private MessageHistoryManager mhs;
    /**
     * Filled only for groupalias, groupalert and groupbroadcast. When it is non-null, sendMessage
     * attaches every member as a JID recipient.
     */
    private List<GroupMsgMember> memberList;
    private View grpNameListViewId;
    private TextView groupMemberListNames;
    private View groupDivider;
    private Toolbar toolbar;
    private ImageView broadcast;
    /**
     * Computed once per view creation. It decides both the read-only banner text and what tapping
     * the banner does.
     */
    private boolean isMeetAppInstalled;
    private TextView readOnlyMessage;
    private ImageView readOnly;
    /**
     * First user of the latest presence response, or null when the response listed no users.
     */
    private PresenceBean userPresence;
    /**
     * Created on the first handleToolBar call and reused afterwards, so repeated calls do not
     * build new listeners.
     */
    private View.OnClickListener mToolbarListener;
    private ActionBar actionBar;
    private TextView mTitle;
    private TextView mSubTitle;
    private View mPresenceView;
    private View root;
    /**
     * Number of the contact matched in setTitle. The call menu item dials it, or shows a toast
     * when it is empty.
     */
    private String primaryNumber;
    /**
     * Contact display name, falling back to the opening message's contact id. The reply-to label
     * also uses it, which is why setTitle runs before the mode setup.
     */
    private String displayName;
    private String contactTitle;
    /**
     * Rebuilt on each setParticipantsTitle call, excluding the logged-in user. It is what the
     * group member screen receives.
     */
    private ArrayList<Contact> participantList;

    /**
     * Created in onCreateView, registered in onStart and unregistered in onStop, so reloads caused
     * by store changes only happen while the fragment is started.
     */
    private ContentObserver mObserver = null;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs the fragment.
     * The delayed view binding and the observer's callbacks and reloads run on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Backing list for the adapter. A new empty list is created each time getUiControls runs.
     */
    private ArrayList<MessageBean> mMessageBeanList;
    private String searchQuery;
    /**
     * Set only when a search query arrives. showSearchedItem consumes it once and then clears it,
     * so later reloads scroll to the newest message.
     */
    private String highlightMsgId;
    private boolean isPagingEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout parameters declared on the root element of the
        // layout are not applied here.
        root = inflater.inflate(R.layout.chat_layout, null, false);
        mObserver = new ChatListContentObserver(mHandler);
        isMeetAppInstalled = Utils.isPackageInstalled(getActivity(), getString(R.string.meet_app));
        // onStart and onViewCreated rely on this instance; onViewCreated calls getMessageFromDB on
        // it without a null check.
        mhs = MessageHistoryManager.getInstance();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mhs is assigned in onCreateView; if it is still null, registration is skipped rather
        // than failing.
        if (mhs != null) {
            mhs.registerObserver(mObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mhs != null) {
            mhs.unregisterObserver(mObserver);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Analytics.getInstance().logScreenName("Conversation Details");
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Defaults to false, so screens that do not pass the flag get the full toolbar
            // handling.
            isPagingEnabled = bundle.getBoolean(PAGING_ENABLED, false);
            detail = (MessageBean) bundle.getSerializable(MESSAGE_BEAN);
            // Prefers the stored copy of the message, which the store may have updated since the
            // argument was created.
            MessageBean bean = mhs.getMessageFromDB(detail.getMsgId());
            if (bean != null) {
                detail = bean;
            } else {
                detail = new MessageBean(detail);
            }

            conversationId = detail.getWindowId();
            domain = detail.getDomain();
            type = detail.getType();

            // Example: for an outbound message from the user to a contact, messageTo is that
            // contact. For an inbound one, it is the sender.
            if (Utils.isOutboundMessage(detail)) {
                messageTo = detail.getTo();
            } else {
                messageTo = detail.getFrom();
            }

            searchQuery = bundle.getString(QUERY_STRING);

            // With a search query present, the opening message becomes the one to scroll to once
            // the first load finishes.
            if (!TextUtils.isEmpty(searchQuery)) {
                highlightMsgId = detail.getMsgId();
            }

            // Only these three group types carry a member list. For chat and the group chat types
            // memberList stays null, so sent messages have no members attached.
            if (!TextUtils.isEmpty(type) && ("groupalias".equalsIgnoreCase(type) || "groupalert".equalsIgnoreCase(type) || "groupbroadcast".equalsIgnoreCase(type))) {
                memberList = detail.getMemberList();
            }
        }
        // View binding and the first load are postponed by 210 ms on mHandler. Until then
        // chatWindowAdapter and the control fields are null; onLoadFinished and onLoaderReset
        // check the adapter for that reason.
        mHandler.postDelayed(new Runnable(){
            public void run(){
                Bundle bundle = getArguments();
                // A screen left within the delay is no longer attached to the activity.
                if (bundle != null && isAdded()) {
                    getUiControls(view);
                    initializeLoader();
                }
            }
        }, 210);

        // Runs right away so the up navigation is in place before the delayed binding.
        // getUiControls calls it again, which is harmless because the listener is created only
        // once.
        handleToolBar();
    }

    @Override
    public void initialize() {
    }

    @Override
    public void getUiControls(View view) {
        // The toolbar belongs to the host activity, not to this layout. The cast below requires
        // the host to be a HomeScreenActivity.
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        mPresenceView = toolbar.findViewById(R.id.toolbar_presence);

        grpNameListViewId = view.findViewById(R.id.grpNameListId);
        groupMemberListNames = (TextView) view.findViewById(R.id.groupMemberListNames);
        groupDivider = view.findViewById(R.id.groupDivider);
        sendMsgBtn = (TextView) view.findViewById(R.id.sendMessage);
        sendMsgBtn.setOnClickListener(this);
        // Starts disabled; the text watcher below turns it on once the compose box holds any text.
        sendMsgBtn.setEnabled(false);
        composeView = view.findViewById(R.id.composeView);
        readOnlyView = view.findViewById(R.id.readOnlyView);
        readOnlyView.setOnClickListener(this);
        readOnly = (ImageView) view.findViewById(R.id.help);
        Utils.tintColor(readOnly, R.color.PrimaryBackground);
        readOnlyMessage = (TextView) view.findViewById(R.id.readOnlyMessage);
        composeMsgTV = (EditText) view.findViewById(R.id.messageComposeEdtText);
        composeMsgTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (!TextUtils.isEmpty(text)) {
                    sendMsgBtn.setEnabled(true);
                } else {
                    sendMsgBtn.setEnabled(false);
                }
            }
        });
        chatListView = (ListView) view.findViewById(R.id.chat_listView);
        broadcast = (ImageView) root.findViewById(R.id.broadcast);

        mMessageBeanList = new ArrayList<>();
        // The fragment is given to the adapter as a click listener. The chatProfile and
        // msgSendErrorImg cases in onClick read a tag from the clicked view.
        chatWindowAdapter = new ChatWindowAdapter(getActivity(), 0, mMessageBeanList, searchQuery, this);
        chatListView.setAdapter(chatWindowAdapter);

        lastSeenTime = (TextView) view.findViewById(R.id.lastSeenTime);
        // The last-seen label shows the time at which the views were bound.
        lastSeenTime.setText(DateTimeFormatter.getFormattedTimeStamp(getActivity(), System.currentTimeMillis()));

        replyTo = (TextView) view.findViewById(R.id.replyTo);

        handleToolBar();
        // setTitle must come before the mode setup below, because the reply-to label for inbound
        // broadcasts uses the displayName it fills.
        setTitle(detail);
        // Shows or hides the member-name strip; it depends on type and direction, not only on the
        // member list.
        setParticipantsTitle(detail);

        Utils.tintColor(broadcast, R.color.DimmedText);

        // Example: an inbound groupbroadcast gets a one-way banner plus a reply-to link, while an
        // outbound one gets the compose box with the broadcast hint. chat and groupalias always
        // get the compose box.
        if (!TextUtils.isEmpty(type)) {
            Log.v(TAG, "Chat Type " + type);
            if (!(type.equalsIgnoreCase("chat") || type.equalsIgnoreCase("groupalias"))) {
                if (type.equalsIgnoreCase("groupbroadcast")) {
                    if (Utils.isOutboundMessage(detail)) {
                        readOnlyView.setVisibility(View.GONE);
                        composeView.setVisibility(View.VISIBLE);
                        composeMsgTV.setHint(getString(R.string.broadcast_hint));

                        broadcast.setVisibility(View.VISIBLE);
                    } else {
                        composeView.setVisibility(View.GONE);
                        readOnlyView.setVisibility(View.VISIBLE);
                        // Clears the banner's click handler so tapping a one-way notice neither
                        // launches the meet app nor shows the read-only dialog.
                        readOnlyView.setOnClickListener(null);
                        readOnlyMessage.setText(getString(R.string.one_way));
                        readOnlyMessage.setTextColor(ContextCompat.getColor(readOnlyMessage.getContext(), R.color.DimmedText));
                        readOnly.setVisibility(View.GONE);

                        if (detail != null && !TextUtils.isEmpty(detail.getFrom())) {
                            // Names the sender by displayName when setTitle found one, otherwise
                            // by the raw sender id.
                            replyTo.setText(String.format(getString(R.string.reply_to), !TextUtils.isEmpty(displayName) ? displayName : detail.getFrom()));
                            replyTo.setVisibility(View.VISIBLE);
                            // Routes the tap to onClick, which opens a one-to-one chat with the
                            // broadcast sender.
                            replyTo.setOnClickListener(this);
                        }
                    }
                } else if (type.equalsIgnoreCase("groupalert")) {
                    if (Utils.isOutboundMessage(detail)) {
                        readOnlyView.setVisibility(View.GONE);
                        composeView.setVisibility(View.VISIBLE);
                        composeMsgTV.setHint(getString(R.string.broadcast_hint));

                        broadcast.setVisibility(View.VISIBLE);
                    } else {
                        composeView.setVisibility(View.GONE);
                        readOnlyView.setVisibility(View.VISIBLE);
                        readOnlyMessage.setText(R.string.one_way);
                        readOnlyView.setOnClickListener(null);
                        readOnlyMessage.setTextColor(ContextCompat.getColor(readOnlyMessage.getContext(), R.color.DimmedText));
                        readOnly.setVisibility(View.GONE);
                    }
                } else {
                    // Any other type, such as groupchat or groupchatad, is read-only here. The
                    // banner either offers the meet app or shows the help icon with the read-only
                    // text.
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    if (isMeetAppInstalled) {
                        String launchMeet = getResources().getString(R.string.launch_meet);
                        String meetApp = getResources().getString(R.string.meet_app);
                        readOnlyMessage.setText(launchMeet + meetApp);
                        readOnlyMessage.setTextColor(ContextCompat.getColor(readOnlyMessage.getContext(), R.color.ChatPrimaryText));
                        readOnly.setVisibility(View.GONE);
                    } else {
                        readOnlyMessage.setText(R.string.read_only);
                        readOnlyMessage.setTextColor(ContextCompat.getColor(readOnlyMessage.getContext(), R.color.DimmedText));
                        readOnly.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // chat and groupalias conversations can always be replied to, so the broadcast
                // marker is hidden.
                readOnlyView.setVisibility(View.GONE);
                composeView.setVisibility(View.VISIBLE);
                composeMsgTV.setHint(getString(R.string.chat_hint));
                broadcast.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bindCallbacks() {

    }

    @Override
    public void requestData() {

    }

    private void initializeLoader() {
        // The conversation id travels in the bundle because onCreateLoader only receives the id
        // and these arguments.
        Bundle b = new Bundle();
        b.putString("conversationId",conversationId);
        // initLoader reuses an existing loader with this id and ignores the bundle in that case;
        // it creates a new one only when none exists.
        getLoaderManager().initLoader(MessageThreadLoader.MESSAGE_THREAD_LOADER_ID, b, this);
    }

    private void handleToolBar() {
        // When paging is enabled, the toolbar is left entirely to the enclosing screen.
        if (!isPagingEnabled) {
            if (actionBar == null) {
                actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();
            }
            if (mToolbarListener == null) {
                // Up navigation pops the back stack of the host activity. The activity check
                // guards against a tap arriving after detachment.
                mToolbarListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                            ((HomeScreenActivity)getActivity()).popBackStack();
                        }
                    }
                };
            }
            Activity activity = getActivity();
            if (activity != null) {
                ((HomeScreenActivity) activity).fragmentHandlingMenus(true, mToolbarListener);
            }
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The up arrow drawable is tinted before it is set as the indicator.
                actionBar.setHomeAsUpIndicator(Utils.tintColor(R.drawable.action_top_nav_arrow, R.color.ContentBackground));
                actionBar.setHomeActionContentDescription(R.string.ctd_back);
            }
        }
    }

    /**
     * Resolves the contact behind the conversation and fills primaryNumber, displayName and
     * contactTitle. For groupchat the contact is the sender, the owner of the room; for other
     * types it is the message's contact id. These fields are only overwritten when a contact is
     * found.
     */
    private void setTitle(MessageBean detail) {
        Activity activity = getActivity();
        // Skipped once the fragment is detached or being removed, since the toolbar views belong
        // to the activity.
        if (activity != null && !isRemoving() && !TextUtils.isEmpty(type)) {
            String contactId;
            if ("groupchat".equalsIgnoreCase(type)) {
                contactId = detail.getFrom();
            } else {
                contactId = detail.getContactId();
            }

            Contact contact = null;
            if (!TextUtils.isEmpty(contactId)) {
                ContactsManager mContactManager = ContactsManager.getInstance();
                contact = mContactManager.getContactById(contactId);
            }

            if (contact != null) {
                primaryNumber = Utils.getNumber(contact);
                displayName = Utils.getDisplayName(contact);
                contactTitle = contact.getContactDetail() != null ? contact.getContactDetail().getTitle() : null;
            }

            // Falls back to the raw contact id, so the title is not left blank for unknown
            // contacts.
            if (TextUtils.isEmpty(displayName)) {
                displayName = detail.getContactId();
            }

            // Example: an outbound groupalert to everyone is titled company_broadcast with the
            // one-way subtitle. An inbound one shows the sender's name with their job title, if
            // any.
            if (!isPagingEnabled) {
                mSubTitle.setVisibility(View.GONE);
                mPresenceView.setVisibility(View.GONE);
                if (type.equalsIgnoreCase("groupalias")) {
                    mTitle.setText(getString(R.string.group_messaging));
                    mSubTitle.setVisibility(View.GONE);
                } else if (type.equalsIgnoreCase("groupbroadcast") || type.equalsIgnoreCase("groupalert")) {
                    if (Utils.isOutboundMessage(detail)) {
                        if (Utils.isBroadcastAll(detail.getTo())) {
                            mTitle.setText(getString(R.string.company_broadcast));
                        } else {
                            mTitle.setText(getString(R.string.broadcast));
                        }
                        mSubTitle.setVisibility(View.VISIBLE);
                        if (detail != null && detail.getType().equalsIgnoreCase("groupbroadcast")) {
                            mSubTitle.setText(R.string.broadcast_with_reply);
                        } else {
                            mSubTitle.setText(R.string.broadcast_one_way_message);
                        }
                    } else {
                        mTitle.setText(displayName);
                        if (!TextUtils.isEmpty(contactTitle)) {
                            mSubTitle.setText(contactTitle);
                            mSubTitle.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (detail.getType().equalsIgnoreCase("groupchatad")) {
                    mTitle.setText(getString(R.string.group_chat));
                    mSubTitle.setVisibility(View.GONE);
                } else if ("groupchat".equalsIgnoreCase(type)) {
                    // Compares the room owner with the logged-in user to pick between "my room"
                    // and the owner's room title.
                    if (contactId.equalsIgnoreCase(HttpManager.getInstance().getLoggedInUser())) {
                        mTitle.setText(getString(R.string.my_room));
                    } else {
                        mTitle.setText(String.format(getString(R.string.others_room), displayName));
                    }
                    // Shows the unavailable state first; the asynchronous presence reply then
                    // replaces it through setPresence.
                    setDefaultPresence();
                    sendPresenceRequest();
                } else {
                    mTitle.setText(displayName);
                    setDefaultPresence();
                    sendPresenceRequest();
                }
            }
        }
    }

    private void sendPresenceRequest() {
        List<String> jids = new ArrayList<String>();
        jids.add(messageTo);

        // This fragment is passed as the Retrofit callback, so the result arrives in onResponse or
        // onFailure.
        PresenceManager.getInstance().getPresence(jids, this);
    }

    /**
     * Decides whether to show the member-name strip. groupalias always shows it. groupbroadcast
     * and groupalert show it only when outbound and not addressed to everyone. Every other type
     * hides it.
     */
    private void setParticipantsTitle(MessageBean detail) {
        if (!TextUtils.isEmpty(type)) {
            boolean result = type.equalsIgnoreCase("groupalias");
            if (!result) {
                if (type.equalsIgnoreCase("groupbroadcast") || type.equalsIgnoreCase("groupalert")) {
                    if (Utils.isBroadcastAll(detail.getTo())) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
                // Applies to broadcast types only: messages received by the user never list the
                // other recipients.
                if (result && !Utils.isOutboundMessage(detail)) {
                    result = false;
                }
            }
            if (result) {
                String groupDisplayName = new String();
                List<GroupMsgMember> memberList = detail.getMemberList();
                // The list object is reused and cleared, so earlier holders of the reference see
                // the new contents.
                if (participantList == null) {
                    participantList = new ArrayList<Contact>();
                } else {
                    participantList.clear();
                }
                if (memberList != null) {
                    // Only the first two members, other than the user, are named in the label;
                    // every member is still added to participantList.
                    int addedCount = 0;

                    for (int i = 0; i < memberList.size(); i++) {
                        GroupMsgMember memberItem = memberList.get(i);
                        String name = memberItem.getMemberId();

                        // The logged-in user appears in neither the label nor the participant
                        // list.
                        if (name.equalsIgnoreCase(HttpManager.getInstance().getLoggedInUser())) {
                            continue;
                        }

                        Contact tempContact = ContactsManager.getInstance().getContactById(name);
                        if (addedCount < 2) {
                            if (addedCount > 0) {
                                groupDisplayName = groupDisplayName + ", ";
                            }
                            if (tempContact != null) {
                                groupDisplayName = groupDisplayName + Utils.getDisplayName(tempContact, true);
                            } else {
                                groupDisplayName = groupDisplayName + name;
                            }
                            ++addedCount;
                        }

                        // A second lookup, used for members the id lookup did not match. It only
                        // affects the list entry, not the label.
                        if (tempContact == null) {
                            tempContact = ContactsManager.getInstance().findContactForNoJID(name);
                        }

                        // Unknown members still get an entry, with both the contact id and the
                        // impId set to the member id.
                        if (tempContact == null) {
                            tempContact = new Contact();
                            tempContact.setContactId(name);
                            tempContact.setImpId(name);
                        }

                        participantList.add(tempContact);

                        grpNameListViewId.setVisibility(View.VISIBLE);
                        groupMemberListNames.setText(groupDisplayName);

                    }
                    // Example: members other than the user are A, B, C and D. Then size minus 2 is
                    // 2, and the label becomes the formatted "A, B" plus a count of 2.
                    if ((participantList.size() - 2) > 0) {
                        groupDisplayName = String.format(getString(R.string.group_name_more_user), groupDisplayName, String.valueOf(participantList.size() - 2));
                    }
                    grpNameListViewId.setVisibility(View.VISIBLE);
                    groupMemberListNames.setText(groupDisplayName);
                } else {
                    // Only the names and divider are hidden here; grpNameListViewId keeps its
                    // layout visibility.
                    groupMemberListNames.setVisibility(View.GONE);
                    groupDivider.setVisibility(View.GONE);
                }
            } else {
                groupMemberListNames.setVisibility(View.GONE);
                groupDivider.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Loader<List<MessageBean>> onCreateLoader(int id, Bundle args) {
        MessageThreadLoader loader = new MessageThreadLoader(getActivity());
        // Reads the id put into the bundle by initializeLoader.
        String conversationId = args.getString("conversationId");
        loader.setConversationId(conversationId);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<MessageBean>> loader, final List<MessageBean> data) {
        if (chatWindowAdapter != null) {
            // The adapter is cleared before adding, so each load replaces the whole thread instead
            // of appending to it.
            chatWindowAdapter.clear();
            if (data != null && data.size() > 0) {
                initialize();
                chatWindowAdapter.addAll(data);
                chatWindowAdapter.notifyDataSetChanged();
                // Posting defers the selection until the list has handled the new data, so
                // setSelection targets rows that exist.
                chatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        showSearchedItem(data);
                    }
                });


                // Every message in the conversation is marked read once a load shows it, but only
                // when something is still unread.
                int unreadCount = MessageHistoryManager.getInstance().getUnreadCount(detail.getWindowId());
                if (detail != null && unreadCount > 0) {
                    mhs.updateMsgStatus(detail.getWindowId(), Message.STATE_READ);
                }
            }
        }
    }

    /**
     * Example: with 30 messages and no search, row 29 is selected. With a search, the row whose id
     * matches highlightMsgId is selected.
     */
    private void showSearchedItem(List<MessageBean> chatItems) {
        if (chatItems.size() > 0) {

            /**
             * Search :search message implementation.
             */
            if (highlightMsgId != null) {
                for (int i = 0; i < chatItems.size(); i++) {
                    if (chatItems.get(i).getMsgId().equals(highlightMsgId)) {
                        chatListView.setSelection(i);
                        break;
                    }
                }
                // after selected item do not further process
                highlightMsgId = null;
                return;
            }
            chatListView.setSelection(chatItems.size() - 1);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MessageBean>> loader) {
        // The adapter is null after onDestroy, and before the delayed binding has run.
        if (chatWindowAdapter != null) {
            chatWindowAdapter.clear();
            chatWindowAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.chatProfile:
                // The profile view carries the contact's JID string as its tag.
                String jid = (String) v.getTag();
                launchProfile(jid);
                break;

            case R.id.sendMessage:
                String composedText = composeMsgTV.getText().toString();

                // The trim stops messages made only of spaces, which the text watcher does not
                // catch.
                if ((composedText != null) && (composedText.trim().length() > 0)) {
                    sendMessage(composedText, null);
                } else {
                    Log.d(TAG, "Empty chat messages are ignored.");
                }

                break;
            case R.id.readOnlyView:
                // Tapping the banner launches the meet app when it is installed; otherwise it
                // explains why the chat is read-only.
                if (isMeetAppInstalled) {
                    Utils.launchApp(getActivity(), getString(R.string.meet_app));
                } else {
                    ((FragmentBaseActivity) getActivity()).showErrorDialog(getString(R.string.read_only_chat), getString(R.string.read_only_message));
                }
                break;
            case R.id.replyTo:
                replyTo();
                break;
            case R.id.msgSendErrorImg:
                // The error icon's tag holds the failed MessageBean, which the dialog offers to
                // resend.
                handleSlidingMenu(v);
                break;

        }
    }

    @Override
    public int[] getOptionMenuList() {
        return new int[]{R.id.action_call};
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem call = menu.findItem(R.id.action_call);
        final MenuItem group = menu.findItem(R.id.action_user);
        final MenuItem profile = menu.findItem(R.id.action_profile);
        // The profile item starts hidden; only inbound broadcasts turn it back on below.
        profile.setVisible(false);

        String loggedInUser = HttpManager.getInstance().getLoggedInUser();

        if (!TextUtils.isEmpty(type)) {
            /**
             * If message type is group chat ad only sender of the message will have ability to start the call
             */
            if (type.equalsIgnoreCase("groupchatad") && (detail.getFrom() == null || detail.getFrom() != null
                    && !detail.getFrom().equalsIgnoreCase(loggedInUser))) {
                call.setVisible(false);
            } else if (type.equalsIgnoreCase("chat")) {
                /**
                 * Manage Menu options for conversation screen whose type is an instant chat.
                 */
                MenuItem item = menu.findItem(R.id.action_mark);
                // For instant chats, the mark item is repurposed as "call room" and handled by the
                // action_mark case in onOptionsItemSelected.
                item.setTitle(getString(R.string.call_room));
                item.setVisible(true);
                menu.findItem(R.id.view_profile).setVisible(true);
                menu.findItem(R.id.get_new_msg).setVisible(false);
                menu.findItem(R.id.cancel).setVisible(false);
                call.setVisible(true);
            } else if (type.equalsIgnoreCase("groupbroadcast") || type.equalsIgnoreCase("groupalert")) {
                // The member list item is offered only for outbound broadcasts to specific people;
                // a broadcast to everyone has no list to show.
                if (!Utils.isBroadcastAll(messageTo) && Utils.isOutboundMessage(detail)) {
                    group.setVisible(true);
                }

                if (!Utils.isOutboundMessage(detail)) {
                    profile.setVisible(true);
                }

                call.setVisible(false);
            } else {
                call.setVisible(true);
            }

            // Checked after the chain above, so for groupalias this overrides the call visibility
            // set in its else branch.
            if (type.equalsIgnoreCase("groupalias")) {
                group.setVisible(true);
                call.setVisible(false);
            } else if (type.equalsIgnoreCase("groupchat")) {
                MenuItem item = menu.findItem(R.id.get_new_msg);
                item.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_mark:
                // The contact info lookup runs on a new thread. The dialer is launched on the UI
                // thread, and only when the contact has a bridge id; otherwise the tap does
                // nothing.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ContactInfo info = ContactsManager.getInstance().getContactInfoById(detail.getContactId());
                        if (info != null && !TextUtils.isEmpty(info.getBridgeId())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Analytics.getInstance().callContactNumber(null);
                                    DialManager.getInstance().launchDialer(getActivity(), XSIManager.getBridgeId(info.getBridgeId()), info.getRoomId());
                                }
                            });
                        }
                    }
                }).start();
                result = true;
                break;

            case R.id.view_profile:
            case R.id.action_profile:
                ((HomeScreenActivity) getActivity()).launchContactProfile(detail.getContactId());

                result = true;
                break;

            case R.id.get_new_msg:
                HttpManager.getInstance().getAllMessages();
                result = true;
                break;

            case R.id.action_user:
                ((HomeScreenActivity) getActivity()).launchGroupMember(participantList);
                result = true;
                break;

            case R.id.action_call:
                // Group chats call the room of the sender; every other type dials the contact's
                // primary number.
                if (type.equalsIgnoreCase("groupchat")) {
                    callRoom(detail.getFrom());
                } else {
                    Analytics.getInstance().callContactNumber(null);
                    if (!TextUtils.isEmpty(primaryNumber)) {
                        DialManager.getInstance().launchDialer(getActivity(), primaryNumber);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
                    }
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    private void setPresence(final PresenceBean presenceBean) {
        // Posted to the UI thread and skipped when the fragment is no longer attached to an
        // activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    // A presence with an empty show value is treated the same as a missing one and
                    // falls back to unavailable.
                    if (presenceBean != null && !TextUtils.isEmpty(presenceBean.getShowValue())) {
                        String taskType = getString(R.string.status_dnd);
                        mPresenceView.setVisibility(View.VISIBLE);
                        PresenceManager.getInstance().displayPresenceText(mSubTitle, presenceBean);
                        PresenceManager.getInstance().drawPresenceDrawable(mPresenceView, presenceBean, 3);
                    } else {
                        setDefaultPresence();
                    }
                }
            }
        });
    }

    /**
     * Displays an unavailable presence in the toolbar. It touches views, so its callers, setTitle
     * and setPresence's runnable, run it on the UI thread.
     */
    private void setDefaultPresence() {
        mSubTitle.setVisibility(View.VISIBLE);
        mPresenceView.setVisibility(View.VISIBLE);
        String presenceString = PresenceManager.getInstance().getPresenceString(PresenceBean.PresenceType.PRESENCE_UNAVAILABLE);
        PresenceBean presenceBean = new PresenceBean(presenceString);
        PresenceManager.getInstance().displayPresenceText(mSubTitle, presenceBean);
        PresenceManager.getInstance().drawPresenceDrawable(mPresenceView, presenceBean, 3);
    }


    private void handleSlidingMenu(View view) {
        // The tag is the undelivered MessageBean that the adapter attached to the error icon.
        final MessageBean messageBean = (MessageBean) view.getTag();
        new AlertDialog.Builder(getActivity())
                .setMessage("Unable to deliver message.")
                .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (messageBean != null) {
                            // Reusing the original message id makes this a resend of the same
                            // message rather than a new one.
                            sendMessage(messageBean.getBody(), messageBean.getMsgId());
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();

    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        PresenceInfoResponse presenceInfoResponse = response.body();
        if (presenceInfoResponse != null && presenceInfoResponse.getUsers() != null && presenceInfoResponse.getUsers().size() > 0) {
            // Only the first user is used, because sendPresenceRequest always asks for the single
            // JID in messageTo.
            userPresence = presenceInfoResponse.getUsers().get(0);
            if (userPresence != null) {
                setPresence(userPresence);
            } else {
                setPresence(null);
            }
        } else {
            // A null body or an empty user list is shown as unavailable, the same as a failure.
            setPresence(null);
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        // Network or parse failures also fall back to the unavailable presence.
        setPresence(null);
    }

    /**
     * Builds a message from the composed text and sends it; a non-null msgId resends an existing message.
     *
     * @param composedText
     * @param msgId
     */
    private void sendMessage(final String composedText, String msgId) {
        // A fresh bean is built even for retries; only the id is carried over from the failed
        // message.
        MessageBean messageBean = new MessageBean();

        messageBean.setTo(messageTo);
        messageBean.setType(type);
        messageBean.setLang(Utils.getLocaleLanguage());
        messageBean.setBody(composedText);
        if (msgId != null) {
            messageBean.setMsgId(msgId);
        } else {
            // A new random UUID per send gives each new message a unique id, which the retry path
            // reuses.
            messageBean.setMsgId(UUID.randomUUID().toString());
        }
        messageBean.setWindowId(conversationId);
        // Group messages carry every member as an explicit recipient, in addition to the To
        // address.
        if (memberList != null) {

            ArrayList<JID> jidList = new ArrayList<JID>();
            for (GroupMsgMember msgMember : memberList) {
                JID jid = new JID(msgMember.getMemberId());
                jidList.add(jid);
            }
            messageBean.setMembers(jidList);
        }
        messageBean.setDomain(domain);
        messageBean.setFrom(HttpManager.getInstance().getLoggedInUser());
        // The contact id is the other party, matching how messageTo was chosen in onViewCreated.
        messageBean.setContactId(messageTo);
        messageBean.setCreatedTs(System.currentTimeMillis());
        SendMessageRequest sendMsgReq = new SendMessageRequest();
        sendMsgReq.setMessage(messageBean);
        logSendMessageEvent(messageBean);
        // Sending is handed off to HttpManager; the compose box is cleared right after that call.
        HttpManager.getInstance().sendNewMessage(sendMsgReq);
        composeMsgTV.setText("");
    }

    private void logSendMessageEvent(MessageBean bean) {
        String msgType = bean.getType();
        // Integer.MIN_VALUE is reported as the member count when the message has no member list,
        // e.g. every plain chat message.
        int count = Integer.MIN_VALUE;
        if (bean.getMembers() != null) {
            count = bean.getMembers().size();
        }
        Analytics.getInstance().sendMessage(msgType, count);
    }

    @Override
    public void onDestroyView() {
        // Runs before the view is torn down, while the compose field can still provide a window
        // token.
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        chatWindowAdapter = null;
        super.onDestroy();
        if (!isPagingEnabled) {
        }
    }

    private void hideKeyboard() {

        // Any exception is logged, for instance when composeMsgTV is still null because the
        // delayed binding never ran.
        try {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(composeMsgTV.getApplicationWindowToken(), 0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void launchProfile(String jid) {
        // An empty JID is ignored, so no profile dialog is opened for it.
        if (!TextUtils.isEmpty(jid)) {
            ContactProfileFragment contactProfileFragment = new ContactProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("contactId", jid);
            contactProfileFragment.setArguments(bundle);
            contactProfileFragment.setDismissListener(null);
            // Uses the child fragment manager, so the profile dialog is tied to this fragment.
            contactProfileFragment.show(getChildFragmentManager(), ContactProfileFragment.TAG);
        }
    }

    /**
     * Fetches the room's contact info in the background behind a progress dialog. The dialer is
     * launched only when both a bridge id and a room id are present; otherwise a toast is shown.
     */
    private void callRoom(final String jid) {
        AsyncTask<String, Void, ContactInfo> contactInfoTask = new AsyncTask<String, Void, ContactInfo>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Utils.showProgressDialog(getActivity(), "");
            }

            @Override
            protected void onPostExecute(ContactInfo info) {
                super.onPostExecute(info);
                Utils.dismissProgressDialog();

                Analytics.getInstance().callContactRoom(null);
                // The analytics event is logged before the check, so failed lookups are counted as
                // well.
                if (info == null || TextUtils.isEmpty(info.getBridgeId()) || TextUtils.isEmpty(info.getRoomId())) {
                    Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                } else {
                    DialManager.getInstance().launchDialer(getActivity(), XSIManager.getBridgeId(info.getBridgeId()), info.getRoomId());
                }
            }

            @Override
            protected ContactInfo doInBackground(String... params) {
                return ContactsManager.getInstance().getContactInfoById(params[0]);
            }
        };
        contactInfoTask.execute(jid);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void replyTo() {

        // Builds an empty outbound chat message to the broadcast sender; it only seeds the new
        // conversation and is not sent.
        MessageBean messageBean = new MessageBean();
        messageBean.setBody("");
        messageBean.setFrom(HttpManager.getInstance().getLoggedInUser());
        messageBean.setTo(detail.getFrom());
        messageBean.setType("chat");
        messageBean.setLang(Utils.getLocaleLanguage());
        messageBean.setCreatedTs(System.currentTimeMillis());
        messageBean.setIsSender(true);

        // The manager assigns the conversation id for the new one-to-one chat before that screen
        // opens.
        MessageHistoryManager.getInstance().updateConversationId(messageBean);

        // Popping the back stack detaches this fragment, so the activity is taken before.
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        // After popping, this fragment is gone, and the new chat screen is launched from the saved
        // activity reference.
        activity.popBackStack();

        activity.launchChatMessage(messageBean);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reacts to changes reported by MessageHistoryManager: it plays the receive sound when asked
     * to, then reloads the thread after a delay.
     */
    class ChatListContentObserver extends ContentObserver {
        public ChatListContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            super.onChange(selfChange, uri);

            // The sound plays only when the shared flag is set, the fragment is not hidden, and
            // the URI is the message-update one.
            if (Utils.shouldPlaySound && !isHidden() && uri.toString().equals(getString(R.string.messageupdate))) {
                Utils.playSound(R.raw.receive_sound);
            }
            // reset sound flag to default.
            Utils.shouldPlaySound = false;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoaderManager loaderManager = null;
                    try {
                        // getLoaderManager can throw once the fragment is detached; in that case
                        // the reload is simply skipped.
                        loaderManager = getLoaderManager();
                    } catch (Exception e) {

                    }
                    if (loaderManager != null) {
                        Loader loader = loaderManager.getLoader(MessageThreadLoader.MESSAGE_THREAD_LOADER_ID);
                        if (loader != null) {
                            // forceLoad reruns the loader's query, and the result comes back
                            // through onLoadFinished, which rebuilds the list.
                            loader.forceLoad();
                        }
                    }
                }
            }, 500);

        }
    }


}
