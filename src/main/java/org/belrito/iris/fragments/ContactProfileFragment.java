/*
 * Shows a contact's profile as a dialog whose content is a pull-to-refresh list of ProfileInfo
 * rows. onViewCreated reads the arguments into contactId and contact, wires the views and shows a
 * progress dialog. requestData then draws the stored data, starts a directory lookup on a
 * background task and requests presence. Each answer sets info or presence, and getProfileInfo
 * refills the beans list that the adapter displays. Clicks on rows and shortcuts dial, chat, mail,
 * text, map, pick groups or toggle the favorite. The favorite response and the closing of the
 * group picker re-read the stored contact and rebuild the rows.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ContactProfileListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.ProfileInfo;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.imagecache.AsyncTask;
import org.belrito.iris.listeners.DialogDismissListener;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.DialManager;
import org.belrito.iris.manager.MessageHistoryManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Profile dialog of an enterprise contact: header with photo and presence, the call / chat / call
 * room / join room shortcuts, then the contact's numbers, addresses, groups and favorite state.
 * The contact comes as a jid under "contactId" (looked up locally and in the directory) or as a
 * stored Contact under "contactData".
 */
public class ContactProfileFragment extends BaseDialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        PullToRefreshBase.OnRefreshListener, DialogDismissListener, HttpResponseListener {

    public static final String TAG = ContactProfileFragment.class.getSimpleName();

    /**
     * Argument key for a jid string. When the argument under CONTACT_DATA is also present,
     * contactId is recomputed from that contact.
     */
    public static final String CONTACT_ID = "contactId";
    /**
     * Argument key for a Serializable Contact, which supplies contact and, through its ids,
     * contactId.
     */
    public static final String CONTACT_DATA = "contactData";

    private View root;
    private ImageView close;
    private TextView edit;
    /**
     * Pulling the list calls requestData again, which reloads the contact and its presence.
     */
    private PullToRefreshListView profileListView;
    /**
     * The adapter keeps this exact list, so getProfileInfo refills it in place.
     */
    private ArrayList<ProfileInfo> beans;
    private ContactProfileListAdapter contactProfileListAdapter;
    /**
     * The latest directory lookup; each requestData replaces it with a new task.
     */
    private AsyncTask<String, Void, ContactInfo> searchProfileTask;

