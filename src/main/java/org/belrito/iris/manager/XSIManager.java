/*
 * Keeps one shared session for XSI requests and the settings that depend on it. init stores the
 * application context and must run before getInstance returns anything other than null. connect
 * builds the request manager that the fetch, password, licence and contact methods call directly,
 * and disconnect clears the session state. The class also turns error codes into display text and
 * caches bridge numbers in a static map. It also picks the default outgoing dialing option from
 * branding resources and the config details, saving the results in user preferences.
 */
package org.belrito.iris.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.XSILoggingInterceptor;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import rx.Observable;
import rx.Subscriber;

/**
 * This class manages all XSI request
 */
public class XSIManager {
	static final String TAG = XSIManager.class.getName();

	/**
	 * Values stored under the "outgoingcalloption" preference; configureDialingService writes 0, 1
	 * or 2, and checkDialingService tests for 4, while -1 means no option has been chosen yet.
	 */
	public static final int CALLCONFIG_THISDEVICE = 3;
	public static final int CALLOPTION_SYSTEMDEFAULT = 0;
	public static final int CALLOPTION_CALLTHROUGH = 1;
	public static final int CALLOPTION_CALLBACK = 2;
	public static final int CALLOPTION_VOIP = 4;
	public static final int CALLOPTION_ASK = 5;
	public static final int CALLLOOKUP_CALLERIDMATCHING = 6;
	/**
	 * Negative codes are raised locally rather than returned by a server; displayError shows the
	 * localized text alone for NO_NETWORK, NO_AUTH and MISSING_CONNECT_CONFIGURATION.
	 */
	public static final int NO_NETWORK = -1;
	public static final int NO_AUTH = -2;
	public static final int UNKOWN_ERROR = -3;
	public static final int MISSING_CONNECT_CONFIGURATION = -4;
	public static final int NO_DEFAULT_IMRN_ERROR = 1108;
	public static final int NO_ERROR = 0;
	public static final int BWA_LOC_ALREADY_EXIST_ERROR = 8251;
	public static final int HANDLER_NOT_FOUND = 1113;
	private static final int REQ_BWS_ENABLED_SERVICES = 1000;
	private static final int REQ_DEVICE_ACCESS_LIST = 1001;
	/**
	 * Maps a contact's bridge user id to its resolved number; getDirectoryContactDetail fills it,
	 * getBridgeId reads it and disconnect clears it, and it is shared by all callers because it is
	 * static.
	 */
	public static HashMap<String, String> staticBridgeIdHashMap = new HashMap<String, String>();
	/**
	 * Cached result of the feature access code request; null means it has not been fetched yet or
	 * a fetch failed, so the next subscription asks the server again.
	 */
	FeatureAccessCodes featureAccessCodes;
	private static XSIManager instance;
	private BroadWorksVersion versions;
	private UserProfileData userProfileData;
	private BroadWorksServiceInfo broadWorksServiceInfo;
	XsiRequestManager mRequest;
	private XsiCredentials loginCredentials;
	private CallSettingsData callSettingsData;
	private static Context mApplicationContext;
	private ConfigDetailsBean configDetail;

	/**
	 * Creates the singleton only on the first call; later calls keep the instance and only replace
	 * the context, which is static and therefore shared by every static helper here.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new XSIManager();
		}
		instance.mApplicationContext = context;
	}

	public static XSIManager getInstance() {
		return instance;
	}

	/**
	 * The credentials are used only when no request manager exists yet; later calls return the
	 * same manager and ignore new credentials until disconnect sets it back to null.
	 */
	public XsiRequestManager connect(XsiCredentials credentials) {
		if (mRequest == null) {
			mRequest = new XsiRequestManager(mApplicationContext, credentials, null);

			XSILoggingInterceptor httpInterceptor = new XSILoggingInterceptor();
			mRequest.addHttpInterceptor(httpInterceptor);
		}
		return mRequest;
	}

	/**
	 * Resets the session fields and the bridge cache; the server versions, enabled-service info
	 * and config detail keep their values.
	 */
	public void disconnect() {
		mRequest = null;
		setUserProfileData(null);
		setLoginCredentials(null);
		setCallSettingsData(null);
		featureAccessCodes = null;
		staticBridgeIdHashMap.clear();
	}

	private XSIManager getXSIManager() {
		return this;
	}

