/*
 * Lets the user pick recipients and send a first message as a one-to-one chat, a group chat, a
 * broadcast, or a broadcast to a whole domain. Arguments set the mode and any preset members and
 * shared text before the views are built. The recipient box turns typed text into directory
 * searches and holds the chosen contacts as tokens. Text and token callbacks work together to
 * decide whether Send is enabled. On Send, one message bean is built for the mode and the tokens,
 * logged to analytics, sent over HTTP, and handed to the home activity to open the conversation.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.R;
import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.customviews.ContactsCompletionView;
import org.belrito.iris.customviews.DirectorySearchView;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.TokenCompleteTextView;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.emoji.EmojiHandler;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.DirectorySearchViewListener;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.MessageHistoryManager;
import org.belrito.iris.util.Utils;

/**
 * This fragment is used to handle the new chat/broadcast/broadcast to all
 * users.
 * <p>
 * Here user can select multiple members from the recent contacts ,
 * group/broadcast contacts list and enter some message to send.
 */
public class NewChatFragment extends BaseFragment implements View.OnClickListener, TextWatcher,
        CompoundButton.OnCheckedChangeListener, TokenCompleteTextView.TokenListener, SlidingLayer.OnInteractListener,
        DirectorySearchViewListener {

    /**
     * Log tag; it is also public, so other code can use the simple class name to refer to this
     * fragment.
     */
    public static final String TAG = NewChatFragment.class.getSimpleName();

    ///type of the message chat/ group messaging
    public static final String CHAT_TYPE = "chat_type";

    ///type NEW chat message
    public static final int CHAT = 2;

    ///type NEW Broadcast
    public static final int BROADCAST = 4;

    ///type to identify Broadcast to all
    public static final int BROADCAST_ALL = 8;

    ///type to identify Shared Text
    public static final String SHARED_TYPE = "shared_text";
    /**
     * Created once in handleToolBar and reused on later calls, so the toolbar always gets the same
     * listener object.
     */
    private View.OnClickListener mToolbarListener;

    private SlidingLayer mSlidingLayer;
    private View root;
    private EditText messageComposeEdtText;
    private TextView send;
    private TextView mTitle;
    private CheckBox newChat;
    private CheckBox newBroadcast;
    private CheckBox broadcastAll;
    private TextView mCancel;
    private ImageView back;
    private ImageView broadcast;
    private CompoundButton slideswitch;
    private ImageView gradient;
    private View repliesView;

    /**
     * Members passed in through the arguments; when it is non-empty they become fixed tokens and
     * the recipient box is locked.
     */
    private ArrayList<ContactInfo> selectedList = new ArrayList<ContactInfo>();
    private boolean isFAB;
    /**
     * Holds one of CHAT, BROADCAST or BROADCAST_ALL. It picks the title and hint in getUiControls
     * and the message type in sendMessage.
     */
    private int chatFilterType;
    private ContactsCompletionView searchBox;
    private DirectorySearchView<AutoCompleteTextView> mSearchDirectoryView;
    private ProgressBar spinner;
    private String mSharedText;
    private AllowRepliesListener allowRepliesListener;
    private Toolbar toolbar;
    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_new_chat, null, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments come first and the saved state is only a fallback. A fragment with neither
        // keeps its defaults: the CHAT mode, no shared text and an empty member list.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = savedInstanceState;
        }
        if (bundle != null) {
            isFAB = bundle.getBoolean(getString(R.string.from_fab), false);
            chatFilterType = bundle.getInt(CHAT_TYPE, CHAT);
            mSharedText = bundle.getString(SHARED_TYPE);
            @SuppressWarnings("unchecked")
            List<Serializable> groupMembers = (List<Serializable>) bundle.getSerializable("members");
            if (groupMembers != null && groupMembers.size() > 0) {
                if (groupMembers.get(0) instanceof Contact) {
                    selectedList = ContactsManager.getInstance().transformDBContacts(
                            (List<Contact>) (List<?>) groupMembers);
                } else {
                    selectedList = new ArrayList<ContactInfo>((List<ContactInfo>) (List<?>) groupMembers);
                }
            }
        }
        // Landscape pans the window over the keyboard and portrait resizes it.
        // onConfigurationChanged repeats the same choice when the orientation changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // getUiControls needs isFAB, chatFilterType, mSharedText and selectedList, which is why it
        // runs after the bundle is read.
        getUiControls(view);
        initialize();
        bindCallbacks();
        requestData();
    }

    @Override
    public void getUiControls(View root) {
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        searchBox = (ContactsCompletionView) root.findViewById(R.id.to);
        // The token box is set up with comma tokenizing and select-on-click, and it keeps every
        // token visible because collapsing is turned off.
        searchBox.performBestGuess(false);
        MultiAutoCompleteTextView.CommaTokenizer tokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
        searchBox.setTokenizer(tokenizer);
        searchBox.setTokenListener(this);
        searchBox.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        searchBox.allowCollapse(false);
        // The preset members are added as tokens before the text watcher is attached, so adding
        // them does not start a directory search.
        if (selectedList != null && selectedList.size() > 0) {
            for (ContactInfo info : selectedList) {
                searchBox.addObject(info);
            }
            searchBox.clearFocus();
        }
        searchBox.addTextChangedListener(this);

        // The directory search view wraps the same searchBox, and this fragment receives its
        // results and failures through the listener callbacks.
        mSearchDirectoryView = new DirectorySearchView<>(getApplicationContext(), searchBox, 3);

        mSearchDirectoryView.setSearchListener(this);
        mSearchDirectoryView.setOnClickListener(this);
        mSearchDirectoryView.setOnItemClickListener(null);
        mSearchDirectoryView.onViewCreated(this, root);

        send = (TextView) root.findViewById(R.id.sendMessage);
        send.setOnClickListener(this);
        // Send starts disabled. The message watcher below enables it while the text is non-empty
        // and the only recipient is not the user's own account, and the token callbacks toggle it
        // for a lone self-recipient.
        send.setEnabled(false);

        messageComposeEdtText = (EditText) root.findViewById(R.id.messageComposeEdtText);
        messageComposeEdtText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send stays disabled for an empty message or a lone own-account recipient. A
                // message that is only whitespace still enables it, but sendMessage drops that
                // message later.
                String text = s.toString();
                if (TextUtils.isEmpty(text) || isOnlyOwnRecipient()) {
                    send.setEnabled(false);
                } else {
                    send.setEnabled(true);
                }
            }
        });
        // If members were passed in, the recipients cannot be edited and the cursor starts in the
        // message field.
        if (selectedList != null && selectedList.size() > 0) {
            searchBox.setEnabled(false);
            messageComposeEdtText.requestFocus();
        } else {
            searchBox.setEnabled(true);
        }

        spinner = (ProgressBar) root.findViewById(R.id.spinner);

        mSlidingLayer = (SlidingLayer) root.findViewById(R.id.slidingLayer);
        mSlidingLayer.setStickTo(-4);
        // Only the size of the sliding layer changes: it spans the full parent width and takes its
        // height from a dimension resource.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mSlidingLayer.getLayoutParams();
        rlp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        rlp.height = getResources().getDimensionPixelSize(R.dimen.pick_avatar_layer_height);
        mSlidingLayer.setLayoutParams(rlp);

        newChat = (CheckBox) root.findViewById(R.id.new_message);
        Drawable d = Utils.tintSelector(R.drawable.checkbox_selector, R.color.PrimaryBackground);

        newChat.setButtonDrawable(d);

        newBroadcast = (CheckBox) root.findViewById(R.id.new_broadcast);
        broadcastAll = (CheckBox) root.findViewById(R.id.broadcast_all);

        broadcast = (ImageView) root.findViewById(R.id.broadcast);
        gradient = (ImageView) root.findViewById(R.id.gradient);
        repliesView = (View) root.findViewById(R.id.repliesView);
        slideswitch = (CompoundButton) root.findViewById(R.id.slideswitch);
        slideswitch.setChecked(false);
        allowRepliesListener = new AllowRepliesListener();
        slideswitch.setOnCheckedChangeListener(allowRepliesListener);

        Utils.tintColor(broadcast, R.color.DimmedText);

        // Each mode sets the toolbar title and message hint. The broadcast icon shows only in the
        // two broadcast modes, and the replies row stays hidden in all three.
        switch (chatFilterType) {
            case CHAT:
                mTitle.setText(R.string.new_chat);
                messageComposeEdtText.setHint(getString(R.string.chat_hint));
                broadcast.setVisibility(View.GONE);
                repliesView.setVisibility(View.GONE);
                break;

            case BROADCAST:
                mTitle.setText(R.string.new_broadcast);
                messageComposeEdtText.setHint(getString(R.string.broadcast_hint));
                broadcast.setVisibility(View.VISIBLE);
                repliesView.setVisibility(View.GONE);
                break;

            case BROADCAST_ALL:
                // A broadcast to all has a single recipient: a token whose IM id is the broadcast
                // domain. The box is then locked so the user cannot change it.
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.setImpId(Utils.getDomainToBroadcast());
                searchBox.addObject(contactInfo);

                mTitle.setText(R.string.broadcast_all);
                messageComposeEdtText.setHint(getString(R.string.broadcast_hint));
                broadcast.setVisibility(View.VISIBLE);
                repliesView.setVisibility(View.GONE);
                searchBox.clearFocus();
                searchBox.setEnabled(false);
                messageComposeEdtText.requestFocus();

                break;
        }

        // This runs after the message watcher is attached, so shared text fires the watcher and
        // can turn Send on at once.
        messageComposeEdtText.setText(mSharedText);
        handleToolBar();
    }

    /**
     * Makes the toolbar navigation icon a tinted back arrow. Tapping it pops the home activity's
     * back stack.
     */
    private void handleToolBar() {
        if (mToolbarListener == null) {
            mToolbarListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener can fire after the fragment has left its activity, so it checks
                    // the activity again before casting.
                    if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                        ((HomeScreenActivity) getActivity()).popBackStack();
                    }
                }
            };
        }
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(true, mToolbarListener);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(Utils.tintColor(
                R.drawable.action_top_nav_arrow, R.color.ContentBackground));
        actionBar.setHomeActionContentDescription(R.string.ctd_back);
    }

    @Override
    public void initialize() {

    }

    @Override
    public void bindCallbacks() {

    }

    @Override
    public void requestData() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.title:
                handleSlidingMenu();
                break;

            case R.id.cancel:
                dismiss();
                break;

            case R.id.sendMessage:
                // A broadcast to all asks for confirmation first, with a message that names the
                // domain. Only the positive button sends, and any other button does nothing.
                if (chatFilterType == BROADCAST_ALL) {
                    Utils.showConfirmationDialog(getActivity(),
                            getString(R.string.broadcast_all),
                            String.format(getString(R.string.broadcast_all_body), Utils.getDomainToBroadcast()),
                            getString(R.string.send), getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        sendMessage();
                                    }
                                }
                            });
                } else {
                    sendMessage();
                }
                break;

            case R.id.back:
                dismiss();
                break;

            default:
                break;
        }

    }

    /**
     * Checks the input, then builds a message bean for the current mode and recipient tokens, then
     * sends it and opens the new conversation.
     */
    private void sendMessage() {
        String message = messageComposeEdtText.getText().toString();
        // An empty or whitespace-only message, or no recipient tokens, is logged and dropped with
        // no message shown to the user.
        if (message == null || message.trim().length() <= 0 || searchBox.getObjects() == null
                || searchBox.getObjects().size() <= 0) {
            Log.d(TAG, "Empty chat messages are ignored.");
            return;
        } else if (chatFilterType == CHAT && searchBox.getObjects().size() > getMaxLimitOnMembers()) {
            ((FragmentBaseActivity) getActivity()).showErrorDialog(getString(R.string.max_limit_group_title),
                    String.format(getString(R.string.max_limit_group_body), String.valueOf(getMaxLimitOnMembers())));
            return;
        }

        MessageBean messageBean = new MessageBean();
        messageBean.setBody(messageComposeEdtText.getText().toString());
        messageBean.setFrom(HttpManager.getInstance().getLoggedInUser());

        // A single recipient in CHAT mode becomes a plain chat. The recipient's IM id is the
        // target, and the display name is used when that id is empty.
        if (searchBox.getObjects().size() == 1 && chatFilterType == CHAT) {
            messageBean.setType("chat");
            ContactInfo tempContactInfo = (ContactInfo) searchBox.getObjects().get(0);
            if (TextUtils.isEmpty(tempContactInfo.getImpId())) {
                messageBean.setTo(Utils.getDisplayName(tempContactInfo));
            } else {
                messageBean.setTo(tempContactInfo.getImpId());
            }
        } else {
            // Broadcast modes put the sender's own id first in the members list, followed by each
            // token. For example, two tokens give three members. The replies switch chooses
            // between the two group types.
            if (chatFilterType == BROADCAST || chatFilterType == BROADCAST_ALL) {
                ArrayList<JID> members = new ArrayList<JID>();
                members.add(new JID(HttpManager.getInstance().getLoggedInUser()));
                for (ContactInfo info : searchBox.getObjects()) {
                    if (TextUtils.isEmpty(info.getImpId())) {
                        members.add(new JID(Utils.getDisplayName(info)));
                    } else {
                        members.add(new JID(info.getImpId()));
                    }
                }
                messageBean.setMembers(members);
                if (slideswitch.isChecked()) {
                    messageBean.setType("groupbroadcast");
                } else {
                    messageBean.setType("groupalert");
                }

            } else {
                // CHAT with more than one token becomes a group alias, and its members list is
                // built the same way, with the sender first.
                messageBean.setType("groupalias");
                ArrayList<JID> members = new ArrayList<JID>();
                members.add(new JID(HttpManager.getInstance().getLoggedInUser()));
                for (ContactInfo info : searchBox.getObjects()) {
                    if (TextUtils.isEmpty(info.getImpId())) {
                        members.add(new JID(Utils.getDisplayName(info)));
                    } else {
                        members.add(new JID(info.getImpId()));
                    }
                }
                messageBean.setMembers(members);
            }
        }
        messageBean.setLang(Utils.getLocaleLanguage());
        // The body is converted by the emoji handler only after the type and recipients are set.
        // Each send gets a fresh random UUID as its message id and the current time as its
        // timestamp.
        messageBean.setBody(EmojiHandler.convert(messageBean.getBody()));
        messageBean.setMsgId(UUID.randomUUID().toString());
        messageBean.setCreatedTs(System.currentTimeMillis());
        messageBean.setIsSender(true);

        // For a broadcast to all, the domain is written over the target and also set as the
        // message domain, after the members list has been built.
        if (chatFilterType == BROADCAST_ALL) {
            messageBean.setDomain(Utils.getDomainToBroadcast());
            messageBean.setTo(Utils.getDomainToBroadcast());
        }

        // This runs after the type, target, members and domain are final, so the conversation id
        // is worked out from the finished bean.
        MessageHistoryManager.getInstance().updateConversationId(messageBean);

        messageBean.setContactId(HttpManager.getInstance().getLoggedInUser());
        SendMessageRequest sendMsgReq = new SendMessageRequest();
        sendMsgReq.setMessage(messageBean);
        logSendMessageEvent(messageBean);
        HttpManager.getInstance().sendNewMessage(sendMsgReq);

        ((HomeScreenActivity) getActivity()).launchChatMessageViaNewChat(messageBean, true);
        dismiss();
    }

    private void logSendMessageEvent(MessageBean bean) {
        String msgType = bean.getType();
        // When there are no members, as in a one-to-one chat, Integer.MIN_VALUE is what analytics
        // receives as the count. Otherwise the count includes the sender, so a group alias with
        // three tokens reports 4.
        int count = Integer.MIN_VALUE;
        if (bean.getMembers() != null) {
            count = bean.getMembers().size();
        }

        Analytics.getInstance().sendMessage(msgType, count);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the text after the last comma is searched. For example, "Ann, Bo" searches "Bo".
        // Text that ends in a comma, like "Ann,", does not search, because the last entry there is
        // a finished token.
        if (s != null && !s.toString().trim().endsWith(",")) {
            String searchString = null;
            String[] last = s.toString().trim().split(",");
            Log.d(TAG, "Query String  onTextChanged::" + last[last.length - 1]);
            searchString = last[last.length - 1].trim();
            if (searchString.trim().length() >= 1) {
                // The spinner appears before the search starts. It is hidden again in
                // onSearchSuccess or onSearchFail.
                spinner.setVisibility(View.VISIBLE);
                searchContacts(last[last.length - 1].trim());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // When the recipient box is empty, any open suggestion list is closed.
        if (s != null && s.length() == 0) {
            searchBox.dismissDropDown();
        }
    }

    private void searchContacts(String query) {
        if (!TextUtils.isEmpty(query)) {
            mSearchDirectoryView.search(query, 5);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The three mode checkboxes act as one radio group: checking one unchecks the other two.
        // Unchecking a box changes nothing.
        switch (buttonView.getId()) {

            case R.id.new_message:
                if (isChecked) {
                    // When the box holds only the broadcast domain text, left over from the
                    // broadcast-all choice, it is cleared before switching to the chat or
                    // broadcast mode.
                    if (searchBox.getText().toString().equalsIgnoreCase(Utils.getDomainToBroadcast())) {
                        searchBox.setText("");
                    }
                    newBroadcast.setChecked(false);
                    broadcastAll.setChecked(false);
                    mTitle.setText(R.string.new_chat);
                    messageComposeEdtText.setHint(getString(R.string.chat_hint));
                    broadcast.setVisibility(View.GONE);
                    // Each mode change ends with a click on the title view. That click is routed
                    // through onClick, which handles the title id by toggling the sliding layer.
                    mTitle.performClick();
                }
                break;

            case R.id.new_broadcast:
                if (isChecked) {
                    if (searchBox.getText().toString().equalsIgnoreCase(Utils.getDomainToBroadcast())) {
                        searchBox.setText("");
                    }
                    newChat.setChecked(false);
                    broadcastAll.setChecked(false);
                    mTitle.setText(R.string.new_broadcast);
                    messageComposeEdtText.setHint(getString(R.string.broadcast_hint));
                    broadcast.setVisibility(View.VISIBLE);
                    mTitle.performClick();
                }
                break;

            case R.id.broadcast_all:
                if (isChecked) {
                    searchBox.setText(Utils.getDomainToBroadcast());
                    newChat.setChecked(false);
                    newBroadcast.setChecked(false);
                    mTitle.setText(R.string.broadcast_all);
                    messageComposeEdtText.setHint(getString(R.string.broadcast_hint));
                    broadcast.setVisibility(View.VISIBLE);
                    mTitle.performClick();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Method to hide Keyboard.
     */
    private void hideKeyboard() {
        // The keyboard is hidden using the recipient box's window token, so that view must still
        // be attached when this runs.
        InputMethodManager imm = (InputMethodManager) getApplicationContext()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void dismiss() {
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before super tears down the view, while searchBox still has a
        // window token.
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The gradient is shown and hidden together with the sliding layer, and both move with
     * animation. onOpen and onClose keep the gradient in step when the layer is dragged.
     */
    private void handleSlidingMenu() {

        if (mSlidingLayer.isOpened()) {
            gradient.setVisibility(View.GONE);
            mSlidingLayer.closeLayer(true);
        } else {
            mSlidingLayer.openLayer(true);
            gradient.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when there is exactly one token, it is a ContactInfo, and its IM id equals
     * the user's own IM id, ignoring case. Any null along the way gives false.
     */
    private boolean isOnlyOwnRecipient() {
        if (searchBox == null || searchBox.getObjects() == null || searchBox.getObjects().size() != 1) {
            return false;
        }
        Object token = searchBox.getObjects().get(0);
        Activity activity = getActivity();
        if (!(token instanceof ContactInfo) || !(activity instanceof HomeScreenActivity)) {
            return false;
        }
        ContactInfo own = ((HomeScreenActivity) activity).getOwnContactInfo();
        String impId = ((ContactInfo) token).getImpId();
        return own != null && own.getImpId() != null && impId != null
                && own.getImpId().equalsIgnoreCase(impId);
    }

    @Override
    public void onTokenAdded(Object token) {
        // Adding a token can leave the user's own account as the only recipient, and in that case
        // Send is turned off even if a message has been typed.
        if (isOnlyOwnRecipient() && send != null) {
            send.setEnabled(false);
        }
    }

    @Override
    public void onTokenRemoved(Object token) {
        // Send is turned back on only when the box has just become empty, Send is off, and the
        // token removed was the user's own account.
        if (searchBox.getObjects().size() == 0 && !send.isEnabled()) {
            if (token instanceof ContactInfo) {
                ContactInfo info = (ContactInfo) token;
                Activity activity = getActivity();
                if (activity != null && ((HomeScreenActivity) activity).getOwnContactInfo() != null &&
                        ((HomeScreenActivity) activity).getOwnContactInfo().getImpId() != null
                        && info.getImpId() != null
                        && ((HomeScreenActivity) activity).getOwnContactInfo().getImpId().equalsIgnoreCase(
                                info.getImpId())) {
                    if (send != null) {
                        send.setEnabled(true);
                    }

                }

            }
        }
    }

    @Override
    public void onOpen() {
        gradient.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClose() {
        gradient.setVisibility(View.GONE);
    }

    @Override
    public void onOpened() {
    }

    @Override
    public void onClosed() {
    }

    public class AllowRepliesListener implements CompoundButton.OnCheckedChangeListener {

        public void open(View view) {
        }

        public void close(View view) {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isSelected) {
        }
    }

    private int getMaxLimitOnMembers() {
        // The cap is read from resources on every call, so it needs an attached activity.
        int maxGroupMemberLimit = getActivity().getResources().getInteger(R.integer.max_limit__group_messaging);
        return maxGroupMemberLimit;
    }

    @Override
    public void populateGroupId(ArrayList<ContactInfo> searchResult) {

    }

    @Override
    public void populateGroupId(ContactInfo contactInfo) {

    }

    @Override
    public void onSearchSuccess() {
        // Whether the search succeeds or fails, the spinner shown in onTextChanged is hidden.
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onSearchFail() {
        spinner.setVisibility(View.GONE);
    }
}
