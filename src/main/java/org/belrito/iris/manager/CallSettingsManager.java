/*
 * Keeps a per-login table of call-settings features keyed by numeric id, loads each feature's
 * server data in the background through XsiRequestManager, and tells registered observers what
 * changed by dispatching "observer:" URIs. postLoginExecute must run after login: it rebuilds the
 * table, marks each entry supported or not from XSIManager's call settings data, and starts loads
 * for entries set to load at login. Each Loader claims its FeatureData by moving the status to
 * LOADING, fetches and stores the data with a flag saying whether it matches this device's mobile
 * number, then marks it LOADED after a delayed main-thread post or NOTLOADED on failure.
 * updateCallOptionSupported turns loaded Mobility, Anywhere and feature-205 data into call-back,
 * call-through and native-dialer flags and corrects the stored outgoing call option. The update
 * methods send put requests only when the compare methods find the edited data differs from the
 * old copy.
 */
package org.belrito.iris.manager;

import android.content.Intent;
import android.database.ContentObservable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.belrito.iris.R;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Extends ContentObservable so observers registered here receive dispatchChange calls whose URI
 * says which area changed: anywhere, call logs, call forwarding, progress dismissal or dialing
 * service.
 */
public class CallSettingsManager extends ContentObservable {

	/**
	 * Created lazily by getInstance and dropped by clearInstance; the feature table lives on this
	 * instance, so dropping it also drops all loaded data.
	 */
	private static CallSettingsManager mInstance = null;
	private static final String TAG = CallSettingsManager.class.getSimpleName();
	/**
	 * Feature id to FeatureData; empty until postLoginExecute, written on the main thread by
	 * initialize and read by loaders and updateCallOptionSupported.
	 */
	private SparseArray<FeatureData<?>> featuresArray = new SparseArray<FeatureData<?>>();
	/**
	 * These three flags hold the result of the most recent updateCallOptionSupported run and are
	 * false before the first run.
	 */
	private boolean bSupportedCallBack;
	private boolean bSupportedCallThrough;
	private boolean bSupportedNativeDialer;
	/**
	 * Set when a Mobility load fails with an HTTP error and is retried; a second failure clears it
	 * without retrying, so each run of such failures gets at most one automatic retry.
	 */
	private boolean bMobilityRetried;

	/**
	 * Status values kept in each FeatureData's AtomicLong: NOTLOADED can be claimed for a first
	 * load, LOADED can be claimed for a reload, LOADING blocks both.
	 */
	static final long NOTLOADED = 0;
	static final long LOADING = 1;
	static final long LOADED = 2;

	/**
	 * Loads one FeatureData: doInBackground runs the request off the main thread and records the
	 * error fields, and onPostExecute reads them on the main thread to set status and notify
	 * observers.
	 */
	class Loader<T> extends AsyncTask<FeatureData<T>, Void, Boolean> {

        /**
         * Reset at the start of each run; errorCode starts at 0 and is compared with
         * XSIManager.NO_ERROR to decide failure.
         */
        public String errorMessage = null;
        public int errorCode = 0;
        FeatureData<T> featureData = null;

