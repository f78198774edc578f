/*
 * Shows a profile, chosen by the "contactId" argument, as a pull-to-refresh list inside a dialog,
 * and lets the user change their presence text, availability, location publishing and avatar.
 * onViewCreated builds the adapter over the beans list, then requestData reads the cached contact
 * and starts a background task that asks for presence and loads ContactInfo. The presence
 * callbacks and the task's onPostExecute both call getProfileInfo, which refills beans in place,
 * and then notify the adapter. Avatar changes go from camera or gallery through cropping in
 * onActivityResult, and the result is cached, written to disk and pushed with setVCard. Child
 * dialogs report back through onDismiss and onTextChanged, while a local broadcast receiver and a
 * content observer redraw the list.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.SuperPresenceResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.google.android.gms.location.LocationSettingsStates;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.UserProfileListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.crop.Crop;
import org.belrito.iris.crop.CropUtil;
import org.belrito.iris.datamodel.ProfileInfo;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactDetails;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.imagecache.AsyncTask;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.listeners.TextChangedListener;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.DialManager;
import org.belrito.iris.manager.MessageHistoryManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.ContactPhotoUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Response;

public class UserProfileFragment extends BaseDialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, AdapterView.OnItemLongClickListener,
        TextChangedListener, DialogInterface.OnDismissListener, HttpResponseListener, MenuItem.OnMenuItemClickListener {


    private TextView edit;
    private ImageView close;
    private PullToRefreshListView profileListView;
    /**
     * Row list shared with the adapter from getUiControls onward. getProfileInfo clears and
     * refills this same instance, so replacing it would leave the adapter showing a stale list.
     */
    private ArrayList<ProfileInfo> beans;
    private UserProfileListAdapter userProfileListAdapter;
    /**
     * Each requestData call, including every pull-to-refresh, replaces this with a new task.
     */
    private AsyncTask<String, Void, Contact> searchProfileTask;
    public static final String TAG = UserProfileFragment.class.getSimpleName();
    /**
     * Assigned on the background thread in requestData and read on the UI thread. getProfileInfo
     * produces no rows while it is null.
     */
    private ContactInfo info;
    /**
     * Taken from the contacts cache on the UI thread, or built from info in the background when
     * the cache had none. Once set, it is kept across refreshes.
     */
    private Contact contact;
    private String contactId;
    private View root;
    private MessageHistoryManager mhs;
    /**
     * Registered in onStart and unregistered in onStop, so vCard change notices only redraw the
     * list while the fragment is started.
     */
    private MessageContentObserver mObserver;
    /**
     * Bound to the thread that creates the fragment, so the observer's onChange is delivered
     * there.
     */
    private Handler mHandler = new Handler();
    /**
     * Set in onPause and cleared again on the next onResume.
     */
    private boolean mPaused;

    /**
     * Created lazily and then reused, so every presence request from repeated refreshes goes to
     * the same callback instance.
     */
    private retrofit2.Callback<PresenceInfoResponse> mPresenceInfoResponseCallback;
    private retrofit2.Callback<SuperPresenceResponse> mSuperPresenceResponseCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().logScreenName("My Profile");
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        // Registered in onCreate and unregistered in onDestroy, so presence broadcasts are handled
        // for the whole fragment lifetime. This includes the time when no view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(getString(R.string.gcm_broadcast_event_name)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // mhs and mObserver are only created in getUiControls, which runs from onViewCreated. The
        // check skips registration if that has not happened.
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

    /**
     * Every outcome ends the pull-to-refresh spinner on the UI thread. Only a response whose user
     * list is non-empty and whose first entry is non-null stores that entry as the user's
     * presence, rebuilds the rows and notifies the adapter.
     */
    public retrofit2.Callback<PresenceInfoResponse> getPresenceInfoCallBack() {
        if (mPresenceInfoResponseCallback == null) {
            mPresenceInfoResponseCallback = new retrofit2.Callback<PresenceInfoResponse>() {
                @Override
                public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                    PresenceInfoResponse status = response.body();
                    if (status != null && status.getUsers() != null && status.getUsers().size() > 0) {
                        // Only the first user in the response is used; any further entries are
                        // ignored.
                        PresenceBean result = (PresenceBean) ((ArrayList) status.getUsers()).get(0);
                        if (result != null) {
                            // The presence is stored before the UI runnable is posted, so
                            // getProfileInfo reads the new value through getUserPresence.
                            PresenceManager.getInstance().setUserPresence(result);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    profileListView.onRefreshComplete();
                                    getProfileInfo();
                                    if (userProfileListAdapter != null) {
                                        userProfileListAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    profileListView.onRefreshComplete();
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profileListView.onRefreshComplete();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profileListView.onRefreshComplete();
                        }
                    });
                }
            };
        }
        return mPresenceInfoResponseCallback;
    }


    /**
     * Follows the same pattern as the presence-info callback, but for the single super-presence
     * object in the response. A missing body, a missing object or a failure only stops the refresh
     * spinner.
     */
    public retrofit2.Callback<SuperPresenceResponse> getSuperPresenceInfoCallBack() {
        if (mSuperPresenceResponseCallback == null) {
            mSuperPresenceResponseCallback = new retrofit2.Callback<SuperPresenceResponse>() {
                @Override
                public void onResponse(Call<SuperPresenceResponse> call, Response<SuperPresenceResponse> response) {
                    SuperPresenceResponse result = response.body();
                    if (result != null && result.getSuperPresence() != null) {
                        PresenceBean status = result.getSuperPresence();
                        if (status != null) {
                            PresenceManager.getInstance().setUserPresence(status);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    profileListView.onRefreshComplete();
                                    getProfileInfo();
                                    if (userProfileListAdapter != null) {
                                        userProfileListAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    profileListView.onRefreshComplete();
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profileListView.onRefreshComplete();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<SuperPresenceResponse> call, Throwable t) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profileListView.onRefreshComplete();
                        }
                    });
                }
            };
        }
        return mSuperPresenceResponseCallback;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent passed, the root element's layout_* attributes are not applied against a
        // container.
        root = inflater.inflate(R.layout.fragment_user_profile, null, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must run first, because requestData and the presence callbacks use profileListView
        // and userProfileListAdapter, which are created here.
        getUiControls(view);
        // The fragment must be created with arguments. A missing or empty contactId makes
        // requestData load nothing.
        contactId = getArguments().getString("contactId");
        initialize();
        bindCallbacks();
        // This progress dialog is dismissed in the background task's onPostExecute.
        Utils.showProgressDialog(getActivity(), "");
        requestData();
    }

    /**
     * Finds the views and sets up the profile list adapter.
     */
    @Override
    public void getUiControls(View root) {
        mhs = MessageHistoryManager.getInstance();
        // The observer is created here, before onStart registers it.
        mObserver = new MessageContentObserver(mHandler);
        edit = (TextView) root.findViewById(R.id.edit);
        edit.setOnClickListener(this);
        // The edit button starts hidden. Its click still routes to editProfileFields through
        // onClick if it is ever shown.
        edit.setVisibility(View.GONE);
        close = (ImageView) root.findViewById(R.id.close);
        Utils.tintColor(close, R.color.ContentBackground);
        close.setOnClickListener(this);
        profileListView = (PullToRefreshListView) root.findViewById(R.id.profile_list);
        profileListView.setOnRefreshListener(this);
        profileListView.setOnItemClickListener(this);
        profileListView.getRefreshableView().setOnItemLongClickListener(this);
        beans = new ArrayList<ProfileInfo>();
        PresenceBean bean = PresenceManager.getInstance().getUserPresence();
        // With no cached presence, the adapter is constructed with an empty status string.
        String status = bean == null ? "" : bean.getStatus();
        // The switch listener must exist before the adapter is built, so it can be handed over on
        // the next line.
        mPublishLocSwitchListener = new PublishLocSwitchListener();
        // The adapter keeps this beans reference. Later clear-and-refill passes in getProfileInfo
        // show up once notifyDataSetChanged is called.
        userProfileListAdapter = new UserProfileListAdapter(getActivity(), beans, 6, this, status);
        userProfileListAdapter.setPreferenceListener(mPublishLocSwitchListener);
        profileListView.setAdapter(userProfileListAdapter);
    }

    @Override
    public void initialize() {

    }

    /**
     * Only built when onClick opens it for the user photo. The header is the change-photo text and
     * the items come from user_profile_menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getActivity().getMenuInflater();
            menu.setHeaderTitle(getString(R.string.change_photo));
            inflater.inflate(R.menu.user_profile_menu, menu);
            int size = menu.size();

            // Every inflated item gets this fragment as its click listener, so the clear, camera
            // and gallery choices reach onMenuItemClick.
            for (int i = 0; i < size; i++) {
                menu.getItem(i).setOnMenuItemClickListener(this);
            }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            // The avatar file sits in the VCARD_LOC folder and is named after the logged-in user.
            // The vCard is re-sent only when a file was actually deleted, but the cached image is
            // dropped and the list redrawn in every case.
            case R.id.clear:
                String loc = PreferenceUtil.getUserAppInfo("VCARD_LOC", null);
                String username = HttpManager.getInstance().getLoggedInUser();
                File file = new File(loc, username + ".png");
                if (file.exists()) {
                    file.delete();
                    Analytics.getInstance().logOnEditContactAvatar();
                    HttpManager.getInstance().setVCard();
                }
                ImageLoadManager.getInstance(getApplicationContext()).removeImageFromCache(username, true);
                userProfileListAdapter.notifyDataSetChanged();
                break;

            case R.id.camera:
                // Camera and gallery results come back through onActivityResult as
                // Crop.REQUEST_CAPTURE and Crop.REQUEST_PICK, where cropping starts.
                Crop.captureImage(getActivity());
                break;
            case R.id.gallery:
                Crop.pickImage(getActivity());
                break;

        }
        // After the chosen action runs, the fragment's onOptionsItemSelected result for the item
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void bindCallbacks() {

    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPaused) {
            mPaused = false;
        }
    }

    @Override
    public void requestData() {
        // With an empty or null contactId nothing is loaded and no task starts.
        if (!TextUtils.isEmpty(contactId)) {
            contact = ContactsManager.getInstance().getContactById(contactId);
            // A cached contact is drawn at once only if info is still set from an earlier load. On
            // the first load getProfileInfo returns early because info is still null.
            if (contact != null) {
                getProfileInfo();
                userProfileListAdapter.notifyDataSetChanged();
            }
            // The background step requests presence, loads ContactInfo by id and builds the
            // contact from it only if the cache lookup found none. The contact is then returned to
            // onPostExecute.
            searchProfileTask = new AsyncTask<String, Void, Contact>() {

                @Override
                protected org.belrito.iris.datamodel.db.Contact doInBackground(String... params) {
                    List<String> list = new ArrayList<String>();
                    list.add(params[0]);
                    // The presence callback and onPostExecute each rebuild the rows. A callback
                    // rebuild that runs before info is assigned below yields nothing, and
                    // onPostExecute fills the list instead.
                    PresenceManager.getInstance().getPresence(list, getPresenceInfoCallBack());
                    info = ContactsManager.getInstance().getContactInfoById(params[0]);
                    if (contact == null) {
                        contact = ContactsManager.getInstance().transformContactInfoToContact(info);
                    }
                    return contact;
                }

                @Override
                protected void onPostExecute(org.belrito.iris.datamodel.db.Contact s) {
                    Utils.dismissProgressDialog();
                    Activity act = getActivity();
                    // The rebuild is skipped if the fragment lost its activity in the meantime or
                    // no contact could be obtained. The progress dialog is dismissed either way.
                    if (act != null && s != null) {
                        getProfileInfo();
                        userProfileListAdapter.notifyDataSetChanged();
                    }
                }
            };

            Log.v(TAG, "Get Updated Profile Information from the server");
            // contactId arrives in doInBackground as params[0].
            searchProfileTask.execute(contactId);
        }

    }

    /**
     * This rebuilds the rows in the same list the adapter holds, so callers must call
     * notifyDataSetChanged afterwards. It returns without rows until both info and contact are
     * set.
     */
    private ArrayList<ProfileInfo> getProfileInfo() {
        // Callers in this class ignore the return value and rely on the side effect on beans, so
        // returning null here simply leaves the list untouched.
        if (info == null || contact == null) {
            return null;
        }
        // Clearing rather than reallocating keeps the list instance shared with the adapter.
        if (this.beans != null) this.beans.clear();
        PresenceBean bean = PresenceManager.getInstance().getUserPresence();
        // Without cached presence, a bean built from the unavailable presence string stands in, so
        // the header row always has a presence.
        if (bean == null) {
            String show = PresenceManager.getInstance().getPresenceString(PresenceBean.PresenceType.PRESENCE_UNAVAILABLE);
            bean = new PresenceBean(show);
        }
        // The header row is always first and carries both info and the resolved presence.
        beans.add(new ProfileInfo(0, info, bean));
        // Availability and publish-location rows appear only when super presence is enabled. The
        // location row also needs the locationdisabled resource to be false, and it is kept in
        // mPublishLocation for onActivityResult.
        if (PresenceManager.getInstance().isSuperPresenceEnabled()) {
            beans.add(new ProfileInfo(1, getString(R.string.availability), ContextCompat.getColor(getContext(), R.color.PrimaryButton)));
            Log.d(TAG, "Location::log Location Publishing is enabled");
            boolean bFlag = getResources().getBoolean(R.bool.locationdisabled);
            if (!bFlag) {
                mPublishLocation = new ProfileInfo(1, getString(R.string.publish_location), ContextCompat.getColor(getContext(), R.color.PrimaryButton));
                beans.add(mPublishLocation);
            }
        }

        // This row is built from a type value alone and separates the presence rows from the
        // detail rows below.
        beans.add(new ProfileInfo(4));
        // Each detail row is added only when its value is non-empty, so absent fields leave no
        // blank entries. The order of these checks is the display order.
        if (!TextUtils.isEmpty(contact.getDisplayName())) {
            beans.add(new ProfileInfo(3, R.string.profile_display_name, contact.getDisplayName()));
        }
        if (!TextUtils.isEmpty(contact.getFirstname())) {
            beans.add(new ProfileInfo(3, R.string.profile_first_name, contact.getFirstname()));
        }
        if (!TextUtils.isEmpty(contact.getLastname())) {
            beans.add(new ProfileInfo(3, R.string.profile_last_name, contact.getLastname()));
        }
        ContactDetails detail = contact.getContactDetail();
        if (detail != null) {
            if (!TextUtils.isEmpty(detail.getTitle())) {
                beans.add(new ProfileInfo(3, R.string.profile_title, detail.getTitle()));
            }
            if (!TextUtils.isEmpty(detail.getDepartment())) {
                beans.add(new ProfileInfo(3, R.string.profile_department, detail.getDepartment()));
            }
            if (!TextUtils.isEmpty(detail.getLocation())) {
                beans.add(new ProfileInfo(3, R.string.profile_location, detail.getLocation()));
            }
        }
        ContactNumber number = null;
        ContactsManager contactsManager = ContactsManager.getInstance();
        // Number types 2, 4 and 0 are shown under the work phone, extension and personal phone
        // labels. A lookup that finds no number, or finds one with an empty address, adds no row.
        if ((number = contactsManager.getContactNumber(contact, 2)) != null &&
                !TextUtils.isEmpty(number.getAddress())) {
            beans.add(new ProfileInfo(3, R.string.profile_work_phone, number.getAddress()));
        }
        if ((number = contactsManager.getContactNumber(contact, 4)) != null &&
                !TextUtils.isEmpty(number.getAddress())) {
            beans.add(new ProfileInfo(3, R.string.profile_extension, number.getAddress()));
        }

        // The dial-in row needs both bridge and room ids. If XSIManager.getBridgeId returns the
        // stored id unchanged (ignoring case), the row shows the unavailable text. Otherwise the
        // row joins them: for example, bridge "5550100" and room "42" give "5550100,42#".
        if (!TextUtils.isEmpty(info.getBridgeId()) && !TextUtils.isEmpty(info.getRoomId())) {

            String gBridgeId = XSIManager.getBridgeId(info.getBridgeId());
            if (gBridgeId.equalsIgnoreCase(info.getBridgeId())) {
                beans.add(new ProfileInfo(3, R.string.profile_dial_in, getString(R.string.unavailable)));
            } else {
                beans.add(new ProfileInfo(3, R.string.profile_dial_in, gBridgeId + "," + info.getRoomId() + "#"));
            }
        }
        if (!TextUtils.isEmpty(info.getMobile())) {
            beans.add(new ProfileInfo(3, R.string.profile_mobile, info.getMobile()));
        }

        if ((number = contactsManager.getContactNumber(contact, 0)) != null &&
                !TextUtils.isEmpty(number.getAddress())) {
            beans.add(new ProfileInfo(3, R.string.profile_personal_phone, number.getAddress()));
        }
        if (!TextUtils.isEmpty(contact.getEmailId())) {
            beans.add(new ProfileInfo(3, R.string.profile_email, contact.getEmailId()));
        }
        String address = ContactsManager.getInstance().getAddress(info);
        if (!TextUtils.isEmpty(address)) {
            beans.add(new ProfileInfo(3, R.string.profile_address, address));
        }

        if (!TextUtils.isEmpty(info.getImpId())) {
            beans.add(new ProfileInfo(3, R.string.profile_im, info.getImpId()));
        }
        return beans;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The row's ProfileInfo comes from the view tag. The unavailable placeholder set by
            // getProfileInfo is never dialled, and dial-in rows pass bridge and room to the dialer
            // separately instead of the joined display string.
            case R.id.profile_call:
                int ttl = ((ProfileInfo) view.getTag()).getTitle();
                String number = ((ProfileInfo) view.getTag()).getValue();

                if (!TextUtils.isEmpty(number) && !number.equalsIgnoreCase(getString(R.string.unavailable))) {
                    if (ttl == R.string.profile_dial_in) {
                        DialManager.getInstance().launchDialer(getActivity(), XSIManager.getBridgeId(info.getBridgeId())
                                , info.getRoomId());
                    } else {
                        Analytics.getInstance().callContactNumber(null);
                        DialManager.getInstance().launchDialer(getActivity(), number);
                    }
                }
                break;
            case R.id.userPhoto:
                // Registering, opening and then unregistering shows the photo menu once, without
                // leaving the view bound to a long-press context menu.
                registerForContextMenu(view);
                getActivity().openContextMenu(view);
                unregisterForContextMenu(view);
                break;
            case R.id.mood:
                editProfile();
                break;
            case R.id.close:
                dismiss();
                break;
            case R.id.edit:
                editProfileFields();
                break;
            case R.id.profile_location_pin:
                ProfileInfo bean = (ProfileInfo) view.getTag();
                bean.getTitle();
                String addr = bean.getValue();
                // An empty address opens nothing.
                if (!TextUtils.isEmpty(addr)) {
                    // The address is encoded and appended to the geo query. The intent is limited to
                    // the Google Maps package.
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(addr));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
                break;
            case R.id.callRoomRootId:
                // Dials the user's room from the bridge and room ids in info, with no check that
                // they are set.
                Analytics.getInstance().callMyRoom(null);
                DialManager.getInstance().launchDialer(getActivity(), XSIManager.getBridgeId(info.getBridgeId())
                        , info.getRoomId());
                break;
            default:
                break;

        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // A pull-to-refresh reloads everything through requestData, including a new background
        // task.
        requestData();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id) {
        // Any exception thrown while handling the tap is printed and swallowed.
        try {
            // This local shadows the info field, so info in this method means the tapped row.
            final ProfileInfo info = (ProfileInfo) adapterView.getAdapter().getItem(position);
            // For an unselected type-2 row with presence, every other type-2 row whose show value
            // differs is deselected. The tapped row is not marked selected here, so the adapter
            // decides how the choice is drawn.
            if (info.getType() == 2 && (info.getPresenceBean() != null)
                    && !info.isSelected()) {
                for (ProfileInfo bean : beans) {
                    if ((bean.getPresenceBean() != null) && (bean.getType() == 2)) {
                        String show = bean.getPresenceBean().getShow();
                        if (!(show.equalsIgnoreCase(info.getPresenceBean().getShow()))) {
                            bean.setSelected(false);
                        }
                    }
                }
                userProfileListAdapter.notifyDataSetChanged();
            } else if (info.getType() == 5) {
                showLocationSettings();
            } else if (info.getType() == 3 && info.getTitle() == R.string.profile_address) {
                View linearView = view.findViewById(R.id.profile_location_pin);
                onClick(linearView);
            } else if (info.getLabel().equals(getString(R.string.availability))) {
                setMyAvailability();
            } else if (info.getLabel().equals(getString(R.string.publish_location))) {
                showLocationSettings();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView, while the list view is still attached and has a window
        // token.
        hideKeyboard();
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        // Counterpart of the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Refreshes the profile list when a GCM self presence update is received.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry a "message" bundle with a "type" entry. Only "SelfPresence"
            // triggers a redraw, and it notifies the adapter without calling getProfileInfo.
            Bundle bundle = intent.getBundleExtra("message");
            String messageType = bundle.getString("type");
            if ("SelfPresence".equals(messageType)) {
                Log.v(TAG, "Updating the presence once app receives the GCM presence update message");
                userProfileListAdapter.notifyDataSetChanged();
            }
        }
    };
    private PublishLocSwitchListener mPublishLocSwitchListener;
    /**
     * Set by getProfileInfo when the publish-location row is added. onActivityResult marks it
     * enabled after a successful location settings check.
     */
    private ProfileInfo mPublishLocation = null;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Request codes from nested fragments carry the fragment index in the upper bits
        if (requestCode > 65536)
            requestCode = (requestCode % 65536);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Crop.REQUEST_CAPTURE:
                    // The captured photo's path from Crop.getPhoto is turned into a file Uri so it
                    // can be cropped like a gallery pick.
                    File file = new File(Crop.getPhoto());
                    beginCrop(Uri.fromFile(file));
                    break;
                case Crop.REQUEST_PICK:
                    // A gallery result already carries the picked image Uri in its data.
                    beginCrop(result.getData());
                    break;
                case Crop.REQUEST_CROP:
                    handleCrop(resultCode, result);
                    break;
                // When the settings check reports location as usable, the stored publish-location
                // row is marked enabled and redrawn. Otherwise nothing changes.
                case HomeScreenActivity.REQUEST_CHECK_SETTINGS:
                    final LocationSettingsStates states = LocationSettingsStates.fromIntent(result);
                    if (states.isLocationUsable()) {
                        mPublishLocation.setLocationEnabled(true);
                        userProfileListAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Crop.RESULT_ERROR) {
            handleCrop(resultCode, result);
        } else {
            // Any other result that is not RESULT_OK, for any request code, only shows the cancelled
            // toast.
            Toast.makeText(getActivity(), getActivity().getString(R.string.request_cancelled), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every crop writes to the same "cropped" file in the app cache directory. The square result
     * returns to onActivityResult as Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {
        Uri destination = Uri.fromFile(new File(getApplicationContext().getCacheDir(), "cropped"));
        new Crop(source).output(destination).asSquare().start(getActivity());
    }

    /**
     * Turns the crop output into a square thumbnail of ContactPhotoUtils.getPhotoSize() pixels per
     * side, caches it under info's IM id and writes it to disk through saveAvatar. On IOException
     * the cache entry is removed, the list redrawn and the message shown.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri cropImgUri = Crop.getOutput(result);
                Bitmap photo = CropUtil.getCorrectlyOrientedImage(getActivity(), cropImgUri);
                Bitmap thumbnail = Bitmap.createScaledBitmap(photo, ContactPhotoUtils.getPhotoSize(), ContactPhotoUtils.getPhotoSize(), false);
                // The full-size bitmap is released once the thumbnail exists, since only the
                // thumbnail is used below.
                photo.recycle();

                BitmapDrawable res = new BitmapDrawable(getResources(), thumbnail);
                ImageLoadManager.getInstance(Utils.getContext()).
                        addToImageCache(info.getImpId(), res);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 90 has no effect on the output.
                thumbnail.compress(Bitmap.CompressFormat.PNG, 90, baos);
                byte[] b64photo = baos.toByteArray();
                saveAvatar(b64photo);

            } catch (IOException e) {
                e.printStackTrace();
                ImageLoadManager.getInstance(Utils.getContext()).removeImageFromCache(info.getImpId(), true);
                if (userProfileListAdapter != null)
                    userProfileListAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(getActivity(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the bytes to the contact's IM id plus ".png" in the VCARD_LOC folder, replacing any
     * earlier content, then redraws the list and pushes the vCard. A write failure propagates to
     * handleCrop as IOException, before the vCard step.
     */
    private void saveAvatar(byte[] avatarBytes) throws IOException {
        Log.v(TAG, "Saving the Avatar image in the device memory");
        String loc = PreferenceUtil.getUserAppInfo("VCARD_LOC", null);
        File file = new File(loc, contact.getImpId() + ".png");
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(avatarBytes);
        } finally {
            // The stream is closed in finally, so a failed write does not leave the file handle
            // open.
            fos.close();
        }
        if(userProfileListAdapter != null)
            userProfileListAdapter.notifyDataSetChanged();
        HttpManager.getInstance().setVCard();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the list view's window token, so the view must still be attached when this runs.
        imm.hideSoftInputFromWindow(profileListView.getApplicationWindowToken(), 0);
    }

    /**
     * Only dial-in rows are handled. Their displayed value, either the joined bridge string or the
     * unavailable text, is copied to the clipboard and true is returned so the tap is not also
     * treated as a click. Other rows return false.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

        boolean value = false;
        final ProfileInfo info = (ProfileInfo) adapterView.getAdapter().getItem(position);
        if (info != null) {
            if (info.getType() == 3 &&
                    info.getTitle() == R.string.profile_dial_in) {
                final Context cont = view.getContext();
                if (null != cont) {
                    final ClipboardManager clipboardManager = (ClipboardManager) cont
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // A listener is added on each copy. It shows the toast when the primary clip
                    // changes, then removes itself.
                    clipboardManager.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
                        @Override
                        public void onPrimaryClipChanged() {
                            clipboardManager.removePrimaryClipChangedListener(this);
                            Toast.makeText(cont, cont.getString(R.string.content_copied), Toast.LENGTH_SHORT).show();
                        }
                    });

                    // "UserProfileData" is only the clip's label; the copied text is the row
                    // value.
                    ClipData clip = ClipData.newPlainText("UserProfileData", info.getValue());
                    clipboardManager.setPrimaryClip(clip);
                }
                value = true;
            }

        }

        return value;
    }

    /**
     * Registered on the status editor in editProfile. Nothing is sent when the new text equals the
     * current status. Otherwise empty text deletes the free-text status and any other text sets
     * it.
     */
    @Override
    public void onTextChanged(final String text) {
        PresenceBean bean = PresenceManager.getInstance().getUserPresence();
        String userStatus = bean.getStatus();
        if (!text.equals(userStatus)) {
            retrofit2.Callback<UMSResponse> callback = new retrofit2.Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                    UMSResponse status = response.body();

                    // The local status changes only after a response with a body that is not an
                    // error. A failed call leaves the old text in place.
                    if (status != null && !status.isErrorResponse()) {
                        PresenceManager.getInstance().getUserPresence().setStatus(text);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.dismissProgressDialog();
                        }
                    });
                    userProfileListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.dismissProgressDialog();
                        }
                    });
                }
            };
            // For example, clearing the field sends a delete request instead of setting an empty
            // string.
            if (TextUtils.isEmpty(text)) {
                Analytics.getInstance().logEvent("Presence", "Message", "clear");
                PresenceManager.getInstance().deleteSuperPresenceFreeText(callback);
            } else {
                Analytics.getInstance().logEvent("Presence", "Message", "set");
                PresenceManager.getInstance().setSuperPresenceFreeText(text, callback);
            }
        }
    }

    @Override
    public void onResponse(int responseCode) {

    }

    /**
     * Opens the status editor as a child dialog. The current status is passed as "mood" only when
     * it is non-empty, and the editor's dismissal redraws the list through onDismiss.
     */
    private void editProfile() {
        final StatusEditProfileFragment statusEditProfileFragment = new StatusEditProfileFragment();
        statusEditProfileFragment.setOnDismissListener(this);
        statusEditProfileFragment.setTextChangedListener(this);
        PresenceBean bean = PresenceManager.getInstance().getUserPresence();
        if (bean != null && !TextUtils.isEmpty(bean.getStatus())) {
            Bundle bundle = new Bundle();
            bundle.putString("mood", bean.getStatus());
            statusEditProfileFragment.setArguments(bundle);
        }
        statusEditProfileFragment.show(getChildFragmentManager(), StatusEditProfileFragment.TAG);
    }

    /**
     * When the editor closes, its display name and phone are compared with the contact, and any
     * difference is written into the contact in place. Only when something changed is
     * updateContact called with the edited phone.
     */
    private void editProfileFields() {
        Log.v(TAG, "Launching the Edit Contact profile screen");
        final EditProfileFragment editProfileFragment = new EditProfileFragment();
        editProfileFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String displayName = editProfileFragment.getDisplayName();
                String phone = editProfileFragment.getPhoneNumber();
                boolean update = false;
                // A null display name from the editor leaves the contact's name unchanged.
                if (displayName != null && !displayName.equals(contact.getDisplayName())) {
                    update = true;
                    contact.setDisplayName(displayName);
                }
                List<ContactNumber> list = contact.getContactNumberList();
                ContactNumber myPhone = null;
                if (list != null) {
                    for (ContactNumber bean : list) {
                        // The first number of type 0 is treated as the personal phone, the same
                        // type getProfileInfo shows under that label.
                        if (bean.getType() == 0) {
                            myPhone = bean;
                            break;
                        }
                    }
                    // The comparison ignores case, so only a different value counts as a change.
                    if (myPhone != null && !phone.equalsIgnoreCase(myPhone.getAddress())) {
                        update = true;
                        myPhone.setAddress(phone);
                    }
                } else {
                    // A contact without a number list gets an empty one attached, so the new
                    // number below has somewhere to go.
                    list = new ArrayList<ContactNumber>();
                    contact.setContactNumberList(list);
                }

                // With no type-0 number, one is always added and update is forced. For example, a
                // contact with only a work number gains a personal entry holding the edited phone,
                // even if the name was unchanged.
                if (myPhone == null) {
                    update = true;
                    myPhone = new ContactNumber();
                    myPhone.setType(0);
                    myPhone.setContactId(contact.getContactId());
                    myPhone.setAddress(phone);
                    list.add(myPhone);
                }
                if (update) {
                    Utils.showProgressDialog(getActivity(), "");
                    ContactsManager.getInstance().updateContact(contact, phone, null, UserProfileFragment.this);
                }
            }
        });
        // Arguments are passed only when the contact is loaded; otherwise the editor opens with
        // none.
        if (contact != null) {
            Bundle b = new Bundle();
            b.putString("displayName", contact.getDisplayName());
            ContactNumber myPhone = ContactsManager.getInstance().getContactNumber
                    (contact, 0);
            // Missing numbers and null addresses both become an empty string.
            b.putString("personalPhoneNumber", myPhone != null ? myPhone.getAddress() == null ?
                    "" : myPhone.getAddress() : "");
            editProfileFragment.setArguments(b);
        }
        editProfileFragment.show(getChildFragmentManager(), EditProfileFragment.TAG);
    }

    private void setMyAvailability() {
        SetMyAvailability setMyAvailability = new SetMyAvailability();
        // Dismissing the availability dialog redraws the list through onDismiss.
        setMyAvailability.setOnDismissListener(this);
        setMyAvailability.show(getChildFragmentManager(), SetMyAvailability.TAG);
    }

    private void showLocationSettings() {
        LocationFragment locationFragment = new LocationFragment();
        // Opened both from the publish-location row and from type-5 rows in onItemClick. Dismissal
        // redraws the list.
        locationFragment.setOnDismissListener(this);
        locationFragment.show(getChildFragmentManager(), LocationFragment.TAG);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Shared by the child dialogs; it only redraws and does not rebuild rows with
        // getProfileInfo.
        userProfileListAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws the list when the changed Uri's text equals the vcardupdate resource string.
     * Exceptions in the handler are logged rather than thrown.
     */
    class MessageContentObserver extends ContentObserver {
        public MessageContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                if (uri.toString().equals(getString(R.string.vcardupdate))) {
                    userProfileListAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Reads the row position stored in the switch's tag under publish_location_slideswitch, so the
     * adapter must set that tag before the listener fires. Turning on saves the preference as true
     * and selects a type-5 row; with super presence enabled it also sends a null location. Turning
     * off only saves false and deselects the row.
     */
    public class PublishLocSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean bCheck) {
            if (bCheck) {
                open(compoundButton);
            } else {
                close(compoundButton);
            }
        }

        public void open(View v) {
            int position = (Integer) v.getTag(R.id.publish_location_slideswitch);
            ProfileInfo item = (ProfileInfo) userProfileListAdapter.getItem(position);
            // The preference is written only when the item at that position is type 5. The
            // super-presence location call below runs regardless.
            if (null != item && item.getType() == 5) {
                PreferenceUtil.setUserAppInfo("publish_location", true);
                item.setSelected(true);
            }
            if (PresenceManager.getInstance().isSuperPresenceEnabled()) {
                PresenceManager.getInstance().setSuperPresenceLocation(null);
            }
        }

        public void close(View v) {
            int position = (Integer) v.getTag(R.id.publish_location_slideswitch);
            ProfileInfo item = (ProfileInfo) userProfileListAdapter.getItem(position);
            if (null != item && item.getType() == 5) {
                PreferenceUtil.setUserAppInfo("publish_location", false);
                item.setSelected(false);
            }
        }
    }
}
