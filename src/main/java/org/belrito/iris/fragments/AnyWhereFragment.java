/*
 * Shows and edits the BroadWorks Anywhere settings for feature id 207, as a list with an "alert
 * all locations" switch, one row per location and an add-location row. When the view is created,
 * the fragment sets up the toolbar, builds the list from the cached feature data held by
 * CallSettingsManager and asks that manager to load fresh data. AnyWhereContentObserver is
 * registered with the manager and rebuilds the list whenever the data changes. Toggling the switch
 * only changes the in-memory row, and the toolbar Save button runs AnyWhereOperation to send the
 * change to the server and then closes the screen.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.imagecache.AsyncTask;
import org.belrito.iris.manager.CallSettingsManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.Utils;

/**
 * Fragment for showing AnyWhere data
 */
public class AnyWhereFragment extends BaseFragment implements AdapterView.OnItemClickListener, android.view.View.OnClickListener {
    public static final String TAG = AnyWhereFragment.class.getSimpleName();
    private ListView mPreferenceList;
    private PreferenceAdapter mPreferenceListAdapter;
    /**
     * Switch row kept as a field so that AnyWhereOperation can read its selected state when Save
     * is pressed.
     */
    private PreferenceItem mAlertAllLocation;
    /**
     * Registered with CallSettingsManager while the fragment is started; set back to null once it
     * is unregistered, so onStart knows it must register a new one.
     */
    private AnyWhereContentObserver mAnyWhereContentObserver;
    /**
     * Handler created on the thread that builds the fragment, so observer callbacks are delivered
     * through it rather than on the notifying thread.
     */
    private Handler mHandler = new Handler();
    private TextView mSave;
    private View.OnClickListener mToolbarListener;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private View root;
    private TextView mTitle;
    private TextView mSubTitle;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent and kept in root, because initialize() later
        // looks up the list view through this field.
        root = inflater.inflate(R.layout.common_listview, null, false);
        Analytics.getInstance().logScreenName("BroadWorks Anywhere");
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
        // The toolbar belongs to the host activity, which must be a HomeScreenActivity because of
        // the casts below.
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        mTitle.setText(getString(R.string.broadworks_anywhere));
        mTitle.setVisibility(View.VISIBLE);
        // The toolbar's cancel view is reused as the Save button, and onClick matches it by its
        // toolbar_cancel id.
        mSave = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
        mSave.setVisibility(View.VISIBLE);
        mSave.setText(R.string.save);
        mSave.setOnClickListener(this);
        // The observer is registered here, so an update that arrives in answer to requestData()
        // rebuilds the list.
        mAnyWhereContentObserver = new AnyWhereContentObserver(mHandler);
        CallSettingsManager.getInstance().registerObserver(mAnyWhereContentObserver);