	/**
	 * Builds the text to show for an error, for example code 500 with a null message gives "
	 * 500.", code 6004 gives " 6004" plus a newline and the localized text, and NO_NETWORK gives
	 * just the localized network error.
	 */
	public static String displayError(String xsiErrorMsg, int responseCode) {
		xsiErrorMsg = localizeErrorMsg(mApplicationContext, xsiErrorMsg, responseCode);
		Log.d(TAG, xsiErrorMsg + " - Error code: " + responseCode);
		String errorMsg = null;
		if (responseCode != NO_NETWORK && responseCode != NO_AUTH && responseCode != MISSING_CONNECT_CONFIGURATION) {
			errorMsg = " " + responseCode;
			if (xsiErrorMsg != null) {
				errorMsg += "\n" + xsiErrorMsg;
			} else {
				errorMsg += ".";
			}
		}
		else {
			errorMsg = xsiErrorMsg;
		}
		return errorMsg;
	}

	/**
	 * Replaces the message with a string resource for the listed codes and passes any other code's
	 * message through unchanged; the listed codes need init to have supplied a context.
	 */
	private static String localizeErrorMsg(Context c, String errorMsg, int responseCode) {
		switch (responseCode) {
		case MISSING_CONNECT_CONFIGURATION:
			errorMsg = String.format(c.getString(R.string.bw_error_configuration_not_assigned), c.getString(R.string.app_name));
			break;
		case NO_AUTH:
			errorMsg = c.getString(R.string.invalidpassword);
			break;
		case NO_NETWORK:
			errorMsg = c.getString(R.string.networkerror);
			break;
		case 6004:
			errorMsg = c.getString(R.string.bw_error_6004);
			break;
		case 111020:
			errorMsg = c.getString(R.string.bw_error_111020);
			break;
		case 111021:
			errorMsg = c.getString(R.string.bw_error_111021);
			break;
		case 111022:
			errorMsg = c.getString(R.string.bw_error_111022);
			break;
		case 111023:
			errorMsg = c.getString(R.string.bw_error_111023);
			break;
		case 111024:
			errorMsg = c.getString(R.string.bw_error_111024);
			break;
		case 111025:
			errorMsg = c.getString(R.string.bw_error_111025);
			break;
		default:
			break;
		}
		return errorMsg;
	}

	public BroadWorksVersion getBroadWorksVersions() {
		return versions;
	}

	public void setBroadWorksVersions(BroadWorksVersion versions) {
		this.versions = versions;
	}

	/**
	 * False while no versions have been stored, so callers treat an unknown server as older than
	 * major version 20.
	 */
	public boolean isBroadWorksVersionAbove20() {
		return versions != null && versions.getMajorVersion() >= 20;
	}

	public String getThisMobileNumber() {
		return PreferenceUtil.getAppInfo("uPhoneNo", null);
	}

	public UserProfileData getUserProfileData() {
		return userProfileData;
	}

	public void setUserProfileData(UserProfileData userProfileData) {
		this.userProfileData = userProfileData;
	}

	public void setCallSettingsData(CallSettingsData callSettingsData) {
		this.callSettingsData = callSettingsData;
	}

	/**
	 * Each subscription checks the cache: if empty, it fetches on a new thread and always emits
	 * what it has, null after a failure, then completes; if filled, it emits synchronously on the
	 * subscriber's thread. Two subscriptions made before a fetch finishes both query the server.
	 * connect must have been called first.
	 */
	public Observable getFeatureAccessCodes() {
		Log.v(TAG, "Requesting server for FAC code");
		return Observable.create(new Observable.OnSubscribe<FeatureAccessCodes>() {

			@Override
			public void call(Subscriber<? super FeatureAccessCodes> subscriber) {
				if (featureAccessCodes == null) {
					new Thread(() -> {
						try {
							featureAccessCodes = mRequest.getFACServiceRequest();
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						} finally {
							subscriber.onNext(featureAccessCodes);
							subscriber.onCompleted();
						}
					}).start();
				}
				else {
					subscriber.onNext(featureAccessCodes);
					subscriber.onCompleted();
				}
			}
		});
	}

	public CallSettingsData getCallSettingsData() {
		return callSettingsData;
	}

	/**
	 * Uses the request manager directly, so connect must have run; the result is kept in a field.
	 */
	public void fetchBroadWorksEnabledServicesRequest() {
		broadWorksServiceInfo = mRequest.getBroadWorksEnabledServicesRequest(callSettingsData, true);
	}

	public void updatePassword(String oldPassword, String newPassword) throws XsiException {
		mRequest.updatePassword(oldPassword, newPassword);
	}

