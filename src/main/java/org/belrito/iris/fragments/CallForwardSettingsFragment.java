/*
 * Shows and edits one call forwarding setting, chosen by the "call_fwd_id" argument, as a list of
 * preference rows, and saves changed values in the background. When the view is created, the list
 * is built from the feature data cached in CallSettingsManager and an on-demand load is requested.
 * A content observer registered between onStart and onStop rebuilds the list when the manager
 * reports new data. Tapping the number-of-rings row writes the current edits into feature 202 and
 * opens the ring screen, keeping the loaded values in mLoadedData. Save compares the edits against
 * that baseline, sends them through the manager, and on success drops the cache and reloads it.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.core.CallForwardData;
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
import org.belrito.iris.manager.CallSettingsManager.FeatureData;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.Utils;

/**
 * Acts as both the toolbar save listener and the list row listener, and hands toggle events to a
 * PreferenceListener that it passes to the adapter.
 */
public class CallForwardSettingsFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String TAG = CallForwardSettingsFragment.class
            .getSimpleName();

    private PreferenceAdapter mCallFwdListAdapter;

    private PreferenceItem mActive;

    private ListView mCallForwardList;

    private ContentObserver mCallForwardContentObserver;

    private View root;

    /**
     * Created with the fragment, so the content observer's callbacks are delivered on the thread
     * that constructed it.
     */
    private Handler mHandler = new Handler();

    /**
     * Feature id read from the arguments; it selects the cached feature, and ids 201 and 202 each
     * add a row of their own.
     */
    private int mCallFWDId;

    private Toolbar toolbar;

    private ActionBar actionBar;

    private TextView mTitle;

    private TextView mSubTitle;

    private TextView mSave;

    /**
     * Created only once, so later calls to getUiControls reuse the same back-stack listener.
     */
    private View.OnClickListener mToolbarListener;

    /** The loaded settings, kept while the edits are carried to the ring screen in their place. */
    private CallForwardData mLoadedData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.common_listview, null, false);
        Analytics.getInstance().logScreenName("Call Forwarding");
        return root;
    }

    /**
     * A new observer is registered on each start and removed in onStop, so list refreshes only
     * arrive while the fragment is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        mCallForwardContentObserver = new CallForwardContentObserver(mHandler);
        CallSettingsManager.getInstance().registerObserver(
                mCallForwardContentObserver);
    }

    /**
     * The keyboard is hidden before leaving so that it does not stay open over the next screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
        if (mCallForwardContentObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(
                    mCallForwardContentObserver);
        }

    }

    /**
     * Order matters: controls and the feature id must exist before initialize builds the list from
     * cached data, and requestData may then start a load whose result the observer applies.
     */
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

        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);

        if (mToolbarListener == null) {
            mToolbarListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeScreenActivity) getActivity()).popBackStack();
                }
            };
        }
        // The arguments must be present; if the key is missing, Bundle.getInt yields 0 and neither
        // extra row is added.
        mCallFWDId = getArguments().getInt("call_fwd_id");
        mTitle.setText(getTitle());
        mTitle.setVisibility(View.VISIBLE);
        mSubTitle.setVisibility(View.GONE);
        // The toolbar's cancel view serves as the save button here
        mSave = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
        mSave.setVisibility(View.VISIBLE);
        mSave.setText(R.string.save);
        // The save click is routed to onClick, which starts CallForwardOperation.
        mSave.setOnClickListener(this);
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(true,
                mToolbarListener);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(Utils.tintColor(
                R.drawable.action_top_nav_close_icon,
                R.color.ContentBackground));
        actionBar.setHomeActionContentDescription(R.string.ctd_close);

    }

    private String getTitle()
    {
        String title = getString(R.string.call_forward);
        return  title;
    }

    @Override
    public void initialize() {
        PreferenceListener prefListener = new PreferenceListener();
        mCallFwdListAdapter = new PreferenceAdapter(getActivity(),
                getCallFwdData());
        mCallFwdListAdapter.setPreferenceListener(prefListener);
        mCallForwardList = (ListView) root.findViewById(R.id.lstview);
        mCallForwardList.setAdapter(mCallFwdListAdapter);
        mCallForwardList.setOnItemClickListener(this);
    }

    /**
     * Builds the rows from the cached feature data; when getData returns null the rows are still
     * added, only without values. After a return from the ring screen, the cache holds the edits
     * placed there by onItemClick, so they reappear here.
     */
    public ArrayList<PreferenceItem> getCallFwdData() {
        ArrayList<PreferenceItem> preferenceItems = new ArrayList<PreferenceItem>();
        CallForwardData mCallForwardData = getData(mCallFWDId);

        // This type 7 row carries no label or value.
        PreferenceItem item = new PreferenceItem();
        item.setType(7);
        preferenceItems.add(item);

        mActive = new PreferenceItem();
        mActive.setType(3);
        mActive.setLabel(getString(R.string.active));
        if (mCallForwardData != null)
            mActive.setSelected(mCallForwardData.isActive());
        preferenceItems.add(mActive);

        PreferenceItem forwardTo = new PreferenceItem();
        forwardTo.setType(2);
        forwardTo.setInputType(InputType.TYPE_CLASS_PHONE);
        forwardTo.setLabel(getString(R.string.forward_to));
        if (mCallForwardData != null)
            forwardTo.setValue(mCallForwardData.getForwardNumber());
        preferenceItems.add(forwardTo);

        // For id 201 the field mActive is replaced by the ring splash switch row, while the first
        // switch stays in the list.
        if (mCallFWDId == 201) {
            mActive = new PreferenceItem();
            mActive.setType(3);
            mActive.setLabel(getString(R.string.ring_splash));
            if (mCallForwardData != null)
                mActive.setSelected(mCallForwardData.isRingSplashEnabled());
            preferenceItems.add(mActive);
        } else if (mCallFWDId == 202) {
            PreferenceItem nbOfRings = new PreferenceItem();
            nbOfRings.setType(1);
            nbOfRings.setLabel(getString(R.string.number_of_rings));
            if (mCallForwardData != null)
                nbOfRings.setValue("" + mCallForwardData.getNbRings());
            preferenceItems.add(nbOfRings);
        }

        return preferenceItems;
    }

    @Override
    public void bindCallbacks() {
    }

    /**
     * Scans every row and returns the value of the last row whose label is compared equal to the
     * forward-to string, or "" when no row matches.
     */
    private String getForwardToNumber() {
        int size = mCallFwdListAdapter.getCount();
        String number = "";
        for (int position = 0; position < size; position++) {
            PreferenceItem preferenceItem = mCallFwdListAdapter
                    .getItem(position);
            if (null != preferenceItem) {
                if (preferenceItem.getLabel() == getString(R.string.forward_to))
                    number = preferenceItem.getValue();
            }
        }
        return number;
    }

    /**
     * Builds a CallForwardData from the rows, keyed by label; a field with no row keeps its
     * default of false, "" or 0. For example, for id 202 with Active on, forward-to "1234" and
     * rings "3", the result is (true, "1234", false, 3).
     */
    private CallForwardData retrieveData() {
        int size = mCallFwdListAdapter.getCount();
        boolean active = false;
        boolean ringSplash = false;
        String forwardToNumber = "";
        int noOfRings = 0;

        for (int position = 0; position < size; position++) {
            PreferenceItem preferenceItem = mCallFwdListAdapter
                    .getItem(position);
            if (null != preferenceItem) {
                if (preferenceItem.getLabel() == getString(R.string.active))
                    active = preferenceItem.isSelected();
                else if (preferenceItem.getLabel() == getString(R.string.forward_to))
                    forwardToNumber = preferenceItem.getValue();
                else if (preferenceItem.getLabel() == getString(R.string.number_of_rings))
                    noOfRings = Utils.safeParseInt(preferenceItem.getValue(), 0);
                else if (preferenceItem.getLabel() == getString(R.string.ring_splash))
                    ringSplash = preferenceItem.isSelected();
            }
        }
        CallForwardData mCallForwardData;
        mCallForwardData = new CallForwardData(active, forwardToNumber,
                ringSplash, noOfRings);
        return mCallForwardData;
    }

    /**
     * Returns the cached data only when the feature exists, is supported and is already loaded;
     * otherwise it returns null.
     */
    private CallForwardData getData(int mCallFWDId) {
        FeatureData<?> feature = null;
        feature = (FeatureData<?>) CallSettingsManager.getInstance()
                .getFeatureData(mCallFWDId);
        CallForwardData mData = null;
        if (feature != null && feature.isSupported()
                && feature.isFeatureLoaded()) {
            mData = (CallForwardData) feature.getData();
        }
        return mData;
    }

    /**
     * Asks the manager for a fresh load; completion is reported through the content observer,
     * which rebuilds the list and dismisses the progress dialog.
     */
    @Override
    public void requestData() {
        boolean isRequested = false;
        FeatureData<?> feature = (FeatureData<?>) CallSettingsManager
                .getInstance().getFeatureData(mCallFWDId);
        // While mLoadedData is set, the user is coming back from the ring screen with edits stored
        // in the cache, so no load is requested, because it could replace those edits.
        if (feature != null && feature.isSupported() && mLoadedData == null) {
            CallSettingsManager.getInstance().requestDataOnDemand(feature);
            isRequested = true;
        }
        if (isRequested) {
            // The dialog is shown only when a request went out, since otherwise no observer
            // callback would dismiss it.
            Utils.showProgressDialog(getActivity(), "");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_cancel:
                CallForwardOperation mCallForwardOperation = new CallForwardOperation();
                mCallForwardOperation.execute();
                break;
        }
    }

    /**
     * Writes into the cached feature only when it is supported and loaded; in any other case the
     * data is dropped.
     */
    private void setData(int id, CallForwardData mData) {
        FeatureData<CallForwardData> feature = null;
        feature = (FeatureData<CallForwardData>) CallSettingsManager
                .getInstance().getFeatureData(id);
        if (feature != null && feature.isSupported()
                && feature.isFeatureLoaded()) {
            feature.setData(mData);
        }
    }

    /**
     * Only the number-of-rings row reacts to a tap; other rows handle their own input.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        PreferenceItem preferenceItem = (PreferenceItem) parent.getAdapter()
                .getItem(position);
        if (null != preferenceItem) {
            if (preferenceItem.getLabel() ==
                    getString(R.string.number_of_rings)) {
                // Edits made on this screen are taken from the rows first, so they can travel to
                // the ring screen.
                CallForwardData mCallForwardNoAnswerData = retrieveData();
                // The baseline is captured only on the first visit, before setData overwrites the
                // cache, so later visits keep the values as they were first loaded.
                if (mLoadedData == null) mLoadedData = getData(mCallFWDId);
                // The edits always go to feature 202, whatever mCallFWDId is.
                setData(202,
                        mCallForwardNoAnswerData);
                ((HomeScreenActivity) getActivity()).launchCallForwardRingFragment(mCallFWDId);
            }
        }
    }

    /**
     * Uses the fragment's window token; if the view is already gone, nothing is done.
     */
    private void hideKeyboard() {
        View view = getView();
        {
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(),
                        0);
            }
        }
    }

    /**
     * Mirrors switch changes into the PreferenceItem found from the position that the adapter
     * stores in the view's tag.
     */
    public class PreferenceListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Turning Active on needs a forward-to number first; any other switch is marked selected
         * at once.
         */
        public void open(View buttonView) {
            int position = (Integer) buttonView
                    .getTag(R.id.preference_slideswitch);
            PreferenceItem item = mCallFwdListAdapter.getItem(position);
            if (item != null)
            {
                if ( (item.getLabel() == getString(R.string.active)) )
                {
                    String value = getForwardToNumber();
                    // TextUtils.isEmpty treats both null and "" as empty, so either case shows the
                    // toast and resets the switch.
                    if (TextUtils.isEmpty(value))
                    {
                        Toast.makeText(getActivity(),
                                getString(R.string.call_fwd_invalid_phno), Toast.LENGTH_LONG)
                                .show();
                        ((CompoundButton) buttonView).setChecked(false);
                        return;
                    }
                }
                // The item is marked selected only when the number check passes or the row is not
                // Active.
                item.setSelected(true);
            }
        }

        /**
         * Clears the selection with no checks, and is also reached when open resets the switch
         * through setChecked(false).
         */
        public void close(View buttonView) {
            int position = (Integer) buttonView
                    .getTag(R.id.preference_slideswitch);
            PreferenceItem item = mCallFwdListAdapter.getItem(position);
            if (item != null)
                item.setSelected(false);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            if (isChecked) {
                open(buttonView);
            } else {
                close(buttonView);
            }
        }
    }

    /**
     * Treats any change as a signal that a load has finished.
     */
    class CallForwardContentObserver extends ContentObserver {
        public CallForwardContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // This URI only closes the dialog, leaving the list as it is.
                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    Utils.dismissProgressDialog();
                } else {
                    Activity activity = getActivity();
                    // initialize is skipped once the fragment has been detached, because it needs
                    // the activity for the adapter and string lookups.
                    if (null != activity)
                        initialize();
                    Utils.dismissProgressDialog();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
    /**
     * Saves the edited settings: onPreExecute prepares the old and new data on the UI thread,
     * doInBackground sends them, and onPostExecute reports an error or reloads the data.
     */
    class CallForwardOperation extends AsyncTask<Void, Void, Boolean> {
        private CallForwardData mNewData;
        private CallForwardData mCallForwardData;
        private String errorMessage;
        private int errorCode = 0;
        @Override
        protected void onPreExecute() {
            Log.d(TAG, "Updating the call forward ");
            FeatureData<?> feature = null;
            feature = (FeatureData<?>) CallSettingsManager.getInstance().getFeatureData(mCallFWDId);
            // The old and new data are prepared only when the feature is loaded; otherwise both
            // stay null.
            if(feature != null && feature.isSupported() && feature.isFeatureLoaded() )
            {
                // The baseline from before a ring-screen visit takes priority, because by then the
                // cache holds the edits instead of the server values.
                mCallForwardData = mLoadedData != null ? mLoadedData : (CallForwardData) feature.getData();
                if(mCallForwardData != null) {
                    mNewData=retrieveData();
                    // Nothing changed, so there is nothing to send
                    if(CallSettingsManager.getInstance().compareCallForwardData(mCallForwardData, mNewData))
                    {
                        // Returning here skips the progress dialog, so an unchanged form produces
                        // no dialog at all.
                        cancel(true);
                        return;
                    }
                }
            }
            Utils.showProgressDialog(getActivity(), "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each failure type becomes an error code and message; XsiRequestException takes both
            // from the server's XsiError, and the two credential failures share NO_AUTH.
            try {
                CallSettingsManager.getInstance().updateCallFwdData(
                        mCallFWDId, mNewData, mCallForwardData);
            } catch (XsiRequestException e) {
                XsiError err = e.getXsiError();
                errorMessage=err.getErrorMessage();
                errorCode=err.getErrorCode();
            } catch (UnauthorizedXsiException e) {
                errorMessage=e.getMessage();
                errorCode = XSIManager.NO_AUTH;
            } catch (MissingCredentialsException e) {
                errorMessage=e.getMessage();
                errorCode =XSIManager.NO_AUTH;
            } catch (NetworkProblemException e) {
                errorMessage=e.getMessage();
                errorCode = XSIManager.NO_NETWORK;
            } catch (XsiException e) {
                errorMessage=e.getMessage();
                errorCode = XSIManager.UNKOWN_ERROR;
            }
            // The outcome depends only on errorCode, which starts at 0 and is set only in the
            // catch blocks.
            if(errorCode != XSIManager.NO_ERROR ){
                return Boolean.FALSE;
            }
            else
                return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure, the error is added to the system notifications with the current time,
            // and the dialog is closed here because no reload follows.
            if (!result) {
                SystemNotificationBean bean = new SystemNotificationBean(errorCode,
                        errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().add(bean);
                Utils.dismissProgressDialog();
            }else
            {
                // On success, the cached copy is cleared so that the next load returns the values
                // now on the server.
                FeatureData<?> feature = (FeatureData<?>) CallSettingsManager.getInstance()
                        .getFeatureData(mCallFWDId);
                if (feature != null && feature.isSupported() && feature.isFeatureLoaded()) {
                    feature.clearFeatureData();
                }
                // mLoadedData is cleared before requestData, since a set value would stop the
                // reload, and the observer then rebuilds the list and closes the dialog.
                mLoadedData = null;
                requestData();
            }
        }
    }
}