        @Override
        protected Boolean doInBackground(FeatureData<T>... params) {

            boolean bResult = true;
            errorMessage = null;
            errorCode = 0;
        	// Only the first argument is used; every caller passes exactly one feature.
        	featureData = params[0];
        	int featureId = featureData.getFeatureId();

        	// Claims the feature before any network work: an unsupported feature is rejected, and
        	// the compare-and-set from NOTLOADED or LOADED to LOADING succeeds for only one
        	// loader, so a second loader started while one is running finds LOADING, cancels, and
        	// AsyncTask then skips onPostExecute, leaving the status untouched.
        	if ((featureId != 0) && !(featureData.isSupported() && (featureData.requestLoading() || featureData.reload()))) {
        	    cancel(true); // make sure this cannot be executed
            	dispatchToDismissProgressBar();
        		return false;
        	}

        	// Without credentials the task reports success with the status still LOADING, so
        	// onPostExecute later marks it LOADED with its data unchanged.
        	if (XSIManager.getInstance().getLoginCredentials()==null) {
            	dispatchToDismissProgressBar();
        	    return true;
        	}

            try {
                // Anywhere matching passes bActiveRequest as the inverse of the version flag, so
                // at version 20 or below only active locations with alert-all set count, while
                // above it any location with this device's number counts.
                if (featureId == 207) {
                	XsiRequestManager requestManager = XSIManager.getInstance().connect(XSIManager.getInstance().getLoginCredentials());
                	BroadWorksAnywhereData data = requestManager.getBroadWorksAnywhereServicesRequest();
                	if(data != null){
                		featureData.setData((T) data);
            			boolean bMatchedData = isDataMatched(data, XSIManager.getInstance().getThisMobileNumber(), !XSIManager.getInstance().isBroadWorksVersionAbove20());
                		featureData.setDataMatched(bMatchedData);
                	}
                }
                else if (featureId == 208) {
                	XsiRequestManager requestManager = XSIManager.getInstance().connect(XSIManager.getInstance().getLoginCredentials());
                	// The Mobility request is told whether the server is above version 20.
                	BroadWorksMobilityData data = requestManager.getBroadWorksMobilityServicesRequest(XSIManager.getInstance().isBroadWorksVersionAbove20()); 
                	if(data != null){
                		featureData.setData((T) data);
                		featureData.setDataMatched(isDataMatched(data, XSIManager.getInstance().getThisMobileNumber()));
                	}
                }
                else if (featureId == 205) {
               	XsiRequestManager requestManager = XSIManager.getInstance().connect(XSIManager.getInstance().getLoginCredentials());
                	// Feature 205 uses the same call forward request as the forwarding features
                	// but, unlike them, records whether the forward number is this device's
                	// number.
                	CallForwardData data = requestManager.getCallForwardServicesRequest(featureId);
                	if(data != null){
                		featureData.setData((T) data);
                		featureData.setDataMatched(isDataMatched(data, XSIManager.getInstance().getThisMobileNumber()));
                	}
                }
                else if (featureId == 217) {
                	XsiRequestManager requestManager = XSIManager.getInstance().connect(XSIManager.getInstance().getLoginCredentials());
                	// Call log results only replace the data; their match flag is never set here.
                	CallLogData data = requestManager.getCallLogServiceRequest();
                	if(data != null){
                		featureData.setData((T) data);
                	}
                }
                else if (featureId == 218) {
                	XsiRequestManager requestManager = XSIManager.getInstance().connect(XSIManager.getInstance().getLoginCredentials());
                	CallLogData data = requestManager.getEnhancedCallLogRequest();
                	if(data != null){
                		featureData.setData((T) data);
                	}
                }
                else if (featureId == 202
                		||featureId == 204
                		|| featureId == 201
                		|| featureId == 203) {
                	XsiRequestManager requestManager = XSIManager.getInstance().connect(XSIManager.getInstance().getLoginCredentials());
                	CallForwardData data = requestManager.getCallForwardServicesRequest(featureId);
                	if(data != null){
                		featureData.setData((T) data);
                		featureData.setDataMatched(false);
                	}
                	
                }
                else if ( featureId == 200) {
                	XsiRequestManager requestManager = XSIManager.getInstance().connect(XSIManager.getInstance().getLoginCredentials());
                	CallForwardData data = requestManager.getCallForwardServicesRequest(featureId);
                	if(data != null){
                		featureData.setData((T) data);
                		featureData.setDataMatched(false);
                	}
                	
                }
            } catch (XsiRequestException xsie) {
                XsiError error = xsie.getXsiError();
                errorMessage = error.getErrorMessage();
                errorCode = error.getErrorCode();
            } catch (UnauthorizedXsiException uxsie) {
                errorMessage = uxsie.getMessage();
                errorCode = XSIManager.NO_AUTH;
            } catch (MissingCredentialsException mcu) {
                errorMessage = mcu.getMessage();
                errorCode = XSIManager.NO_AUTH;
            } catch (HttpXsiException he) {
                errorMessage = he.getReasonPhrase();
                errorCode = he.getStatusCode();
                // The HTTP status is stored negated, so 503 becomes -503; onPostExecute's Mobility
                // retry test depends on this sign.
                errorCode *= -1;
            } catch (NetworkProblemException npe) {
                errorMessage = npe.getMessage();
                errorCode = XSIManager.NO_NETWORK;
            } catch (XsiException xe) {
                errorMessage = xe.getMessage();
                errorCode = XSIManager.UNKOWN_ERROR;
            }

            // Any code other than NO_ERROR turns the run into a failure.
            if (errorCode != XSIManager.NO_ERROR) {
                bResult = false;
                
            }
            return bResult;
        }

        protected void onPostExecute(Boolean result) {

            if (!result) {
                // Resetting to NOTLOADED lets a later requestData or Loader claim the feature
                // again.
                featureData.getStatus().set(NOTLOADED);
                if (errorCode != XSIManager.NO_ERROR) {
                    // Drops the stale data and match flag so callers reading getData after a
                    // failed load see null rather than old values.
                    featureData.clearFeatureData();
                }
            	// Every failure is reported to SystemNotificationManager with its code, message
            	// and the current time.
            	SystemNotificationBean bean = new SystemNotificationBean(errorCode, errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().add(bean);

                if (errorCode == XSIManager.NO_AUTH) {
                }
            	
                // HTTP errors arrive negated, so a status above 300 gives a code below -300; for
                // example 401 becomes -401. For Mobility (208) the load is requested again once. This
                // works because the status was reset to NOTLOADED above, which lets requestData()
                // pass its isFeatureLoaded() check.
                if(errorCode < -300 && featureData.getFeatureId() == 208 && !bMobilityRetried)
                {
                	bMobilityRetried = true;
                	requestData(featureData);
                }
                else if(featureData.getFeatureId() == 208)
                {
                	// A Mobility failure that is not retried clears the flag, so the next new
                	// failure may again trigger one retry.
                	bMobilityRetried = false;
                }
                // Dismissal is dispatched on every failure, including when a retry has just been
                // started.
                dispatchToDismissProgressBar();

            } else {
            	// On success the status stays LOADING for a further 1000 ms; during that window
            	// requestData still starts a Loader, but its claim fails and it cancels, so the
            	// feature is not fetched twice.
            	new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            		// Captures this loader so the runnable reaches the loader's featureData after
            		// the task has finished.
            		final Loader<T> me = Loader.this;
					@Override
					public void run() {
						// LOADED makes requestData skip this feature, while requestDataOnDemand
						// can still reload it through the reload claim.
						me.featureData.getStatus().set(LOADED);
						int featureId = me.featureData.getFeatureId();
						// For Mobility, Anywhere and feature 205 the call options are recomputed
						// before observers are told, so they read fresh flags.
						if(featureId == 208
								|| featureId == 207
								|| featureId == 205) {
							//update features in call options
							updateCallOptionSupported();
							//NotifyUI
							Uri uri = Uri.parse("observer:anywhereupdate");
	                        dispatchChange(false, uri);
						} else if(featureId == 217
								|| featureId == 218) {
							Uri uri = Uri.parse("observer:calllogs_update");
	                        dispatchChange(false, uri);
						} else if(featureId == 201
	                		|| featureId == 202
	                		|| featureId == 203
	                		|| featureId == 204) {
							Uri uri = Uri.parse("observer:callfwd_update");
	                        dispatchChange(false, uri);
	                	} else if(featureId == 200) {
	                		// The broadcast action comes from a string resource and carries
	                		// isActive as "donotdisturb_value"; nothing is sent when the loaded
	                		// data is null.
	                		CallForwardData dndData = ((FeatureData<CallForwardData>) featureData).getData();
	                		if(dndData != null){
	                			Intent it = new Intent();
	                			it.setAction(Utils.getContext().getString(R.string.call_fwd_donotdisturb));
	                			it.putExtra("donotdisturb_value", dndData.isActive());
	                			LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(it);
	                		}
	                	}
					}
            		
            	}, 1000);
            }
        }
        
