/*
 * Shows the app's settings as a list of PreferenceItem rows and applies the user's changes to
 * them. onViewCreated sets up the host activity's toolbar, then builds the rows through
 * getPreferenceData and hands them to a PreferenceAdapter. Row taps arrive in onItemClick and
 * switch flips arrive in PreferenceListener; both pick an action by comparing the row label with
 * string resources. Toggle actions write the new value to stored preferences or the debug logger,
 * then copy the resulting value back onto the row. A content observer registered with
 * CallSettingsManager rebuilds the list when call settings change and is unregistered in
 * onDestroy; the host activity must be a HomeScreenActivity.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.Random;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.logger.DebugUtil;
import org.belrito.iris.manager.CallSettingsManager;
import org.belrito.iris.manager.HubManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Fragments represent a behavior or a portion of user interface in an Activity.
 * <p>
 * Menu and PreferenceFragment's actions.
 *
 */
public class PreferenceFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Fragment tag.
     */
    public static final String TAG = PreferenceFragment.class.getSimpleName();

    /**
     * Created in initialize and shared with the adapter; onItemClick uses it too, so taps and
     * switch flips run the same doAction code.
     */
    private PreferenceListener mPreferenceListener;
    private PreferenceAdapter mPreferenceListAdapter;
    private ListView mPreferenceList;
    /**
     * Inflated view kept from onCreateView; initialize looks up the list inside it, so it must be
     * set before initialize runs.
     */
    private View root;
    private TextView mTitle, mSubTitle;
    /**
     * Created once in getUiControls and registered with CallSettingsManager; the null check keeps
     * a repeated view creation from registering a second observer.
     */
    private PreferenceContentObserver mPreferenceContentObserver;
    private View.OnClickListener mToolbarListener;
    /**
     * Created when the fragment is constructed, so it is bound to the looper of the constructing
     * thread; observer callbacks are delivered through it.
     */
    private Handler mHandler = new Handler();

    private Toolbar toolbar;
    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from the container are applied; the view
        // is kept in root for initialize.
        root = inflater.inflate(R.layout.common_listview, null, false);
        // Records the screen view with analytics each time the view is created.
        Analytics.getInstance().logScreenName("Settings");
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: getUiControls sets up the toolbar and observer, and initialize needs root
        // from onCreateView to find the list.
        getUiControls(view);
        initialize();
        bindCallbacks();
        requestData();
    }

    /**
     * Builds the user interface view elements of preference.
     *
     * @param root - parent view.
     */
    @Override
    public void getUiControls(View root) {
        // The toolbar belongs to the host activity, not to this fragment's layout, so the title
        // and navigation changes here alter the shared toolbar.
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        mTitle.setText(getString(R.string.settings));
        mTitle.setVisibility(View.VISIBLE);
        mSubTitle.setVisibility(View.GONE);
        if (mPreferenceContentObserver == null) {
            mPreferenceContentObserver = new PreferenceContentObserver(mHandler);
            CallSettingsManager.getInstance().registerObserver(mPreferenceContentObserver);
        }

        // Built once and reused; clicking the toolbar navigation pops this fragment off the
        // activity's back stack.
        if (mToolbarListener == null) {
            mToolbarListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeScreenActivity) getActivity()).popBackStack();
                }
            };
        }
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(true, mToolbarListener);
        // The up indicator is replaced by a tinted close icon with a matching accessibility
        // description.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(Utils.tintColor(R.drawable.action_top_nav_close_icon, R.color.ContentBackground));
        actionBar.setHomeActionContentDescription(R.string.ctd_close);
    }

    @Override
    public void initialize() {
        // Each call builds a fresh listener and adapter from current data and swaps them into the
        // list; the observer and the hub toggle call this again to refresh the rows.
        mPreferenceListener = new PreferenceListener();
        mPreferenceListAdapter = new PreferenceAdapter(getActivity(), getPreferenceData());
        mPreferenceListAdapter.setPreferenceListener(mPreferenceListener);
        mPreferenceList = (ListView) root.findViewById(R.id.lstview);
        mPreferenceList.setAdapter(mPreferenceListAdapter);
        mPreferenceList.setOnItemClickListener(this);
    }

    @Override
    public void bindCallbacks() {

    }

    @Override
    public void requestData() {

    }

    /**
     * Builds the list of preference items shown in the settings screen.
     *
     * @return - preference items.
     */
    private ArrayList<PreferenceItem> getPreferenceData() {
        // Rows are added in display order: optional hub rows, then the calling, troubleshooting
        // and notification groups; the type number set on each row travels with it to the adapter.
        ArrayList<PreferenceItem> list = new ArrayList<>();
        PreferenceItem item = new PreferenceItem();

        if (HubManager.getInstance().isHubSettingsEnabled()) {
            PreferenceItem hubHeaderItem = new PreferenceItem();
            // When hub settings are enabled, a type 7 row with no label is added first.
            hubHeaderItem.setType(7);
            list.add(hubHeaderItem);

            // Hub integration defaults to on when never stored, so on first run the toggle shows
            // selected and the hub settings row is added.
            boolean hubIntegrate = PreferenceUtil.getUserAppInfo("HUB_ENABLED", true);

            PreferenceItem enableHubSettings = new PreferenceItem();
            enableHubSettings.setType(3);
            // The toggle label is the enable_hub format string filled with the hub name; doAction
            // rebuilds the same string to recognise this row.
            String label = String.format(getString(R.string.enable_hub), getString(R.string.UC_One_Hub));
            enableHubSettings.setLabel(label);
            enableHubSettings.setSelected(hubIntegrate);
            list.add(enableHubSettings);

            if (hubIntegrate) {
                list.add(createHubSettingsItem());
            }
        } else {
            Log.d(TAG, "Hub settings is disabled. not showing Hub Preference Items.");
        }

        PreferenceItem callingItem = new PreferenceItem();
        callingItem.setType(0);
        callingItem.setLabel(getString(R.string.calling));
        list.add(callingItem);

        PreferenceItem dialingServiceItem = new PreferenceItem();
        dialingServiceItem.setType(1);
        dialingServiceItem.setLabel(getString(R.string.dialing_service));
        // The stored dialing option defaults to 0 and is mapped to a display string by comparing
        // with four XSIManager call option constants; if none matches, the row value stays null.
        int outgoingOptions = PreferenceUtil.getUserAppInfo("outgoingcalloption", 0);
        String outgoingStatus = null;
        if (outgoingOptions == XSIManager.CALLOPTION_CALLBACK) {
            outgoingStatus = getString(R.string.call_back);
        } else if (outgoingOptions == XSIManager.CALLOPTION_CALLTHROUGH) {
            outgoingStatus = getString(R.string.call_through);
        } else if (outgoingOptions == XSIManager.CALLOPTION_SYSTEMDEFAULT) {
            outgoingStatus = getString(R.string.this_phone);
        } else if (outgoingOptions == XSIManager.CALLOPTION_VOIP) {
            outgoingStatus = Utils.getVoipServiceString();
        }
        dialingServiceItem.setValue(outgoingStatus);
        list.add(dialingServiceItem);

        // The anywhere row appears only when call settings hold data for feature 207 and report it
        // supported.
        final CallSettingsManager.FeatureData<?> feature = CallSettingsManager.getInstance()
                .getFeatureData(207);
        if (feature != null && feature.isSupported()) {
            PreferenceItem bwAnywhereItem = new PreferenceItem();
            bwAnywhereItem.setType(1);
            bwAnywhereItem.setLabel(getString(R.string.broadworks_anywhere));
            // Status starts as off and becomes on only when the feature data is loaded, non-null
            // and reported enabled by the manager; unloaded data therefore shows off.
            String bwAnywhereStatus = getString(R.string.off);
            if (feature.isFeatureLoaded()) {
                BroadWorksAnywhereData mAnyWhereData = (BroadWorksAnywhereData) feature.getData();
                if (mAnyWhereData != null) {
                    final boolean isBwksEnabled = CallSettingsManager.getInstance().isBWKSAnyWhereEnabled(mAnyWhereData);
                    if (isBwksEnabled) {
                        bwAnywhereStatus = getString(R.string.on);
                    } else {
                        bwAnywhereStatus = getString(R.string.off);
                    }
                }
            }
            bwAnywhereItem.setValue(bwAnywhereStatus);
            list.add(bwAnywhereItem);
        }

        PreferenceItem troubleshootingItem = new PreferenceItem();
        troubleshootingItem.setType(0);
        troubleshootingItem.setLabel(getString(R.string.troubleshooting));
        list.add(troubleshootingItem);

        PreferenceItem detailedLoggingItem = new PreferenceItem();
        detailedLoggingItem.setType(3);
        detailedLoggingItem.setLabel(getString(R.string.detailed_logging));

        Context context = getApplicationContext();
        DebugUtil debugUtil = DebugUtil.getInstance(context);
        // This switch reflects the logger's current logcat state rather than a stored preference.
        detailedLoggingItem.setSelected(debugUtil.isLogCatEnabled());
        list.add(detailedLoggingItem);

        PreferenceItem logsItem = new PreferenceItem();
        logsItem.setType(1);
        logsItem.setValue("");
        logsItem.setLabel(getString(R.string.email_logs_to_support));
        list.add(logsItem);

        // The analytics row is shown by default; with a context, allowUserControl decides, and the
        // row is hidden when tracking is disabled and no provider tracking id is set. Example:
        // allowUserControl true, disable true and an empty id gives hidden; the same with a
        // non-empty id stays shown.
        boolean showAnalytics = true;
        if (context != null) {
            showAnalytics = Utils.getResourceBoolData(context, R.bool.allowUserControl, true);
            final boolean disableBelritoTracking = Utils.getResourceBoolData(context,
                    R.bool.disableBelriToTracking, false);
            final String customerTrackingId = Utils.getResourceStringData(context, R.string.providerTrackingId, null);
            if (showAnalytics && disableBelritoTracking && TextUtils.isEmpty(customerTrackingId)) {
                showAnalytics = false;
            }
        }

        if (showAnalytics) {
            boolean defaultSendAnalytics = true;
            if (context != null) {
                // This resource default is used only when the user has not stored a send_analytics
                // value.
                defaultSendAnalytics = Utils.getResourceBoolData(context, R.bool.sendAnalytics, true);
            }
            PreferenceItem sendAnalyticsItem = new PreferenceItem();
            sendAnalyticsItem.setType(3);
            sendAnalyticsItem.setLabel(getString(R.string.send_analytics));
            sendAnalyticsItem.setSelected(PreferenceUtil.getUserAppInfo("send_analytics",
                    defaultSendAnalytics));
            list.add(sendAnalyticsItem);
        }

        PreferenceItem notifItem = new PreferenceItem();
        notifItem.setType(0);
        notifItem.setLabel(getString(R.string.notifications));
        list.add(notifItem);

        PreferenceItem createNotif = new PreferenceItem();
        createNotif.setType(1);
        createNotif.setLabel(getString(R.string.create_notification_alert));
        // This row holds no setting; tapping it triggers a test notification in onItemClick.
        createNotif.setSelected(true);
        list.add(createNotif);

        PreferenceItem chatHeadsItem = new PreferenceItem();
        chatHeadsItem.setType(3);
        chatHeadsItem.setLabel(getString(R.string.chat_heads));
        // The chat heads switch reads its own heads-up preference store, defaulting to off.
        chatHeadsItem.setSelected(PreferenceUtil.getHeadsupPreference("IS_HEADSUP",
                false));
        list.add(chatHeadsItem);


        return list;
    }

    /**
     * Click event handled.
     *
     * @param parent   - AdapterView
     * @param view     - clicked view.
     * @param position - position of clicked item.
     * @param id       - row id of clicked item.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Context context = view.getContext();
        // Dispatch below is by label: each branch compares the row label with the resource string
        // used when the row was built in getPreferenceData.
        PreferenceItem item = (PreferenceItem) parent.getAdapter().getItem(position);
        if (item != null) {
            if (item.getLabel() == getString(R.string.dialing_service)) {
                ((HomeScreenActivity) getActivity()).launchDialingServiceFragment();
            } else if (item.getLabel() == getString(R.string.broadworks_anywhere)) {
                ((HomeScreenActivity) getActivity()).launchAnyWhereFragment();
            } else if (item.getLabel() == getString(R.string.email_logs_to_support)) {
                // Sends the logs through the debug logger from the activity, then records the
                // troubleshooting event.
                DebugUtil debugUtil = DebugUtil.getInstance(context);
                debugUtil.sendLogs(getActivity());
                Analytics.getInstance().getInternalAnalytics().logOnTroubleShooting("Send Support Logs", null);

            } else if (item.getLabel() == getString(R.string.create_notification_alert)) {

                // Candidate messages for a test system notification; one is chosen at random.
                int[] resId = new int[]{R.string.network_unavailable, R.string.message_retrieval_failed,
                        R.string.message_delivery_failed, R.string.bw_error_111020,
                        R.string.bw_error_111021, R.string.bw_error_111022,
                        R.string.bw_error_111023, R.string.bw_error_111024,
                        R.string.bw_error_111025, R.string.invalidpassword,
                        R.string.user_name_missing, R.string.password_missing,
                        R.string.phone_number_missing,
                        R.string.bw_error_configuration_not_assigned};
                Random r = new Random();
                // nextInt(14) yields 0 to 13, so any of the fourteen ids can be picked.
                int reId = resId[r.nextInt(resId.length)];
                // The text is the testing prefix, the current time in milliseconds, a space and
                // the chosen message, so each test notification differs.
                SystemNotificationBean notifBean = new SystemNotificationBean(reId,
                        getString(R.string.testing_notification) + System.currentTimeMillis() + " " + getString(reId),
                        System.currentTimeMillis());
                SystemNotificationManager.getInstance().add(notifBean);

            } else if (item.getLabel() == getString(R.string.detailed_logging)
                    || item.getLabel() == getString(R.string.send_analytics)
                    || item.getLabel() == getString(R.string.chat_heads)) {

                // A tap on a switch row flips its state through the same doAction used by the
                // switch itself, then redraws the list so the new selection shows.
                if (mPreferenceListener != null) {
                    mPreferenceListener.doAction(item, !item.isSelected());
                    mPreferenceListAdapter.notifyDataSetChanged();
                }
            } else if (item.getLabel() == getString(R.string.UC_One_Hub)) {
                ((HomeScreenActivity) getActivity()).launchUCOneHubSettingsFragment();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(false, null);
        // Balances the registration in getUiControls so call settings changes stop reaching this
        // fragment.
        if (mPreferenceContentObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(mPreferenceContentObserver);
        }
    }

    /**
     * Observer that rebuilds the list on any call settings change; onChange runs through mHandler.
     */
    class PreferenceContentObserver extends ContentObserver {
        public PreferenceContentObserver(Handler handler) {

            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Any exception thrown while rebuilding is logged and swallowed so the observer
            // callback does not propagate it.
            try {
                super.onChange(selfChange, uri);
                initialize();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Turns switch and tap events into preference changes; open and close find the row from the
     * view's tag and apply on or off.
     */
    public class PreferenceListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Opens a preference.
         *
         * @param view - parent view.
         */
        public void open(View view) {
            // Expects the switch view to carry its row position as an Integer tag under
            // preference_slideswitch; unboxing fails if the tag is missing.
            int position = (Integer) view.getTag(R.id.preference_slideswitch);
            PreferenceItem item = mPreferenceListAdapter.getItem(position);
            doAction(item, true);
        }

        /**
         * Closes a preference.
         *
         * @param view - parent view.
         */
        public void close(View view) {
            int position = (Integer) view.getTag(R.id.preference_slideswitch);
            PreferenceItem item = mPreferenceListAdapter.getItem(position);
            doAction(item, false);
        }

        /**
         * The action performed upon selecting a preference.
         *
         * @param item         - preference object
         * @param setPreferred - on / off pref
         */
        private void doAction(PreferenceItem item, boolean setPreferred) {
            // Rebuilt here to match the hub toggle's label, which is compared ignoring case below.
            String label = String.format(getString(R.string.enable_hub), getString(R.string.UC_One_Hub));
            if (item.getLabel() == getString(R.string.detailed_logging)) {

                Context context = getApplicationContext();
                DebugUtil debugUtil = DebugUtil.getInstance(context);
                // Logging is changed only when row and logger agree: with the row selected,
                // logging on and setPreferred false, logging turns off. If they disagree, nothing
                // changes and the row is just resynced to the logger.
                if (item.isSelected() && debugUtil.isLogCatEnabled()) {
                    debugUtil.enableDetailedLogging(setPreferred);
                } else if (!item.isSelected() && !debugUtil.isLogCatEnabled()) {
                    debugUtil.enableDetailedLogging(setPreferred);
                }
                // Whatever happened above, the row takes the logger's actual state.
                item.setSelected(debugUtil.isLogCatEnabled());

                Analytics.getInstance().getInternalAnalytics().logOnTroubleShooting("Toggle Detail Logging",
                        setPreferred ? "on" : "off");
            } else if (item.getLabel() == getString(R.string.send_analytics)) {
                PreferenceUtil.setUserAppInfo("send_analytics", setPreferred);
                // The row is refreshed from storage, defaulting to true, so it shows the stored
                // value.
                item.setSelected(PreferenceUtil.getUserAppInfo("send_analytics", true));
                Analytics.getInstance().getInternalAnalytics().logOnTroubleShooting("Toggle Send Analytics",
                        setPreferred ? "on" : "off");
            } else if (item.getLabel() == getString(R.string.chat_heads)) {
                PreferenceUtil.setHeadsupPreference("IS_HEADSUP", setPreferred);
                item.setSelected(PreferenceUtil.getHeadsupPreference("IS_HEADSUP",
                        false));

                // Turning chat heads off also stops the heads service, provided the fragment is
                // still attached to an activity.
                if (!setPreferred && getActivity() != null) {
                    getActivity().stopService(new Intent(getActivity(), IMHeadService.class));
                }
            } else if (item.getLabel().equalsIgnoreCase(label)) {
                // After the hub flag is stored, initialize rebuilds the list so the hub settings
                // row appears or disappears with it.
                PreferenceUtil.setUserAppInfo("HUB_ENABLED", setPreferred);
                item.setSelected(PreferenceUtil.getUserAppInfo("HUB_ENABLED", true));
                initialize();
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Checked maps to open, which applies on; unchecked maps to close, which applies off.
            if (isChecked) {
                open(buttonView);
            } else {
                close(buttonView);
            }
        }
    }

    /**
     * Row that opens the hub settings screen when tapped; its label is what onItemClick matches.
     */
    private PreferenceItem createHubSettingsItem() {
        PreferenceItem hubSettings = new PreferenceItem();
        hubSettings.setType(1);
        hubSettings.setLabel(getString(R.string.UC_One_Hub));
        return hubSettings;
    }
}
