/*
 * Shows a single-choice list of ring counts for one call forwarding feature and writes the chosen
 * count back into CallSettingsManager. The feature id comes from the "call_fwd_id" argument.
 * getUiControls must run before initialize, because it reads that id, and getRingList uses the id
 * to load the current CallForwardData the first time. Tapping a row builds a new CallForwardData
 * that copies the active flag, forward number and ring splash setting with the new ring count. It
 * saves that through setData, caches it, and rebuilds the list so the selection moves.
 */
package org.belrito.iris.fragments;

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

import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.core.CallForwardData;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.manager.CallSettingsManager;
import org.belrito.iris.util.Utils;

public class CallForwardRingFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    private View root;
    public static final String TAG = CallForwardRingFragment.class.getSimpleName();
    private TextView mTitle;
    private TextView mSubTitle;
    private ListView mCallFwdRingList;
    private Handler mHandler = new Handler();
    private ActionBar actionBar;
    /**
     * Rows are built for counts 0 to 9, so 9 is the highest ring count offered.
     */
    private static final int MAX_RING_COUNT = 10;
    private Toolbar toolbar;
    private PreferenceAdapter mCallFwdRingAdapter;
    /**
     * This feature id, read from the arguments, is used for every manager lookup and write in this
     * fragment.
     */
    private int mCallFWDId;
    /**
     * This is a cached copy of the feature data, loaded lazily in getRingList and replaced after
     * each pick.
     */
    private CallForwardData mCallForwardData;
    private View.OnClickListener mToolbarListener;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.common_listview, null, false);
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
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar=((HomeScreenActivity) getActivity()).getSupportActionBar();
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        mTitle.setText(getString(R.string.number_of_rings));
        mTitle.setVisibility(View.VISIBLE);
        mSubTitle.setVisibility(View.GONE);
        if (mToolbarListener == null){
            mToolbarListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeScreenActivity) getActivity()).popBackStack();
                }
            };
        }
        // The arguments must be present, or this call throws; if the key is absent, getInt gives
        // 0.
        mCallFWDId = getArguments().getInt("call_fwd_id");
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(true,mToolbarListener);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(Utils.tintColor(R.drawable.action_top_nav_close_icon, R.color.ContentBackground));
        actionBar.setHomeActionContentDescription(R.string.ctd_close);

    }

    @Override
    public void initialize() {
        mCallFwdRingAdapter = new PreferenceAdapter(getActivity(), getRingList());
        mCallFwdRingList = (ListView) root.findViewById(R.id.lstview);
        mCallFwdRingList.setAdapter(mCallFwdRingAdapter);
        mCallFwdRingList.setOnItemClickListener(this);
    }

    /**
     * Returns null unless the feature exists, is supported and has finished loading.
     */
    private CallForwardData getData(int id){
        CallForwardData data = null;
        CallSettingsManager.FeatureData<?> feature = CallSettingsManager.getInstance().getFeatureData(id);
        if (feature != null && feature.isSupported() && feature.isFeatureLoaded()){
            data = (CallForwardData)feature.getData();
        }
        return data;
    }
    /**
     * The write is skipped under the same conditions getData checks, so a pick made before the
     * feature loads is not stored.
     */
    private void setData(int id, CallForwardData data){
        CallSettingsManager.FeatureData<CallForwardData> feature = (CallSettingsManager.FeatureData<CallForwardData>)CallSettingsManager.getInstance().getFeatureData(id);
        if (feature != null && feature.isSupported() && feature.isFeatureLoaded()){
            feature.setData(data);
        }
    }

    public ArrayList<PreferenceItem> getRingList() {
        ArrayList<PreferenceItem> list = new ArrayList<PreferenceItem>();
        // The data is fetched only while the cache is null, so it is retried on each rebuild until
        // loaded, and after that the value set by onItemClick is used.
        if (mCallForwardData == null){
            mCallForwardData = getData(mCallFWDId);
        }


        PreferenceItem bean = new PreferenceItem();
        bean.setType(7);
        list.add(bean);
        // The rows after the header are None, 2, 3 and so on up to 9, which makes nine choices.
        for (int i = 0; i < MAX_RING_COUNT; i++) {
            // a single ring is not offered as a choice
            if (i == 1){
                continue;
            }
            bean = new PreferenceItem();
            bean.setType(6);
            // A count of 0 is shown as the None label.
            if (i == 0){
                bean.setLabel(getString(R.string.none));
            }else{
                bean.setLabel("" + i);
            }
            bean.setEnabled(true);
            // A row is selected when its count equals the stored count. If no data is loaded,
            // nothing is selected, and a stored count of 1 or above 9 matches no row.
            if (mCallForwardData != null) {
                bean.setSelected(mCallForwardData.getNbRings() == i);
            }
            list.add(bean);
        }
        return list;
    }

    @Override
    public void bindCallbacks() {

    }

    @Override
    public void requestData() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PreferenceItem item = (PreferenceItem) parent.getAdapter().getItem(position);
        if (item != null){
            // The count defaults to 0, the None choice. A numeric label such as "5" parses to 5,
            // and one that fails to parse falls back to 0.
            int nNoOfRings = 0;
            if (item.getLabel() != (getString(R.string.none))){
                nNoOfRings = Utils.safeParseInt(item.getLabel(), 0);
            }
            // The manager's current data is read again rather than the cache, so the other fields
            // are copied from the latest state, and nothing is saved if the feature is not loaded.
            CallForwardData data = getData(mCallFWDId);
            if (data != null){
                CallForwardData callForwardData = new CallForwardData(data.isActive(),
                        data.getForwardNumber(), data.isRingSplashEnabled(), nNoOfRings);
                setData(mCallFWDId, callForwardData);
                mCallForwardData = callForwardData;
            }
            // The adapter is rebuilt so the selected row follows mCallForwardData.
            initialize();
        }
    }
}
