/*
 * Shows a dialog that lists directory groups, each with a flag saying whether the contact passed
 * in the "contact" argument belongs to it, and lets the user toggle those flags and save the
 * result. onCreate resolves the contact id and loads the groups the contact already belongs to.
 * onViewCreated binds the views and asks ContactsManager for directory groups, which arrive in
 * onQueryCompleted and are wrapped as MemberGroup rows. memberGroups holds the user's toggles and
 * originalMemberGroups keeps the loaded flags. On Done, the two are compared to log analytics
 * before updateGroupsForContact runs, and onResponse closes the dialog for the listed status
 * codes.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.adapters.SelectGroupListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.listeners.DBQueryListener;
import org.belrito.iris.listeners.DialogDismissListener;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.util.Utils;

public class SelectGroupFragment extends BaseDialogFragment implements View.OnClickListener, DBQueryListener, DialogInterface.OnDismissListener, HttpResponseListener {

	public static final String TAG = SelectGroupFragment.class.getSimpleName();
	ListView selectListView;
	private TextView done;
	private View root;
	/**
	 * Rows shown by the adapter, which is built over this same list object, so reloads clear and
	 * refill it in place instead of replacing it.
	 */
	ArrayList<MemberGroup> memberGroups = new ArrayList<>();
	private TextView cancel;
	SelectGroupListAdapter adapter;
	private EditText groupName;
	private View addGroup;
	/**
	 * Name of a group just created through addGroup; onQueryCompleted pre-checks the row with that
	 * exact name and then resets this to empty.
	 */
	private String newGroup;
	private View nothingView;

	private ImageView imgAddToGroup;
	/**
	 * Private id of the resolved local contact, or the imp id when no local contact was found;
	 * used only to look up existing memberships.
	 */
	String contactId;
	DialogDismissListener dismissListener;
    ArrayList<Group> groupList;
    /**
     * Membership flags as stored, compared with memberGroups on Done to decide which analytics
     * events to log.
     */
    ArrayList<MemberGroup> originalMemberGroups = new ArrayList<>();
    private ContactInfo contactInfo;
    /**
     * Loaded once in onCreate; getContactMemberGroup tests each directory group with contains, so
     * matching depends on Group equality.
     */
    ArrayList<Group> contactExistGroups;

	/**
	 * Orders members by first name with case-sensitive String comparison, putting named members
	 * before nameless ones; two nameless members compare equal. Example: "Ann" precedes "Bob",
	 * "Zed" precedes "amy", and any name precedes null.
	 */
	public class GroupMemberComparator implements Comparator<GroupMember> {
		@Override
		public int compare(GroupMember lhs, GroupMember rhs) {
			if (lhs.getContact().getFirstname() != null && rhs.getContact().getFirstname() != null) {
				return lhs.getContact().getFirstname().compareTo(rhs.getContact().getFirstname());
            } else {
				if (lhs.getContact().getFirstname() != null) {
					return -1;
                } else if (rhs.getContact().getFirstname() != null) {
					return 1;
				} else {
					return 0;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
        contactInfo = (ContactInfo) getArguments().getSerializable("contact");
		Contact contact;
		// The imp id takes priority for lookup; the plain id is tried only when the imp id is
		// empty.
		if (!TextUtils.isEmpty(contactInfo.getImpId()))
			contact = ContactsManager.getInstance().getContactById(contactInfo.getImpId());
		else
            contact = ContactsManager.getInstance().getContactById(contactInfo.getId());

		// Without a local match the imp id is used as it is, which is empty when the lookup above
		// fell back to the plain id.
		if (contact != null) {
			contactId = contact.getPrivateId();
        } else
            contactId = contactInfo.getImpId();

		contactExistGroups = (ArrayList<Group>) ContactsManager.getInstance().getGroupsForContact(
                contactId);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.select_group, null, false);
		// Routes dismissal to onDismiss, which notifies dismissListener.
		getDialog().setOnDismissListener(this);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views must be bound before requestData, because query results write to selectListView
		// and nothingView.
		getUiControls(view);
		initialize();
		bindCallbacks();
		requestData();
	}

	@Override
	public void getUiControls(View root) {
		cancel = (TextView) root.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		done = (TextView) root.findViewById(R.id.done);
		done.setOnClickListener(this);
		nothingView = (View) root.findViewById(R.id.nothingView);

		ImageView groupIcon = (ImageView) root.findViewById(R.id.groups_big);
		Utils.tintColor(groupIcon, R.color.ControlBackground);
		groupName = (EditText) root.findViewById(R.id.group_name);
		selectListView = (ListView) root.findViewById(R.id.groupList);
		addGroup = root.findViewById(R.id.add_group);
		addGroup.setOnClickListener(this);

		imgAddToGroup = (ImageView) root.findViewById(R.id.profile_addToGroup);
		Utils.tintColor(imgAddToGroup, R.color.PrimaryBackground);

		selectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap flips the row's flag in memberGroups only; nothing is saved until Done.
				MemberGroup memberGroup = (MemberGroup) adapter.getItem(position);
				memberGroup.setIsAlreadyInGroup(memberGroup.isAlreadyInGroup() ? false : true);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void initialize() {
	}

	@Override
	public void bindCallbacks() {
	}

	@Override
	public void requestData() {
        // Results come back through onQueryCompleted or onQueryFailed; also rerun after a group is
        // created so the new group appears.
        ContactsManager.getInstance().getDirectoryGroups(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel:
				dismiss();
				break;
			case R.id.done:
				modifyUserExistInGroup();
				break;
			case R.id.add_group:
    			addGroup();
			default:
				break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// dismissListener has no default, so setDismissListener must be called before this dialog
		// is dismissed.
		dismissListener.onDialogDismiss();
		super.onDismiss(dialog);
	}

	/**
	 * Pairs a group with an editable flag for whether the contact is, or should end up, in it; the
	 * adapter renders these rows.
	 */
	public class MemberGroup {
		Group group;
		boolean isAlreadyInGroup;

		public Group getGroup() {
			return group;
		}

		public void setGroup(Group group) {
			this.group = group;
		}

        public boolean isAlreadyInGroup() {
            return isAlreadyInGroup;
        }

        public void setIsAlreadyInGroup(boolean isAlreadyInGroup) {
            this.isAlreadyInGroup = isAlreadyInGroup;
        }
	}

    private void modifyUserExistInGroup() {
		// The progress dialog stays up until onResponse receives one of its handled status codes.
		Utils.showProgressDialog(getActivity(), "");
		// Every checked group is collected; this full set, not a list of changes, is passed to
		// updateGroupsForContact.
		List<Group> contactGroups = new ArrayList<>();
		for (MemberGroup memberGroup : memberGroups) {
			if (memberGroup.isAlreadyInGroup)
				contactGroups.add(memberGroup.getGroup());
        }
		// Rows are matched to the snapshot by case-insensitive group id, and one event is logged
		// per changed group. Example: a snapshot of A=true, B=false against current A=false,
		// B=true logs one removal and one addition.
		for (MemberGroup newMemberGroup : memberGroups) {
			for (MemberGroup oldMemberGroup : originalMemberGroups) {
                if (newMemberGroup.getGroup().getGroupId().equalsIgnoreCase(oldMemberGroup.getGroup().getGroupId())) {
					if (newMemberGroup.isAlreadyInGroup && !oldMemberGroup.isAlreadyInGroup) {
                        Analytics.getInstance().addContactsToGroup();
					} else if (!newMemberGroup.isAlreadyInGroup && oldMemberGroup.isAlreadyInGroup) {
                        Analytics.getInstance().removeContactsToGroup();
                    }
                }
            }
        }
        ContactsManager.getInstance().updateGroupsForContact(contactInfo, contactGroups, this);
    }

	@Override
	public void onQueryCompleted(final List results) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null or empty result only shows nothingView and leaves any list already shown
				// untouched.
				if (results != null && results.size() > 0) {
					nothingView.setVisibility(View.GONE);
                    List<Group> allResults = (List<Group>) results;
					// A non-null adapter means this is a reload, for example after a group was
					// created, so toggles the user already made are carried over by group id.
					if (adapter != null) {
                    groupList.clear();

						for (Group group : allResults) {
							// Sorting mutates the member lists held by the returned Group objects.
							Collections.sort(group.getGroupMemberList(), new GroupMemberComparator());
						}
                    groupList.addAll(allResults);

						// The current toggles are copied first because memberGroups is cleared
						// next; rows whose group id matches a previous row take that row's flag
						// instead of the stored membership.
						ArrayList<MemberGroup> previousMemberGroups = new ArrayList<>(memberGroups);
						memberGroups.clear();
						memberGroups.addAll(getContactMemberGroup());
						for (MemberGroup memberGroup : memberGroups) {
							for (MemberGroup previous : previousMemberGroups) {
								if (memberGroup.getGroup().getGroupId().equalsIgnoreCase(previous.getGroup().getGroupId())) {
									memberGroup.setIsAlreadyInGroup(previous.isAlreadyInGroup());
								}
							}
						}
                    // Only the first row whose name equals newGroup is checked, and newGroup is
                    // then cleared so a later reload does not check it again.
                    if (!TextUtils.isEmpty(newGroup)) {
						for (MemberGroup memberGroup : memberGroups) {
                            if (memberGroup.getGroup().getGroupName().equals(newGroup)) {
								memberGroup.setIsAlreadyInGroup(true);
                        newGroup = "";
								break;
							}
						} 
                    }
						// The snapshot is rebuilt from stored memberships, not from the
						// carried-over toggles, so pending toggles still count as changes on Done.
						originalMemberGroups.clear();
						originalMemberGroups.addAll(getContactMemberGroup());
						adapter.notifyDataSetChanged();
                } else {
                    // First load; a second getContactMemberGroup call builds separate MemberGroup
                    // objects, so toggling rows never alters the snapshot.
                    groupList = new ArrayList<>(results);
						memberGroups  = getContactMemberGroup();
						originalMemberGroups  = getContactMemberGroup();
                    adapter = new SelectGroupListAdapter(getApplicationContext(), memberGroups, SelectGroupFragment.this);
						selectListView.setAdapter(adapter);
                }
                } else{
					nothingView.setVisibility(View.VISIBLE);
			}
		}
		});
	}
	
	 /**
	  * Builds one MemberGroup per group in groupList, flagged when contactExistGroups contains it;
	  * returns an empty list when groupList is null or empty.
	  */
	 public ArrayList<MemberGroup> getContactMemberGroup(){
			ArrayList<MemberGroup> tempMemberGroup = new ArrayList<>();
		if (groupList != null && groupList.size() > 0)
		for (Group temp : groupList) {
			MemberGroup memberGroup = new MemberGroup();
			memberGroup.group = temp;

			boolean isExist = false;
			if (contactExistGroups != null && contactExistGroups.size() > 0) {
				if (contactExistGroups.contains(temp))
					isExist = true;
			}

			memberGroup.isAlreadyInGroup = isExist;
			tempMemberGroup.add(memberGroup);
		}
		return tempMemberGroup;
	}

	@Override
	public void onQueryFailed(Exception e) {

		runOnUiThread(new Runnable() {
            @Override
			public void run() {
			}
        });

	}

	@Override
	public void onResponse(int status) {
		// Any other status leaves both the progress dialog and this dialog open.
		if (status == SUCCESS_CODE || status == CONNECTION_ERROR_CODE || status == NETWORK_ERROR_CODE) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Utils.dismissProgressDialog();
					dismiss();
				}
			});
		}
	}

	public DialogDismissListener getDismissListener() {
		return dismissListener;
	}

	public void setDismissListener(DialogDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

    /**
     * Lets AddGroupFragment report the name of the group it created.
     */
    public interface OnGroupCreatedListener {
        void onGroupCreated(String name);
    }

    public void addGroup() {
        final AddGroupFragment addGroupFragment = new AddGroupFragment();
        addGroupFragment.setOnGroupCreatedListener(new OnGroupCreatedListener() {
            @Override
            public void onGroupCreated(String name) {
                newGroup = name;
                // The reload makes onQueryCompleted pick up the new group and pre-check it by
                // name.
                requestData();
            }
        });
        addGroupFragment.show(getChildFragmentManager(), AddGroupFragment.TAG);
    }
}
