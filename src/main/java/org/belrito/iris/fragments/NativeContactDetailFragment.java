/*
 * Shows one device contact as a full-screen dialog holding a list of profile rows, which are built
 * from the contact passed in the arguments bundle. Unless the contact is flagged unavailable, a
 * background task then runs the cache manager's phone-number lookup on that contact, and the rows
 * are rebuilt when it finishes. The list and its adapter share one ArrayList, which getProfileInfo
 * clears and refills in place, so each rebuild must be followed by notifyDataSetChanged. Taps on
 * number rows open the dialer, the contacts row opens the system contact screen, and long presses
 * copy a row's value to the clipboard.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.adapters.ContactProfileListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.NativeContactInfo;
import org.belrito.iris.datamodel.ProfileInfo;
import org.belrito.iris.imagecache.AsyncTask;
import org.belrito.iris.manager.DialManager;
import org.belrito.iris.manager.NativeContactCacheManager;
import org.belrito.iris.util.Utils;

/**
 * Acts as its own listener for the close button, list item clicks and long clicks,
 * pull-to-refresh, and the dialog's dismiss event, so every user action is dispatched through the
 * methods below.
 */
public class NativeContactDetailFragment extends BaseDialogFragment implements
        View.OnClickListener, PullToRefreshBase.OnRefreshListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DialogInterface.OnDismissListener {

    public static final String TAG = NativeContactDetailFragment.class
            .getSimpleName();

    /**
     * Argument key for a boolean. When true, the progress dialog and background lookup are
     * skipped, the adapter uses type 3, and the "view in contacts" row is left out.
     */
    public static final String UNAVAILBLE_CONTACT = "unavailableContact";
    public static final String CONTACT_INFO = "contactInfo";

    private View root;

    private ImageView close;

    private TextView edit;
    private PullToRefreshListView profileListView;

    /**
     * Owned by this fragment but read directly by the adapter, so it must be mutated in place
     * rather than replaced.
     */
    ArrayList<ProfileInfo> beans;

    /**
     * Both are set to the same arguments object; mInfo supplies the number to dial and the contact
     * id for the system contacts screen.
     */
    private NativeContactInfo mInfo, mBundleInfo;
    private boolean mUnavailableContact;
    private AsyncTask<NativeContactInfo, Void, NativeContactInfo> searchProfileTask;

    private ContactProfileListAdapter contactProfileListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().logScreenName("Contact Profile");
        // 2 = no frame dialog style
        setStyle(2, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root.
        root = inflater.inflate(R.layout.fragment_contact_profile, null, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();

        // The fragment must be created with an arguments bundle, since getArguments() is
        // dereferenced directly.
        mUnavailableContact = arguments.getBoolean(UNAVAILBLE_CONTACT, false);
        mBundleInfo = (NativeContactInfo) arguments
                .getSerializable(CONTACT_INFO);

        mInfo = mBundleInfo;

        // Must run before requestData, because it creates the beans list and the adapter that
        // getProfileInfo fills.
        getUiControls(view);
        initialize();
        bindCallbacks();
        // The progress dialog is shown only when requestData will start the background task, whose
        // onPostExecute dismisses it.
        if (!mUnavailableContact) {
            Utils.showProgressDialog(getActivity(), "");
        }
        requestData();
    }

    /**
     * findViewByIds.
     */
    @Override
    public void getUiControls(View root) {

        close = (ImageView) root.findViewById(R.id.close);
        close.setOnClickListener(this);

        edit = (TextView) root.findViewById(R.id.edit);
        edit.setVisibility(View.GONE);

        profileListView = (PullToRefreshListView) root
                .findViewById(R.id.profile_list);
        // In DISABLED mode the pull gesture is off, so onRefresh is not triggered by pulling.
        profileListView.setMode(PullToRefreshBase.Mode.DISABLED);
        profileListView.setOnRefreshListener(this);
        profileListView.setOnItemClickListener(this);
        // Long clicks are registered on the inner ListView, which is exposed through
        // getRefreshableView.
        profileListView.getRefreshableView().setOnItemLongClickListener(this);

        beans = new ArrayList<ProfileInfo>();
        // The fragment is given to the adapter as a click listener; onClick's profile_call branch
        // expects the clicked view's tag to hold that row's ProfileInfo.
        contactProfileListAdapter = new ContactProfileListAdapter(getActivity(), beans, 5, this);
        contactProfileListAdapter.setAdapterType(mUnavailableContact ? 3 : 1);
        profileListView.setAdapter(contactProfileListAdapter);
    }

    @Override
    public void initialize() {

    }

    @Override
    public void bindCallbacks() {

    }

    @Override
    public void requestData() {
        // With no contact in the arguments, nothing is loaded and the list stays empty.
        if (mBundleInfo != null) {
            // Fills the list right away from the bundle data so rows appear before the lookup
            // completes.
            getProfileInfo(mInfo);
            if (!mUnavailableContact) {
                searchProfileTask = new AsyncTask<NativeContactInfo, Void, NativeContactInfo>() {

                    @Override
                    protected NativeContactInfo doInBackground(
                            NativeContactInfo... params) {

                        // Runs off the UI thread; the same object is returned, so the list is then
                        // rebuilt from whatever the lookup left in it.
                        NativeContactCacheManager.getInstance()
                                .retrievePhoneNumber(params[0]);
                        return params[0];
                    }

                    @Override
                    protected void onPostExecute(NativeContactInfo result) {
                        Utils.dismissProgressDialog();
                        Activity act = getActivity();
                        // The fragment may be detached by the time the task ends, and
                        // getProfileInfo calls getString, which needs an attached fragment.
                        if (act != null && result != null) {
                            getProfileInfo(result);
                            contactProfileListAdapter.notifyDataSetChanged();
                        }
                    }

                };
                searchProfileTask.execute(mBundleInfo);
            }
        }
    }

    /**
     * Row order: a type 0 header with the contact, a type 4 row, then type 3 rows for each
     * non-empty work, extension, mobile and home number, then the action rows. For example, an
     * available contact with only a mobile number yields 6 rows: header, type 4, mobile, view in
     * contacts, groups, favorites. A null contact returns null and leaves the list untouched.
     */
    private ArrayList<ProfileInfo> getProfileInfo(NativeContactInfo info) {
        if (info != null) {

            if (beans != null) {
                beans.clear();
            }
            beans.add(new ProfileInfo(0, info, null));
            beans.add(new ProfileInfo(4));
            if (!TextUtils.isEmpty(info.getWork())) {
                beans.add(new ProfileInfo(3, R.string.profile_work_phone,
                        info.getWork()));
            }
            if (!TextUtils.isEmpty(info.getExtension())) {
                beans.add(new ProfileInfo(3, R.string.profile_extension,
                        info.getExtension()));
            }
            if (!TextUtils.isEmpty(info.getMobile())) {
                beans.add(new ProfileInfo(3, R.string.profile_mobile,
                        info.getMobile()));
            }
            if (!TextUtils.isEmpty(info.getHome())) {
                beans.add(new ProfileInfo(3, R.string.profile_personal_phone,
                        info.getHome()));
            }
            if (!mUnavailableContact) {
                beans.add(new ProfileInfo(3,
                        R.string.view_in_android_contacts, null));
            }
            // Groups and favorites are always listed but only as disabled text; the two flags
            // select different explanatory strings.
            if (mUnavailableContact) {
                beans.add(new ProfileInfo(3, R.string.groups,
                        getString(R.string.unavailable)));
                beans.add(new ProfileInfo(3, R.string.add_to_favorite,
                        getString(R.string.unavailable)));
            } else {
                beans.add(new ProfileInfo(3, R.string.groups,
                        getString(R.string.unavailable_for_androidcontacts)));
                beans.add(new ProfileInfo(3, R.string.add_to_favorite,
                        getString(R.string.unavailable_for_androidcontacts)));
            }
            return beans;
        }

        return null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_call:
                ProfileInfo profile = (ProfileInfo) view.getTag();
                String value = profile.getValue();
                // The analytics event is logged even when the row has no number to dial.
                Analytics.getInstance().callContactNumber(null);
                if (!TextUtils.isEmpty(value)) {
                    DialManager.getInstance().launchDialer(getActivity(), value);
                }
                break;
            case R.id.shortcut_call_layout:
            case R.id.call:
                Analytics.getInstance().callContactNumber(null);
                // Prefer the default number, otherwise fall back to the contact number
                if (mInfo != null) {
                    // If both the default number and the contact number are empty, nothing is
                    // dialed.
                    if (!TextUtils.isEmpty(mInfo.getDefaultNumber())) {
                        DialManager.getInstance().launchDialer(getActivity(),
                                mInfo.getDefaultNumber());
                    } else {
                        if (!TextUtils.isEmpty(mInfo.getNumber())) {
                            DialManager.getInstance().launchDialer(getActivity(),
                                    mInfo.getNumber());
                        }
                    }
                }
                break;
            case R.id.close:
                this.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Reruns the full load, which starts a new background task.
        requestData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The item is read from the parent's adapter so that position is resolved against the same
        // adapter the list reports clicks for.
        ProfileInfo bean = (ProfileInfo) parent.getAdapter().getItem(position);
        // Rows are identified by type 3 plus the string resource id stored as their title.
        if (bean.getType() == 3
                && bean.getTitle() == R.string.view_in_android_contacts) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_URI,
                    String.valueOf(mInfo.getId()));
            intent.setData(uri);
            startActivity(intent);
        } else if (bean.getType() == 3
                && bean.getTitle() == R.string.profile_send_sms) {
            // Separators are stripped before validation, so "555-123-4567" is checked as
            // "5551234567".
            if (bean.getValue() != null
                    && PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(bean.getValue()))) {

                PackageManager pm = view.getContext().getPackageManager();
                Intent packagintent = pm
                        .getLaunchIntentForPackage(getString(R.string.packagename_sms));
                // If no launch intent exists for the configured SMS package, falls back to a
                // generic SENDTO intent with the number URI-encoded in an smsto: URI.
                if (packagintent == null) {
                    packagintent = new Intent(Intent.ACTION_SENDTO);
                    packagintent.setData(Uri.parse("smsto:"
                            + Uri.encode(bean.getValue())));
                } else {
                    // The package's launch intent is given the number as an "address" extra
                    // together with the MMS/SMS directory type.
                    packagintent.putExtra("address", bean.getValue());
                    packagintent.setType("vnd.android-dir/mms-sms");
                }

                // If no activity can handle the intent, the failure is only logged and the tap
                // does nothing.
                try {
                    startActivity(packagintent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (bean.getType() == 3
                && bean.getTitle() == R.string.profile_work_phone) {
            // Number rows reuse the call-button path: the row's own profile_call view is passed to
            // onClick, which dials the number from that view's tag.
            View callView = view.findViewById(R.id.profile_call);
            onClick(callView);
        } else if (bean.getType() == 3
                && bean.getTitle() == R.string.profile_mobile) {
            View callView = view.findViewById(R.id.profile_call);
            onClick(callView);
        } else if (bean.getType() == 3
                && bean.getTitle() == R.string.profile_personal_phone) {
            View callView = view.findViewById(R.id.profile_call);
            onClick(callView);
        } else if (bean.getType() == 3
                && bean.getTitle() == R.string.profile_extension) {
            View callView = view.findViewById(R.id.profile_call);
            onClick(callView);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ProfileInfo bean = (ProfileInfo) parent.getAdapter().getItem(position);
        // Only type 3 rows are copied; returning true consumes the long press so the click handler
        // does not also fire.
        if (bean != null && bean.getType() == 3) {
            Context ctx = view.getContext();
            if (ctx != null) {
                ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = new ClipData("ProfileData",
                                             new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN},
                                             new ClipData.Item(bean.getValue())
                                             );
                clipboard.setPrimaryClip(clip);
            }
            return true;
        }
        return false;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // When the dialog is dismissed, the rows are rebuilt from mInfo and the adapter is
        // refreshed.
        getProfileInfo(mInfo);
        contactProfileListAdapter.notifyDataSetChanged();
    }
}
