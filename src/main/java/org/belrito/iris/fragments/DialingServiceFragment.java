/*
 * Shows and edits the user's dialing service settings as one list. The list holds a divider, an
 * editable phone number row, another divider, then one row per available outgoing call option.
 * getPreferenceData rebuilds the list from stored preferences each time requestData runs. Tapping
 * an option row stores it under outgoingcalloption and rebuilds the list so the selection moves,
 * and a content observer registered with CallSettingsManager rebuilds it whenever call settings
 * change. An edited phone number is written to uPhoneNo on the keyboard action or when the
 * fragment stops, and pause and resume rebuild the list when the communicator app's install state
 * changed while away.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.PreferenceItem;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.manager.CallSettingsManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Dialing Service Preference
 *
 */
public class DialingServiceFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String TAG = DialingServiceFragment.class.getSimpleName();

    private Toolbar toolbar;
    private ActionBar actionBar;
    private View.OnClickListener mToolbarListener;
    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mSave;
    private View root;
    private ListView mPreferenceList;
    private PreferenceAdapter mPreferenceListAdapter;
    /**
     * Phone number as last read from uPhoneNo; both save paths compare the edited value against it
     * case-insensitively and write only when they differ.
     */
    private String thisMobileNumber;
    /**
     * The phone number row of the list currently shown; it is replaced on every rebuild, after any
     * unsaved value in it has been carried over.
     */
    private PreferenceItem edtMyNumber;
    /**
     * mPause marks that onPause ran; mCommunicatorInstalled is the communicator install state
     * captured at that moment, compared again in onResume.
     */
    private boolean mPause, mCommunicatorInstalled;
    /**
     * Set while the observer is registered and null otherwise, which is how onStart decides
     * whether to register again after onStop.
     */
    private DialingServiceObserver mDialingServiceObserver;

    /**
     * Handler given to the observer, so its onChange callbacks are delivered through this
     * handler's looper.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent and not attached; the fragment manager attaches the returned
        // view.
        root = inflater.inflate(R.layout.common_listview, null, false);
        Analytics.getInstance().logScreenName("Dialing Service");
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: getUiControls registers the observer before onStart runs, and requestData
        // needs root from onCreateView to find the list view.
        getUiControls(view);
        initialize();
        bindCallbacks();
        requestData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On first start the observer already exists from getUiControls, so nothing is registered
        // twice; after onStop has cleared it, returning to the foreground registers a new one.
        if (mDialingServiceObserver == null) {
            mDialingServiceObserver = new DialingServiceObserver(mHandler);
            CallSettingsManager.getInstance().registerObserver(mDialingServiceObserver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPause = true;
        // Snapshot taken so onResume can tell whether the communicator app was installed or
        // removed while the user was away.
        mCommunicatorInstalled = Utils.isCommunicatorInstalled();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mPause) {
            mPause = false;

            // Only a change in install state triggers the dialing service check and a rebuild,
            // because the VOIP row and the VOIP reconfiguration in getPreferenceData both depend
            // on it.
            if (mCommunicatorInstalled != Utils.isCommunicatorInstalled()) {
                XSIManager.getInstance().checkDialingService(null);
                requestData();
            }
        }
    }

    @Override
    public void getUiControls(View root) {

        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();

        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        mTitle.setText(getString(R.string.dialing_service));
        mTitle.setVisibility(View.VISIBLE);
        mSubTitle.setVisibility(View.GONE);

        // Registered here, before onStart, so the list reacts to call-setting changes from the
        // first layout on.
        mDialingServiceObserver = new DialingServiceObserver(mHandler);
        CallSettingsManager.getInstance().registerObserver(mDialingServiceObserver);

        // The toolbar's cancel view is reused as a Save button; its click only pops the back
        // stack, and the number itself is saved in onStop.
        mSave = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
        mSave.setVisibility(View.VISIBLE);
        mSave.setText(R.string.save);
        mSave.setOnClickListener(this);

        // Created once and reused, so repeated calls hand the activity the same back listener.
        if (mToolbarListener == null) {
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

    }

    @Override
    public void bindCallbacks() {

    }

    @Override
    public void requestData() {

        // Each call builds a fresh adapter from current preferences instead of updating the old
        // one, which is how option taps and observer callbacks refresh the selection.
        mPreferenceListAdapter = new PreferenceAdapter(getActivity(), getPreferenceData());
        mPreferenceList = (ListView) root.findViewById(R.id.lstview);
        mPreferenceList.setAdapter(mPreferenceListAdapter);
        mPreferenceList.setOnItemClickListener(this);
    }

    private ArrayList<PreferenceItem> getPreferenceData() {

        ArrayList<PreferenceItem> customObjects = new ArrayList<PreferenceItem>();

        /** add an empty item for creating divider at position 0 */
        PreferenceItem prefItem = new PreferenceItem();
        prefItem.setType(7);
        customObjects.add(prefItem);

        prefItem = new PreferenceItem();
        prefItem.setType(2);
        prefItem.setLabel(getString(R.string.this_phone_number));
        // Keeps an edit the user has not saved yet: if the previous phone row holds a value
        // different from the stored number, that value is shown again after the rebuild instead of
        // being overwritten. On the first build edtMyNumber is null, so the stored number is
        // shown.
        String editedNumber = (edtMyNumber != null && edtMyNumber.getValue() != null
                && !edtMyNumber.getValue().equalsIgnoreCase(thisMobileNumber)) ? edtMyNumber.getValue() : null;
        edtMyNumber = prefItem;
        prefItem.setInputType(InputType.TYPE_CLASS_PHONE);
        thisMobileNumber = PreferenceUtil.getAppInfo("uPhoneNo", "");
        prefItem.setValue(thisMobileNumber);
        // The baseline is read back from the item, so later comparisons use the value exactly as
        // the row holds it.
        thisMobileNumber = prefItem.getValue();
        if (editedNumber != null) {
            prefItem.setValue(editedNumber);
        }

        prefItem.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only action id 6 saves; any other editor action returns false and is left to the
                // default handling.
                if (6 == actionId) {
                    String pNumber = edtMyNumber.getValue();
                    // Writes only when the number really changed, then asks CallSettingsManager to
                    // recompute the supported call options and to notify its listeners.
                    if (pNumber != null && thisMobileNumber != null && (!pNumber.equalsIgnoreCase(thisMobileNumber))) {
                        PreferenceUtil.setAppInfo("uPhoneNo", pNumber);
                        CallSettingsManager.getInstance().updateCallOptionSupported();
                        CallSettingsManager.getInstance().notifyUIOnAnyWhereChanges();
                    }
                    handled = true;
                }
                return handled;
            }
        });
        customObjects.add(prefItem);

        /** add an empty item for creating divider */
        prefItem = new PreferenceItem();
        prefItem.setType(7);
        customObjects.add(prefItem);

        boolean callVoipdisabled;
        // -1 is used when no option has been stored yet.
        int outgoingOption = PreferenceUtil.getUserAppInfo("outgoingcalloption", -1);

        callVoipdisabled = getResources().getBoolean(R.bool.callvoipdisabled);

        if (outgoingOption == XSIManager.CALLOPTION_VOIP && (callVoipdisabled || !Utils.isCommunicatorInstalled())) {
            // Voip is not available but outgoing option is set to voip, so reconfigure the dialing service
            XSIManager.getInstance().configureDialingService(true);
            // Re-read so the rows below are selected from the value stored after reconfiguration,
            // not from the stale VOIP value.
            outgoingOption = PreferenceUtil.getUserAppInfo("outgoingcalloption", -1);
        }

        boolean showCallThrough = PreferenceUtil
                .getUserAppInfo("callthrough_options", false);

        // Each option row below joins group 4, which is how onItemClick tells option rows apart;
        // its selected flag marks the currently stored option.
        if (showCallThrough) {
            prefItem = new PreferenceItem();
            prefItem.setType(6);
            prefItem.setLabel(getString(R.string.call_through));
            // Call through and call back rows can be shown but disabled when CallSettingsManager
            // reports them unsupported; the other option rows are not given an enabled state here.
            prefItem.setEnabled(CallSettingsManager.getInstance().isSupportedCallThrough());
            prefItem.setGroupId(4);
            prefItem.setSelected(outgoingOption == XSIManager.CALLOPTION_CALLTHROUGH);
            customObjects.add(prefItem);
        }

        boolean showCallback = PreferenceUtil
                .getUserAppInfo("callback_options", false);

        if (showCallback) {
            prefItem = new PreferenceItem();
            prefItem.setType(6);
            prefItem.setLabel(getString(R.string.call_back));
            prefItem.setEnabled(CallSettingsManager.getInstance().isSupportedCallBack());
            prefItem.setGroupId(4);
            prefItem.setSelected(outgoingOption == XSIManager.CALLOPTION_CALLBACK);
            customObjects.add(prefItem);
        }

        boolean nativecalling = PreferenceUtil.getUserAppInfo("native_calling_options", false);
        if (nativecalling) {
            prefItem = new PreferenceItem();
            prefItem.setType(6);
            prefItem.setLabel(getString(R.string.this_phone));
            prefItem.setGroupId(4);
            prefItem.setSelected(outgoingOption == XSIManager.CALLOPTION_SYSTEMDEFAULT);
            customObjects.add(prefItem);
        }

        // Shown only when the resource does not disable VOIP and the communicator app is
        // installed, the same two conditions tested for reconfiguration above.
        if (!callVoipdisabled && Utils.isCommunicatorInstalled()) { // Check for Communicator app installed
            prefItem = new PreferenceItem();
            prefItem.setType(6);
            prefItem.setLabel(Utils.getVoipServiceString());
            prefItem.setGroupId(4);
            prefItem.setSelected(outgoingOption == XSIManager.CALLOPTION_VOIP);
            customObjects.add(prefItem);
        }

        // Placeholder shown when none of the three option flags is set; VOIP is not part of this
        // test, so the placeholder can appear together with the VOIP row.
        if (!nativecalling && !showCallback && !showCallThrough) {
            prefItem = new PreferenceItem();
            prefItem.setEnabled(false);
            prefItem.setType(6);
            prefItem.setLabel(getString(R.string.dialing_unavailable));
            prefItem.setSelected(false);
            customObjects.add(prefItem);
        }

        return customObjects;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves a changed number when leaving, covering edits never confirmed with the keyboard
        // action; unlike that path it does not call notifyUIOnAnyWhereChanges.
        if (edtMyNumber != null) {
            String value = edtMyNumber.getValue();
            if (value != null && thisMobileNumber != null && (!value.equalsIgnoreCase(thisMobileNumber))) {
                PreferenceUtil.setAppInfo("uPhoneNo", value);
                CallSettingsManager.getInstance().updateCallOptionSupported();
            }
        }

        // Clearing the field lets onStart register a new observer if the fragment comes back.
        if (mDialingServiceObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(mDialingServiceObserver);
            mDialingServiceObserver = null;
        }

        hideKeyboard();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        PreferenceItem preferenceItem = (PreferenceItem) parent.getAdapter().getItem(position);
        // Taps on rows outside group 4 are ignored and store nothing.
        if (preferenceItem != null && preferenceItem.getGroupId() == 4) {

            int option = -1;

            // The option is recognised by comparing the row's label case-insensitively with the
            // same strings used to build the rows; if no label matches, option stays -1 and -1 is
            // stored.
            if (preferenceItem.getLabel().equalsIgnoreCase(view.getResources().getString(R.string.call_back))) {
                option = XSIManager.CALLOPTION_CALLBACK;

            } else if (preferenceItem.getLabel().equalsIgnoreCase(view.getResources().getString(R.string.call_through))) {
                option = XSIManager.CALLOPTION_CALLTHROUGH;

            } else if (preferenceItem.getLabel().equalsIgnoreCase(view.getResources().getString(R.string.this_phone))) {
                option = XSIManager.CALLOPTION_SYSTEMDEFAULT;

            } else if (preferenceItem.getLabel().equalsIgnoreCase(Utils.getVoipServiceString())) {
                option = XSIManager.CALLOPTION_VOIP;
            }

            PreferenceUtil.setUserAppInfo("outgoingcalloption", option);
            // Rebuilding the list moves the selection to the tapped row.
            requestData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters in case onStop has not already done so and cleared the field.
        if (mDialingServiceObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(mDialingServiceObserver);
            mDialingServiceObserver = null;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.toolbar_cancel: {
                ((HomeScreenActivity) getActivity()).popBackStack();
            }
            break;
        }
    }

    private void hideKeyboard() {
        // Skipped when the fragment has no view; otherwise the keyboard is closed using the token
        // of the view's application window.
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    class DialingServiceObserver extends ContentObserver {

        public DialingServiceObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // The callback can arrive after the fragment has left its activity; requestData
                // needs the activity for the adapter, so the list is rebuilt only while attached.
                Activity act = getActivity();
                if (act != null) {
                    requestData();
                }
            } catch (Exception e) {
                // Any exception from the rebuild is logged instead of being thrown back to the
                // observer's caller.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
