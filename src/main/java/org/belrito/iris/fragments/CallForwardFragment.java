/*
 * Builds a list of four call forwarding entries, shows each one as On or Off from
 * CallSettingsManager feature data, and opens the settings screen for the entry the user taps.
 * When the view is created, it sets up the activity toolbar and fills the list from data that is
 * already loaded. It then asks the manager to fetch each supported feature and shows a progress
 * dialog. Between onStart and onStop, a content observer receives the manager's change notices
 * through the fragment's handler. Each notice closes the dialog, and any notice other than the
 * dismiss-progress one also rebuilds the list from the refreshed data.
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
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.core.CallForwardData;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.manager.CallSettingsManager;
import org.belrito.iris.util.Utils;

/**
 * Shows the forwarding rows (always, no answer, busy, not reachable) with their On/Off state, and
 * rebuilds the rows when the settings manager reports a change.
 */
public class CallForwardFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private View root;
    public static final String TAG = CallForwardFragment.class.getSimpleName();
    private TextView mTitle;
    private TextView mSubTitle;
    private ListView mCallForwardList;
    private CallForwardContentObserver mCallForwardContentObserver;
    /**
     * This handler is created with the fragment, so it posts to the looper of that thread, and the
     * observer's onChange calls are delivered through it.
     */
    private Handler mHandler = new Handler();
    private ActionBar actionBar;
    private Toolbar toolbar;
    private PreferenceAdapter mCallFwdListAdapter;
    /**
     * These are feature ids passed to CallSettingsManager. FORWARDS[i] pairs with
     * FORWARD_LABELS[i], so both arrays must keep the same length and order.
     */
    private static final int[] FORWARDS = {201, 202, 203, 204};
    private static final int[] FORWARD_LABELS = {R.string.call_fwd_always, R.string.call_fwd_no_answer,
            R.string.call_fwd_busy, R.string.call_fwd_not_reachable};
    private View.OnClickListener mToolbarListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and initialize later finds the list view inside
        // this root.
        root = inflater.inflate(R.layout.common_listview, null, false);
        Analytics.getInstance().logScreenName("Call Forwarding");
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
        // The toolbar and action bar belong to the hosting activity, which must be a
        // HomeScreenActivity or the casts here throw ClassCastException.
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar=((HomeScreenActivity) getActivity()).getSupportActionBar();
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        mTitle.setText(getString(R.string.call_forward));
        mTitle.setVisibility(View.VISIBLE);
        mSubTitle.setVisibility(View.GONE);
        // The back listener is created once and reused if the view is built again.
        if (mToolbarListener == null){
            mToolbarListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeScreenActivity) getActivity()).popBackStack();
                }
            };
        }
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(true,mToolbarListener);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(Utils.tintColor(R.drawable.action_top_nav_close_icon, R.color.ContentBackground));
        actionBar.setHomeActionContentDescription(R.string.ctd_close);
    }

    @Override
    public void initialize() {
        // Each call builds a new adapter from current manager data, so the observer can call
        // initialize again to refresh the rows.
        mCallFwdListAdapter = new PreferenceAdapter(getActivity(), getCallFwdData());
        mCallForwardList = (ListView) root.findViewById(R.id.lstview);
        mCallForwardList.setAdapter(mCallFwdListAdapter);
        mCallForwardList.setOnItemClickListener(this);
    }

    /**
     * The list is a type 7 item with no label, then one row per forward that onItemClick opens,
     * whose value stays Off unless getStatus reports active.
     */
    public ArrayList<PreferenceItem> getCallFwdData() {
        ArrayList<PreferenceItem> list = new ArrayList<PreferenceItem>();
        PreferenceItem bean = new PreferenceItem();
        // The header item sits at position 0, so list positions are one ahead of FORWARDS indices,
        // which is why onItemClick matches rows by label rather than by position.
        bean.setType(7);
        list.add(bean);
        for (int i = 0; i < FORWARDS.length; i++) {
            bean = new PreferenceItem();
            bean.setType(1);
            bean.setLabel(getString(FORWARD_LABELS[i]));
            // For example, if feature 202 is loaded and active, the no-answer row shows On, while
            // an unsupported or not yet loaded feature shows Off.
            boolean bRet = getStatus(FORWARDS[i]);
            String value = getString(R.string.off);
            if (bRet){
                value = getString(R.string.on);
            }
            bean.setValue(value);
            list.add(bean);
        }
        return list;
    }

    @Override
    public void bindCallbacks() {

    }

    /**
     * Returns true only when the feature exists, is supported, has finished loading and holds
     * non-null data that is active; every other case gives false. The cast assumes these ids carry
     * CallForwardData.
     */
    private boolean getStatus(int id){
        CallSettingsManager.FeatureData<?> feature = CallSettingsManager.getInstance().getFeatureData(id);
        if (feature != null && feature.isSupported() && feature.isFeatureLoaded()){
            CallForwardData data = (CallForwardData)feature.getData();
            if (data != null){
                return data.isActive();
            }
        }
        return false;
    }

    @Override
    public void requestData() {
        Log.d(TAG, "Requesting for updated call forward info");
        boolean displayProgress = false;
        // Only supported features are requested. The dialog appears if at least one request was
        // made and is closed by the observer's next notice; if none is supported, no dialog is
        // shown.
        for (int id : FORWARDS) {
            CallSettingsManager.FeatureData<?> feature = CallSettingsManager.getInstance().getFeatureData(id);
            if (feature != null && feature.isSupported()){
                CallSettingsManager.getInstance().requestDataOnDemand(feature);
                displayProgress = true;
            }
        }
        if (displayProgress) Utils.showProgressDialog(getActivity(), "");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer is registered here and removed in onStop, so updates only arrive while the
        // fragment is started; a fresh observer is made on each start.
        mCallForwardContentObserver = new CallForwardContentObserver(mHandler);
        CallSettingsManager.getInstance().registerObserver(mCallForwardContentObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mCallForwardContentObserver != null){
            CallSettingsManager.getInstance().unregisterObserver(mCallForwardContentObserver);
        }
    }

    @Override
    public void onDestroy() {
        // This hands toolbar menu handling back to the activity after it was claimed in
        // getUiControls.
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(false,null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each label opens the settings screen with the id paired with it in FORWARDS. The header
        // row has no label, and any label that matches none of them does nothing.
        PreferenceItem item = (PreferenceItem) parent.getAdapter().getItem(position);
        if (item != null){
            if (getString(R.string.call_fwd_always).equals(item.getLabel())){
                ((HomeScreenActivity) getActivity()).launchCallForwardSettingsFragment(201);
            }else if (getString(R.string.call_fwd_no_answer).equals(item.getLabel())){
                ((HomeScreenActivity) getActivity()).launchCallForwardSettingsFragment(202);
            }else if (getString(R.string.call_fwd_not_reachable).equals(item.getLabel())){
                ((HomeScreenActivity) getActivity()).launchCallForwardSettingsFragment(204);
            }else if (getString(R.string.call_fwd_busy).equals(item.getLabel())){
                ((HomeScreenActivity) getActivity()).launchCallForwardSettingsFragment(203);
            }
        }

    }

    class CallForwardContentObserver extends ContentObserver {
        public CallForwardContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // A notice with this uri only closes the dialog, while any other uri means
                // forwarding data changed and the rows are rebuilt.
                if ((uri.toString()).equalsIgnoreCase("observer:dismissprogress")) {
                    Utils.dismissProgressDialog();
                } else {
                    // initialize needs an attached activity for getString and the adapter, so when
                    // the fragment is detached the rows are left as they are, but the dialog is
                    // still dismissed.
                    Activity activity = getActivity();
                    if (activity != null) {
                        initialize();
                    }
                    Utils.dismissProgressDialog();
                }
            } catch(Exception e){
                // Exceptions are logged and swallowed so that a bad notice does not escape the
                // observer callback.
                Log.e(TAG, e.getMessage(), e);
            }

        }
    }
}
