/*
 * Shows the user's call history, reads it from CallSettingsManager feature data and keeps the list
 * current. Feature 218 is used whenever it exists and is supported, and feature 217 is used
 * otherwise. onViewCreated runs getUiControls, initialize and requestData in that order, so the
 * CallHistoryContentObserver is registered before any load is requested. When CallSettingsManager
 * notifies that observer, it ends the refresh spinner and progress dialog and rebuilds the list
 * through initialize. Tapping an entry looks up its number in the directory, then in the local
 * contact cache, and otherwise shows it as an unavailable contact. The delete menu item runs
 * DeleteLoaderTask, which sends the XSI delete in the background and then empties the list.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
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
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.CallListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.NativeContactInfo;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.manager.CallSettingsManager;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.NativeContactCacheManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.Utils;

public class CallsFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, View.OnClickListener, DirectoryContactsSearchListener {

    public static final String TAG = CallsFragment.class.getSimpleName();

    public static final int CALLLOG_ALL = 0;
    public static final int CALLLOG_MISSED = 1;
    public static final int CALLLOG_RECEIVED = 2;
    public static final int CALLLOG_PLACED = 3;
    public static final int CALLLOG_MESSAGES = 4;

    private View root;
    private ActionBar actionBar;
    private Toolbar toolbar;
    private CallListAdapter callListAdapter;
    private PullToRefreshListView callListView;
    private ArrayList<CallLogInfo> callLogs;
    private View nothingView;
    /**
     * Created when the fragment is constructed, so it uses the looper of that thread; the content
     * observer's onChange calls are delivered through it.
     */
    private Handler mHandler = new Handler();
    private CallHistoryContentObserver mCallHistoryContentObserver;
    private View.OnClickListener mToolbarListener;
    /**
     * Set by onItemClick and read by both search callbacks; a second tap before a result arrives
     * replaces it, so the callback acts on the latest selection.
     */
    private CallLogInfo mSelectedCallLog;
    private TextView mTitle;
    private TextView mSubTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a wrapper themed with CallHistoryTheme makes the layout's views
        // resolve their style attributes from that theme; the view is not attached here, because
        // the framework attaches the returned view.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.CallHistoryTheme);
        root = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.fragment_calls, null, false);
        Analytics.getInstance().logScreenName("Call History");

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        getUiControls(view);
        initialize();
        bindCallbacks();
        requestData();
    }

    @Override
    public void getUiControls(View root) {

        // The toolbar and action bar belong to the hosting activity, not to this fragment's
        // layout, and the casts require that activity to be a HomeScreenActivity.
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();

        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        mTitle.setText(getString(R.string.call_history));
        mTitle.setVisibility(View.VISIBLE);
        mSubTitle.setVisibility(View.GONE);
        nothingView = root.findViewById(R.id.nothingView);
        Utils.tintColor((ImageView)root.findViewById(R.id.calls_big),R.color.ControlBackground);


        /*
         * Calls content observer to check changed content
         */
        if (mCallHistoryContentObserver != null) {
            // The fragment instance can outlive its view, so getUiControls runs again when the
            // view is recreated; dropping the previous observer first keeps only one registered,
            // and therefore only one rebuild per notification.
            CallSettingsManager.getInstance().unregisterObserver(mCallHistoryContentObserver);
        }
        mCallHistoryContentObserver = new CallHistoryContentObserver(mHandler);
        CallSettingsManager.getInstance().registerObserver(mCallHistoryContentObserver);

        // Created once and reused, so every view recreation hands the activity the same listener;
        // it pops this fragment off the back stack.
        if (mToolbarListener == null) {
            mToolbarListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeScreenActivity) getActivity()).popBackStack();
                }
            };
        }
        /*
         * enables up navigation and delegate back navigation to explicit pop
         * from back stack
         * also setting up open and close menu gestures
         */
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(true, mToolbarListener);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(Utils.tintColor(R.drawable.action_top_nav_close_icon,R.color.ContentBackground));
        actionBar.setHomeActionContentDescription(R.string.ctd_close);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(false, null);
        if (mCallHistoryContentObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(mCallHistoryContentObserver);
        }
    }

    @Override
    public void initialize() {

        // Also called from the observer whenever new data arrives, so each call rebuilds the list
        // and swaps in a new adapter over a fresh list from getCallLogs.
        callListView = (PullToRefreshListView) root.findViewById(R.id.call_list);
        callListView.setOnRefreshListener(this);
        callListView.setOnItemClickListener(this);
        callLogs = getCallLogs();
        // Invalidating the menu makes the activity ask getOptionMenuList again, so the delete
        // action appears or disappears with the list contents.
        getActivity().invalidateOptionsMenu();
        callListAdapter = new CallListAdapter(getActivity(), callLogs, this);
        callListView.setAdapter(callListAdapter);

        if (callLogs != null && callLogs.size() > 0) {
            nothingView.setVisibility(View.GONE);
        } else {
            nothingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindCallbacks() {
    }

    @Override
    public void requestData() {
        // Stays false when the chosen feature is already loaded or no feature is available; in
        // that case the cached list from initialize is shown and no dialog is opened.
        boolean shouldDisplayProgress = false;
        // 218: enhanced call log feature
        CallSettingsManager.FeatureData<?> callLogsData = CallSettingsManager.getInstance().getFeatureData(218);
        // If feature 218 is supported, feature 217 is never consulted, even when 218 is already
        // loaded and nothing gets requested.
        if (callLogsData != null && callLogsData.isSupported()) {
            if (!callLogsData.isFeatureLoaded()) {
                callLogsData.clearFeatureData();
                shouldDisplayProgress = true;
                Log.v(TAG, "Requesting for enhanced Call log data");
                CallSettingsManager.getInstance().requestData(callLogsData);
            }

        } else {
            // 217: basic call log feature
            callLogsData = CallSettingsManager.getInstance().getFeatureData(217);
            if (callLogsData != null && callLogsData.isSupported() && !callLogsData.isFeatureLoaded()) {
                callLogsData.clearFeatureData();
                shouldDisplayProgress = true;
                Log.v(TAG, "Requesting for basic Call log data");
                CallSettingsManager.getInstance().requestData(callLogsData);
            }
        }

        // The dialog is dismissed by the content observer when CallSettingsManager signals that
        // the requested data has arrived.
        if (shouldDisplayProgress) {
            Utils.showProgressDialog(getActivity(), "");
        }
    }

    /**
     * Starts a directory contact search for the number of the selected call log.
     * The result arrives in onSearchCompleted or onSearchFailed.
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Reads the row through the parent's adapter, so the position is interpreted by whatever
        // adapter the list view really uses; a null item is ignored.
        mSelectedCallLog = (CallLogInfo) parent.getAdapter().getItem(position);
        if (mSelectedCallLog != null) {
            // Rows without a number start no search and open no dialog; otherwise separators are
            // stripped, so "(555) 123-4567" is searched as "5551234567".
            if (!TextUtils.isEmpty(mSelectedCallLog.getNumber())) {
                Utils.showProgressDialog(getActivity(), "");
                ContactsManager.getInstance().getDirectoryContactsFromCallLog(PhoneNumberUtils.stripSeparators(mSelectedCallLog.getNumber()), this);
            }
        }
    }

    @Override
    public int[] getOptionMenuList() {
        // With no entries there is nothing to delete, so no menu item is offered; otherwise only
        // the delete action is returned.
        if (callLogs == null || callLogs.size() == 0)
            return new int[0];

        return new int[]{R.id.action_delete};
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.action_delete:
                Utils.showConfirmationDialog(getActivity(), getString(R.string.call_history), getString(R.string.delete_call_history_message), getString(R.string.cancel), getString(R.string.delete_history), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs only when the dialog reports BUTTON_NEGATIVE; any other
                        // button just closes the dialog without changing anything.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            Utils.showProgressDialog(getActivity(), "");
                            DeleteLoaderTask task = new DeleteLoaderTask();
                            task.execute();
                        }
                    }
                });
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }


    /**
     * Chooses the feature by the same rules as requestData, but only reads data that is already
     * loaded; if nothing is loaded it returns a new empty list, so the adapter gets a list instead
     * of null.
     */
    private ArrayList<CallLogInfo> getCallLogs() {
        CallSettingsManager.FeatureData<?> callLogsData = CallSettingsManager.getInstance().getFeatureData(218);
        CallLogData data = null;

        if (callLogsData != null && callLogsData.isSupported()) {
            if (callLogsData.isFeatureLoaded()) {
                data = (CallLogData) callLogsData.getData();
            }
        } else {
            callLogsData = CallSettingsManager.getInstance().getFeatureData(217);
            if (callLogsData != null && callLogsData.isSupported() && callLogsData.isFeatureLoaded()) {
                data = (CallLogData) callLogsData.getData();
            }
        }
        return data != null ? data.getAllCallLogs() : new ArrayList<CallLogInfo>();
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // A pull reloads only a feature that has already finished loading; while a load is still
        // pending nothing new is requested, and the spinner is stopped by the observer's next
        // onChange.
        CallSettingsManager.FeatureData<?> callLogsData = CallSettingsManager.getInstance().getFeatureData(218);
        if (callLogsData != null && callLogsData.isSupported()) {
            if (callLogsData.isFeatureLoaded()) {
                callLogsData.clearFeatureData();
                CallSettingsManager.getInstance().requestData(callLogsData);
            }
        } else {
            callLogsData = CallSettingsManager.getInstance().getFeatureData(217);
            if (callLogsData != null && callLogsData.isSupported() && callLogsData.isFeatureLoaded()) {
                callLogsData.clearFeatureData();
                CallSettingsManager.getInstance().requestData(callLogsData);
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            default:
                break;
        }
    }

    /**
     * Callback received when the directory search for the selected call log's number has finished.
     * @param searchResult
     */
    @Override
    public void onSearchCompleted(ArrayList<ContactInfo> searchResult, final String searchString) {
        // Only the first directory result is checked, and it counts as found only if it has an IMP
        // id; the launch is posted to the UI thread.
        boolean bFound = false;
        if (searchResult != null && searchResult.size() > 0) {
            final ContactInfo info = searchResult.get(0);
            if (info != null && info.getImpId() != null) {
                bFound = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) getActivity()).launchContactProfile(info.getImpId());
                    }
                });
            }
        }
        // The lookup falls back in order: directory result, then the native contact cache, then an
        // unavailable-contact screen built from the call log's name and the searched number.
        if(!bFound) {
            bFound = searchLocalContacts(searchString);
        }
        if(!bFound) {
            NativeContactInfo info = new NativeContactInfo();
            info.setFirstName(mSelectedCallLog.getName());
            info.setNumber(searchString);
            ((HomeScreenActivity) getActivity()).launchUnavailableContactDetail(info);
        }
        Utils.dismissProgressDialog();
    }

    /**
     * Looks up the number in NativeContactCacheManager and counts a hit only if the entry has a
     * non-null id. On a hit it builds a NativeContactInfo with the id turned into a string, opens
     * the native contact detail and returns true; otherwise it returns false and the caller falls
     * back.
     */
    private boolean searchLocalContacts(String searchString) {
        boolean bFound = false;
        NativeContactCacheManager.ContactCacheEntry contactCachEntry = NativeContactCacheManager.getInstance().lookup(searchString);
        if (contactCachEntry != null && contactCachEntry.getId() != null) {
            ContactInfo info = new NativeContactInfo();
            info.setNumber(searchString);
            info.setId("" + contactCachEntry.getId());
            info.setFirstName(contactCachEntry.getName());
            info.setPhotoUri(contactCachEntry.getPhotoUri());
            bFound = true;
            ((HomeScreenActivity) getActivity()).launchNativeContactDetail(info);
        }
        return bFound;
    }

    @Override
    public void onSearchFailed(XsiException e) {
        /*
         * Fall back to the local contacts, otherwise show the number as an
         * unavailable contact.
         */
        boolean bFound = false;
        if(!bFound) {
            bFound = searchLocalContacts(mSelectedCallLog.getNumber());
        }
        if(!bFound) {
            NativeContactInfo info = new NativeContactInfo();
            info.setFirstName(getString(R.string.unavailable));
            info.setNumber(mSelectedCallLog.getNumber());
            ((HomeScreenActivity) getActivity()).launchUnavailableContactDetail(info);
        }
        Utils.dismissProgressDialog();
    }

    /**
     * Sends the call-history delete off the main thread. errorCode and errorMessage are written in
     * doInBackground and read in onPostExecute, which AsyncTask runs on the main thread after the
     * background work has finished.
     */
    class DeleteLoaderTask extends AsyncTask<Void, Void, Boolean> {

        public String errorMessage = null;
        public int errorCode = 0;
        int type = 0;

        @Override
        protected void onPreExecute() {
            // Clears any outcome before the request, so the result check starts from error code 0.
            errorMessage = null;
            errorCode = 0;
        }

        @Override
        protected Boolean doInBackground(Void... arg) {
            try {

                /* check if enhanced call log is supported. if not, delete like a basic user */
                CallSettingsManager.FeatureData<?> callLogsData = CallSettingsManager.getInstance().getFeatureData(218);
                // The same feature choice as the rest of the fragment: 218 selects the enhanced
                // delete request, and 217 is used only if 218 is absent or unsupported.
                if (callLogsData != null && callLogsData.isSupported()) {
                    XSIManager.getInstance().connect(HttpManager.getInstance().getUMSCredential()).deleteEnhancedCallLogRequest(0);
                } else {
                    /* its not enhanced call log. check for basic call log */
                    callLogsData = CallSettingsManager.getInstance().getFeatureData(217);
                    if (callLogsData != null && callLogsData.isSupported()) {
                        XSIManager.getInstance().connect(HttpManager.getInstance().getUMSCredential()).deleteCallLogRequest();
                    }
                }

            } catch (XsiRequestException e) {
                // XsiRequestException carries the server's own error code and message; the
                // unauthorized and missing-credential cases are both mapped to NO_AUTH, and any
                // other XsiException to UNKOWN_ERROR.
                XsiError error = e.getXsiError();
                errorMessage = error.getErrorMessage();
                errorCode = error.getErrorCode();
            } catch (UnauthorizedXsiException unauthorizedXsiException) {
                errorMessage = unauthorizedXsiException.getMessage();
                errorCode = XSIManager.NO_AUTH;
            } catch (MissingCredentialsException missingCredentialsException) {
                errorMessage = missingCredentialsException.getMessage();
                errorCode = XSIManager.NO_AUTH;
            } catch (XsiException e) {
                errorMessage = e.getMessage();
                errorCode = XSIManager.UNKOWN_ERROR;
            }

            /*
             * Error code 1113 (call log not found or already deleted)
             * counts as success
             */

            if (errorCode != XSIManager.NO_ERROR && errorCode != 1113) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Always dismissed first, because onOptionsItemSelected opened the dialog before
            // starting the task.
            Utils.dismissProgressDialog();

            if (!result) {
                /*
                 * Post to system notification page only when its an error
                 */
                SystemNotificationBean bean = new SystemNotificationBean(errorCode, errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().add(bean);

                // An authorization failure returns early and leaves the list unchanged; any other
                // failure still clears the list locally after posting the notification.
                if (errorCode == XSIManager.NO_AUTH) {
                    return;
                }
            }

            // callLogs is the same list instance the adapter was built with, so clearing it and
            // notifying the adapter empties the visible rows.
            callLogs.clear();
            callListAdapter.notifyDataSetChanged();

            // After the clear the list is empty, so this step shows nothingView.
            if (callLogs != null && callLogs.size() > 0) {
                nothingView.setVisibility(View.GONE);
            } else {
                nothingView.setVisibility(View.VISIBLE);
            }

            // The task can finish after the fragment is detached; the menu is refreshed only while
            // an activity is present, so the delete action is hidden once the list is empty.
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }

        }
    }

    /**
     * Registered with CallSettingsManager in getUiControls and unregistered in onDestroy; it turns
     * data-change notifications into UI updates for this fragment.
     */
    class CallHistoryContentObserver extends ContentObserver {

        public CallHistoryContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                // Every notification ends a running pull-to-refresh, including one started by
                // onRefresh while no dialog was shown.
                if (callListView != null) {
                    callListView.onRefreshComplete();
                }
                super.onChange(selfChange, uri);

                // This special URI only closes the progress dialog and leaves the list as it is;
                // any other URI also rebuilds the list from the current feature data.
                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    Utils.dismissProgressDialog();
                    return;
                }
                Utils.dismissProgressDialog();
                Activity activity = getActivity();
                // initialize needs the activity for the adapter and the menu, so the rebuild is
                // skipped while the fragment is detached.
                if (activity != null)
                    initialize();
            } catch (Exception e) {
                // Any exception, including a NullPointerException from a null uri, is logged and
                // swallowed, so the notifier's thread is not disturbed.
                Log.e(TAG, e.getMessage(), e);
            }

        }

    }
}