    /**
     * The jid or id the contact is looked up by.
     */
    private String contactId;
    /**
     * The stored contact, when there is one: personal phone and groups come from it.
     */
    private Contact contact;
    /**
     * What the rows show. It stays null until a stored contact or a lookup result provides it, and
     * getProfileInfo draws nothing while it is null.
     */
    private ContactInfo info;
    /**
     * Null until a presence answer arrives; the header row is built with whatever value it has at
     * that moment.
     */
    private PresenceBean presence;
    private DialogDismissListener dismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().logScreenName("Contact Profile");
        // Frameless, translucent style, so the layout rather than a dialog frame draws the whole
        // screen.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the DialogFragment places the returned view in its dialog.
        root = inflater.inflate(R.layout.fragment_contact_profile, null, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            contactId = arguments.getString(CONTACT_ID);
            Contact contactData = (Contact) arguments.getSerializable(CONTACT_DATA);
            if (contactData != null) {
                contact = contactData;
                // The IMP id is preferred over the contact id; e.g. a contact whose impId is empty
                // is looked up by its contactId.
                contactId = !TextUtils.isEmpty(contactData.getImpId()) ? contactData.getImpId() : contactData.getContactId();
            }
        }
        // The order matters: getUiControls creates beans and the adapter, which requestData then
        // fills.
        getUiControls(view);
        initialize();
        bindCallbacks();
        // Dismissed when the directory lookup started by requestData ends.
        Utils.showProgressDialog(getActivity(), "");
        requestData();
    }

    @Override
    public void getUiControls(View root) {
        close = (ImageView) root.findViewById(R.id.close);
        Utils.tintColor(close, R.color.ContentBackground);
        close.setOnClickListener(this);

        edit = (TextView) root.findViewById(R.id.edit);
        edit.setVisibility(View.GONE);

        profileListView = (PullToRefreshListView) root.findViewById(R.id.profile_list);
        profileListView.setOnRefreshListener(this);
        profileListView.setOnItemClickListener(this);
        // The long-click listener goes on the wrapped ListView from getRefreshableView, while item
        // clicks are set on the wrapper.
        profileListView.getRefreshableView().setOnItemLongClickListener(this);

        beans = new ArrayList<ProfileInfo>();
        // The adapter holds this same list, so clearing and refilling beans and then calling
        // notifyDataSetChanged updates the screen.
        contactProfileListAdapter = new ContactProfileListAdapter(getActivity(), beans, 5, this);
        contactProfileListAdapter.setAdapterType(ContactProfileListAdapter.TYPE_ENTERPRISE_ADDRESS_BOOK);
        profileListView.setAdapter(contactProfileListAdapter);
    }

    @Override
    public void initialize() {

    }

    @Override
    public void bindCallbacks() {

    }

    /**
     * Shows what is stored at once, then asks the directory for the full contact and UMS for its
     * presence; each answer rebuilds the rows.
     */
    @Override
    public void requestData() {
        // A contact found in the database under contactId replaces the one passed in, so a refresh
        // picks up stored changes.
        if (!TextUtils.isEmpty(contactId)) {
            Contact stored = ContactsManager.getInstance().getContactById(contactId);
            if (stored != null) {
                contact = stored;
            }
        }
        // info is built from the stored contact only until it is first set; after that, a refresh
        // shows the earlier data until the lookup returns.
        if (info == null && contact != null) {
            info = toContactInfo(contact);
        }
        getProfileInfo();
        contactProfileListAdapter.notifyDataSetChanged();

        // With no id there is no lookup and no presence call, so the progress dialog and the
        // refresh spinner are ended here.
        if (TextUtils.isEmpty(contactId)) {
            Utils.dismissProgressDialog();
            profileListView.onRefreshComplete();
            return;
        }
        // Presence and the directory lookup run at the same time. Each answer rebuilds the rows
        // from both fields, so the order in which they arrive does not change the final rows.
        requestPresence();
        searchProfileTask = new AsyncTask<String, Void, ContactInfo>() {

            @Override
            protected ContactInfo doInBackground(String... params) {
                // Runs off the UI thread and may return null when the directory has no match.
                return ContactsManager.getInstance().getContactInfoById(params[0]);
            }

            @Override
            protected void onPostExecute(ContactInfo result) {
                // Dismissed before the attachment check, so the progress dialog is closed even
                // when the fragment has gone.
                Utils.dismissProgressDialog();
                // A detached fragment has no activity for its views, so the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                profileListView.onRefreshComplete();
                if (result != null) {
                    info = result;
                    // A contact is derived from the result only when none is stored, so a stored
                    // contact keeps supplying the personal phone and groups.
                    if (contact == null) {
                        contact = ContactsManager.getInstance().transformContactInfoToContact(result);
                    }
                } else if (info == null) {
                    // Neither stored nor in the directory: the profile shows the jid alone.
                    info = new ContactInfo();
                    info.setId(contactId);
                    info.setImpId(contactId);
                    info.setDisplayName(contactId);
                }
                getProfileInfo();
                contactProfileListAdapter.notifyDataSetChanged();
            }
        };
        Log.v(TAG, "Get the contact profile from the directory");
        // contactId arrives in doInBackground as params[0].
        searchProfileTask.execute(contactId);
    }

    private void requestPresence() {
        List<String> jids = new ArrayList<String>();
        jids.add(contactId);
        PresenceManager.getInstance().getPresence(jids, new retrofit2.Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                PresenceInfoResponse body = response.body();
                // Only one jid was asked for, so only the first user is read.
                if (body != null && body.getUsers() != null && body.getUsers().size() > 0) {
                    final PresenceBean result = body.getUsers().get(0);
                    // Posted through runOnUiThread, so beans is only changed on the UI thread, and
                    // the update is dropped when the fragment is detached.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            presence = result;
                            getProfileInfo();
                            contactProfileListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                // On failure only a log entry is written; the header keeps whatever presence it
                // already had, or none.
                Log.e(TAG, "Presence of the contact failed", t);
            }
        });
    }

    /**
     * Rebuilds the rows: header, shortcuts, then one row per known value. Nothing is shown until
     * the contact is known.
     */
    private void getProfileInfo() {
        if (info == null) {
            return;
        }
        // The list is cleared and refilled rather than replaced, because the adapter keeps this
        // list instance.
        beans.clear();
        beans.add(new ProfileInfo(ProfileInfo.TYPE_HEADER, info, presence));
        // The shortcuts row carries the contact so that a contact without a jid gets none.
        beans.add(new ProfileInfo(ProfileInfo.TYPE_QUICK_LAUNCHER, info));

        // addRow skips empty values, so e.g. a contact without an extension shows no extension
        // row.
        addRow(R.string.profile_work_phone, info.getNumber());
        addRow(R.string.profile_extension, info.getExtension());
        // A dial-in row appears only when both the bridge id and the room id are set.
        if (!TextUtils.isEmpty(info.getBridgeId()) && !TextUtils.isEmpty(info.getRoomId())) {
            String bridgeId = XSIManager.getBridgeId(info.getBridgeId());
            // An unresolved bridge comes back unchanged and cannot be dialled.
            if (bridgeId.equalsIgnoreCase(info.getBridgeId())) {
                addRow(R.string.profile_dial_in, getString(R.string.unavailable));
            } else {
                // E.g. a resolved bridge "5550100" and room "42" are shown as "5550100,42#".
                addRow(R.string.profile_dial_in, bridgeId + "," + info.getRoomId() + "#");
            }
        }
        addRow(R.string.profile_mobile, info.getMobile());
        ContactNumber personal = getContactNumber(0);
        // Null when there is no contact or its numbers cannot be loaded, and the row is then left
        // out.
        addRow(R.string.profile_personal_phone, personal != null ? personal.getAddress() : null);
        addRow(R.string.profile_email, info.getEmailAddress());
        addRow(R.string.profile_im, info.getImpId());
        addRow(R.string.profile_address, ContactsManager.getInstance().getAddress(info));

        // The groups and favorite rows are always added, even when the group name text is null, so
        // they can still be tapped.
        beans.add(new ProfileInfo(ProfileInfo.TYPE_PROFILE, R.string.groups, getGroupNames()));
        beans.add(new ProfileInfo(ProfileInfo.TYPE_PROFILE, R.string.add_to_favorite, isFavorite()));
        // Reuses the mobile number, so the SMS row appears only when the mobile row does.
        addRow(R.string.profile_send_sms, info.getMobile());
    }

    private void addRow(int title, String value) {
        if (!TextUtils.isEmpty(value)) {
            beans.add(new ProfileInfo(ProfileInfo.TYPE_PROFILE, title, value));
        }
    }

    /**
     * A contact read from the database loads its numbers on demand; one that is not attached to it
     * has only the numbers it was built with.
     */
    private ContactNumber getContactNumber(int type) {
        if (contact == null) {
            return null;
        }
        try {
            // getContactNumber can throw for a contact that is not attached to the database; that
            // case counts as no number.
            return ContactsManager.getInstance().getContactNumber(contact, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Falls back to copying only the basic fields when the full conversion throws.
     */
    private ContactInfo toContactInfo(Contact contact) {
        try {
            return ContactsManager.getInstance().transformContactToContactInfo(contact);
        } catch (RuntimeException e) {
            // A contact detached from the database cannot load its address, details or numbers.
            ContactInfo contactInfo = new ContactInfo();
            // The private id stands in when the contact id is empty.
            contactInfo.setId(TextUtils.isEmpty(contact.getContactId()) ? contact.getPrivateId() : contact.getContactId());
            contactInfo.setImpId(contact.getImpId());
            contactInfo.setFirstName(contact.getFirstname());
            contactInfo.setLastName(contact.getLastname());
            contactInfo.setDisplayName(contact.getDisplayName());
            contactInfo.setEmailAddress(contact.getEmailId());
            contactInfo.setNumber(contact.getPrimaryNumber());
            return contactInfo;
        }
    }

    /**
     * The names of the personal groups the contact is in, e.g. "Sales, Team".
     */
    private String getGroupNames() {
        // The stored contact's private id is used when there is a contact, else the jid; info is
        // non-null here because the only caller checks it.
        String key = contact != null ? contact.getPrivateId() : info.getImpId();
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        List<Group> groups = ContactsManager.getInstance().getGroupsForContact(key);
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        StringBuilder names = new StringBuilder();
        // Names are joined with ", ", e.g. groups Sales and Team give "Sales, Team".
        for (Group group : groups) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(group.getGroupName());
        }
        return names.toString();
    }

    private boolean isFavorite() {
        // Without a jid, the favorite state is looked up by info's id; otherwise it is looked up
        // by the jid.
        if (TextUtils.isEmpty(info.getImpId())) {
            return ContactsManager.getInstance().isFavoriteWithPrivateId(info.getId());
        }
        return ContactsManager.getInstance().isFavorite(info.getImpId());
    }

    /**
     * Registers the listener told when this dialog closes; null for none.
     */
    public void setDismissListener(DialogDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class is notified first, then the registered listener.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDialogDismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Row and shortcut views created by the adapter carry their ProfileInfo in the view tag,
        // which the cases below cast back.
        switch (view.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.profile_call:
                callNumber((ProfileInfo) view.getTag());
                break;
            case R.id.shortcut_call_layout:
                callContact();
                break;
            case R.id.shortcut_chat_layout:
                startChat();
                break;
            case R.id.shortcut_callroom_layout:
                callRoom();
                break;
            case R.id.shortcut_joinroom_layout:
                // Joining a room is not offered by this app (the home screen's and the message
                // list's join room do nothing either).
                break;
            case R.id.profile_mail:
                // Email and SMS rows share the same button id; the row title decides which action
                // runs.
                ProfileInfo mailBean = (ProfileInfo) view.getTag();
                if (mailBean.getTitle() == R.string.profile_send_sms) {
                    sendSms(mailBean.getValue());
                } else {
                    sendEmail(mailBean.getValue());
                }
                break;
            case R.id.profile_addToGroup:
                addToGroups();
                break;
            case R.id.profile_location_pin:
                showOnMap(((ProfileInfo) view.getTag()).getValue());
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read through the parent's adapter so that header views of the pull-to-refresh list are
        // counted in position; a header position gives a null item.
        ProfileInfo bean = (ProfileInfo) parent.getAdapter().getItem(position);
        // Only value rows act here; the header and shortcut rows respond through onClick.
        if (bean == null || bean.getType() != ProfileInfo.TYPE_PROFILE) {
            return;
        }
        int title = bean.getTitle();
        // Every phone-type row dials; callNumber treats the dial-in row separately.
        if (title == R.string.profile_work_phone || title == R.string.profile_extension
                || title == R.string.profile_dial_in || title == R.string.profile_mobile
                || title == R.string.profile_personal_phone) {
            callNumber(bean);
        } else if (title == R.string.profile_email) {
            sendEmail(bean.getValue());
        } else if (title == R.string.profile_im) {
            startChat();
        } else if (title == R.string.profile_address) {
            showOnMap(bean.getValue());
        } else if (title == R.string.groups) {
            addToGroups();
        } else if (title == R.string.add_to_favorite) {
            toggleFavorite(bean);
        } else if (title == R.string.profile_send_sms) {
            sendSms(bean.getValue());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ProfileInfo bean = (ProfileInfo) parent.getAdapter().getItem(position);
        // A value row's text is copied; the long press is consumed so no click follows.
        if (bean != null && bean.getType() == ProfileInfo.TYPE_PROFILE && !TextUtils.isEmpty(bean.getValue())) {
            ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("ProfileData", bean.getValue()));
            Toast.makeText(getActivity(), getString(R.string.content_copied), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Does the same full reload as the first load; the lookup callback ends the spinner.
        requestData();
    }

    private void callNumber(ProfileInfo bean) {
        if (bean == null) {
            return;
        }
        String number = bean.getValue();
        // A dial-in shown as unavailable is not dialled.
        if (TextUtils.isEmpty(number) || number.equalsIgnoreCase(getString(R.string.unavailable))) {
            return;
        }
        if (bean.getTitle() == R.string.profile_dial_in) {
            // The dial-in is dialled from the bridge and room ids, not from its "bridge,room#" text.
            Analytics.getInstance().callContactRoom(null);
            // The bridge id is resolved again and passed with the room id as two separate values.
            DialManager.getInstance().launchDialer(getActivity(), XSIManager.getBridgeId(info.getBridgeId()), info.getRoomId());
        } else {
            Analytics.getInstance().callContactNumber(null);
            DialManager.getInstance().launchDialer(getActivity(), number);
        }
    }

    /**
     * The call shortcut dials the work number, else the extension, else the mobile.
     */
    private void callContact() {
        if (info == null) {
            return;
        }
        Analytics.getInstance().callContactNumber(null);
        // Tried in order: work, extension, mobile; e.g. with no work number and extension "1234",
        // "1234" is dialled.
        String[] numbers = {info.getNumber(), info.getExtension(), info.getMobile()};
        for (String number : numbers) {
            if (!TextUtils.isEmpty(number)) {
                DialManager.getInstance().launchDialer(getActivity(), number);
                return;
            }
        }
        // Shown only when all three numbers are empty.
        Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
    }

    private void callRoom() {
        if (info == null) {
            return;
        }
        Analytics.getInstance().callContactRoom(null);
        // Both ids are needed; with either one missing, a toast is shown and nothing is dialled.
        if (TextUtils.isEmpty(info.getBridgeId()) || TextUtils.isEmpty(info.getRoomId())) {
            Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
        } else {
            DialManager.getInstance().launchDialer(getActivity(), XSIManager.getBridgeId(info.getBridgeId()), info.getRoomId());
        }
    }

    /**
     * Opens the one-to-one chat with the contact and closes the profile.
     */
    private void startChat() {
        Activity activity = getActivity();
        // Nothing happens without a jid or outside HomeScreenActivity, which is the only activity
        // that launches the chat.
        if (info == null || TextUtils.isEmpty(info.getImpId()) || !(activity instanceof HomeScreenActivity)) {
            return;
        }
        // An empty outgoing chat message from the logged-in user to the contact serves as the
        // starting point of the chat screen.
        MessageBean messageBean = new MessageBean();
        messageBean.setBody("");
        messageBean.setFrom(HttpManager.getInstance().getLoggedInUser());
        messageBean.setTo(info.getImpId());
        messageBean.setType("chat");
        messageBean.setLang(Utils.getLocaleLanguage());
        messageBean.setCreatedTs(System.currentTimeMillis());
        messageBean.setIsSender(true);
        // The conversation id must be set before the chat opens.
        MessageHistoryManager.getInstance().updateConversationId(messageBean);
        // The profile is dismissed before the chat opens.
        dismiss();
        ((HomeScreenActivity) activity).launchChatMessage(messageBean);
    }

    private void sendEmail(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        // The address goes into a mailto: URI so that only mail apps handle the intent; with no
        // such app the failure is logged.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void sendSms(String number) {
        // Separators are removed before the check, e.g. "+1 (555) 010-0100" becomes "+15550100100"
        // and passes; text containing letters fails and nothing is sent.
        if (number == null || !PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(number))) {
            return;
        }
        PackageManager pm = getActivity().getPackageManager();
        // The configured SMS app is used when it is installed, otherwise any app taking smsto:.
        Intent intent = pm.getLaunchIntentForPackage(getString(R.string.packagename_sms));
        if (intent == null) {
            intent = new Intent(Intent.ACTION_SENDTO);
            // Uri.encode escapes characters such as "+" so that the number survives as the smsto:
            // path.
            intent.setData(Uri.parse("smsto:" + Uri.encode(number)));
        } else {
            intent.putExtra("address", number);
            intent.setType("vnd.android-dir/mms-sms");
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void showOnMap(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        // The 0,0 coordinates are neutral, and the encoded address in q asks the map app to search
        // for it.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        try {
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Opens the group picker for this contact; the groups row is rebuilt when it closes.
     */
    private void addToGroups() {
        if (info == null) {
            return;
        }
        SelectGroupFragment selectGroupFragment = new SelectGroupFragment();
        Bundle bundle = new Bundle();
        // info is passed as a Serializable under the key "contact".
        bundle.putSerializable("contact", info);
        selectGroupFragment.setArguments(bundle);
        // When the picker closes, onDialogDismiss rebuilds the rows.
        selectGroupFragment.setDismissListener(this);
        // Shown with the child fragment manager, so the picker belongs to this dialog.
        selectGroupFragment.show(getChildFragmentManager(), SelectGroupFragment.TAG);
    }

    private void toggleFavorite(ProfileInfo bean) {
        // The row's selected state is the current favorite state, and the opposite state is
        // requested.
        boolean favorite = bean.isSelected();
        if (favorite) {
            Analytics.getInstance().removeFavorite();
        } else {
            Analytics.getInstance().addFavorite();
        }
        // Dismissed in onResponse.
        Utils.showProgressDialog(getActivity(), "");
        // This fragment is the listener, so onResponse closes the progress dialog and rebuilds.
        ContactsManager.getInstance().updateFavorite(info, !favorite, this);
    }

    /**
     * The favorite change has been stored (200) or refused.
     */
    @Override
    public void onResponse(final int responseCode) {
        // Posted to the UI thread, since the rows and the progress dialog are changed here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                // Any code other than the success code shows an error, but the rows are still
                // rebuilt from what is stored.
                if (responseCode != HttpResponseListener.SUCCESS_CODE) {
                    Toast.makeText(getActivity(), getString(R.string.set_contact_storage_error), Toast.LENGTH_LONG).show();
                }
                // Making a contact a favorite can create a stored contact, so it is looked up
                // again before the rows are rebuilt.
                refreshStoredContact();
                getProfileInfo();
                contactProfileListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The group picker closed: the contact's groups may have changed.
     */
    @Override
    public void onDialogDismiss() {
        // The picker may have stored the contact or changed its groups, so the contact is looked
        // up again before the groups row is rebuilt.
        refreshStoredContact();
        getProfileInfo();
        contactProfileListAdapter.notifyDataSetChanged();
    }

    /**
     * A contact first made a favorite or put in a group is now stored, under its own private id.
     */
    private void refreshStoredContact() {
        // The lookup uses the jid when info has one, otherwise the id the profile was opened with.
        String key = info != null && !TextUtils.isEmpty(info.getImpId()) ? info.getImpId() : contactId;
        Contact stored = ContactsManager.getInstance().findContactByJID(key);
        // When nothing is found, the current contact is kept.
        if (stored != null) {
            contact = stored;
        }
    }
}
