/*
 * Shows the details of one message conversation: a ViewPager of pages plus a title, subtitle and
 * presence indicator drawn into the host activity's shared toolbar. onViewCreated calls
 * getUiControls, which reads the message from the arguments, builds the pager and calls setTitle.
 * For person and room chats, setTitle shows an "unavailable" presence at once and then asks
 * PresenceManager for the real one; the answer comes back to this fragment's Retrofit callbacks,
 * which redraw the subtitle. When the user moves to the second page, it can be loaded with JSON
 * about both chat parties. onStop marks the conversation read, and onDestroy hands toolbar menu
 * handling back to the activity.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.MessageDetailsPagerAdapter;
import org.belrito.iris.customviews.CirclePageIndicator;
import org.belrito.iris.datamodel.HubPostData;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.HubManager;
import org.belrito.iris.manager.MessageHistoryManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the page listener and the Retrofit callback itself, so page changes and presence
 * results both arrive on this instance.
 */
public class MessageDetailsFragment extends BaseFragment implements ViewPager.OnPageChangeListener, Callback<PresenceInfoResponse> {

    public static final String TAG = MessageDetailsFragment.class.getSimpleName();

    private ViewPager viewPager;
    private MessageDetailsPagerAdapter messageDetailsPagerAdapter;
    public static final String POSITION = "position";
    public static final String MESSAGE_BEAN = "message";
    private ActionBar actionBar;
    private View.OnClickListener mToolbarListener;
    /**
     * Message passed in the arguments under MESSAGE_BEAN; setTitle, getHubData and onStop read it,
     * and getType() is called on it without a null check in getUiControls and getHubData.
     */
    private MessageBean mSelectedDetail;
    private View mPresenceView;
    private TextView mTitle;
    private TextView mSubTitle;
    private Toolbar toolbar;
    /**
     * First presence entry from the last presence response, kept after the toolbar is updated.
     */
    private PresenceBean userPresence;
    /**
     * Read from the "queryString" argument and handed to the pager adapter unchanged; it is null
     * when the argument is absent.
     */
    private String queryString;
    private View root;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Kept in a field so the inflated layout is returned to the framework and stays reachable
        // from the fragment.
        root = inflater.inflate(R.layout.fragment_message_details, null, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getUiControls must run first because it sets every view field and the adapter; the three
        // calls after it do nothing in this class.
        getUiControls(view);
        bindCallbacks();
        initialize();
        requestData();
    }

