/*
 * Shows the directory's groups in a pull-to-refresh list and keeps that list current. When the
 * view is created it sets up the host activity's toolbar and the list, registers a content
 * observer and asks ContactsManager for the groups. Each result arrives in onQueryCompleted, which
 * sorts every group's members and refills the shared groupList that backs the adapter. The same
 * reload is requested again when the observer fires, when the add-group dialog closes and after a
 * delete response. Pull-to-refresh instead starts a contact storage sync through HttpManager, and
 * the list's refresh spinner is stopped only when a query completes or fails.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.GroupListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.listeners.DBQueryListener;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.util.GroupMemberComparator;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class GroupsFragment extends BaseFragment implements AdapterView.OnItemClickListener,
    PullToRefreshBase.OnRefreshListener, DBQueryListener<Group>, View.OnClickListener, DialogInterface.OnDismissListener,
    HttpResponseListener
{
  public static final String TAG = GroupsFragment.class.getSimpleName();

  private TextView mTitle, mSubTitle;
  private PullToRefreshListView groupsListView;
  private GroupListAdapter groupListAdapter;
  private List<Group> groupList;
  private GroupsContentObserver groupsContentObserver;
  private View root, nothingView;
  private MenuItem add;

  private Toolbar toolbar;
  private ActionBar actionBar;

  private View.OnClickListener mToolbarListener;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    root = inflater.inflate(R.layout.fragment_groups, null, false);
    Analytics.getInstance().logScreenName("Groups");
    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    getUiControls(view);
    initialize();
    bindCallbacks();
    requestData();
  }

  @Override
  public void getUiControls(View root)
  {
    // The toolbar belongs to the host activity, not to this fragment's layout, so the title
    // changes here alter the shared toolbar; the casts require the host to be a
    // HomeScreenActivity.
    toolbar    = (Toolbar)getActivity().findViewById(R.id.tool_bar);
    actionBar = ((HomeScreenActivity)getActivity()).getSupportActionBar();
    mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
    mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);

    mTitle.setText(getString(R.string.groups));
    mTitle.setVisibility(View.VISIBLE);
    mSubTitle.setVisibility(View.GONE);

    groupsListView = (PullToRefreshListView)root.findViewById(R.id.groups_list);
    groupsListView.setOnItemClickListener(this);
    groupsListView.setOnRefreshListener(this);
    nothingView = root.findViewById(R.id.nothingView);
    Utils.tintColor((ImageView) root.findViewById(R.id.groups_big), R.color.ControlBackground);

    // The adapter holds this exact list instance, so later updates must change its contents in
    // place rather than assign a new list.
    groupList = new ArrayList<Group>();
    groupListAdapter = new GroupListAdapter(getActivity(), groupList, this);
    groupsListView.setAdapter(groupListAdapter);

    // The Handler is created on the main thread, so onChange runs there. The observer is
    // unregistered in onDestroy or when the view is created again.
    if(groupsContentObserver != null){
      ContactsManager.getInstance().unregisterObserver(groupsContentObserver);
    }
    groupsContentObserver = new GroupsContentObserver(new Handler());
    ContactsManager.getInstance().registerObserver(groupsContentObserver);

    // The listener is built once and reused when the view is created again; tapping the toolbar
    // navigation pops the back stack.
    if(mToolbarListener == null){
      mToolbarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ((HomeScreenActivity)getActivity()).popBackStack();
        }
      };
    }
    ((HomeScreenActivity)getActivity()).fragmentHandlingMenus(true, mToolbarListener);
    // The up affordance is shown as a tinted close icon with a matching content description.
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeAsUpIndicator(Utils.tintColor(R.drawable.action_top_nav_close_icon,R.color.ContentBackground));
    actionBar.setHomeActionContentDescription(R.string.ctd_close);
  }

  @Override
  public void initialize()
  {

  }

  @Override
  public void bindCallbacks()
  {

  }

  @Override
  public void requestData()
  {
    // Results come back asynchronously through onQueryCompleted or onQueryFailed, because this
    // fragment is passed as the DBQueryListener.
    ContactsManager.getInstance().getDirectoryGroups(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Going through the parent's adapter keeps the position in line with any header rows the list
    // adds; a row that yields no Group is ignored by the null check.
    Group group = (Group) parent.getAdapter().getItem(position);
    // Groups without an id are not opened.
    if(group != null && !TextUtils.isEmpty(group.getGroupId())){
      Log.d(TAG, "Group Id::" + group.getGroupId());
      ((HomeScreenActivity)getActivity()).launchGroupMember(group);
    }

  }

  @Override
  public int[] getOptionMenuList()
  {
    // The only option menu item this fragment contributes is the add action.
    return new int[] { R.id.action_add };
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.action_add:
        addGroup();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void addGroup()
  {
    // The dialog is hosted by the child fragment manager; when it is dismissed, onDismiss reloads
    // the groups whether or not one was added.
    AddGroupFragment addGroupFragment = new AddGroupFragment();
    addGroupFragment.setOnDismissListener(this);
    addGroupFragment.show(getChildFragmentManager(), AddGroupFragment.TAG);
  }


  @Override
  public void onRefresh(PullToRefreshBase refreshView) {
    Log.d(TAG, "SyncIssue::getContactStorage in the GroupsFragment");
    // The sync starts from the last recorded sync time; the refresh spinner is left running here
    // and is stopped only in onQueryCompleted or onQueryFailed.
    HttpManager.getInstance().getContactStorage(PreferenceUtil.getLastContactStorageSync());
  }


  @Override
  public void onQueryCompleted(final List<Group> results)
  {
    Log.d("GroupsFragment onQueryCompleted : " + results);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A null or empty result takes the else branch, which clears the list and shows the
        // empty-state view instead.
        if(results != null && results.size() > 0)
        {
          nothingView.setVisibility(View.GONE);
          if(groupListAdapter != null)
          {
            // Clearing and then calling addAll keeps the adapter bound to the same list object.
            groupList.clear();

            for (Group group : results)
            {
              // Sort each group's members
              if (group.getGroupMemberList() != null)
              {
                // Sorting happens in place on the member lists of the returned Group objects,
                // before they are shown.
                Collections.sort(group.getGroupMemberList(), new GroupMemberComparator());
              }
            }

            groupList.addAll(results);
            groupListAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          if(groupList != null)
          {
            groupList.clear();
          }
          if(groupListAdapter != null)
          {
            groupListAdapter.notifyDataSetChanged();
          }
          nothingView.setVisibility(View.VISIBLE);
        }
        // Both branches end the pull-to-refresh animation.
        groupsListView.onRefreshComplete();
      }
    });
  }

  @Override
  public void onQueryFailed(Exception e)
  {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        groupsListView.onRefreshComplete();
      }
    });

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops reload callbacks from the observer and hands menu handling back to the activity.
    ContactsManager.getInstance().unregisterObserver(groupsContentObserver);
    ((HomeScreenActivity)getActivity()).fragmentHandlingMenus(false, null);
  }

  @Override
  public void onClick(View v) {

    switch(v.getId()) {
      // The adapter was given this fragment as its click listener, and each delete view carries
      // its Group as the tag.
      case R.id.swipeDelete:
        Group group = (Group)v.getTag();
        if(group != null){
          // A group with members needs confirmation first; for example, a group with 3 members
          // gets a message built from its name and "3". An empty group is deleted at once.
          if(group.getGroupMemberList() !=null && group.getGroupMemberList().size() > 0){
            confirmDeletion(getString(R.string.delete_group), String.format(getString(R.string.delete_group_body), group.getGroupName(), String.valueOf(group.getGroupMemberList().size())), group.getGroupId());
          }else{
            deleteGroup(group.getGroupId());
          }
        }
        break;
    }

  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Runs when the add-group dialog closes, so a newly added group appears in the list.
    ContactsManager.getInstance().getDirectoryGroups(this);
  }

   /**
   * Class to monitor the objects in the database and provide changes
   * of the database objects
   */
  class GroupsContentObserver extends ContentObserver
  {
    /**
     * The handler given here decides which thread onChange runs on.
     */
    public GroupsContentObserver(Handler handler)
    {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange)
    {
      // This overload only defers to the base class and triggers no reload.
      super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri)
    {
      Log.d(GroupsFragment.TAG, "GroupsFragment onChange called : "+uri);
      super.onChange(selfChange, uri);
      // Every change notification that arrives with a URI reloads the whole group list.
      ContactsManager.getInstance().getDirectoryGroups(GroupsFragment.this);
    }
  }

  @Override
  public void onDestroyView() {
    if (add != null) {
      add.setVisible(false);
    }
    super.onDestroyView();

  }

  private void confirmDeletion(String title, String message, final String groupId)
  {
    Utils.showConfirmationDialog(getActivity(), title, message, getString(R.string.delete), getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        // Only the positive button deletes; cancelling leaves the group untouched.
        if (whichButton == DialogInterface.BUTTON_POSITIVE)
        {
          deleteGroup(groupId);
        }
      }
    });
  }

  private void deleteGroup(String groupId)
  {
    // The progress dialog stays up until onResponse dismisses it.
    Utils.showProgressDialog(getActivity(), "");
    ContactsManager.getInstance().deleteGroup(groupId, this);
  }

  @Override
  public void onResponse(int responseCode) {

    // Success and both error codes are handled alike: the progress dialog is dismissed and the
    // list is reloaded, so the list shows the group's actual state after the request.
    if(responseCode == SUCCESS_CODE || responseCode == CONNECTION_ERROR_CODE || responseCode == NETWORK_ERROR_CODE){
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Utils.dismissProgressDialog();
          ContactsManager.getInstance().getDirectoryGroups(GroupsFragment.this);
        }
      });
    }
  }
}