        /**
         * Sent on failure paths so observers showing a progress indicator can close it.
         */
        private void dispatchToDismissProgressBar(){
			Uri uri = Uri.parse("observer:dismissprogress");
            dispatchChange(false, uri);
        }
    }

	/**
	 * Private so the only instance comes from getInstance.
	 */
	private CallSettingsManager() {
	}

	/**
	 * Returns the shared instance, creating it on first use.
	 */

	public static CallSettingsManager getInstance() {
		// After clearInstance the next call builds a fresh manager whose feature table is empty
		// until postLoginExecute runs again.
		if (mInstance == null) {
			mInstance = new CallSettingsManager();
		}
		return mInstance;
	}

	/**
	 * Order matters: clearing drops entries from an earlier login, initialize recreates them, and
	 * only then can support be marked and login-time loads started.
	 */
	public void postLoginExecute() {
		if (featuresArray != null) featuresArray.clear();
		initialize();
        populateFeaturesSupported();
	}
	
	/**
	 * Returns true when no call settings data exists yet, so callers treat features as available
	 * until the server says otherwise.
	 */
	public boolean isFeatureSupported(int featureID) {
		CallSettingsData callSettingsData = XSIManager.getInstance().getCallSettingsData();
		if (callSettingsData != null) {
			return callSettingsData.isFeatureSupported(featureID);
		}
		return true;
	}
	
	/**
	 * Marks support before requesting data, because the Loader rejects unsupported features, and
	 * starts loads only for INIT_ON_LOGIN entries, by default ids 200, 207 and 208.
	 */
	private void populateFeaturesSupported() {

		CallSettingsData callSettingsData = XSIManager.getInstance().getCallSettingsData();
		FeatureData<?> tempfeature;
		int key;
		for (int i = 0; i < featuresArray.size(); i++){
			key = featuresArray.keyAt(i);
			tempfeature = (FeatureData<?>) featuresArray.get(key);
			boolean bMySupport = callSettingsData.isFeatureSupported(key);
			tempfeature.setSupported(bMySupport);
			// SparseArray keeps keys ascending (200, 201, 202, 203, 204, 207, 208, 217, 218), so
			// 217 sits at index 7; removing 218 shrinks the size from 9 to 8 and the loop ends
			// without visiting 218.
			if(key == 217 && bMySupport){
				featuresArray.remove(218);
			}
			if(tempfeature.getInitMode() == FeatureData.INIT_ON_LOGIN){
				requestData(tempfeature);
			}
		}
	}
	
    /**
     * Creates nine entries; the two call log and four forwarding entries are INIT_ON_DEMAND, while
     * 207, 208 and 200 keep the default INIT_ON_LOGIN and so load during
     * populateFeaturesSupported.
     */
    private void initialize(){

		FeatureData<CallLogData> featuredata = new FeatureData<CallLogData>(217, "Basic Call Logs");
		featuredata.setInitMode(FeatureData.INIT_ON_DEMAND);
    	featuresArray.put(217, featuredata);

		featuredata = new FeatureData<CallLogData>(218, "Enhanced Call Logs");
		featuredata.setInitMode(FeatureData.INIT_ON_DEMAND);
    	featuresArray.put(218, featuredata);
    	
		FeatureData<BroadWorksAnywhereData> bwAnywherefeatureData = new FeatureData<BroadWorksAnywhereData>(207, "BroadWorks Anywhere");
    	featuresArray.put(207, bwAnywherefeatureData);
    	
    	FeatureData<BroadWorksMobilityData> bwMobilityData = new FeatureData<BroadWorksMobilityData>(208, "BroadWorks Mobility");
    	featuresArray.put(208, bwMobilityData);
    	
    	FeatureData<CallForwardData> callFwdAlwatdata = new FeatureData<CallForwardData>(201, "Call forward always");
    	callFwdAlwatdata.setInitMode(FeatureData.INIT_ON_DEMAND);
    	featuresArray.put(201, callFwdAlwatdata);

    	FeatureData<CallForwardData> callFwdBusydata = new FeatureData<CallForwardData>(203, "Call forward busy");
    	callFwdBusydata.setInitMode(FeatureData.INIT_ON_DEMAND);
    	featuresArray.put(203, callFwdBusydata);

    	FeatureData<CallForwardData> callFwdNoAnsdata = new FeatureData<CallForwardData>(202, "Call forward no answer");
    	callFwdNoAnsdata.setInitMode(FeatureData.INIT_ON_DEMAND);
    	featuresArray.put(202, callFwdNoAnsdata);

    	FeatureData<CallForwardData> callFwdNotReachdata = new FeatureData<CallForwardData>(204, "Call forward when unreachable");
    	callFwdNotReachdata.setInitMode(FeatureData.INIT_ON_DEMAND);
    	featuresArray.put(204, callFwdNotReachdata);

    	FeatureData<CallForwardData> doNotDistubdata = new FeatureData<CallForwardData>(200, "Do not disturb");
    	featuresArray.put(200, doNotDistubdata);
	}

    /**
     * Returns null for an unknown id or before postLoginExecute has filled the table.
     */
    public FeatureData<?> getFeatureData(int Feature) {
        return featuresArray != null ? (FeatureData<?>) featuresArray.get(Feature) : null;
    }

    /**
     * Chooses the Loader type parameter that matches the feature's data class; ids outside the
     * listed ones start nothing. A loaded feature is loaded again here, because the Loader's
     * reload claim accepts LOADED.
     */
    public void requestDataOnDemand(FeatureData<?> feature) {
        if (feature != null) {
        	if(feature.getFeatureId() == 207)
        	{
        		Loader<BroadWorksAnywhereData> load = new Loader<BroadWorksAnywhereData>();
				load.execute((FeatureData<BroadWorksAnywhereData>) feature);
        	}else if(feature.getFeatureId() == 208)
        	{
        		Loader<BroadWorksMobilityData> load = new Loader<BroadWorksMobilityData>();
        		load.execute((FeatureData<BroadWorksMobilityData>) feature);
        	}else if(feature.getFeatureId() == 205)
        	{
        		Loader<CallForwardData> load = new Loader<CallForwardData>();
        		load.execute((FeatureData<CallForwardData>) feature);
        	}else if(feature.getFeatureId() == 217 || feature.getFeatureId() == 218)
        	{
        		Loader<CallLogData> load = new Loader<CallLogData>();
        		load.execute((FeatureData<CallLogData>) feature);
        	}else if(feature.getFeatureId() == 201
        			||feature.getFeatureId() ==  203
        			||feature.getFeatureId() ==  202
        			||feature.getFeatureId() ==  204)
        	{
        		Loader<CallForwardData> load = new Loader<CallForwardData>();
        		load.execute((FeatureData<CallForwardData>) feature);
        	}else if(feature.getFeatureId() == 200)
        	{
        		Loader<CallForwardData> load = new Loader<CallForwardData>();
        		load.execute((FeatureData<CallForwardData>) feature);
        	}
        }
    }

    /**
     * Skips features already LOADED, so repeated calls load only what has not finished loading.
     */
    public void requestData(FeatureData<?> feature) {
        if (feature != null && !feature.isFeatureLoaded()) {
            requestDataOnDemand(feature);
        }
    }
    
    /**
     * Matches when Mobility is active, rings "Both" or "Mobile" (case ignored), and a non-empty
     * device number agrees with the mobility number under PhoneNumberUtils.compare rather than
     * exact string equality.
     */
    public static boolean isDataMatched(BroadWorksMobilityData data, String myMobileNumber)
    {
    	return data.isActive() &&
    			(data.getPhonesToRing().equalsIgnoreCase("Both") || data.getPhonesToRing().equalsIgnoreCase("Mobile")) 
    			&& myMobileNumber != null 
    			&& myMobileNumber.length() > 0 
    			&& PhoneNumberUtils.compare(myMobileNumber, data.getMobilePhoneNumber());
    }
    
    /**
     * Matches when forwarding is active and the forward number is this device's non-empty number.
     */
    public static boolean isDataMatched(CallForwardData data, String myMobileNumber)
    {
    	return data.isActive() &&
    			myMobileNumber != null 
    			&& myMobileNumber.length() > 0 
    			&& PhoneNumberUtils.compare(myMobileNumber, data.getForwardNumber());
    }
    
    /**
     * Copies the six location fields one by one; a null source leaves the target unchanged.
     */
    public void copyFrom(BroadWorksAnywhereLocData toData, BroadWorksAnywhereLocData fromData){
    	if(fromData != null){
    		toData.setActive(fromData.isActive());
    		toData.setAnswerConfirmation(fromData.hasAnswerConfirmation());
    		toData.setCallControl(fromData.hasCallControl());
    		toData.setUseDiversionInhibitor(fromData.useDiversionInhibitor());
    		toData.setDescription(fromData.getDescription());
    		toData.setTelephoneNumber(fromData.getTelephoneNumber());
    	}
    }
    
    /**
     * True only when alert-all is set and at least one active location carries this device's
     * number; a null list or empty number gives false.
     */
    public static boolean isDataMatchedAnyWhere(BroadWorksAnywhereData data, String myMobileNumber)
    {
    	if(data.shouldAlertAllLocations() && data.getLocations()!=null && myMobileNumber != null && myMobileNumber.length()!=0)
    	{
    		for(int i=0; i<data.getLocations().size(); i++)
    		{
    			if(data.shouldAlertAllLocations() && data.getLocations().get(i).isActive() && PhoneNumberUtils.compare(data.getLocations().get(i).getTelephoneNumber(), myMobileNumber))
    				return true;
    		}
    	}
    	return false;
    }
    
    /**
     * With bActiveRequest true a location counts only if alert-all is set and the location is
     * active; with false any location with this number counts. Example: alert-all off, one
     * inactive location with the device number gives false for true and true for false.
     */
    public static boolean isDataMatched(BroadWorksAnywhereData data, String myMobileNumber, boolean bActiveRequest)
    {
    	if(data == null  || (bActiveRequest && !data.shouldAlertAllLocations()) || data.getLocations()==null || myMobileNumber == null || myMobileNumber.length()==0) return false;

		for(int i=0; i < data.getLocations().size(); i++)
		{
			if(( bActiveRequest && data.getLocations().get(i).isActive()) || (!bActiveRequest && true))
    			if(PhoneNumberUtils.compare(data.getLocations().get(i).getTelephoneNumber(), myMobileNumber))
    				return true;
    	}
    	return false;
    }
    
    /**
     * Returns true unconditionally, so the call-through and Anywhere steps in
     * updateCallOptionSupported always run.
     */
    public boolean showCallThrough() 
    {
    	return true;
    }

    /**
     * Returns true unconditionally, so the feature-205 step always runs.
     */
    public boolean showRemoteOffice() 
	{
    	return true;
    }


    

	public boolean isSupportedCallBack() {
		return bSupportedCallBack;
	}

	public boolean isSupportedCallThrough() {
		return bSupportedCallThrough;
	}

	public boolean isSupportedNativeDialer() {
		return bSupportedNativeDialer;
	}

	/**
	 * Recomputes the three option flags from loaded feature data and corrects the stored outgoing
	 * call option; returns true only when the Anywhere feature was loaded or unsupported and the
	 * stored option was checked.
	 */
	public boolean updateCallOptionSupported()
    {
		boolean bResult = false;
    	Log.d(TAG, "Updating the Call Options");
    	// Call back starts as false on every run, until Mobility, Remote Office or Anywhere data
    	// matches this device. Call through is not reset at the start, so it keeps its value from
    	// the previous run unless a branch below sets it.
    	bSupportedCallBack = false;
    	
		FeatureData<BroadWorksMobilityData> featureBWKSMobility = (FeatureData<BroadWorksMobilityData>)featuresArray.get(208);
		FeatureData<CallForwardData> featureRemoteOffice = (FeatureData<CallForwardData>) featuresArray.get(205);
		FeatureData<BroadWorksAnywhereData> featureBWKSAnyWhere = (FeatureData<BroadWorksAnywhereData>)featuresArray.get(207);
		String strMobileNumber = XSIManager.getInstance().getThisMobileNumber();
		
        //Process Call Through	
		if(showCallThrough())
		{
			// Mobility contributes only when supported and loaded; otherwise call through keeps
			// its previous value at this point.
			if(featureBWKSMobility != null && featureBWKSMobility.isSupported() && featureBWKSMobility.isFeatureLoaded()){
				BroadWorksMobilityData data = (BroadWorksMobilityData)featureBWKSMobility.getData();
				// Null Mobility data returns false here, before the feature-205, Anywhere,
				// native-dialer and stored-option steps, with call back already reset to false.
				if(data == null) return bResult;
				
				// Active Mobility: call back needs click-to-dial alerting, a Both or Mobile ring
				// setting and a number match, while call through needs only the number match.
				if(data.isActive())
		        {
		    		if (data.toAlertClickToDialCalls()
		    				&& (data.getPhonesToRing().equalsIgnoreCase("Both") || data.getPhonesToRing().equalsIgnoreCase("Mobile")) 
		    				&& strMobileNumber != null 
		    				&& strMobileNumber.length() > 0 
		    				&& PhoneNumberUtils.compare(strMobileNumber, data.getMobilePhoneNumber()))
		        	{
		    			 bSupportedCallBack = true;
		        	}
		        	
		    		bSupportedCallThrough = true;
		    		if (!PhoneNumberUtils.compare(strMobileNumber, data.getMobilePhoneNumber()))
		    			bSupportedCallThrough = false;
		    	}
		        else
		        {
		        	// Inactive Mobility is checked in order; example: click-to-dial alerting off
		        	// and the number matching gives call through without call back.
		        	if (data.toAlertClickToDialCalls()
		            		&& (data.getPhonesToRing().equalsIgnoreCase("Both") || data.getPhonesToRing().equalsIgnoreCase("Mobile")) 
		    				&& strMobileNumber != null 
		    				&& strMobileNumber.length() > 0 
		    				&& PhoneNumberUtils.compare(strMobileNumber, data.getMobilePhoneNumber()))
		    		{
		            	bSupportedCallThrough = true;
		            	bSupportedCallBack = true;
		    		}
		            else if (!data.toAlertClickToDialCalls()
		    				&& strMobileNumber != null 
		    				&& strMobileNumber.length() > 0 
		    				&& PhoneNumberUtils.compare(strMobileNumber, data.getMobilePhoneNumber()))
		    		{
		        		 bSupportedCallThrough = true;
		            }
		        	else if (data.toAlertClickToDialCalls()
		    				&& data.getPhonesToRing().equalsIgnoreCase("Fixed") 
		    				&& strMobileNumber != null 
		    				&& strMobileNumber.length() > 0 
		    				&& PhoneNumberUtils.compare(strMobileNumber, data.getMobilePhoneNumber()))
		        	{
		            	bSupportedCallThrough = true;
		        	}
		        	else
		            {
		                // Add support for BroadWorks Anywhere
			            if(XSIManager.getInstance().isBroadWorksVersionAbove20() && featureBWKSAnyWhere.isSupported() && featureBWKSAnyWhere.isFeatureLoaded()){
				            BroadWorksAnywhereData dataAnyWhere = (BroadWorksAnywhereData)featureBWKSAnyWhere.getData();
				            if(isDataMatched(dataAnyWhere, strMobileNumber, false)){
				            	bSupportedCallThrough = true;
				            }
				            else{
				            	bSupportedCallThrough = false;
				            }
			            }
			            else{
		                	bSupportedCallThrough = false;
			            }
		            }
		        }

			}
	        
		}
        
		
        //Process Remote Office
		if(showRemoteOffice())
		{
			// Feature 205 data forwarding to this device's number enables call back.
			if (featureRemoteOffice != null && featureRemoteOffice.isSupported() && featureRemoteOffice.isFeatureLoaded()) 
	        {
	        	CallForwardData data = (CallForwardData)featureRemoteOffice.getData();
	        	if(isDataMatched(data, strMobileNumber))
	        		bSupportedCallBack = true;
	        }
		}
		
		
        //Process BroadWorks Anywhere
        if(!bSupportedCallThrough){
        	//If some of BroadWorks Location works, we take it as Call through is supported.
            if(showCallThrough() && XSIManager.getInstance().isBroadWorksVersionAbove20() && featureBWKSAnyWhere.isSupported() && featureBWKSAnyWhere.isFeatureLoaded()){
	            BroadWorksAnywhereData data = (BroadWorksAnywhereData)featureBWKSAnyWhere.getData();
	            if(isDataMatched(data, strMobileNumber, false)){
	            	bSupportedCallThrough = true;
	            	if(isDataMatchedAnyWhere(data, strMobileNumber)){
	            		bSupportedCallBack = true;
	            	}
	            }
	            else{
	            	bSupportedCallThrough = bSupportedCallThrough?bSupportedCallThrough:false;
	            }
            }
            else{
        		bSupportedCallThrough = bSupportedCallThrough?bSupportedCallThrough:false;
            }
        }
        else{
            // With call through already set, Anywhere can still add call back when alert-all is
            // set and an active location matches.
            if(showCallThrough() && XSIManager.getInstance().isBroadWorksVersionAbove20() && featureBWKSAnyWhere.isSupported() && featureBWKSAnyWhere.isFeatureLoaded()){
	            BroadWorksAnywhereData data = (BroadWorksAnywhereData)featureBWKSAnyWhere.getData();
	            if(isDataMatchedAnyWhere(data, strMobileNumber) ){
            		bSupportedCallBack = true;
	            }
	            else{
	            	bSupportedCallThrough = bSupportedCallThrough?bSupportedCallThrough:false;
	            }
            }
            else{
        		bSupportedCallThrough = bSupportedCallThrough?bSupportedCallThrough:false;
            }
        }
        
        
        
        //Process Native Calling
        boolean bNativeCalling = PreferenceUtil.getUserAppInfo("native_calling_options", false);
        if(bNativeCalling){
    		if(strMobileNumber!=null && strMobileNumber.length()!=0)
    		{
    			bSupportedNativeDialer = true;
    		}
        	else
        	{
        		bSupportedNativeDialer = false;
        	}
        }
        
        
        
        //if mobile number is not configured
        if(TextUtils.isEmpty(strMobileNumber)){
        	bSupportedCallBack = false;
        	PreferenceUtil.setUserAppInfo("outgoingcalloption", -1);
        }
        
        //verify the selection for default outgoing call option (0 = native, 1 = call through, 2 = call back)
        if((featureBWKSAnyWhere!= null && featureBWKSAnyWhere.isSupported() && featureBWKSAnyWhere.isFeatureLoaded()) ||
        	(featureBWKSAnyWhere!= null && featureBWKSAnyWhere.isSupported() == false)){
            int outgingcalloption = PreferenceUtil.getUserAppInfo("outgoingcalloption", -1);
            if(outgingcalloption == XSIManager.CALLOPTION_CALLTHROUGH)
            {
            	if(bSupportedCallThrough == false)
            	{
            		PreferenceUtil.setUserAppInfo("outgoingcalloption", XSIManager.CALLOPTION_CALLBACK);
            	}
            }
            else if(outgingcalloption == XSIManager.CALLOPTION_SYSTEMDEFAULT)
            {
            	if(bSupportedNativeDialer==false){
            		if(bSupportedCallThrough)
            		{
            			PreferenceUtil.setUserAppInfo("outgoingcalloption", XSIManager.CALLOPTION_CALLTHROUGH);
            		}
            		else
            		{
            			PreferenceUtil.setUserAppInfo("outgoingcalloption", XSIManager.CALLOPTION_CALLBACK);
            		}
            	}
            }
            else if(outgingcalloption == -1)
            {
            	if(bSupportedCallThrough)
            	{
        			PreferenceUtil.setUserAppInfo("outgoingcalloption", XSIManager.CALLOPTION_CALLTHROUGH);
            	}
            	else if(bSupportedCallBack)
            	{
        			PreferenceUtil.setUserAppInfo("outgoingcalloption", XSIManager.CALLOPTION_CALLBACK);
            	}
            }
            
            bResult = true;
        }
        return bResult;
    }

    /**
     * Null source clears the target's alert flag and list; otherwise the target list is emptied
     * and refilled with new location objects, and a null source list leaves the target with an
     * empty list rather than null.
     */
    public void copyFrom(BroadWorksAnywhereData toData, BroadWorksAnywhereData fromData)
    {
    	if(fromData == null)
    	{
    		toData.setAlertAllLocations(false);
        	toData.setLocations(null);
    	}
    	else
    	{
    		toData.setAlertAllLocations(fromData.shouldAlertAllLocations());
    		if(toData.getLocations() == null)
    			toData.setLocations(new ArrayList<BroadWorksAnywhereLocData>());
    		
    		if(!toData.getLocations().isEmpty())
    		{
    			toData.getLocations().clear();
    		}
    		if(fromData.getLocations() == null) return;
    		for(int i = 0; i<fromData.getLocations().size(); i++){
    			BroadWorksAnywhereLocData bwAnywhereloc = new BroadWorksAnywhereLocData();
    			copyFrom(bwAnywhereloc, fromData.getLocations().get(i));
    			toData.getLocations().add(bwAnywhereloc);
    		}
    	}
    }
    /**
     * Sends the put only when compareBWKSAnyWhere finds a difference; request errors propagate to
     * the caller.
     */
    public void updateAnyWhereData(BroadWorksAnywhereData mNewData,	BroadWorksAnywhereData oldData) throws XsiException {
		if (compareBWKSAnyWhere(oldData, mNewData) == false) {
			XsiRequestManager manager = XSIManager.getInstance().connect(
					XSIManager.getInstance().getLoginCredentials());
			manager.putBroadWorksAnywhereServicesRequest(mNewData);
		}
	}

	/**
	 * Sends the put for the given feature id only when compareCallForwardData finds a difference.
	 */
	public void updateCallFwdData(int featureID,CallForwardData mNewData,CallForwardData oldData) throws XsiException{
		if (compareCallForwardData(oldData, mNewData) == false) {
			XsiRequestManager manager = XSIManager.getInstance().connect(
					XSIManager.getInstance().getLoginCredentials());
			manager.putCallForwardServicesRequest(featureID, mNewData);
		}
	}
	
	
	/**
	 * Posts the new location with no comparison.
	 */
	public void addAnyWhereLocation(BroadWorksAnywhereLocData mLocData) throws XsiException
	{
		XsiRequestManager manager = XSIManager.getInstance().connect(XSIManager.getInstance().getLoginCredentials());
    	manager.postBroadWorksAnywhereLocServicesRequest(mLocData);
	}
	
	/**
	 * Deletes by the location's telephone number and returns the request's own result.
	 */
	public boolean deleteAnyWhereLocation(BroadWorksAnywhereLocData mLocData) throws HttpXsiException, XsiRequestException, MissingCredentialsException
	{
		XsiRequestManager manager = XSIManager.getInstance().connect(XSIManager.getInstance().getLoginCredentials());
    	return manager.deleteBroadWorksAnywhereLocServicesRequest(mLocData.getTelephoneNumber());
	}
	
	/**
	 * True if any location is active; null data or a null list gives false.
	 */
	public boolean isBWKSAnyWhereEnabled(BroadWorksAnywhereData mLocData)
	{
		if(mLocData == null) return false;
		ArrayList<BroadWorksAnywhereLocData> locData = mLocData.getLocations();
		if(locData == null) return false;
		for(BroadWorksAnywhereLocData temp : locData)
		{
			if(temp.isActive()) return true;
		}
		return false;
	}
	
	/**
	 * Compares the alert-all flag, then list sizes, then locations pairwise by index, so the same
	 * locations in a different order count as different.
	 */
	public boolean compareBWKSAnyWhere(BroadWorksAnywhereData mLocData, BroadWorksAnywhereData mNewLocData)
	{
		if(mLocData.shouldAlertAllLocations() != mNewLocData.shouldAlertAllLocations()) return false;
		if(mLocData.getLocations() == null && mNewLocData != null) return false;
		if(mLocData.getLocations()!= null && mNewLocData == null) return false;
		if(mLocData.getLocations().size() != mNewLocData.getLocations().size())return false;
		if(mLocData.getLocations() != null)
		{
			for(int i =0; i< mLocData.getLocations().size(); i++)
			{
				if(!compareBWKSLocation(mLocData.getLocations().get(i), mNewLocData.getLocations().get(i))) return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Two nulls are equal; active state, ring count, ring splash and forward number (case ignored)
	 * must all agree.
	 */
	public boolean compareCallForwardData(CallForwardData mCallForwardData, CallForwardData mNewCallForwardData)
	{
		if(mCallForwardData == null && mNewCallForwardData == null ) return true;
		if(mCallForwardData == null && mNewCallForwardData != null ) return false;
		if(mCallForwardData.isActive() != mNewCallForwardData.isActive() ) return false;
		if(mCallForwardData.getNbRings() != mNewCallForwardData.getNbRings()) return false;
		if(mCallForwardData.isRingSplashEnabled() != mNewCallForwardData.isRingSplashEnabled() ) return false;
		if(mCallForwardData.getForwardNumber() == null && mNewCallForwardData.getForwardNumber() != null) return false;
		if(mCallForwardData.getForwardNumber() != null && mNewCallForwardData.getForwardNumber() == null) return false;
		if(mCallForwardData.getForwardNumber() != null && mNewCallForwardData.getForwardNumber() != null)
		{
			if(!mNewCallForwardData.getForwardNumber().equalsIgnoreCase(mCallForwardData.getForwardNumber())) return false;
		}
		
		return true;
	}
	
	
	/**
	 * Telephone number and description compare case-insensitively with nulls equal only to nulls;
	 * the three boolean flags must match exactly.
	 */
	private boolean compareBWKSLocation(BroadWorksAnywhereLocData mLocData, BroadWorksAnywhereLocData mNewLocData )
	{
		if(mLocData.getTelephoneNumber() == null && mNewLocData.getTelephoneNumber() != null) return false;
		if(mLocData.getTelephoneNumber() != null && mNewLocData.getTelephoneNumber() == null) return false;
		if(mLocData.getTelephoneNumber() != null && mNewLocData.getTelephoneNumber() != null)
		{
			if(!mLocData.getTelephoneNumber().equalsIgnoreCase(mNewLocData.getTelephoneNumber())) return false;
		}
		
		if(mLocData.isActive() != mNewLocData.isActive()) return false;
		if(mLocData.getDescription() == null && mNewLocData.getDescription() != null) return false;
		if(mLocData.getDescription() != null && mNewLocData.getDescription() == null) return false;
		if(mLocData.getDescription() != null && mNewLocData.getDescription() != null)
		{
			if(!mLocData.getDescription().equalsIgnoreCase(mNewLocData.getDescription())) return false;
		}
		
		if(mLocData.useDiversionInhibitor() != mNewLocData.useDiversionInhibitor()) return false;
        if(mLocData.hasAnswerConfirmation() != mNewLocData.hasAnswerConfirmation()) return false;
        if(mLocData.hasCallControl() != mNewLocData.hasCallControl()) return false;
		
		return true;
	}
	

	/**
	 * The put identifies the location by the old telephone number while sending the new data, so a
	 * changed number is sent for the existing location.
	 */
	public void updateAnyWhereLocation(BroadWorksAnywhereLocData mLocData, BroadWorksAnywhereLocData mNewLocData) throws XsiException
	{
		if(compareBWKSLocation(mLocData, mNewLocData) == false)
		{
			XsiRequestManager manager = XSIManager.getInstance().connect(XSIManager.getInstance().getLoginCredentials());
			manager.putBroadWorksAnywhereLocServicesRequest(mLocData.getTelephoneNumber(), mNewLocData);
		}
	}
	
	/**
	 * Tells observers of the dialing service area that Anywhere data changed.
	 */
	public void notifyUIOnAnyWhereChanges() {

		Uri uri = Uri.parse("observer:dialingservice");
		dispatchChange(false, uri);
	}
	/**
	 * Only drops the shared reference; callers still holding the old instance keep using it and
	 * its feature table.
	 */
	public void clearInstance() {
		
		mInstance = null;
	}
	
	/**
	 * Per-feature state: support, load status, loaded data, device-match flag and when it should
	 * be loaded.
	 */
	public static class FeatureData<T>{

	    /**
	     * INIT_ON_LOGIN entries load in populateFeaturesSupported; INIT_ON_DEMAND entries wait for
	     * an explicit request.
	     */
	    public final static int INIT_ON_LOGIN = 1;
	    public final static int INIT_ON_DEMAND = 2;

	    /*
	     * Store if the data has been loaded
	     */
	    private AtomicLong status = new AtomicLong(NOTLOADED);

	    private int featureId;
	    private String featureName;
	    
	    /*
	     * Store if this feature is supported
	     */
	    private boolean bSupported = false;
	    
	    /*
	     * Store the top level data , e.g: CallForwardData, BroadWorksAnywhereData...
	     */
	    private T        data = null;

	    /*
	     * Store if the loaded data matches this device's mobile number
	     */
	    private boolean bDataMatched = false;
	  
        /*
         * Store if this feature should be initialized on login or on demand
         */
        private int initMode = INIT_ON_LOGIN;

	    public FeatureData(int featureId, String strFeatureName)
	    {
	    	this.featureId =featureId;
	    	featureName = strFeatureName;
	    }

		public int getFeatureId() {
			return featureId;
		}

		public void setFeatureId(int featureId) {
			this.featureId = featureId;
		}

		public String getFeatureName() {
			return featureName;
		}

		public void setFeatureName(String featureName) {
			this.featureName = featureName;
		}

		/**
		 * Loaders set and compare-and-set this AtomicLong directly, which is how the status is
		 * shared across threads.
		 */
		public AtomicLong getStatus() {
			return status;
		}

		public void setStatus(AtomicLong status) {
			this.status = status;
		}

		public boolean isSupported() {
			return bSupported;
		}

		public void setSupported(boolean bSupported) {
			this.bSupported = bSupported;
		}

		public T getData() {
			return data;
		}

		public void setData(T data) {
			this.data = data;
		}

		public boolean isDataMatched() {
			return bDataMatched;
		}

		public void setDataMatched(boolean bDataMatched) {
			this.bDataMatched = bDataMatched;
		}

        public boolean isFeatureLoaded() {
            return status.get() == LOADED;
        }

        public boolean isFeatureLoading() {
            return status.get() == LOADING;
        }

        public boolean isFeaturedNotLoaded() {
            return status.get() == NOTLOADED;
        }

        /**
         * Succeeds for exactly one caller when the status is NOTLOADED; others get false.
         */
        public boolean requestLoading() {
            return status.compareAndSet(NOTLOADED, LOADING);
        }

        /**
         * Lets a loaded feature be claimed again for a reload; LOADING still blocks.
         */
        public boolean reload() {
            return status.compareAndSet(LOADED, LOADING);
        }

        public int getInitMode() {
			return initMode;
		}

		public void setInitMode(int initMode) {
			this.initMode = initMode;
		}

		/**
		 * Resets status, match flag and data, but keeps support and init mode so the feature can
		 * be loaded again.
		 */
		public void clearFeatureData() {
            this.status.set(NOTLOADED);
            this.bDataMatched = false;
            this.data = null;
            
        }
    }	
}