    @Override
    public void getUiControls(View root) {
        // The toolbar belongs to the activity, not to this layout, so the title is cleared here to
        // stop the previous screen's text from showing before setTitle runs.
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        mPresenceView = toolbar.findViewById(R.id.toolbar_presence);
        if (mTitle != null) {
            mTitle.setText("");
            mTitle.setVisibility(View.VISIBLE);
        }
        // The back listener is built once and reused when the view is recreated; it pops the
        // activity's back stack.
        if (mToolbarListener == null) {
            mToolbarListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeScreenActivity) getActivity()).popBackStack();
                }
            };
        }
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(true, mToolbarListener);
        // Pairs with the earlier fragmentHandlingMenus(true, ...) call, which onDestroy undoes
        // with false and null.
        actionBar.setDisplayHomeAsUpEnabled(true);
        /** tinting the top navigation icon **/
        actionBar.setHomeAsUpIndicator(Utils.tintColor(R.drawable.action_top_nav_arrow, R.color.ContentBackground));
        /** Content Description for Top navigation arrow icon*/
        actionBar.setHomeActionContentDescription(R.string.ctd_back);

        viewPager = (ViewPager) root.findViewById(R.id.pager);

        Bundle bundle = getArguments();
        // getArguments() must be non-null here, or this line throws.
        queryString = (String) bundle.get("queryString");

        mSelectedDetail = (MessageBean) bundle.getSerializable(MESSAGE_BEAN);

        //Creating the ViewPagerAdapter instance
        messageDetailsPagerAdapter = new MessageDetailsPagerAdapter(getActivity()
                , getChildFragmentManager(), mSelectedDetail, queryString);

        //Adding adapter to pager
        viewPager.setOffscreenPageLimit(1);
        // With an offscreen limit of 1, the page beside the visible one is kept alive rather than
        // rebuilt on each swipe.
        viewPager.setAdapter(messageDetailsPagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);
        setTitle(mSelectedDetail);

        // The dot indicator is shown only when the hub is enabled in both config and user settings
        // and the message type is "chat"; in every other case it stays as the layout defines it.
        if (HubManager.getInstance().isConfigUCOneHubEnabled() && HubManager.getInstance().isUserUCOneHubEnabled()) {
            if (mSelectedDetail.getType().equalsIgnoreCase("chat")) {
                //pager indicator
                CirclePageIndicator circlePageIndicator = (CirclePageIndicator) root.findViewById(R.id.pager_indicator);
                circlePageIndicator.setVisibility(View.VISIBLE);
                circlePageIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.PrimaryBackground));
                circlePageIndicator.setViewPager(viewPager);
            }
        } else {
            // Logs both flags so it is clear which setting turned the hub off.
            Log.d(TAG, "Disabling hub feature due to config Setting : " + HubManager.getInstance().isConfigUCOneHubEnabled() + " User settings : " + HubManager.getInstance().isUserUCOneHubEnabled());

        }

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
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Only when the window has unread messages is its status updated to STATE_READ, so leaving
        // the screen, even to the background, clears the unread count.
        if (mSelectedDetail != null) {
            int unreadCount = MessageHistoryManager.getInstance().getUnreadCount(mSelectedDetail
                    .getWindowId());


            if (mSelectedDetail != null && unreadCount > 0) {
                MessageHistoryManager.getInstance().updateMsgStatus(mSelectedDetail.getWindowId()
                        , Message.STATE_READ);
            }
        }


    }

    @Override
    public void onPageSelected(int position) {
        // Only the second page needs work: the adapter is asked for the page object at position 1,
        // and only a UCOneHubFragment is loaded, with getHubData() and false.
        if (position == 1) {
            Object item = messageDetailsPagerAdapter.instantiateItem(viewPager, position);
            UCOneHubFragment ucOneHubFragment = null;
            if (item instanceof UCOneHubFragment) {
                ucOneHubFragment = (UCOneHubFragment) item;
                ucOneHubFragment.loadContextualView(getHubData(),false);
            }
            // The keyboard is hidden on the hub page; if no view has focus, getCurrentFocus()
            // returns null and the resulting exception is caught and printed.
            try {
                InputMethodManager input = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(getActivity()
                        .getCurrentFocus().getWindowToken(), 0);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Creates Json object with own user details and buddy user details.
     *
     * @return the Json string for chat messages, otherwise null
     */
    public String getHubData() {
        // Stays null for every type except "chat", so hub pages for other types get null data.
        String stringRepresentation = null;
        if (mSelectedDetail.getType().equalsIgnoreCase("chat")) {
            // One party is the logged-in user and the other is the message's contact id; either
            // one that is not in the contacts store is replaced by createDummyContact for the same
            // id.
            Contact ownContact = ContactsManager.getInstance().getContactById(HttpManager.getInstance().getLoggedInUser());
            Contact buddyContact = ContactsManager.getInstance().getContactById(mSelectedDetail.getContactId());
            if (ownContact == null) {
                ownContact = ContactsManager.getInstance().createDummyContact(HttpManager.getInstance().getLoggedInUser());
            }
            if (buddyContact == null) {
                buddyContact = ContactsManager.getInstance().createDummyContact(mSelectedDetail.getContactId());
            }

            HubPostData hubPostData = HubPostData.createHubData(ownContact, buddyContact);
            Gson gson = new GsonBuilder().create();
            // Gson serialises the HubPostData fields into the returned JSON string.
            stringRepresentation = gson.toJson(hubPostData);

        }

        return stringRepresentation;

    }


    /**
     * Fills the toolbar from the message. With an empty type nothing is set, so the title stays
     * blank as getUiControls left it.
     */
    private void setTitle(MessageBean detail) {
        String type = detail.getType();
        mSelectedDetail = detail;
        String titleText = "";
        String contactId = null;
        String subTitle = null;
        if (!TextUtils.isEmpty(type)) {
            // In a group chat the sender (getFrom) is the contact looked up; every other type uses
            // getContactId.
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
                titleText = Utils.getDisplayName(contact);
                if (contact.getContactDetail() != null) {
                    subTitle = contact.getContactDetail().getTitle();
                } else {
                    subTitle = null;
                }
            }


            // Falls back to the raw contact id when no contact was found or its display name is
            // empty.
            if (TextUtils.isEmpty(titleText)) {
                titleText = detail.getContactId();
            }
            // Subtitle and presence start hidden, and only the branches below that need them show
            // them again.
            mSubTitle.setVisibility(View.GONE);
            mPresenceView.setVisibility(View.GONE);

            // Group alias and group chat ad types get fixed titles with no subtitle and no
            // presence request.
            if (type.equalsIgnoreCase("groupalias")) {
                mTitle.setText(getString(R.string.group_messaging));
            } else if (detail.getType().equalsIgnoreCase("groupchatad")) {
                mTitle.setText(getString(R.string.group_chat));

            } else if (detail.getType().equalsIgnoreCase("groupbroadcast")
                    || detail.getType().equalsIgnoreCase("groupalert")) {
                // An outbound broadcast or alert shows a broadcast title, the company variant when
                // isBroadcastAll(to) holds; an inbound one shows the sender's name and job title.
                if (Utils.isOutboundMessage(detail)) {
                    if (Utils.isBroadcastAll(detail.getTo())) {
                        mTitle.setText(getString(R.string.company_broadcast));
                    } else {
                        mTitle.setText(getString(R.string.broadcast));
                    }
                    mSubTitle.setVisibility(View.VISIBLE);
                    // groupbroadcast is labelled as allowing replies, and groupalert as a one-way
                    // message.
                    if (detail != null && detail.getType().equalsIgnoreCase("groupbroadcast")) {
                        mSubTitle.setText(R.string.broadcast_with_reply);
                    } else {
                        mSubTitle.setText(R.string.broadcast_one_way_message);
                    }

                } else {
                    mTitle.setText(titleText);
                    if (!TextUtils.isEmpty(subTitle)) {
                        mSubTitle.setText(subTitle);
                        mSubTitle.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("groupchat".equalsIgnoreCase(type)) {
                // contactId here is the sender, so the room is "my room" when the sender matches
                // the logged-in user, compared without case.
                if (contactId.equalsIgnoreCase(HttpManager.getInstance().getLoggedInUser())) {
                    mTitle.setText(getString(R.string.my_room));
                } else {

                    // Other people's rooms put the sender's display name, or its id as fallback,
                    // into the others_room format string.
                    mTitle.setText(String.format(getString(R.string.others_room), titleText));
                }


                // The default presence is drawn before the request, so the subtitle shows
                // "unavailable" until a reply arrives or the request fails.
                setDefaultPresence();
                sendPresenceRequest(detail);


            } else {
                mTitle.setText(titleText);
                setDefaultPresence();
                sendPresenceRequest(detail);
            }
        }
    }

    private void sendPresenceRequest(MessageBean detail) {
        String messageTo;
        // Presence is asked for the other party: the recipient of an outbound message, or the
        // sender of an inbound one, as a one-element list.
        if (Utils.isOutboundMessage(detail)) {
            messageTo = detail.getTo();
        } else {
            messageTo = detail.getFrom();
        }

        List<String> jids = new ArrayList<>();
        jids.add(messageTo);
        PresenceManager.getInstance().getPresence(jids, this);


    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse>
            response) {
        // Retrofit gives a null body for unsuccessful responses, which falls to the default
        // presence like an empty user list; only the first user entry is used.
        PresenceInfoResponse presenceInfoResponse = response.body();
        if (presenceInfoResponse != null && presenceInfoResponse.getUsers() != null &&
                presenceInfoResponse.getUsers().size() > 0) {
            userPresence = (PresenceBean) ((ArrayList) presenceInfoResponse.getUsers()).get(0);
            if (userPresence != null) {
                setPresence(userPresence);
            } else {
                setPresence(null);
            }

        } else {
            setPresence(null);
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable error) {
        // A failed request leaves the default "unavailable" presence in place.
        setPresence(null);
    }

    private void setPresence(final PresenceBean presenceBean) {
        // The reply can arrive after the fragment is detached, so views are touched only while it
        // is added, and the update is wrapped in runOnUiThread.
        if (isAdded()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A presence with an empty show value counts as none; any exception while
                        // drawing is logged instead of reaching the caller.
                        if (presenceBean != null && (!TextUtils.isEmpty(presenceBean.getShowValue
                                ()))) {
                            PresenceManager.getInstance().displayPresenceText(mSubTitle,
                                    presenceBean);
                            PresenceManager.getInstance().drawPresenceDrawable(mPresenceView,
                                    presenceBean, 3);
                        } else {
                            setDefaultPresence();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }


            });
        }
    }

    /**
     * Shows the subtitle and indicator with the PRESENCE_UNAVAILABLE presence string, both on
     * first display and whenever no usable presence comes back.
     */
    private void setDefaultPresence() {
        mSubTitle.setVisibility(View.VISIBLE);
        mPresenceView.setVisibility(View.VISIBLE);
        String defaultPresence = PresenceManager.getPresenceString(PresenceBean.PresenceType
                .PRESENCE_UNAVAILABLE);
        PresenceBean presenceBean = new PresenceBean(defaultPresence);
        PresenceManager.getInstance().displayPresenceText(mSubTitle, presenceBean);
        PresenceManager.getInstance().drawPresenceDrawable(mPresenceView, presenceBean, 3);

    }


    @Override
    public void onDestroy() {
        // Gives toolbar menu handling back to the activity, passing null in place of this
        // fragment's back listener.
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(false, null);
    }
}