        mSubTitle.setVisibility(View.GONE);
        // The back listener is created only once and reused when the view is created again; it
        // pops the back stack.
        if (null == mToolbarListener) {
            mToolbarListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((HomeScreenActivity) getActivity()).popBackStack();

                }
            };
        }
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(true, mToolbarListener);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(Utils.tintColor(R.drawable.action_top_nav_arrow, R.color.ContentBackground));
        actionBar.setHomeActionContentDescription(R.string.ctd_back);

    }

    @Override
    public void initialize() {
        PreferenceListener preferenceListener = new PreferenceListener();
        // A new adapter is built from the current cached data on each call, so calling this again
        // from the observer replaces the whole list.
        mPreferenceListAdapter = new PreferenceAdapter(getActivity(), getPreferenceData());
        mPreferenceListAdapter.setPreferenceListener(preferenceListener);
        mPreferenceList = (ListView) root.findViewById(R.id.lstview);
        mPreferenceList.setAdapter(mPreferenceListAdapter);
        mPreferenceList.setOnItemClickListener(this);
    }

    @Override
    public void bindCallbacks() {

    }

    @Override
    public void requestData() {
        // The progress dialog is shown only when the feature is supported, and the observer
        // dismisses it once the manager reports back.
        CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeatureData(207);
        if (null != featureData && featureData.isSupported()) {
            Utils.showProgressDialog(getActivity(), "");
            Log.v(TAG, "Requesting for any where data");
            CallSettingsManager.getInstance().requestDataOnDemand(featureData);
        }
    }

    /**
     * Returns false when the feature is missing, unsupported or not yet loaded, or when its data
     * is null, so the switch starts off until real data arrives.
     */
    private boolean isAlertAllLocation() {
        CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeatureData(207);
        if (null != featureData && featureData.isSupported() && featureData.isFeatureLoaded()) {
            BroadWorksAnywhereData mAnyWhereData = (BroadWorksAnywhereData) featureData.getData();

            if (null != mAnyWhereData) {
                return mAnyWhereData.shouldAlertAllLocations();
            }

        }
        return false;
    }

    /**
     * Appends one row per location to the given list and returns that same list, leaving it
     * unchanged when nothing is loaded or there are no locations.
     */
    private ArrayList<PreferenceItem> populateBWKSAnyWhere(ArrayList<PreferenceItem> list) {
        Log.v(TAG, "Populating the BWKS Anywhere data");
        CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeatureData(207);
        if (null != featureData && featureData.isSupported() && featureData.isFeatureLoaded()) {
            BroadWorksAnywhereData mAnyWhereData = (BroadWorksAnywhereData) featureData.getData();

            if (null != mAnyWhereData) {
                ArrayList<BroadWorksAnywhereLocData> locDataArrayList = mAnyWhereData.getLocations();
                if (locDataArrayList != null && locDataArrayList.size() > 0) {
                    for (BroadWorksAnywhereLocData locData : locDataArrayList) {
                        PreferenceItem bean = new PreferenceItem();
                        bean.setType(1);
                        // The telephone number is used as the label, and onItemClick passes it on
                        // to identify which location to edit.
                        bean.setLabel(locData.getTelephoneNumber());
                        // A null description becomes an empty sub-label.
                        bean.setSubLabel((locData.getDescription() == null) ? "" : locData.getDescription());
                        bean.setValue(locData.isActive() ? getString(R.string.on) : getString(R.string.off));
                        // Group id 7 marks a row as a location, which is how onItemClick tells it
                        // apart from other rows.
                        bean.setGroupId(7);
                        list.add(bean);
                    }
                }
            }

        }
        return list;
    }

    /**
     * Builds the rows in display order. With two loaded locations that is seven rows: type 7, the
     * switch, type 7, both locations, type 7, then the add row. With no locations it is four rows,
     * because the bottom type 7 row is skipped.
     */
    private ArrayList<PreferenceItem> getPreferenceData() {
        ArrayList<PreferenceItem> list = new ArrayList<PreferenceItem>();
        {
            PreferenceItem bean = new PreferenceItem();
            bean.setType(7);
            list.add(bean);
        }

        {
            // Recreated on every rebuild, so its selected state is reset from the cached data and
            // any unsaved toggle is lost when the observer refreshes the list.
            mAlertAllLocation = new PreferenceItem();
            mAlertAllLocation.setType(3);
            mAlertAllLocation.setLabel(getString(R.string.alert_all_locations));
            mAlertAllLocation.setSelected(isAlertAllLocation());
            list.add(mAlertAllLocation);
        }

        // Padding
        {
            PreferenceItem bean = new PreferenceItem();
            bean.setType(7);
            list.add(bean);
        }

        // Locations
        {
            // The size is compared before and after, so the bottom row is added only when at least
            // one location was added.
            int beforeSize = list.size();
            populateBWKSAnyWhere(list);
            if (beforeSize != list.size()) {
                // Bottom Padding
                PreferenceItem bean = new PreferenceItem();
                bean.setType(7);
                list.add(bean);
            }
        }

        {
            // Add Label
            PreferenceItem bean = new PreferenceItem();
            bean.setType(4);
            bean.setLabel(getString(R.string.add_location));
            list.add(bean);
        }

        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the adapter attached to the clicked list, which is the adapter
        // initialize() last built.
        PreferenceItem preferenceItem = (PreferenceItem) parent.getAdapter().getItem(position);
        if (preferenceItem != null) {
            // The add row is recognised by its label text and opens the add screen with no number,
            // while a location row opens it with that row's number.
            if (getString(R.string.add_location).equals(preferenceItem.getLabel())) {
                ((HomeScreenActivity) getActivity()).launchAddLocationFragment(null);
            }
            if (preferenceItem.getGroupId() == 7) {
                ((HomeScreenActivity) getActivity()).launchAddLocationFragment(preferenceItem.getLabel());
            }
        }
    }

    /**
     * Keeps the adapter's rows in step with their switch views; the change only reaches the server
     * when Save runs AnyWhereOperation.
     */
    public class PreferenceListener implements CompoundButton.OnCheckedChangeListener {

        public void open(View v) {
            // The adapter position is expected to be stored in the view's tag under the
            // preference_slideswitch key; the cast to Integer fails if that tag is missing or of
            // another type.
            int pos = (Integer) v.getTag(R.id.preference_slideswitch);
            PreferenceItem preferenceItem = mPreferenceListAdapter.getItem(pos);
            if (preferenceItem != null) {
                preferenceItem.setSelected(true);
            }
        }

        public void close(View v) {
            int pos = (Integer) v.getTag(R.id.preference_slideswitch);
            PreferenceItem preferenceItem = mPreferenceListAdapter.getItem(pos);
            if (preferenceItem != null) {
                preferenceItem.setSelected(false);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                open(buttonView);
            } else {
                close(buttonView);
            }
        }
    }

    class AnyWhereContentObserver extends ContentObserver {

        public AnyWhereContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Callbacks come through the fragment's Handler; any exception, including a null uri, is
         * logged and swallowed so that a refresh error cannot crash the app.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {

                super.onChange(selfChange, uri);

                // This special uri only closes the progress dialog and does not rebuild the list.
                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    Utils.dismissProgressDialog();
                } else {

                    Activity currentActivity = (Activity) getActivity();
                    // The list is rebuilt only while the fragment is attached to an activity,
                    // since initialize() needs it for the adapter and the string resources.
                    if (currentActivity != null) {
                        initialize();
                    }
                    Utils.dismissProgressDialog();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Runs the save in three steps: onPreExecute builds the changed copy on the calling thread,
     * doInBackground sends it, and onPostExecute reports the result and closes the screen.
     */
    class AnyWhereOperation extends AsyncTask<Void, Void, Boolean> {
        private BroadWorksAnywhereData mAnyWhereData;
        private BroadWorksAnywhereData mNewData;
        private String errorMessage;
        private int errorCode;

        @Override
        protected void onPreExecute() {
            Log.v(TAG, "Updating the Anywhere data in the server");
            CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeatureData(207);
            if (null != featureData && featureData.isSupported() && featureData.isFeatureLoaded()) {
                mAnyWhereData = (BroadWorksAnywhereData) featureData.getData();

                if (null != mAnyWhereData) {

                    // The edit is made on a copy, so the cached data stays unchanged until the
                    // server accepts the update; the old and new objects are both passed to the
                    // update call.
                    mNewData = new BroadWorksAnywhereData();
                    CallSettingsManager.getInstance().copyFrom(mNewData, mAnyWhereData);

                    mNewData.setAlertAllLocations(mAlertAllLocation.isSelected());

                    // When compareBWKSAnyWhere returns true for the old and new data, no request
                    // is sent; the task is cancelled and the screen closes at once.
                    if (CallSettingsManager.getInstance().compareBWKSAnyWhere(mAnyWhereData, mNewData)) {
                        this.cancel(true);
                        // Pop the latest fragment
                        ((HomeScreenActivity) getActivity()).popBackStack();
                        return;
                    }
                }
                Utils.showProgressDialog(getActivity(), "");

            } else {
                // With the feature not supported or not loaded there is nothing to save, so the
                // task is cancelled and the screen closes.
                this.cancel(true);
                // Pop the latest fragment
                ((HomeScreenActivity) getActivity()).popBackStack();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Each exception branch records a message and a code; the last one handles any
                // other XsiException not caught above.
                CallSettingsManager.getInstance().updateAnyWhereData(mNewData, mAnyWhereData);
            } catch (XsiRequestException e) {

                XsiError xsiError = e.getXsiError();
                errorMessage = xsiError.getErrorMessage();
                errorCode = xsiError.getErrorCode();
            } catch (UnauthorizedXsiException e1) {

                errorMessage = e1.getMessage();
                errorCode = XSIManager.NO_AUTH;
            } catch (MissingCredentialsException e1) {

                errorMessage = e1.getMessage();
                errorCode = XSIManager.NO_AUTH;
            } catch (NetworkProblemException e1) {

                errorMessage = e1.getMessage();
                errorCode = XSIManager.NO_NETWORK;
            } catch (XsiException e1) {

                errorMessage = e1.getMessage();
                errorCode = XSIManager.UNKOWN_ERROR;
            }

            // errorCode starts at Java's default of 0 and only changes when an exception is
            // caught, so the result is true only when that value equals XSIManager.NO_ERROR.
            if (errorCode != XSIManager.NO_ERROR) {
                return Boolean.valueOf(false);
            } else {
                return Boolean.valueOf(true);
            }
        }

        @Override
        protected void onPostExecute(Boolean val) {
            Log.v(TAG, "Updating the Anywhere data in the server- status :" + val);
            if (!val) {
                // A failure is reported as a system notification that holds the error code, the
                // message and the current time, rather than as a dialog on this screen.
                SystemNotificationBean systemNotificationHelper = new SystemNotificationBean(errorCode, errorMessage,
                        System.currentTimeMillis());
                SystemNotificationManager.getInstance().add(systemNotificationHelper);
                Utils.dismissProgressDialog();
            } else {
                CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeatureData(207);
                if (null != featureData && featureData.isSupported() && featureData.isFeatureLoaded()) {
                    // After a successful save, the cache is cleared and reloaded from the server,
                    // so other screens see the stored values.
                    featureData.clearFeatureData();
                    CallSettingsManager.getInstance().requestData(featureData);
                }
                Utils.dismissProgressDialog();
            }
            // Pop the latest fragment
            HomeScreenActivity activity = (HomeScreenActivity) getActivity();
            // The screen is closed whether the save worked or failed, but only if the fragment is
            // still attached to an activity.
            if (activity != null) {
                activity.popBackStack();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new observer is registered only when onStop has cleared the field; the first start
        // uses the one created in getUiControls.
        if (mAnyWhereContentObserver == null) {
            mAnyWhereContentObserver = new AnyWhereContentObserver(mHandler);
            CallSettingsManager.getInstance().registerObserver(mAnyWhereContentObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Between onStop and onStart the fragment receives no data changes.
        if (null != mAnyWhereContentObserver) {
            CallSettingsManager.getInstance().unregisterObserver(mAnyWhereContentObserver);
            mAnyWhereContentObserver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters again in case the fragment is destroyed while an observer is still set.
        if (null != mAnyWhereContentObserver) {
            CallSettingsManager.getInstance().unregisterObserver(mAnyWhereContentObserver);
            mAnyWhereContentObserver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // This id belongs to the toolbar view that getUiControls relabelled as Save, and each
        // click starts a new save task.
        case R.id.toolbar_cancel:
            AnyWhereOperation saveOperation = new AnyWhereOperation();
            saveOperation.execute();
            break;
        }
    }
}