	/**
	 * Returns true at the first access device whose type matches the configured resource string,
	 * after loading its settings, and returns false if the request fails. When no device matches,
	 * including an empty list, it throws an error carrying MISSING_CONNECT_CONFIGURATION, which
	 * displayError turns into the configuration-not-assigned message.
	 */
	public boolean fetchDeviceAccessList() throws XsiRequestException {
		boolean bRet = false;
		try {
			List<AccessDevice> deviceList = mRequest.getAccessDevices();
			for (AccessDevice device : deviceList) {
				if (device.getDeviceType().equalsIgnoreCase(mApplicationContext.getString(R.string.device_type_connect_mobile))) {
					loadDeviceManagement(device);
					bRet = true;
					break;
				}
			}
			if (bRet) {
				return bRet;
			}
		} catch (XsiException xsiException) {
			Log.e(TAG, xsiException.getMessage(), xsiException);
			bRet = false;
			return bRet;
		}
		Log.v(TAG, "Connect service not associated to this user");
		throw new XsiRequestException(new XsiError(XSIManager.MISSING_CONNECT_CONFIGURATION, null));
	}

	/**
	 * Does nothing unless the device URL is valid. It saves the trimmed URL and the device
	 * credentials, then creates the HTTP service before asking it for the config, since getConfig
	 * needs that service to exist.
	 */
	private void loadDeviceManagement(AccessDevice device) {
		String deviceURL = device.getDeviceTypeUrl();
		if (URLUtil.isValidUrl(deviceURL)) {
			HttpManager manager = HttpManager.getInstance();
			XsiCredentials credentials = new XsiCredentials(device.getUserName(), device.getPassword(), null, null, false);

			PreferenceUtil.setUserAppInfo("IHS_DEVICE_URL", deviceURL.trim());
			PreferenceUtil.setUserAppInfo("IHS_DEVICE_USERNAME", device.getUserName());
			PreferenceUtil.setUserAppInfo("IHS_DEVICE_PASSWORD", device.getPassword());

			manager.createIHSHttpService(credentials, deviceURL.trim());
			manager.getConfig();
		}

	}

	public XsiCredentials getLoginCredentials() {
		return loginCredentials;
	}

	public void setLoginCredentials(XsiCredentials loginCredentials) {
		this.loginCredentials = loginCredentials;
	}

	/**
	 * isLoggedIn depends on this returning null whenever no credentials are stored.
	 */
	public String getLoggedInUser() {
		String userId = null;
		userId = loginCredentials != null ? loginCredentials.getUsername() : null;
		return userId;
	}

