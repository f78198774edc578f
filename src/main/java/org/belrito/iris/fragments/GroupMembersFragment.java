/*
 * Shows the contacts of a chat group, or a plain list of participants, in a pull-to-refresh list
 * with presence status for each person. A caller fills the list through one of the two
 * setGroupMemberList overloads, which may run before the view exists. Each overload refills and
 * sorts groupContactList, notifies the adapter and asks PresenceManager for presence; the presence
 * answer fills the users list that the adapter also holds. Closing the add-member dialog, a
 * content-observer change and a server answer after a member is removed all reload the group with
 * ContactsManager.getGroupById. That reload comes back through onQueryCompleted into the Group
 * overload.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.GroupMembersListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.listeners.DBQueryListener;
import org.belrito.iris.listeners.DialogDismissListener;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.util.GroupMemberComparator;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own listener for list clicks, presence calls, group queries, refresh, dialog
 * dismissal, row buttons and HTTP answers, so one instance is the hub for every callback.
 */
public class GroupMembersFragment extends BaseFragment implements AdapterView.OnItemClickListener, Callback<PresenceInfoResponse>, DBQueryListener<Group>, PullToRefreshBase.OnRefreshListener, DialogInterface.OnDismissListener, DialogDismissListener, View.OnClickListener, HttpResponseListener{

