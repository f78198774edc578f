/*
 * Shows a dialog listing location choices and sends the user's pick to the server through
 * PresenceManager. getLocationList builds a flat list of LocationInfo rows tagged by an int type:
 * headings and messages, the automatic row, the add-label row, the suggested row, saved rows and
 * the clear row. LocationAdapter renders these rows and reports taps and toggles back into onClick
 * and onCheckedChanged. Each successful server call updates PresenceManager's local state, then
 * usually calls updateSelectedLocation, which rebuilds every row and refreshes the clear row.
 * Selection is held twice, as the row selectedLocation and the bean selectedLocationBean, and each
 * rebuild derives the selected row again by matching against the bean.
 */
package org.belrito.iris.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.belrito.iris.R;
import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.LocationAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.LocationInfo;
import org.belrito.iris.datamodel.db.LocationBean;
import org.belrito.iris.listeners.LocationListener;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscriber;

/**
 * Acts as its own click and check-change listener and is handed to LocationAdapter as both, so
 * every row interaction comes back into onClick or onCheckedChanged.
 */
public class LocationFragment extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnDismissListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = LocationFragment.class.getSimpleName();

    private View root;

    private ImageView close;
    private RecyclerView recyclerView;
    private LocationAdapter locationAdapter;
    /**
     * Created on first use by getLocationList and afterwards cleared and refilled in place, so the
     * adapter keeps holding the same list instance.
     */
    private List<LocationInfo> locationInfoList;
    private DialogInterface.OnDismissListener mDismissListener;
    /**
     * The row shown as selected; onClick's swipe delete compares it by identity, so it only
     * matches when it is the instance currently in locationInfoList.
     */
    private LocationInfo selectedLocation;

    /**
     * Bean the server reports or the user last picked; it outlives list rebuilds, and
     * getLocationInfo and addSuggestedLocation use it to mark the matching rebuilt row.
     */
    private LocationBean selectedLocationBean;
    /**
     * Recreated on every list build, so updateClearLabel has to run after a rebuild to set its
     * selection.
     */
    private LocationInfo clearLocationInfoBean;
    /**
     * Last suggested row built by addSuggestedLocation, or still the earlier one when no current
     * location exists.
     */
    private LocationInfo suggestedLocationInfo;

    private Paint paint = new Paint();

    /**
     * Rebuilds the list when a local broadcast with action location_provider_changed arrives,
     * matched ignoring case, so the service-off message and the automatic row's enabled state
     * follow the device setting.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("location_provider_changed")) {
                updateLocationList();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
        IntentFilter intentFilter = new IntentFilter("location_provider_changed");
        // Registered for the whole fragment lifetime and paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        root = inflater.inflate(R.layout.fragment_location, null, false);

        Analytics.getInstance().logScreenName("Set My Location");

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getUiControls(view);
        initialize();
        bindCallbacks();
        requestData();

        // Must run before getLocationList so that selectedLocationBean is already known when rows
        // are built and the matching row comes out selected.
        updateServerLocation();

        // getLocationList appends to the field and returns that same list, so this assignment only
        // matters on first use.
        locationInfoList = getLocationList();

        // The fragment is passed as both the click listener and the check-change listener.
        locationAdapter = new LocationAdapter(getActivity(), locationInfoList, this, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_divider, locationAdapter));
        recyclerView.setAdapter(locationAdapter);

        // Runs after the adapter exists, because it calls notifyDataSetChanged and reads the clear
        // row that getLocationList just created.
        updateClearLabel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Returns the position of the first row whose type equals the argument, or -1 when none does;
     * callers pass row types. Example: with the service on, the rows start heading, automatic,
     * heading, add label, so a lookup of type 2 returns 3.
     */
    private int getLocationInfoIndex(int requestCode) {
        int index = 0;
        for (LocationInfo locationInfo : locationInfoList) {
            if (locationInfo.getType() == requestCode) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Asks the host activity, which must be a HomeScreenActivity for the cast to hold, to check
     * the device location settings. Only when the settings report enabled and PresenceManager also
     * reports the service on does it request a fresh location; the progress dialog shown first is
     * dismissed on completion or in the else branch.
     */
    private void checkLocationServices() {
        // Check whether given location setting request are satisfied or not
        ((HomeScreenActivity) getActivity()).checkLocationSettingEnabled(new LocationListener() {
            @Override
            public void onLocationSettings(boolean isEnabled) {
                if (isEnabled) {
                    Utils.showProgressDialog(getActivity(), "");

                    if (PresenceManager.getInstance().isLocationServiceEnabled()) {
                        Log.d(TAG, "Location::log Setting the Location immediately after the device location service is enabled.");
                        // Emitted values are ignored; only completion matters, and the list is
                        // rebuilt then only if a current location now exists.
                        PresenceManager.getInstance().updateLocation().subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                                Utils.dismissProgressDialog();

                                LocationBean locationBean = PresenceManager.getInstance().getCurrentLocation();
                                if (locationBean != null) {
                                    updateLocationList();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(Object o) {

                            }
                        });
                    } else {
                        Utils.dismissProgressDialog();
                    }
                }
            }
        });
    }


    /**
     * Appends rows in a fixed order: an optional service-off message, the automatic heading and
     * row, the manual heading, the add-label row, the suggested row if a current location exists,
     * each recent location, then the clear heading and the clear row. It never clears the list
     * itself, so a rebuild must clear it first, as updateLocationList does.
     */
    private List<LocationInfo> getLocationList() {
        if (locationInfoList == null) {
            locationInfoList = new ArrayList<>();
        }

        String subTitle;
        // The automatic row's subtitle is the current location's label, or the unavailable string
        // when PresenceManager has none.
        LocationBean locationBean = PresenceManager.getInstance().getCurrentLocation();
        if (locationBean != null) {
            subTitle = locationBean.getLabel();
        } else {
            subTitle = getString(R.string.unavailable);
        }

        boolean isLocationServiceEnabled = PresenceManager.getInstance().isLocationServiceEnabled();

        // While the device service is off, a message row with a tappable settings link goes at the
        // very top.
        if (!isLocationServiceEnabled) {
            String spanText = String.format(getString(R.string.location_service_off), getString(R.string.settings));
            SpannableString spannableString;
            // The flags overload of Html.fromHtml exists only from API 24; older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                spannableString = new SpannableString(Html.fromHtml(spanText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                spannableString = new SpannableString(Html.fromHtml(spanText));
            }

            Object[] spans = spannableString.getSpans(0, spanText.length(), Object.class);
            if (spans != null) {
                for (Object o : spans) {
                    // Each URLSpan from the markup is replaced over the same range by a
                    // ClickableSpan, so a tap runs checkLocationServices instead of opening a URL.
                    if (o instanceof URLSpan) {
                        int start = spannableString.getSpanStart((URLSpan) o);
                        int end = spannableString.getSpanEnd((URLSpan) o);

                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Log.d(TAG, "Location::log Request for device Location service.");
                                checkLocationServices();
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.setUnderlineText(false);
                            }
                        };

                        // The URLSpan is removed first so only the new ClickableSpan reacts to
                        // taps; the colour span then keeps the link visible, since the underline
                        // is turned off.
                        spannableString.removeSpan(o);
                        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.PrimaryBackground)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            locationInfoList.add(new LocationInfo(0, spannableString));
        }

        locationInfoList.add(new LocationInfo(0, getString(R.string.location_set_automatically).toUpperCase()));
        // Holds the current bean, which may be null, and is enabled only while the device location
        // service is on.
        LocationInfo automaticLocation = new LocationInfo(4, getString(R.string.automatic_location), subTitle);
        automaticLocation.setLocationBean(locationBean);
        automaticLocation.setEnabled(isLocationServiceEnabled);
        locationInfoList.add(automaticLocation);

        locationInfoList.add(new LocationInfo(0, getString(R.string.location_set_manually).toUpperCase()));
        locationInfoList.add(new LocationInfo(2, getString(R.string.add_label), R.color.PrimaryButton));

        // With insert false, the suggested row lands straight after the add-label row, because
        // nothing has been appended since.
        addSuggestedLocation(locationInfoList, false);

        addSavedLocations(locationInfoList);

        // Seperator
        locationInfoList.add(new LocationInfo(0, getString(R.string.clear_location_and_timezone).toUpperCase()));

        // Starts unselected; updateClearLabel decides its selection after the build.
        clearLocationInfoBean = new LocationInfo(3, getString(R.string.clear_location));

        locationInfoList.add(clearLocationInfoBean);

        return locationInfoList;
    }

    /**
     * Builds the suggested row from PresenceManager's current location and adds nothing when there
     * is none. As a side effect, each recent location that isSame as the current one is deleted
     * from the recent list; in that case the row is shown selected with no suggested status.
     * Otherwise it carries the suggested status and is selected only when it matches
     * selectedLocationBean.
     */
    private void addSuggestedLocation(List<LocationInfo> locationInfoList, boolean insert) {
        LocationBean locationBean = PresenceManager.getInstance().getCurrentLocation();
        if (locationBean != null) {

            // Saved copies of the current location are removed from the recent list.
            List<LocationBean> allLocations = PresenceManager.getInstance().getRecentLocations();
            ArrayList<LocationBean> deleteBeanList = new ArrayList<>();
            for (LocationBean bean : allLocations) {
                if (bean.isSame(locationBean)) {
                    Log.d(TAG, "Current Location is already available in recent list. Not adding suggested.");
                    deleteBeanList.add(bean);
                }
            }

            if (deleteBeanList.size() > 0) {
                for (LocationBean deleteBean : deleteBeanList) {
                    PresenceManager.getInstance().deleteRecentLocation(deleteBean);
                }
            }

            // Type -1 is what onClick routes to setSuggestedLocationLabel and what
            // deleteSuggestedLocation searches for.
            suggestedLocationInfo = new LocationInfo(-1, locationBean.getLabel());
            suggestedLocationInfo.setId(-1L);
            suggestedLocationInfo.setSubTitle(locationBean.getFormattedTime());

            if (deleteBeanList.size() == 0) {
                suggestedLocationInfo.setStatus(getString(R.string.suggested));

                boolean isSelected = locationBean.isSame(selectedLocationBean) ? true : false;
                suggestedLocationInfo.setSelected(isSelected);
                // A selected suggested row becomes selectedLocation, and its suggested status is
                // dropped again.
                if (isSelected) {
                    selectedLocation = suggestedLocationInfo;
                    suggestedLocationInfo.setStatus(null);
                }
            } else {
                suggestedLocationInfo.setSelected(true);
            }
            suggestedLocationInfo.setLocationBean(locationBean);

            // Insert right after the "add label" row, or append
            if (insert) {
                // If no add-label row exists, the lookup gives -1 and the row is inserted at index
                // 0.
                int insertIndex = getLocationInfoIndex(2);
                locationInfoList.add(insertIndex + 1, suggestedLocationInfo);
            } else {
                locationInfoList.add(suggestedLocationInfo);
            }
        }
    }

    /**
     * Wraps a stored bean as a type 6 saved row. Selection uses reference equality with
     * selectedLocationBean, so a row is selected only when PresenceManager hands back the very
     * instance that was recorded; a selected row also becomes selectedLocation.
     */
    private LocationInfo getLocationInfo(LocationBean locationBean) {
        LocationInfo savedLocation = new LocationInfo(6, locationBean.getLabel(), locationBean.getFormattedTime());
        savedLocation.setLocationBean(locationBean);

        boolean isSelected = locationBean == selectedLocationBean ? true : false;
        savedLocation.setSelected(isSelected);
        if (isSelected) {
            selectedLocation = savedLocation;
        }
        savedLocation.setId(locationBean.getId().intValue());

        return savedLocation;
    }

    /**
     * Matches the server's presence location against local beans to set selectedLocationBean. A
     * bean matches when its label equals the server text ignoring case and either both time zones
     * are null or the bean's zone, formatted by PresenceBean.getOffsetString, equals the server
     * string. The first matching recent location wins, and a matching current location then
     * overrides it. selectedLocationBean is not reset first, so a value left by an earlier call
     * stays when nothing matches.
     */
    private void updateServerLocation() {
        PresenceBean presenceBean = PresenceManager.getInstance().getUserPresence();
        String serverLocation = null;
        String serverTimezone = null;
        if (presenceBean != null && presenceBean.getLocation() != null) {
            serverLocation = presenceBean.getLocation().getLocTxt();
            serverTimezone = presenceBean.getLocation().getTimezone();
        }

        if (!TextUtils.isEmpty(serverLocation)) {
            List<LocationBean> locationBeans = PresenceManager.getInstance().getRecentLocations();
            for (LocationBean locationBean : locationBeans) {
                if (serverLocation.equalsIgnoreCase(locationBean.getLabel())) {
                    if ((serverTimezone == null && locationBean.getTimeZone() == null) ||
                            (serverTimezone != null && locationBean.getTimeZone() != null && serverTimezone.equals(PresenceBean.getOffsetString(locationBean.getTimeZone())))) {
                        selectedLocationBean = locationBean;
                        break;
                    }
                }
            }

            LocationBean currentSuggestedLocation = PresenceManager.getInstance().getCurrentLocation();
            if (currentSuggestedLocation != null) {
                if (serverLocation.equalsIgnoreCase(currentSuggestedLocation.getLabel())) {
                    if ((serverTimezone == null && currentSuggestedLocation.getTimeZone() == null) ||
                            (serverTimezone != null && currentSuggestedLocation.getTimeZone() != null && serverTimezone.equals(PresenceBean.getOffsetString(currentSuggestedLocation.getTimeZone())))) {
                        selectedLocationBean = currentSuggestedLocation;
                    }
                }
            }

            // Not found locally: set the server location as a custom one
            if (selectedLocationBean == null) {
                LocationBean customLocationBean = new LocationBean();
                customLocationBean.setLabel(serverLocation);
                // The zone id is GMT followed by the server string; for example, a value of +05:30
                // gives GMT+05:30 and an offset of 19800000 ms. A null server zone gives the id
                // GMTnull, which TimeZone.getTimeZone resolves to GMT.
                TimeZone timeZone = TimeZone.getTimeZone("GMT" + serverTimezone);
                customLocationBean.setTimezoneId(timeZone.getID());
                customLocationBean.setOffset(timeZone.getOffset(System.currentTimeMillis()));

                LocationInfo locationInfo = new LocationInfo();
                locationInfo.setLocationBean(customLocationBean);

                // The custom bean goes through the same server call, progress dialog and error
                // handling as a tapped saved row.
                setLocationLabel(locationInfo);
            }
        }
    }

    /**
     * Adds one saved row for each recent location, in the order PresenceManager returns them; a
     * null list adds nothing.
     */
    private void addSavedLocations(List<LocationInfo> locationInfoList) {
        List<LocationBean> locationBeans = PresenceManager.getInstance().getRecentLocations();
        if (locationBeans != null) {
            for (LocationBean locationBean : locationBeans) {
                locationInfoList.add(getLocationInfo(locationBean));
            }
        }
    }

    /**
     * Handles the automatic-location toggle and acts only while the button is enabled. Checking it
     * sets the automatic location on the server, and unchecking it deletes that location. Success
     * paths update PresenceManager's state on the UI thread; a null or error body goes to
     * onFailure, which shows a generic error dialog.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.isEnabled()) {
            Utils.showProgressDialog(getActivity(), "");

            if (isChecked) {
                Log.d(TAG, "Location::log selected Automatic Location changes");
                Analytics.getInstance().logEvent("Presence", "Location", "automatic");
                PresenceManager.getInstance().setSuperPresenceLocation(new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                        UMSResponse umsResponse = response.body();
                        // && binds tighter than ||, so this reads as (body present and error) or
                        // body null: any missing or error body counts as a failure.
                        if (umsResponse != null && umsResponse.isErrorResponse() || umsResponse == null) {
                            onFailure(call, null);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.dismissProgressDialog();

                                    // Local state changes only after the server succeeds;
                                    // isChecked is true in this branch, so the status becomes
                                    // AUTOMATIC_LOCATION.
                                    PresenceManager.getInstance().updateUserLocation();

                                    PresenceManager.getInstance().setLocationStatus(isChecked ?
                                            PresenceManager.LocationStatus.AUTOMATIC_LOCATION : PresenceManager.LocationStatus.NO_LOCATION);

                                    // Drops any manual selection and rebuilds the rows;
                                    // updateClearLabel inside it sees AUTOMATIC_LOCATION and
                                    // leaves the clear row unselected.
                                    updateSelectedLocation(null);

                                    if (suggestedLocationInfo != null) {
                                        suggestedLocationInfo.setSelected(false);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.dismissProgressDialog();

                                ((FragmentBaseActivity) getActivity()).showErrorDialog(getString(R.string.error), getString(R.string.unable_to_process));
                            }
                        });
                    }
                });
            } else {
                Log.d(TAG, "Location::log cleared Automatic Location changes");
                Analytics.getInstance().logEvent("Presence", "Location", "clear");
                PresenceManager.getInstance().deleteSuperPresenceLocation(new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                        UMSResponse umsResponse = response.body();
                        if (umsResponse != null && umsResponse.isErrorResponse() || umsResponse == null) {
                            onFailure(call, null);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.dismissProgressDialog();

                                    PresenceManager.getInstance().deleteUserLocation();

                                    // isChecked is false in this branch, so the status becomes
                                    // NO_LOCATION.
                                    PresenceManager.getInstance().setLocationStatus(isChecked ?
                                            PresenceManager.LocationStatus.AUTOMATIC_LOCATION : PresenceManager.LocationStatus.NO_LOCATION);

                                    // Update clear label, and not update selection
                                    updateClearLabel();

                                    locationAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.dismissProgressDialog();

                                ((FragmentBaseActivity) getActivity()).showErrorDialog(getString(R.string.error), getString(R.string.unable_to_process));
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Dispatches by view id. For a row tap, the LocationInfo comes from the view tag and its type
     * picks the action: suggested row, add-label row, saved row or clear row. Other types, such as
     * headings and the automatic row, do nothing here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.location_layout:
                LocationInfo locationInfo = (LocationInfo) view.getTag();
                switch (locationInfo.getType()) {
                    case -1:
                        setSuggestedLocationLabel(locationInfo);
                        break;
                    case 2:
                        addLabelSelected();
                        break;
                    case 6:
                        setLocationLabel(locationInfo);
                        break;
                    case 3:
                        Log.d(TAG, "Location::log Clearing the Location by selecting No Location.");
                        deleteSelectedLocation(null);
                        break;
                }
                break;

            case R.id.swipeDelete:
                locationInfo = (LocationInfo) view.getTag();
                // Deleting the selected row also clears the server location; any other row is only
                // removed from the recent list and from this list.
                if (locationInfo == selectedLocation) {
                    Log.d(TAG, "Location::log Deleting the selected Location.");
                    deleteSelectedLocation(locationInfo);
                } else {
                    Log.d(TAG, "Location::log Deleting the unselected Location.");

                    LocationBean deleteLocationBean = locationInfo.getLocationBean();
                    PresenceManager.getInstance().deleteRecentLocation(deleteLocationBean);
                    locationInfoList.remove(locationInfo);
                    locationAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.close:
                if (mDismissListener != null) {
                    // The listener receives a null dialog before dismiss() runs, so it must not
                    // rely on its argument.
                    mDismissListener.onDismiss(null);
                }
                dismiss();
                break;
        }
    }

    /**
     * Sends the suggested bean to the server as the location text. On success it records the bean
     * locally, removes the suggested row, inserts a saved row after the add-label row and selects
     * it. Selecting rebuilds the list with selectedLocationBean set to this bean, so whichever
     * rebuilt row carries that same instance is marked.
     */
    private void setSuggestedLocationLabel(LocationInfo locationInfo) {
        Utils.showProgressDialog(getActivity(), "");

        final LocationBean locationBean = locationInfo.getLocationBean();

        Log.d(TAG, "Location::log Setting the suggested Location.");
        Analytics.getInstance().logEvent("Presence", "Location", "manual");
        PresenceManager.getInstance().setSuperPresenceLocationText(locationBean, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse umsResponse = response.body();
                if (umsResponse != null && umsResponse.isErrorResponse() || umsResponse == null) {
                    onFailure(call, null);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.dismissProgressDialog();

                            PresenceManager.getInstance().updateUserLocationText(locationBean);

                            deleteSuggestedLocation();

                            LocationInfo locationInfo = getLocationInfo(locationBean);
                            locationInfoList.add(getLocationInfoIndex(2) + 1, locationInfo);
                            updateSelectedLocation(locationInfo);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.dismissProgressDialog();

                        ((FragmentBaseActivity) getActivity()).showErrorDialog(getString(R.string.error), getString(R.string.unable_to_process));
                    }
                });
            }
        });
    }

    /**
     * Removes the first row of type -1; with no suggested row it does nothing.
     */
    private void deleteSuggestedLocation() {
        int index = getLocationInfoIndex(-1);
        if (index != -1) {
            locationInfoList.remove(index);
        }
    }

    /**
     * Follows the same server flow as setSuggestedLocationLabel, used for saved rows and for the
     * custom server bean. On success it removes the suggested row, runs updateServerLocation
     * again, then selects the given row, which rebuilds the list.
     */
    private void setLocationLabel(LocationInfo locationInfo) {
        Utils.showProgressDialog(getActivity(), "");

        final LocationBean locationBean = locationInfo.getLocationBean();

        Analytics.getInstance().logEvent("Presence", "Location", "manual");
        PresenceManager.getInstance().setSuperPresenceLocationText(locationBean, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse umsResponse = response.body();
                if (umsResponse != null && umsResponse.isErrorResponse() || umsResponse == null) {
                    onFailure(call, null);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.dismissProgressDialog();

                            PresenceManager.getInstance().updateUserLocationText(locationBean);

                            deleteSuggestedLocation();

                            updateServerLocation();

                            updateSelectedLocation(locationInfo);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.dismissProgressDialog();

                        ((FragmentBaseActivity) getActivity()).showErrorDialog(getString(R.string.error), getString(R.string.unable_to_process));
                    }
                });
            }
        });
    }

    /**
     * Clears the location on the server, but does nothing while no row is selected. On success, a
     * non-null argument also deletes its bean from the recent list and removes the selected row.
     * The status then becomes NO_LOCATION, the presence location is set to null and the selection
     * is reset with a rebuild. This callback checks response.isSuccessful() rather than the body.
     */
    private void deleteSelectedLocation(final LocationInfo deleteLocation) {
        if (selectedLocation != null) {
            Utils.showProgressDialog(getActivity(), "");

            Analytics.getInstance().logEvent("Presence", "Location", "clear");
            PresenceManager.getInstance().deleteSuperPresenceLocation(new Callback<UMSResponse>() {
                @Override
                public void onResponse(final Call<UMSResponse> call, final Response<UMSResponse> response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.dismissProgressDialog();

                            if (response != null && response.isSuccessful()) {
                                if (deleteLocation != null) {
                                    PresenceManager.getInstance().deleteRecentLocation(deleteLocation.getLocationBean());
                                    locationInfoList.remove(selectedLocation);
                                }

                                PresenceManager.getInstance().setLocationStatus(PresenceManager.LocationStatus.NO_LOCATION);
                                PresenceManager.getInstance().getUserPresence().setLocation(null);
                                updateSelectedLocation(null);
                                selectedLocationBean = null;
                            } else {
                                showErrorMessage();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    showErrorMessage();
                }

                // Posts to the UI thread itself, so both the unsuccessful-response path and
                // onFailure can call it.
                private void showErrorMessage() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.dismissProgressDialog();
                            ((FragmentBaseActivity) getActivity()).showErrorDialog(getString(R.string.error), getString(R.string.error_deleting_location));
                        }
                    });
                }
            });
        }
    }

    /**
     * Opens AddLocationFragment as a child dialog and, when it closes, selects the first recent
     * location unless it is already the selected row's bean. It returns early when there are no
     * recent locations.
     */
    private void addLabelSelected() {
        AddLocationFragment addLocationFragment = new AddLocationFragment();
        addLocationFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                List<LocationBean> locationBeans = PresenceManager.getInstance().getRecentLocations();
                if (locationBeans == null || locationBeans.size() == 0) {
                    return;
                }

                // First one is the recent added one.
                LocationBean newLocationBean = locationBeans.get(0);
                // Reference comparison; a null selection always takes the new bean.
                if (selectedLocation == null || selectedLocation.getLocationBean() != newLocationBean) {
                    selectedLocationBean = newLocationBean;
                    updateSelectedLocation(getLocationInfo(newLocationBean));
                }
            }
        });
        addLocationFragment.show(getChildFragmentManager(), AddLocationFragment.TAG);
    }

    /**
     * Clears and refills the same list instance the adapter holds, then notifies the adapter.
     */
    public void updateLocationList() {
        locationInfoList.clear();
        locationInfoList = getLocationList();
        locationAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the selection: it sets both the row and the bean, rebuilds the rows from the bean,
     * then fixes the clear row. The rebuild replaces every LocationInfo, so selectedLocation
     * points to the new matching row when one is found, and otherwise keeps the passed object.
     */
    private void updateSelectedLocation(LocationInfo selectLocation) {
        selectedLocation = selectLocation;
        if (selectedLocation != null) {
            selectedLocationBean = selectedLocation.getLocationBean();
        } else {
            selectedLocationBean = null;
        }
        updateLocationList();

        updateClearLabel();
    }

    /**
     * The clear row is selected only when the status is not automatic and no row is selected; an
     * automatic status also resets selectedLocation. Example: NO_LOCATION with selectedLocation
     * null gives a selected clear row.
     */
    private void updateClearLabel() {
        boolean isPresenceAutomatic = PresenceManager.getInstance().getLocationStatus() == PresenceManager.LocationStatus.AUTOMATIC_LOCATION ? true : false;
        if (isPresenceAutomatic) {
            selectedLocation = null;
            clearLocationInfoBean.setSelected(false);
        } else {
            if (selectedLocation != null) {
                clearLocationInfoBean.setSelected(false);
            } else {
                clearLocationInfoBean.setSelected(true);
            }
        }
        locationAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the SuperRecyclerView's progress indicator and keeps its inner RecyclerView, which
     * onViewCreated configures and attaches the adapter to.
     */
    @Override
    public void getUiControls(View root) {
        close = (ImageView) root.findViewById(R.id.close);
        Utils.tintColor(close, R.color.ContentBackground);
        close.setOnClickListener(this);
        ((SuperRecyclerView) root.findViewById(R.id.recycler_view)).hideProgress();

        recyclerView = ((SuperRecyclerView) root.findViewById(R.id.recycler_view)).getRecyclerView();
    }

    @Override
    public void initialize() {

    }

    @Override
    public void bindCallbacks() {

    }

    @Override
    public void requestData() {

    }

    /**
     * The stored listener is called only from the close-button path in onClick.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
    }
}