	/**
	 * get Contact detail for a particular emailId
	 */
	public ContactsData getDirectoryContactDetail(String emailId) {
		// Looks the contact up by email and resolves only the first enterprise contact's bridge
		// id. If that id is not cached, a second request fetches its number and caches it. Any
		// exception from either request discards the whole result and returns null.
		ContactsData contactsData = null;
		Log.v(TAG, "Getting Directory contact Detail for " + emailId);
		try {
			contactsData = mRequest.getContactInfoByEmail(emailId);
			if (contactsData != null) {
				ArrayList<ContactInfo> contactInfoList = contactsData.getEnterpriseContacts();
				if (contactInfoList != null && contactInfoList.size() > 0) {
					ContactInfo contactInfo = contactInfoList.get(0);
					String brigdeUserId = contactInfo.getBridgeId();
					if (!staticBridgeIdHashMap.containsKey(brigdeUserId)) {
						ContactsData tempContactsData = mRequest.getBridgeNumberFromDefaultId(brigdeUserId);
						if (tempContactsData != null) {
							ArrayList<ContactInfo> listData = tempContactsData.getEnterpriseContacts();
							if (listData != null && listData.size() > 0) {
								String brigeId = listData.get(0).getNumber();
								staticBridgeIdHashMap.put(brigdeUserId, brigeId);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			contactsData = null;
		}
		return contactsData;
	}

	/**
	 * Falls back to the bridge user id itself when no non-empty number is cached, so an id "u1"
	 * with no entry returns "u1". A null id returns null.
	 */
	public static String getBridgeId(String bridgeUserId) {
		Log.v(TAG, "Getting Bridge Id for default Bridge User Id :" + bridgeUserId);
		String bridgeId = null;
		if (staticBridgeIdHashMap != null && bridgeUserId != null) {
			bridgeId = staticBridgeIdHashMap.get(bridgeUserId);
			if (TextUtils.isEmpty(bridgeId)) {
				bridgeId = bridgeUserId;
			}
		}
		return bridgeId;
	}

	private void populateBWKSMobility() {
		CallSettingsManager.FeatureData<?> data = CallSettingsManager.getInstance().getFeatureData(207);
		if (data != null && data.isSupported() && data.isFeatureLoaded()) {
			BroadWorksMobilityData bwksMobility = (BroadWorksMobilityData) data.getData();
		}
	}

	private void populateRemoteOffice() {
		CallSettingsManager.FeatureData<?> data = CallSettingsManager.getInstance().getFeatureData(207);
		if (data != null && data.isSupported() && data.isFeatureLoaded()) {
			CallForwardData bwksMobility = (CallForwardData) data.getData();
		}
	}

	/**
	 * Requires the call settings to be set, because it reads them without a null check; a missing
	 * licence value becomes an exception with a localized message.
	 */
	public void assertLicense() throws XsiException {
		String license = callSettingsData.getBusinessCommunicatorMobileLicense();
		if (license == null) {
			throw new XsiException(mApplicationContext.getString(R.string.license_not_available));
		}
	}

	public boolean identifyEnterpriseCall() {
		// A stored preference wins; the boolean resource is only the default when none is saved.
		return PreferenceUtil.getAppInfo("IDENTIFY_ENTERPRISECALLS", mApplicationContext.getResources().getBoolean(R.bool.IDENTIFY_ENTERPRISECALLS));
	}

	public boolean isLoggedIn() {
		return getLoggedInUser() != null;
	}

	/**
	 * Android reports the per-app memory class in megabytes.
	 */
	public int getMemoryClass() {
		ActivityManager am = ((ActivityManager) mApplicationContext.getSystemService(Context.ACTIVITY_SERVICE));
		return am.getMemoryClass();
	}

	public String getAppName() {
		return PreferenceUtil.getAppInfo("app_name", mApplicationContext.getResources().getString(R.string.app_name));
	}

	/**
	 * Reapplies the dialing setup without forcing, so an outgoing option the user already chose is
	 * kept.
	 */
	public void setConfigDetail(ConfigDetailsBean config) {
		configDetail = config;
		configureDialingService(false);
	}

	/**
	 * Acts only when VoIP is the saved option and the communicator app is missing or VoIP is
	 * disabled by branding. It clears the option to -1 so a default is picked again: through
	 * setConfigDetail when a bean is given, otherwise by a forced reconfigure.
	 */
	public void checkDialingService(ConfigDetailsBean configDetailsBean) {
		if (PreferenceUtil.getUserAppInfo("outgoingcalloption", -1) == CALLOPTION_VOIP) {
			boolean installed = Utils.isCommunicatorInstalled();
			boolean callVOIPDisabled = mApplicationContext.getResources().getBoolean(org.belrito.iris.R.bool.callvoipdisabled);
			installed = installed && !callVOIPDisabled;
			if (!installed) {
				PreferenceUtil.setUserAppInfo("outgoingcalloption", -1);
				if (configDetailsBean != null) {
					setConfigDetail(configDetailsBean);
				}
				else {
					configureDialingService(true);
				}
			}
		}
	}

	/**
	 * With no config in memory it loads the last one saved as JSON; if that is also absent,
	 * nothing is changed.
	 */
	public void configureDialingService(boolean forceOverrride) {
		if (configDetail == null) {
			Gson gson = new Gson();
			String jsonCurProduct = PreferenceUtil.getUserAppInfo("CONFIG_DATA", null);
			ConfigDetailsBean lastConfig = gson.fromJson(jsonCurProduct, ConfigDetailsBean.class);
			configDetail = lastConfig;
		}
		if (configDetail != null) {
			boolean brandingCallbackDisabled = false;
			boolean brandingCallThroughDisabled = false;
			boolean brandingCallingNativeDisabled = false;
			if (mApplicationContext != null) {
				brandingCallbackDisabled = mApplicationContext.getResources().getBoolean(org.belrito.iris.R.bool.callbackdisabled);
				brandingCallThroughDisabled = mApplicationContext.getResources().getBoolean(org.belrito.iris.R.bool.callthroughdisabled);
				brandingCallingNativeDisabled = mApplicationContext.getResources().getBoolean(org.belrito.iris.R.bool.callnativedisabled);
				Log.d(TAG, "Dialing Service Branding-->" + "[CallBackDisable:" + brandingCallbackDisabled + "]," + "[CallThroughDisable:" + brandingCallThroughDisabled + "],"
															+ "[CallingNativeDisabled:" + brandingCallingNativeDisabled + "]");
			}
			// A service counts as disabled if branding disables it or the config does not enable
			// it; for example, branding allowing callback and the config disabling it leaves
			// callback disabled.
			brandingCallbackDisabled = brandingCallbackDisabled ? brandingCallbackDisabled : !configDetail.isCallBackEnabled();
			brandingCallThroughDisabled = brandingCallThroughDisabled ? brandingCallThroughDisabled : !configDetail.isCallThroughEnabled();
			brandingCallingNativeDisabled = brandingCallingNativeDisabled ? brandingCallingNativeDisabled : !configDetail.isNativeCallingEnabled();
			Log.d(TAG, "Dialing Service Overriding With ConfigDetail-->" + "[CallBackDisable:" + !brandingCallbackDisabled + "]," + "[CallThroughDisable:"
						+ !brandingCallThroughDisabled + "]," + "[CallingNativeDisabled:" + !brandingCallingNativeDisabled + "]");
			// The preferences store the inverse, that is whether each service is enabled.
			PreferenceUtil.setUserAppInfo("callback_options", !brandingCallbackDisabled);
			PreferenceUtil.setUserAppInfo("callthrough_options", !brandingCallThroughDisabled);
			PreferenceUtil.setUserAppInfo("native_calling_options", !brandingCallingNativeDisabled);
			String defaultCalling = configDetail.getDefaultCallingService();
			Log.d(TAG, "Default Calling from Config detail :" + defaultCalling);
			int curDialingOptions = PreferenceUtil.getUserAppInfo("outgoingcalloption", -1);
			Log.d(TAG, "Current Outgoing Dialing option :" + curDialingOptions);
			// An existing choice is replaced only when none is saved (-1) or the caller forces it.
			if (curDialingOptions == -1 || forceOverrride) {
				// The config's named default takes priority; a name other than the three checked
				// leaves the option unchanged and writes nothing.
				if (defaultCalling != null) {
					if (defaultCalling.equalsIgnoreCase("callthrough")) {
						curDialingOptions = CALLOPTION_CALLTHROUGH;
						PreferenceUtil.setUserAppInfo("outgoingcalloption", curDialingOptions);
					}
					else if (defaultCalling.equalsIgnoreCase("callback")) {
						curDialingOptions = CALLOPTION_CALLBACK;
						PreferenceUtil.setUserAppInfo("outgoingcalloption", curDialingOptions);
					}
					else if (defaultCalling.equalsIgnoreCase("native")) {
						curDialingOptions = CALLOPTION_SYSTEMDEFAULT;
						PreferenceUtil.setUserAppInfo("outgoingcalloption", curDialingOptions);
					}
				}
				else {
					// ALL([A/B/C])
					if ((!brandingCallbackDisabled && !brandingCallThroughDisabled && !brandingCallingNativeDisabled)
						// CallBack and CallThrough
						|| (!brandingCallbackDisabled && !brandingCallThroughDisabled && brandingCallingNativeDisabled)
						// CallThrough and Native
						|| (brandingCallbackDisabled && !brandingCallingNativeDisabled && !brandingCallThroughDisabled)
						// CallThrough only
						|| (brandingCallbackDisabled && brandingCallingNativeDisabled && !brandingCallThroughDisabled)) {
						// The four cases above cover every combination with call-through enabled,
						// so call-through wins whenever it is available.
						curDialingOptions = CALLOPTION_CALLTHROUGH;
						PreferenceUtil.setUserAppInfo("outgoingcalloption", curDialingOptions);
					}
					// CallBack and Native, or CallBack only
					else if ((!brandingCallbackDisabled && !brandingCallingNativeDisabled && brandingCallThroughDisabled) || (!brandingCallbackDisabled && brandingCallingNativeDisabled && brandingCallThroughDisabled)) {
						// Reached when call-through is disabled and callback is enabled, whatever
						// native calling is set to.
						curDialingOptions = CALLOPTION_CALLBACK;
						PreferenceUtil.setUserAppInfo("outgoingcalloption", curDialingOptions);
					}
					else if ((!brandingCallingNativeDisabled && brandingCallbackDisabled && brandingCallThroughDisabled)) {
						// Native is chosen only when it is the sole enabled service; if all three
						// are disabled, no option is written.
						curDialingOptions = CALLOPTION_SYSTEMDEFAULT;
						PreferenceUtil.setUserAppInfo("outgoingcalloption", curDialingOptions);
					}
				}
			}
		}
	}
}
