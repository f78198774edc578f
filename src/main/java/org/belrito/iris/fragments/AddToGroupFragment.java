/*
 * Shows a frameless dialog in which the user searches a directory and taps contacts to change a
 * group's membership, then sends the resulting member set to ContactsManager. setGroup must be
 * called before the view is created. onViewCreated copies the group's members into membersMap,
 * keyed by IMP id or else by contact id, and then wires the views. Each item tap toggles one key
 * in membersMap, sets or clears the group id on the tapped ContactInfo and refreshes the summary
 * of selected names. Done logs analytics for removed and added members, sends the map's values and
 * waits for onResponse to close the dialog.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.belrito.iris.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.customviews.DirectorySearchView;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.listeners.DirectorySearchViewListener;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.util.Utils;

/**
 * AddToGroupFragment class is to display UI to add a contact to group
 *
 */
public class AddToGroupFragment extends BaseDialogFragment implements View.OnClickListener, DirectorySearchViewListener, TextWatcher, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener,
HttpResponseListener {
    public static final String TAG = AddToGroupFragment.class.getSimpleName();

    private DirectorySearchView mDirectorySearchView;
    private TextView cancel;
    private TextView done;
    private ListView directoryListView;
    private EditText searchBox;
    private ImageView clear;
    /**
     * Contacts shown in the selected-names summary, toggled by item taps; it only drives that
     * text, while the update request is built from membersMap.
     */
    private ArrayList<Contact> mSelectedContactList;
    /**
     * Members the group had when the dialog opened; onItemClick uses it to tell existing members
     * from new ones.
     */
    private ArrayList<Contact> mDefaultList;
    private TextView mTxtSelectedContactList;
    private String mSearchTxt;
    private DialogInterface.OnDismissListener onDismissListener;
    private View root;
    private Group group;
    private String groupId;
    /**
     * Pending membership: it starts as the group's members and item taps edit it. Its values are
     * what updateGroup sends, and its keys decide which search results get the group id. Keys are
     * the IMP id, or the contact id when the IMP id is empty.
     */
    private HashMap<String, Contact> membersMap = new HashMap<String, Contact>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // style 2: no frame
        setStyle(2, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resizes the window for the soft keyboard so the layout shrinks above it instead of being
        // covered.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Only a listener passed to setOnDismissListener before this runs is attached to the
        // dialog here.
        if (onDismissListener != null) {
            getDialog().setOnDismissListener(onDismissListener);
        }

        root = inflater.inflate(R.layout.fragment_add_to_group, null, false);

        return root;
    }

    @Override
    public void getUiControls(View root) {
        cancel = (TextView) root.findViewById(R.id.search_cancel);
        cancel.setOnClickListener(this);

        done = (TextView) root.findViewById(R.id.done);
        done.setOnClickListener(this);

        clear = (ImageView) root.findViewById(R.id.search_clear_img);
        Utils.tintColor(clear, R.color.SymbolicGray);
        clear.setOnClickListener(this);

        searchBox = (EditText) root.findViewById(R.id.search_box);
        searchBox.addTextChangedListener(this);

        mTxtSelectedContactList = (TextView) root.findViewById(R.id.selectedContacts);
        directoryListView = (ListView) root.findViewById(R.id.directory_list);
        mDirectorySearchView = new DirectorySearchView<ListView>(getApplicationContext(), directoryListView, 1);
        mDirectorySearchView.setOnItemClickListener(this);
        mDirectorySearchView.setOnClickListener(null);
        mDirectorySearchView.setSearchListener(this);
        mDirectorySearchView.onViewCreated(this, root);
        // groupId is already set at this point, because onViewCreated assigns it before it calls
        // getUiControls.
        if (!TextUtils.isEmpty(groupId)) {
            mDirectorySearchView.setGroupId(groupId);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when getUiControls never ran, for example if onViewCreated failed before reaching
        // it.
        if (mDirectorySearchView != null) {
            mDirectorySearchView.onDestoryView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // group is read without a null check, so setGroup must have been called before the
        // fragment is shown.
        groupId = group.getGroupId();
        mSelectedContactList = new ArrayList<Contact>();
        mDefaultList = new ArrayList<Contact>();
        for (GroupMember member : group.getGroupMemberList()) {
            Contact contact = member.getContact();
            // Members without a contact are left out of both the map and the default list, so they
            // are absent from the set updateGroup sends.
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getImpId())) {
                    membersMap.put(contact.getImpId(), contact);
                } else {
                    membersMap.put(contact.getContactId(), contact);
                }
                mDefaultList.add(contact);
            }

        }
        // Order matters: groupId and membersMap must be filled before getUiControls passes groupId
        // to the search view and results start being marked.
        getUiControls(view);
        initialize();
        bindCallbacks();
        requestData();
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

            case R.id.done:
                hideKeyboard();
                updateGroup();

                break;

            case R.id.search_cancel:
                dismiss();
                break;

            case R.id.search_clear_img:
                // Clearing the text fires onTextChanged, which runs a search with the empty query.
                searchBox.setText("");
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit starts a new directory search with the full current text.
        search(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void search(final String query) {
        mSearchTxt = query;

        mDirectorySearchView.search(query, 5);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example for an existing member: the first tap finds it in the default list and in
        // membersMap, so it is not added to the selected list, but it is removed from the map and
        // its group id is cleared. A second tap finds it missing from the map, so it is added to
        // the selected list and put back. For a new contact, each tap adds it to or removes it
        // from both. The list checks rely on Contact's equals.
        ContactInfo info = mDirectorySearchView.getContactInfo(position);
        if (info != null) {
            // Same key rule as membersMap: the IMP id, or else the plain id.
            String tempId = info.getImpId();
            if (TextUtils.isEmpty(tempId)) {
                tempId = info.getId();
            }
            Contact contact = ContactsManager.getInstance().transformContactInfoToContact(info);
            if (!mDefaultList.contains(contact)) {
                // contact info is not present in the default list
                if (!mSelectedContactList.contains(contact)) {
                    mSelectedContactList.add(contact);
                } else {
                    mSelectedContactList.remove(contact);
                }
            } else { // contact is present in the default list
                if (!mSelectedContactList.contains(contact)) {
                    if (!membersMap.containsKey(tempId)) {
                        mSelectedContactList.add(contact);
                    }
                } else {
                    mSelectedContactList.remove(contact);
                }
            }
            // The map is toggled apart from the selected list, and the ContactInfo's group id is
            // kept in step with it before the list is refreshed.
            if (membersMap.containsKey(tempId)) {
                info.setGroupId(null);
                membersMap.remove(tempId);
            } else {
                info.setGroupId(groupId);
                membersMap.put(tempId, contact);
            }
            mDirectorySearchView.notifyDataSetChanged();
        }
        updateSelectedContacts();
    }

    private void updateSelectedContacts() {
        // Joins display names with " , " and trims the last separator, so contacts A and B give "A
        // , B". Null entries are skipped, and an empty result hides the view.
        StringBuilder strBuilder = new StringBuilder();
        String temp = null;
        if (mSelectedContactList != null && mSelectedContactList.size() > 0) {
            for (Contact contact : mSelectedContactList) {
                if (contact != null) {
                    strBuilder.append(Utils.getDisplayName(contact)).append(" , ");
                }
            }
            temp = strBuilder.toString();
            if (temp.endsWith(" , ")) {
                temp = temp.substring(0, temp.length() - 3);
            }
        }
        if (!TextUtils.isEmpty(temp)) {
            mTxtSelectedContactList.setText(temp);
            mTxtSelectedContactList.setVisibility(View.VISIBLE);
        } else {
            mTxtSelectedContactList.setVisibility(View.GONE);
        }

    }

    private void updateGroup() {
        // The progress dialog stays up until onResponse dismisses it.
        Utils.showProgressDialog(getActivity(), "");
        if (group != null) {
            List<GroupMember> groupMemberList = group.getGroupMemberList();
            if (groupMemberList != null) {
                // Compares the original member list with membersMap to log analytics before the
                // request is sent.
                for (GroupMember member : groupMemberList) {
                    Contact contact = member.getContact();
                    if (contact != null) {
                        String compareString = contact.getImpId();
                        if (TextUtils.isEmpty(compareString)) {
                            compareString = contact.getContactId();
                        }
                        // One removal event for each original member whose key is no longer in
                        // membersMap.
                        if (membersMap != null && membersMap.get(compareString) == null) {
                            Analytics.getInstance().removeContactsToGroup();
                        }
                    }
                }
                // Example: members a and b, map keys b and c. For c, neither member matches, so
                // count reaches 2, the list size, and one add event fires. For b, one member
                // matches, so count stays at 1 and no event fires. Matching here ignores case,
                // unlike the exact map lookup above.
                Set<String> memberSet = membersMap.keySet();
                for (String impId : memberSet) {
                    // When the group had no members, every key counts as an addition.
                    if (groupMemberList.size() == 0) {
                        Analytics.getInstance().addContactsToGroup();
                    } else {
                        int count = 0;
                        for (GroupMember member : groupMemberList) {
                            Contact contact = member.getContact();
                            String compareString = contact != null ? contact.getImpId() : null;
                            if (contact != null && TextUtils.isEmpty(compareString)) {
                                compareString = contact.getContactId();
                            }
                            if (contact == null || compareString == null || !compareString.equalsIgnoreCase(impId)) {
                                count++;
                            }
                        }
                        if (count == groupMemberList.size()) {
                            Analytics.getInstance().addContactsToGroup();
                        }
                    }
                }
            }
        }
        Log.v(TAG, "Updating the group");
        // The whole pending set is sent, not a diff; the result arrives in onResponse.
        ContactsManager.getInstance().updateGroupMemberList(groupId, membersMap.values(), this);
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public DialogInterface.OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Forwards to the caller's listener before the base class handles the dismissal.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResponse(final int status) {
        // Only success and the two network failure codes close the dialog; any other status leaves
        // the progress dialog showing.
        if (status == SUCCESS_CODE || status == CONNECTION_ERROR_CODE || status == NETWORK_ERROR_CODE) {
            // Posted through runOnUiThread so that dismissing the dialogs runs on the UI thread,
            // whichever thread delivers the response.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "Updating the group with status code as " + status);
                    Utils.dismissProgressDialog();
                    dismiss();
                }
            });
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search box's window token, since that field owns the keyboard focus in this
        // dialog.
        imm.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);
    }

    @Override
    public void onSearchSuccess() {

    }

    @Override
    public void onSearchFail() {

    }

    @Override
    public void populateGroupId(ArrayList<ContactInfo> searchResult) {
        // Marks each result whose key is in membersMap with this group's id, so pending edits show
        // in fresh results. Results outside the map keep whatever group id they already had.
        if (searchResult != null) {
            for (ContactInfo info : searchResult) {
                String tempId = info.getImpId();
                if (TextUtils.isEmpty(tempId)) {
                    tempId = info.getId();
                }
                if (membersMap.containsKey(tempId)) {
                    info.setGroupId(groupId);
                }
            }
        }

    }

    @Override
    public void populateGroupId(ContactInfo info) {
        if (info == null) {
            return;
        }
        // Same key rule and marking as the list version, applied to one result.
        String tempId = info.getImpId();
        if (TextUtils.isEmpty(tempId)) {
            tempId = info.getId();
        }
        if (membersMap.containsKey(tempId)) {
            info.setGroupId(groupId);
        }
    }
}
