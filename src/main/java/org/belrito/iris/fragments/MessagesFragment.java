/*
 * Shows the list of recent conversations, keeps it current, and lets the user act on each one.
 * Rows arrive two ways: requestData reads the recent history on a background thread and installs a
 * fresh adapter, and MessageHistoryLoader delivers lists to onLoadFinished, which refills the
 * adapter, toggles the empty view and sets the toolbar unread badge. A content observer,
 * registered with MessageHistoryManager in onCreate and unregistered in onDestroy, forces the
 * loader to run again on message and status updates. Swipe buttons, the per-row context menu and
 * the options menu route calls, profile views, deletes and mark-read actions through the managers,
 * then reload the list.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.Space;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.MessageHistoryAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.Attributes;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.loader.MessageHistoryLoader;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.DialManager;
import org.belrito.iris.manager.MessageHistoryManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.Utils;

public class MessagesFragment
        extends BaseFragment
        implements PullToRefreshBase.OnRefreshListener, LoaderManager.LoaderCallbacks<List<MessageBean>>, View.OnClickListener,
        MenuItem.OnMenuItemClickListener
{

    /**
     * Static, so it is shared by every instance and survives this fragment being recreated. Only
     * the observer sets it, on a message update, and nothing resets it. onLoadFinished dismisses
     * the progress dialog whether or not it is set.
     */
    private static boolean messageLoaded;
    public static final String TAG = MessagesFragment.class.getSimpleName();
    private View root;
    private PullToRefreshListView msgHistListView;
    private MessageHistoryAdapter msgHistoryAdapter;
    /**
     * Set by onCreateContextMenu from the pressed view's tag and read by onMenuItemClick, so menu
     * actions apply to the conversation whose menu was opened last.
     */
    private MessageBean msgbean;
    /**
     * Stays null until requestData's background read finishes; onStart uses null to decide whether
     * to show the progress dialog.
     */
    private List<MessageBean> messageBeanList;
    private TextView newChat;
    private View nothingView;
    private Toolbar toolbar;
    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mUnreadCount;
    /**
     * Nulled in onDestroy, so later callbacks that check it skip manager work.
     */
    private MessageHistoryManager mhs;
    /**
     * Bound to the looper of the thread that constructs the fragment, so observer callbacks run on
     * that thread.
     */
    private Handler mHandler = new Handler();
    private MessageContentObserver mObserver = null;
    /**
     * Holds the number of conversations with unread messages, from getTotalUnreadThreadCount, not
     * the number of messages.
     */
    private int unreadCount = 0;
    private ImageButton mFabImageButton;

    @Override
    public void onCreate(Bundle bundle)
    {
        // The observer is registered here rather than with the view, so updates keep arriving
        // while the view is destroyed; onChange checks getActivity before touching the UI.
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        mObserver = new MessageContentObserver(mHandler);
        mhs = MessageHistoryManager.getInstance();
        // If the manager is not available, no observer is registered and onStart skips its reload.
        if (mhs != null)
        {
            mhs.registerObserver(mObserver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The themed wrapper applies MessgeSummaryTheme to this layout only. With a null parent,
        // layout params on the layout's root element are not applied.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.MessgeSummaryTheme);
        root = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout
                .fragment_messages, null, false);

        Analytics.getInstance().logScreenName("Conversation Summary");

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: getUiControls finds the list that initialize attaches the adapter to. The
        // loader starts last because initLoader can deliver a cached result at once, and
        // onLoadFinished needs the adapter and nothingView.
        getUiControls(view);
        initialize();
        bindCallbacks();
        requestData();
        initializeLoader();
    }

    /**
     * Initialize the loader of the message history
     */
    private void initializeLoader()
    {
        // initLoader reuses a running loader with this ID, for example when the view is recreated,
        // and passes its last result to onLoadFinished.
        getLoaderManager().initLoader(MessageHistoryLoader.MESSAGE_HISTORY_LOADER_ID, null, this);
    }

    @Override
    public void getUiControls(View root)
    {
        // The toolbar belongs to the activity, so these title changes outlive this fragment's
        // view; onDestroyView hides the unread badge again.
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        mTitle.setText(getString(R.string.messages));
        mTitle.setVisibility(View.VISIBLE);
        mSubTitle.setVisibility(View.GONE);
        mUnreadCount = (TextView) toolbar.findViewById(R.id.unreadcount);
        mhs = MessageHistoryManager.getInstance();
        if (mObserver == null)
        {
            mObserver = new MessageContentObserver(mHandler);
        }
        msgHistListView = (PullToRefreshListView) root.findViewById(R.id.mesgHistoryListView);
        msgHistListView.setOnRefreshListener(this);
        // Adds an 80dp empty footer under the last row. It is added before any adapter is set,
        // which older Android versions require for footers.
        addBlankSpace(msgHistListView.getRefreshableView());
        nothingView = root.findViewById(R.id.nothingView);
        ImageView bigImage = (ImageView) root.findViewById(R.id.chat_big);
        Utils.tintColor(bigImage, R.color.ControlBackground);

        //set drawable tint for the left side of the text
        newChat = (TextView) root.findViewById(R.id.newChat);
        Drawable newChatDrawable = Utils.tintColor(R.drawable.edit_icon, R.color.ControlBackground);
        // tintColor may return null, in which case the drawable from the layout stays.
        if(newChatDrawable != null)
        newChat.setCompoundDrawablesWithIntrinsicBounds(newChatDrawable, null, null, null);

        newChat.setOnClickListener(this);
        mFabImageButton = (ImageButton) root.findViewById(R.id.fab_image_button);
        // set tint color for the floating button
        Utils.tintColor(mFabImageButton.getDrawable(), R.color.ContentBackground);
        mFabImageButton.setOnClickListener(this);
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(false, null);
    }

    /**
     * Initialize the static and the non static fields views and listeners
     */
    @Override
    public void initialize()
    {
        // messageBeanList is normally still null here because requestData runs afterwards;
        // requestData later replaces this adapter.
        msgHistoryAdapter = new MessageHistoryAdapter(getActivity(), 0, messageBeanList, this);
        msgHistoryAdapter.setMode(Attributes.Mode.Single);
        msgHistListView.setAdapter(msgHistoryAdapter);

        msgHistListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                MessageBean detail = (MessageBean) parent.getItemAtPosition(position);
                // the blank footer space has no message behind it
                if (detail == null)
                {
                    return;
                }
                // The thread's total message count is logged with its type before the details
                // screen opens.
                int totalCount = mhs.getTotalMessageCount(detail.getWindowId());
                Analytics.getInstance().getInternalAnalytics().logOnConversationsOpened(detail.getType(), totalCount);
                ((HomeScreenActivity) getActivity()).launchMessageDetailsFragment(detail);
                // Writes and reloads only when the thread has unread messages.
                markMessageThreadAsRead(detail);
            }
        });
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView)
    {
        // Starts a server fetch of all messages. The pull indicator is cleared only by
        // onRefreshComplete in onLoadFinished, so it stays until the loader next delivers.
        HttpManager manager = HttpManager.getInstance();
        manager.getAllMessages();
    }

    @Override
    public void bindCallbacks()
    {

    }

    /**
     * Sync with the database for getting the data and the populate it in the listview
     */
    @Override
    public void requestData()
    {
        // The database read runs off the main thread; the list and adapter are then rebuilt on the
        // UI thread. A new adapter is installed on each call instead of refilling the old one.
        new Thread(() ->
        {
            messageBeanList = mhs.getRecentMessageHistoryList();
            runOnUiThread(() ->
            {
                // Any exception during rebinding, such as one from a detached fragment, is logged
                // and swallowed, leaving the previous adapter in place.
                try
                {
                    msgHistoryAdapter = new MessageHistoryAdapter(getActivity(), 0, messageBeanList, this);
                    msgHistListView.setAdapter(msgHistoryAdapter);
                    msgHistListView.invalidate();
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }
            });
        }).start();
    }

    @Override
    public Loader<List<MessageBean>> onCreateLoader(int i, Bundle args)
    {
        // The ID argument is ignored; this fragment uses a single loader ID.
        MessageHistoryLoader loader = new MessageHistoryLoader(getActivity());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<MessageBean>> loader, List<MessageBean> data)
    {
        Activity activity = getActivity();
        // Deliveries that arrive while the fragment is leaving or the activity is finishing are
        // dropped so no views are touched.
        if (isRemoving() || activity == null || activity.isFinishing())
        {
            return;
        }
        if (msgHistoryAdapter != null)
        {
            // A null or empty list only shows nothingView; the adapter is not changed in that
            // case.
            if (data != null && data.size() > 0)
            {
                nothingView.setVisibility(View.GONE);
                msgHistoryAdapter.clear();
                msgHistoryAdapter.addAll(data);
                msgHistoryAdapter.notifyDataSetChanged();
                if (mhs != null)
                {
                    // Example: three conversations with unread messages give a badge of 3,
                    // whatever the number of unread messages in each.
                    unreadCount = mhs.getTotalUnreadThreadCount();
                    setUnreadCount(unreadCount);
                }
            }
            else
            {
                nothingView.setVisibility(View.VISIBLE);
            }

            // The dialog shown in onStart is closed here once the load has finished.
            Utils.dismissProgressDialog();
        }
        // This runs even without an adapter, so a pull-to-refresh always ends on a delivery that
        // passes the guard above.
        msgHistListView.onRefreshComplete();
    }

    @Override
    public void onLoaderReset(Loader<List<MessageBean>> loader)
    {
        try
        {
            // Clears the rows so the adapter holds no data from the loader that was reset;
            // exceptions from a departed activity are ignored below.
            if (msgHistoryAdapter != null)
            {
                msgHistoryAdapter.clear();
                msgHistoryAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception pe)
        {
            // User left the activity, so ignore the exception
        }
    }

    /**
     * Takes every message without acting on it.
     */
    public boolean handleMessage(Message msg)
    {
        return true;
    }

    @Override
    public void onDestroyView()
    {
        // The badge is in the activity's toolbar, so it is hidden before this view goes away to
        // keep it off other screens.
        mUnreadCount.setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Any progress dialog is closed, then the observer is removed. mhs is set to null so later
        // callbacks that check it skip manager calls.
        Utils.dismissProgressDialog();
        if (mhs != null)
        {
            mhs.unregisterObserver(mObserver);
            mhs = null;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (mhs != null)
        {
            // The progress dialog appears only before requestData's first result. It is closed by
            // onLoadFinished, onStop or onDestroy.
            if (messageBeanList == null)
            {
                Utils.showProgressDialog(getActivity(), "");
            }
            // Forces a fresh load on each start, so returning to the screen shows current data,
            // then asks the server for contact cards.
            reloadMessageHistory();
            HttpManager.getInstance().fetchVCards();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Utils.dismissProgressDialog();
    }

    /**
     * Delegates search filtering of the Message History items to msgHistoryAdapter
     *
     * @param msgId the search query
     */
    public void search(String msgId)
    {
        if (msgHistoryAdapter != null)
        {
            // Filtering goes through the adapter's Filter, which runs asynchronously and publishes
            // its results later.
            msgHistoryAdapter.getFilter().filter(msgId);
        }
    }

    /**
     * Open a context menu with further options for the view
     *
     * @param view
     */
    private void loadSlideView(View view)
    {
        // Registering, opening and unregistering at once means the menu appears only through this
        // click, not by long-pressing the view.
        registerForContextMenu(view);
        getActivity().openContextMenu(view);
        unregisterForContextMenu(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.message_history_menu, menu);
        // The adapter puts the row's MessageBean in each swipe view's tag; it is stored for
        // onMenuItemClick.
        msgbean = (MessageBean) v.getTag();
        String type = (msgbean != null) ? msgbean.getType() : null;
        if (type != null)
        {
            // join_room is removed for every conversation with a type; it stays only when the type
            // is null.
            menu.removeItem(R.id.join_room);

            if (type.equalsIgnoreCase("groupalias"))
            {
                menu.removeItem(R.id.viewProfile);
                menu.removeItem(R.id.call_room);
                menu.removeItem(R.id.join_room);
            }
            else if (type.equalsIgnoreCase("groupchat"))
            {
                String user = HttpManager.getInstance().getLoggedInUser();
                // Profile viewing is hidden when the group chat's sender is the logged-in user.
                if (user.equalsIgnoreCase(msgbean.getFrom()))
                {
                    menu.removeItem(R.id.viewProfile);
                }
                menu.removeItem(R.id.call_room);
            }
            else if (type.equalsIgnoreCase("groupbroadcast") || type.equalsIgnoreCase("groupalert"))
            {
                // The sender of a broadcast or alert gets no mark-read option.
                if (msgbean.isSender())
                {
                    menu.removeItem(R.id.mark_read);
                }
                menu.removeItem(R.id.viewProfile);
                menu.removeItem(R.id.call_room);
            }
        }
        // Whatever the type, mark_read is dropped when the thread has no unread messages.
        int unreadCount = MessageHistoryManager.getInstance().getUnreadCount(msgbean.getWindowId());
        if (unreadCount == 0)
        {
            menu.removeItem(R.id.mark_read);
        }
        int n = menu.size();
        // Each item gets this fragment as its click listener, so selections arrive in
        // onMenuItemClick.
        for (int i = 0; i < n; ++i)
        {
            menu.getItem(i).setOnMenuItemClickListener(this);
        }

    }

    /**
     * Mark the message as read when the use read the contents of the messages
     *
     * @param bean
     */
    private void markMessageThreadAsRead(MessageBean bean)
    {
        if (bean == null)
        {
            return;
        }
        // Example: a thread with 4 unread messages is set to STATE_READ, 4 is logged, and the list
        // reloads; a thread with 0 causes no write.
        int unreadCount = MessageHistoryManager.getInstance().getUnreadCount(bean.getWindowId());
        if (unreadCount > 0)
        {
            mhs.updateMsgStatus(bean.getWindowId(), MessageBean.STATE_READ);
            Analytics.getInstance().getInternalAnalytics().logOnMarkRead("conversation", unreadCount);
            reloadMessageHistory();
        }
    }

    /**
     * reload the message list when the message is sent/ received
     */
    private void reloadMessageHistory()
    {
        // Returns null before initLoader has run, for example if the observer fires before the
        // view exists; the call then does nothing.
        Loader<Object> loader = getLoaderManager().getLoader(MessageHistoryLoader.MESSAGE_HISTORY_LOADER_ID);
        if (loader != null)
        {
            Log.v(TAG, "Force load in reloadMessageHistory()");
            // forceLoad starts a new load even if the loader saw no content change; the result
            // comes back through onLoadFinished.
            loader.forceLoad();
        }
    }

    /**
     * Call the Rooms
     *
     * @param contact
     */
    private void callRoom(Contact contact)
    {
        // The contact is converted to ContactInfo, and its bridge ID is mapped through XSIManager
        // before the room is dialled.
        Analytics.getInstance().callMyRoom(null);
        ContactInfo contactInfo = ContactsManager.getInstance().transformContactToContactInfo(contact);
        DialManager.getInstance().launchDialer(getActivity(), XSIManager.getBridgeId(contactInfo.getBridgeId()), contactInfo.getRoomId());
    }

    @Override
    public void onClick(View view)
    {
        // Each swipe button carries its row's MessageBean in its tag.
        MessageBean msgbean = null;
        switch (view.getId())
        {
            case R.id.swipeMore:
                loadSlideView(view);
                break;
            case R.id.swipeProfile:
                msgbean = (MessageBean) view.getTag();
                ((HomeScreenActivity) getActivity()).launchContactProfile(msgbean.getContactId());
                break;
            case R.id.swipeDelete:
                msgbean = (MessageBean) view.getTag();
                int count = mhs.getTotalMessageCount(msgbean.getWindowId());
                Analytics.getInstance().getInternalAnalytics().logOnConversationsOpened(msgbean.getType(), count);
                boolean bRet = MessageHistoryManager.getInstance().deleteByConversationId(msgbean.getWindowId());
                // The row leaves the adapter and the app-wide unread count is refreshed only when
                // the database delete succeeds.
                if (bRet)
                {
                    msgHistoryAdapter.remove(msgbean);
                    ((IrisApp) getActivity().getApplicationContext()).updateUnreadCount();
                }
                break;
            case R.id.newChat:
            case R.id.fab_image_button:
                ((HomeScreenActivity) getActivity()).launchNewChatWindow(true, null, 2);
                break;
            case R.id.swipeCall:
                msgbean = (MessageBean) view.getTag();
                Contact contact = null;
                // Nothing happens when the conversation has no contact ID.
                String id = msgbean.getContactId();
                if (id != null)
                {
                    Log.v(TAG, "Initiate a call to the contact-" + id);
                    ContactsManager mContactManager = ContactsManager.getInstance();
                    contact = mContactManager.getContactById(id);
                    // One-to-one chats dial the contact's phone; every other type dials the
                    // contact's room.
                    if ("chat".equalsIgnoreCase(msgbean.getType()))
                    {
                        String phone = Utils.getNumber(contact, 2);
                        Analytics.getInstance().callContactNumber(null);
                        // A toast is shown when the contact is not found or has no number.
                        if (contact == null || TextUtils.isEmpty(phone))
                        {
                            Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            DialManager.getInstance().launchDialer(getActivity(), phone);
                        }
                    }
                    else
                    {
                        callRoom(contact);
                    }
                }
                break;
        }

    }

    /**
     * Menu Item of Messages Fragment
     *
     * @return array of the Menu Item
     */
    @Override
    public int[] getOptionMenuList()
    {
        // IDs of the options menu items this screen shows.
        return new int[]{R.id.action_mark,
                R.id.action_new_broadcast,
                R.id.action_search
        };
    }

    /**
     * Handle Menu Item Click
     *
     * @param menuItem
     * @return true only when all messages were marked as read
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Returning false for search and broadcast leaves those items open to other handlers;
        // unknown items go to the base class.
        boolean handled = true;
        switch (menuItem.getItemId())
        {
            case R.id.action_mark:
                Log.v(TAG, "Marking all the messages to read status");
                int totalUnreadCount = mhs.getTotalUnreadCount();
                Analytics.getInstance().getInternalAnalytics().logOnMarkRead("all", totalUnreadCount);
                // Marks every message read, then reloads so rows and badge reflect it.
                mhs.markAllMessagesRead(MessageBean.STATE_READ);
                reloadMessageHistory();
                break;
            case R.id.action_search:
                handled = false;
                break;
            case R.id.action_new_broadcast:
                ((HomeScreenActivity) getActivity()).launchNewChatWindow(false, null, 4);
                handled = false;
                break;
            // Handled here even though getOptionMenuList does not list this item.
            case R.id.action_broadcast_all:
                ((HomeScreenActivity) getActivity()).launchNewChatWindow(false, null, 8);
                handled = false;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    /**
     * Tells IMHeadService to update its unread count, passing the conversation's window ID under
     * "sender"; nothing is sent while detached.
     */
    public void startIMHeadService(MessageBean msgbean)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            Intent intent = new Intent(activity, IMHeadService.class);
            intent.setAction(getString(R.string.imhead_update_unreadcount));
            Bundle b = new Bundle();
            b.putString("sender", msgbean.getWindowId());
            intent.putExtras(b);
            activity.startService(intent);
        }
    }

    /**
     * CallBack for the click on the menu item for the specific conversation
     *
     * @param menuItem
     * @return always true
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // Every branch works on msgbean as saved when the context menu was built.
        Contact contact1;
        switch (menuItem.getItemId())
        {
            case R.id.call_room:
                ContactsManager mContactManager = ContactsManager.getInstance();
                contact1 = mContactManager.getContactById(msgbean.getContactId());
                callRoom(contact1);
                break;
            case R.id.join_room:
                mContactManager = ContactsManager.getInstance();
                contact1 = mContactManager.getContactById(msgbean.getContactId());
                joinRoom(contact1);
                break;
            case R.id.viewProfile:
                ((HomeScreenActivity) getActivity()).launchContactProfile(msgbean.getContactId());
                break;
            case R.id.mark_read:
                Log.v(TAG, "Marking all the message to read status for the current conversation");
                markMessageThreadAsRead(msgbean);
                break;
        }
        return true;
    }

    private void joinRoom(Contact contact1)
    {
    }

    /**
     * display unread count in the tool bar . not in notification panel.edge case scenario
     *
     * @param unreadCount
     */
    private void setUnreadCount(int unreadCount)
    {
        // Example: 150 shows "99+" at text size 10 in scaled pixels; 42 shows "42" at the
        // layout_text_small dimension in raw pixels; 0 or less hides the badge.
        if (unreadCount > 0)
        {
            mUnreadCount.setVisibility(View.VISIBLE);
            // for 3 digit message, font should be less than the 2 digit and one digit font
            // and ignore the 4 digit unread count
            if (unreadCount > 99)
            {
                mUnreadCount.setTextSize(10);
                mUnreadCount.setText(String.valueOf(99) + "+");
            }
            else
            {
                mUnreadCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, mUnreadCount.getResources().getDimension(R.dimen.layout_text_small));
                mUnreadCount.setText(String.valueOf(unreadCount));
            }
        }
        else
        {
            mUnreadCount.setVisibility(View.GONE);
        }
    }

    /**
     * Routes change notifications by comparing the full URI string with string resources: message
     * updates reload and may play a sound, status updates reload, contact-card updates refresh
     * avatars, and any other URI only redraws the rows.
     */
    class MessageContentObserver extends ContentObserver
    {
        public MessageContentObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            try
            {
                super.onChange(selfChange, uri);
                Activity activity = getActivity();
                if (activity != null)
                {
                    Log.v(TAG, "Updating the Message screen " + uri.toString());
                    if (uri.toString().equals(getString(R.string.messageupdate)))
                    {
                        // Records that a message update has been seen.
                        messageLoaded = true;
                        // shouldPlaySound is shared through Utils; it is cleared after each
                        // message update, so later updates stay silent until it is set again.
                        if (Utils.shouldPlaySound)
                        {
                            Utils.playSound(R.raw.newtext);
                        }
                        Utils.shouldPlaySound = false;
                        reloadMessageHistory();
                    }
                    else if (uri.toString().equals(getString(R.string.vcardupdate)))
                    {
                        ((HomeScreenActivity) getActivity()).reloadAvatar();
                        // Redraws rows so the newly loaded avatars appear without a reload.
                        msgHistoryAdapter.notifyDataSetChanged();
                    }
                    else if (uri.toString().equals(getString(R.string.messagestatusupdate)))
                    {
                        reloadMessageHistory();
                    }
                    else
                    {
                        msgHistoryAdapter.notifyDataSetChanged();
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception from these updates, for example one from a missing adapter before
                // the view exists, is logged and not rethrown.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public void setFABVisibility(boolean isVisible)
    {
        // Before the view is built the button is null, and the call does nothing.
        if (mFabImageButton != null)
        {
            if (isVisible)
            {
                mFabImageButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mFabImageButton.setVisibility(View.GONE);
            }
        }
    }

    public void addBlankSpace(ListView mListView)
    {
        // The footer is an empty Space of fixed minimum height.
        Space footerView = new Space(mListView.getContext());
        footerView.setMinimumHeight(dpToPx(80));
        mListView.addFooterView(footerView);
    }

    public static int dpToPx(int dp)
    {
        // Uses the system display density and truncates; example: 80dp at density 2.0 gives 160px,
        // and at density 1.5 gives 120px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