    public static final String TAG = GroupMembersFragment.class.getSimpleName();
    public static final String GROUP_MEMBERS = "members";
    /**
     * The same instance is handed to the adapter in getUiControls; the setters clear and refill it
     * in place, then call notifyDataSetChanged.
     */
    private List<Contact> groupContactList = new ArrayList<Contact>();
    private GroupMembersListAdapter groupMembersListAdapter;
    private PullToRefreshListView groupMembersListView;
    private View nothingView;
    private Toolbar toolbar;
    private View.OnClickListener mToolbarListener;
    private ActionBar actionBar;
    private TextView mTitle;
    private TextView mSubTitle;
    private List<GroupMember> groupMemberList;
    private String groupId;
    private View root;
    private Group group;
    /**
     * Set to true only by the ArrayList overload of setGroupMemberList; it hides the options menu
     * and replaces the toolbar title.
     */
    private boolean isParticipantList;
    /**
     * Presence entries given to the adapter; each non-empty presence answer replaces the whole
     * list.
     */
    private ArrayList<PresenceBean> users = new ArrayList<PresenceBean>();
    private GroupMembersContentObserver groupMembersContentObserver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent and not attached; the fragment framework adds the returned
        // view to the container.
        root = inflater.inflate(R.layout.fragment_group_members, null, false);
        Analytics.getInstance().logScreenName("Group Members");
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getUiControls reads group and isParticipantList, so a setter called before the view
        // exists still decides the title, adapter mode and empty view.
        getUiControls(view);
        initialize();
        bindCallbacks();
        requestData();
    }

    @Override
    public void getUiControls(View root) {
        // The toolbar and action bar belong to the host activity, not this layout; the casts need
        // a HomeScreenActivity host.
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar = ((HomeScreenActivity)getActivity()).getSupportActionBar();
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        mTitle.setVisibility(View.VISIBLE);
        mSubTitle.setVisibility(View.GONE);
        nothingView = root.findViewById(R.id.nothingView);

        ImageView bigImage = (ImageView)root.findViewById(R.id.groups_big);
        Utils.tintColor(bigImage, R.color.ControlBackground);

        groupMembersListView = (PullToRefreshListView) root.findViewById(R.id.group_members_list);
        ILoadingLayout loadingLayout = groupMembersListView.getLoadingLayoutProxy();
        loadingLayout.setPullLabel(getString(R.string.pull_to_refresh_pull_label_availability));
        loadingLayout.setRefreshingLabel(getString(R.string.pull_to_refresh_refreshing_label_availability));
        loadingLayout.setReleaseLabel(getString(R.string.pull_to_refresh_release_label_availability));
        groupMembersListView.setOnItemClickListener(this);

        if(isParticipantList) {
            groupMembersListView.setRefreshing(false);
        }

        groupMembersListView.setOnRefreshListener(this);
        groupMembersListAdapter = new GroupMembersListAdapter(getActivity(), groupContactList, users,this);
        groupMembersListAdapter.setIsParticipantMode(isParticipantList);
        groupMembersListView.setAdapter(groupMembersListAdapter);

        if(group != null && !TextUtils.isEmpty(group.getGroupName())) {
            mTitle.setText(group.getGroupName());
        } else {
            mTitle.setText(getString(R.string.groups));
        }

        // In participant mode this title always wins over the group name set just above.
        if(isParticipantList) {
            mTitle.setText(getString(R.string.participant));
        }
        // Unregisters any earlier observer before making a new one, so a recreated view leaves
        // only one observer that triggers reloads.
        if (groupMembersContentObserver != null) {
            ContactsManager.getInstance().unregisterObserver(groupMembersContentObserver);
        }
        groupMembersContentObserver = new GroupMembersContentObserver(new Handler());
        ContactsManager.getInstance().registerObserver(groupMembersContentObserver);



        // Made once and reused whenever the view is rebuilt; the back action pops the host's back
        // stack.
        if (mToolbarListener == null) {
            mToolbarListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeScreenActivity)getActivity()).popBackStack();
                }
            };
        }
        ((HomeScreenActivity)getActivity()).fragmentHandlingMenus(true, mToolbarListener);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(Utils.tintColor(R.drawable.action_top_nav_arrow, R.color.ContentBackground));
        actionBar.setHomeActionContentDescription(R.string.ctd_back);

        // groupContactList is never null, so participant mode always hides the empty view. In
        // group mode, a group with 3 members hides it, and a group with 0 members or a null list
        // shows it.
        if((isParticipantList && (groupContactList!=null)) || ((group != null && group.getGroupMemberList() != null && group.getGroupMemberList().size() > 0))){
            nothingView.setVisibility(View.GONE);
        }else {
            nothingView.setVisibility(View.VISIBLE);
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
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows without a contact or with an empty contact id are ignored. Otherwise a profile is
        // opened as a child dialog, keyed by contactId.
        Contact contact = (Contact) adapterView.getAdapter().getItem(position);
        if(contact != null && !TextUtils.isEmpty(contact.getContactId())){
            ContactProfileFragment contactProfileFragment = new ContactProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("contactId", contact.getContactId());
            contactProfileFragment.setArguments(bundle);
            contactProfileFragment.setDismissListener(this);
            contactProfileFragment.show(getChildFragmentManager(), ContactProfileFragment.TAG);
        }
    }

    /**
     * Even a null list switches on participant mode, while the list, adapter and empty view stay
     * as they were.
     */
    public void setGroupMemberList(ArrayList<Contact> membersList) {
        isParticipantList = true;
        if(membersList != null) {
            if (nothingView != null) {
                nothingView.setVisibility(View.GONE);
            }

            groupContactList.clear();
            if (membersList != null) {
                groupContactList.addAll(membersList);
            }
            if(groupContactList.size() > 0) {
                // Sorting happens before the adapter is notified, so the first redraw already uses
                // the comparator's order.
                Collections.sort(groupContactList, new GroupMemberComparator());
            }

            if (groupMembersListAdapter != null) {
                groupMembersListAdapter.notifyDataSetChanged();
            }

            // For example, three contacts lead to one getPresence call with three IMP ids; the
            // answer arrives in onResponse(Call, Response).
            if (groupContactList.size() > 0) {
                List<String> imIds = new ArrayList<String>();
                for (Contact contact : groupContactList) {
                    imIds.add(contact.getImpId());
                }

                PresenceManager.getInstance().getPresence(imIds, this);
            }
            // Invalidating the menu makes getOptionMenuList and onPrepareOptionsMenu run again
            // with the new mode.
            if(getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    public void setGroupMemberList(Group group) {
        // groupId is kept for every later getGroupById and updateGroupMemberList call.
        groupId = group.getGroupId();
        this.group = group;
        if (group.getGroupMemberList() != null && group.getGroupMemberList().size() > 0) {
            if (nothingView != null) {
                nothingView.setVisibility(View.GONE);
            }
            groupMemberList = group.getGroupMemberList();

            groupContactList.clear();
            // Members without a contact are skipped, so the list can be shorter than the member
            // list; 5 members with 1 missing contact give 4 rows.
            for (GroupMember groupMember : groupMemberList) {
                Contact contact = groupMember.getContact();
                if (contact != null) {
                    groupContactList.add(contact);
                }
            }
            if(groupContactList.size() > 0) {
                Collections.sort(groupContactList, new GroupMemberComparator());
            }

            if (groupMembersListAdapter != null) {
                groupMembersListAdapter.notifyDataSetChanged();
            }

            if (groupContactList.size() > 0) {
                List<String> imIds = new ArrayList<String>();
                for (Contact contact : groupContactList) {
                    imIds.add(contact.getImpId());
                }

                PresenceManager.getInstance().getPresence(imIds, this);
            }
        } else {
            // With no members, no presence request is made, so users keeps whatever presence it
            // held before.
            groupContactList.clear();
            if (groupMembersListAdapter != null) {
                groupMembersListAdapter.notifyDataSetChanged();
            }

            if (nothingView != null) {
                nothingView.setVisibility(View.VISIBLE);
            }
        }

        if(getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public int[] getOptionMenuList() {
        // Participant mode offers no menu items.
        if(isParticipantList) {
            return new int[]{};
        }
        return new int[]{R.id.action_mark, R.id.action_user};
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // In group mode the mark item becomes "new broadcast", the settings item becomes "new
        // chat" and the user item becomes add-member. New chat is hidden whenever the contact list
        // is empty.
        if(!isParticipantList) {
            MenuItem group = menu.findItem(R.id.action_user);
            MenuItem newBroadCastMenu = menu.findItem(R.id.action_mark);
            MenuItem newChatMenu = menu.findItem(R.id.action_settings);
            newBroadCastMenu.setVisible(true);
            newBroadCastMenu.setTitle(R.string.new_broadcast);
            newChatMenu.setVisible(true);
            newChatMenu.setTitle(R.string.new_chat);
            group.setIcon(R.drawable.action_menu_add_member);
            Utils.tintColor(group.getIcon(), R.color.ContentBackground);
            group.setVisible(true);
            if (groupContactList != null && groupContactList.size() > 0) {
                newChatMenu.setVisible(true);
            } else {
                newChatMenu.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;
        switch (item.getItemId()) {
            case R.id.action_user:
                AddToGroupFragment addToGroupFragment = new AddToGroupFragment();
                addToGroupFragment.setGroup(group);
                addToGroupFragment.setOnDismissListener(this);
                addToGroupFragment.show(getChildFragmentManager(), AddToGroupFragment.TAG);
                consume = true;
                break;

            case R.id.action_settings:
                // The limit comes from an integer resource. If it were 10, then 11 contacts would
                // show the error dialog with "10" filled into the message, and 10 contacts would
                // open the chat window.
                if(groupContactList != null && groupContactList.size() > getMaxLimitOnMembers()) {
                    ((FragmentBaseActivity) getActivity()).showErrorDialog(getString(R.string.max_limit_group_title),
                            String.format(getString(R.string.max_limit_group_body), String.valueOf(getMaxLimitOnMembers())));
                }else {
                    ((HomeScreenActivity) getActivity()).launchNewChatWindow(false, groupContactList, 2);
                }
                consume = true;
                break;

            // Broadcast opens with the current list and applies no member limit.
            case R.id.action_mark:
                ((HomeScreenActivity)getActivity()).launchNewChatWindow(false, groupContactList, 4);
                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }
        return consume;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Called when the add-member dialog closes; reloading by groupId picks up any members
        // added there, and the result arrives in onQueryCompleted.
        ContactsManager.getInstance().getGroupById(groupId, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The row's contact travels in the view tag and is removed only if it has an IMP id or
            // a private id. The whole remaining list is then sent to the server.
            case R.id.swipeDelete:
                Contact contact = (Contact) v.getTag();
                if(contact != null && (!TextUtils.isEmpty(contact.getImpId()) ||
                        !TextUtils.isEmpty(contact.getPrivateId()))) {
                    groupContactList.remove(contact);
                    Analytics.getInstance().removeContactsToGroup();
                    updateGroup();
                }
                break;
        }
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        // A null body or an empty user list leaves the earlier presence entries in place.
        PresenceInfoResponse presenceInfoResponse = response.body();
        if(presenceInfoResponse != null) {

            if(presenceInfoResponse.getUsers() != null && presenceInfoResponse.getUsers().size() > 0) {
                users.clear();
                users.addAll(presenceInfoResponse.getUsers());
                //Trigger UI update on success for Presence
                runOnUiThread(new Runnable() {
                    public void run() {
                        groupMembersListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        // Failure posts an empty task, so the list keeps its earlier presence.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onQueryCompleted(final List<Group> results) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first group in the results is used. Null or empty results leave the
                // list unchanged.
                if (results != null && results.size() > 0 && results.get(0) != null) {
                    setGroupMemberList(results.get(0));
                }
                // The pull-to-refresh spinner is stopped after every query result, including an
                // empty one.
                groupMembersListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onQueryFailed(Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                groupMembersListView.onRefreshComplete();
            }
        });

    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Starts a contact storage sync from the last sync marker. Nothing is reloaded here; the
        // spinner stops only when a later group query answers in onQueryCompleted or
        // onQueryFailed.
        Log.d(TAG, "SyncIssue::getContactStorage in the GroupMembersFragment");
        HttpManager.getInstance().getContactStorage(PreferenceUtil.getLastContactStorageSync());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The observer is unregistered only when the fragment itself is destroyed, not when its
        // view is.
        ContactsManager.getInstance().unregisterObserver(groupMembersContentObserver);
    }

    @Override
    public void onDialogDismiss() {

    }

    /**
     * Reloads the group whenever ContactsManager reports a change, with this fragment as the query
     * listener, so the result flows through onQueryCompleted.
     */
    class GroupMembersContentObserver extends ContentObserver {

        public GroupMembersContentObserver(Handler handler){
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange){
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri){

            super.onChange(selfChange, uri);
            ContactsManager.getInstance().getGroupById(groupId, GroupMembersFragment.this);
        }
    }


    @Override
    public void onResponse(int responseCode) {
        // Status 200, 300 and 400 each count as an answer to the member update: the progress
        // dialog is closed and the group is reloaded. Any other code does neither here.
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_MULT_CHOICE ||
                responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            //Reload the group once the member update has been answered
            runOnUiThread(new Runnable() {
                public void run() {
                    Utils.dismissProgressDialog();
                    ContactsManager.getInstance().getGroupById(groupId, GroupMembersFragment.this);
                }
            });
        }
    }


    /**
     * Shows a progress dialog with an empty message. It stays up until onResponse(int) receives
     * one of the three accepted codes.
     */
    private void updateGroup(){
        Utils.showProgressDialog(getActivity(), "");
        ContactsManager.getInstance().updateGroupMemberList(groupId, groupContactList, this);
    }

    private int getMaxLimitOnMembers() {
        // Reads the limit through the activity, so it needs the fragment to be attached.
        return getActivity().getResources().getInteger(R.integer.max_limit__group_messaging);
    }
}
