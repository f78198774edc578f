/*
 * Keeps the user's presence and location state in one lazily created instance and sends presence
 * changes to the server through HttpManager. Location has two sources. In automatic mode, a fused
 * location fix is reverse-geocoded by GetLocationTask into currentAddress and lastKnowLocation. In
 * manual mode, user-entered LocationBean entries are kept in a most-recent-first list, cached in
 * memory and stored in the database. The chosen mode is saved in preferences as a LocationStatus,
 * and updateLocationIfRequired compares it with the cached presence to decide whether to
 * republish. Static helpers turn a presence's show value and priority into display text and tinted
 * icons.
 */
package org.belrito.iris.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.FeatureBean;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.SuperPresenceResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VersionResponse;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.R;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.LocationBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.DateTimeFormatter;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;

public class PresenceManager
{
	public final static String           TAG                             = PresenceManager.class.getSimpleName();

	/**
	 * The size constants are passed to Drawable.setLevel, so a level-aware presence drawable can
	 * pick its variant from them.
	 */
	public static final int              SIZE_LARGE                      = 1;
	public final static int              MAX_RECENT_LOCATIONS            = 5;
	public static final int              SIZE_MEDIUM                     = 2;
	public static final int              SIZE_SMALL                      = 3;

	/**
	 * Priority values that pair with a show value in getPresenceText and getPresenceDrawable. For
	 * example, a "dnd" show value with priority 80 or 78 is shown as a call, 60 or 58 as a
	 * meeting, and -75 as offline in a call.
	 */
	public static final int              PRESENCE_IN_BUSY_PRIORITY       = 100;
	public static final int              PRESENCE_IN_NO_BUSY_PRIORITY    = 98;
	public static final int              PRESENCE_IN_CALL_NOIM_PRIORITY  = 78;
	public static final int              PRESENCE_IN_CALL_PRIORITY       = 80;
	public static final int              PRESENCE_IN_MEETING_NOIM_PRIORITY= 58;
	public static final int              PRESENCE_IN_MEETING_PRIORITY    = 60;
	public static final int              PRESENCE_AWAY_PRIORITY          = -30;
	public static final int              PRESENCE_ON_MOBILE_PRIORITY     = -10;
	public static final int              PRESENCE_MOBILE_AWAY_PRIORITY   = -100;
	public static final int 			 PRESENCE_OFFLINE_INCALL 		 = -75;


	private static PresenceManager       instance                        = null;

	private WeakReference<GoogleApiClient> mGoogleApiClient;        // //
																	// Provides
																	// the
																	// entry
																	// point
																	// to
																	// Google
																	// Play
																	// services.

	private Address                      currentAddress;

	private final Context                mContext;

	/**
	 * Text "locality, region" built in GetLocationTask.onPostExecute; getCurrentLocation turns it
	 * into a LocationBean.
	 */
	private String                       lastKnowLocation;

	/**
	 * Set only by setSuperPresenceStatus from the server's feature list; it stays false until such
	 * a feature is found.
	 */
	boolean                              superPresenceEnabled;

	private PresenceBean                 userPresence;

	/**
	 * In-memory copy of the "locationEnabled" preference, loaded lazily by getLocationStatus.
	 */
	private LocationStatus               locationStatus;

	/**
	 * Location attached to outgoing presence when publishing is enabled; filled from
	 * currentAddress by setSuperPresenceLocation or replaced by setPublishLocation.
	 */
	private PresenceBean.Location        publishLocation                 = null;

	/**
	 * Cached recent manual locations, newest first; null until loaded from the database or first
	 * added to.
	 */
	private List<LocationBean> recentLocationList;

	public enum LocationStatus
	{
		NO_LOCATION, AUTOMATIC_LOCATION, MANUAL_LOCATION
	}

	/**
	 * Stores the location as a recent entry and makes it the user's manual location; see
	 * updateUserLocationText.
	 */
	public void addRecentLocation(LocationBean location) {
		updateUserLocationText(location);
	}

	/**
	 * Called with true after presence is set and with false when presence is first received. In
	 * automatic mode it republishes the geocoded address if the presence shows another one. In
	 * manual mode it republishes the selected text location if its time-zone offset no longer
	 * matches the presence.
	 */
	public void updateLocationIfRequired(boolean isSetPresence)
	{

		LocationStatus currentStatus = getLocationStatus();
		if (isSetPresence && currentStatus == LocationStatus.AUTOMATIC_LOCATION)
		{

			// Both values must exist for the comparison; without a geocoded address there is
			// nothing to republish.
			if(currentAddress!=null&&userPresence!=null){
			if (userPresence.getLocation() != null && userPresence != null && !userPresence.getLocation().equalsAddress(currentAddress)) {

				// Passing null means no callback is made; the upload runs in the background.
				setSuperPresenceLocation(null);
			}
			}
		}
		else if (!isSetPresence && currentStatus == LocationStatus.MANUAL_LOCATION)
		{
			LocationBean selectedRecentLocation = getSelectedRecentLocation();
			if(userPresence!=null&&userPresence.getLocation()!=null&&selectedRecentLocation!=null) {
				try {
					// Only acts when the presence still carries the selected recent location,
					// matched by label without regard to case.
					if(selectedRecentLocation.getLabel().equalsIgnoreCase(userPresence.getLocation().getLocTxt())) {
						String userPreLocTimezone = userPresence.getLocation().getTimezone();
						// Example: the presence holds an offset string for one zone while the
						// selected entry's zone now gives another; the strings differ, so the
						// entry takes the device's default zone id and the text is resent with the
						// new offset.
						if((userPreLocTimezone !=null||selectedRecentLocation.getTimeZone()!=null) && !PresenceBean.getOffsetString(selectedRecentLocation.getTimeZone()).equals(userPreLocTimezone)) {
							selectedRecentLocation.setTimezoneId(TimeZone.getDefault().getID());
							setSuperPresenceLocationText(selectedRecentLocation, null);
						}
					}
				}catch (Exception ex){
					// Errors here, such as a null label or zone, are logged so that a presence
					// update is not interrupted.
					Log.e(TAG,ex.getLocalizedMessage(),ex);
				}
			}
		}
	}

	/**
	 * Returns the recent location whose id was saved under "locationSelected", or null if none is
	 * saved or the id is no longer in the list.
	 */
	private LocationBean getSelectedRecentLocation(){
		int selectedLocationId = PreferenceUtil.getUserAppInfo("locationSelected",-1);
		LocationBean selectedRecentLocation = null;
		if(selectedLocationId!=-1) {
			LocationBean fromDbLocationBean = new LocationBean();
			fromDbLocationBean.setId((long)selectedLocationId);
			List<LocationBean> locationBeanList = getRecentLocations();
			// indexOf matches through LocationBean.equals against a probe bean that carries only
			// the id.
			int index = locationBeanList.indexOf(fromDbLocationBean);
			if (index != -1)
				selectedRecentLocation = locationBeanList.get(index);
		}
		return selectedRecentLocation;
	}

	public void updateUserLocation(){
		// Copies the publish location into the cached presence without any server call.
		userPresence.setLocation(publishLocation);
	}

	/**
	 * Records the location as most recent, writes its label and offset into the cached presence,
	 * saves its id as the selected one and switches to manual mode. The cached presence must be
	 * non-null, and the bean must have an id once it has been stored.
	 */
	public void updateUserLocationText(LocationBean userLocationBean){

		addToDatabase(userLocationBean);
		PresenceBean.Location pLocation = userPresence.getLocation();

		if(pLocation==null){
			// A new Location is created when the presence has none, so only the text and time zone
			// are set on it.
			pLocation=new PresenceBean.Location();
		}

		pLocation.setLocTxt(userLocationBean.getLabel());
		String timeZoneOffset = PresenceBean.getOffsetString(userLocationBean.getTimeZone());
		pLocation.setTimezone(timeZoneOffset);
		// The id is stored as an int, which getSelectedRecentLocation reads back with -1 meaning
		// none.
		PreferenceUtil.setUserAppInfo("locationSelected",userLocationBean.getId().intValue());

		userPresence.setLocation(pLocation);
		// Goes through getInstance, which is this object unless clearInstance has been called
		// since.
		getInstance().setLocationStatus(LocationStatus.MANUAL_LOCATION);
	}

	/**
	 * Keeps the recent list newest first. A label that already exists (compared without case) is
	 * moved to the front, reuses the stored id and updates that row. Otherwise the bean is
	 * inserted at the front and the database call gets the cap and returns the list that replaces
	 * the cache.
	 */
	private void addToDatabase(LocationBean locationBean) {
		DatabaseManager dbManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
		if(recentLocationList==null) {
			recentLocationList = new ArrayList<>();
		}else{
			/*
			* Move last modified up and keep the location list to max 5
			* */
			int location = -1;
			int index = 0;
			// If several entries share the label, the last match wins, because location is
			// overwritten on each hit.
			for(LocationBean existingLocationBean:recentLocationList){
				if(existingLocationBean.getLabel()!=null&&existingLocationBean.getLabel().equalsIgnoreCase(locationBean.getLabel()))
					location = index;
				index++;
			}
			if(location!=-1){
				LocationBean lastUsedLocationBean = recentLocationList.get(location);
				// Example: list [Home, Office] with "office" added; the new bean takes Office's
				// id, the list becomes [office, Home], and the row is updated instead of inserted.
				locationBean.setId(lastUsedLocationBean.getId());
				recentLocationList.remove(location);
				recentLocationList.add(0,locationBean);
				dbManager.setLocation(locationBean);
				return;
			}
		}
		recentLocationList.add(0,locationBean);
		// The whole list goes to addLocation with MAX_RECENT_LOCATIONS (5), and the result becomes
		// the new cache.
		recentLocationList = dbManager.addLocation(recentLocationList,MAX_RECENT_LOCATIONS);
	}

	/**
	 * Delete the location set to presence bean
	 *
	 */

	public void deleteUserLocation(){
		// Clears the location only on the cached presence; nothing is sent to the server.
		userPresence.setLocation(null);
	}


	/**
	 * Removes the row from the database and then from the cache; the cache must already be loaded,
	 * for example by getRecentLocations.
	 */
	public void deleteRecentLocation(LocationBean location) {
		IrisApp app = (IrisApp) mContext.getApplicationContext();
		app.getDatabaseManager().deleteLocation(location);
		recentLocationList.remove(location);
	}
	private PresenceManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Only a weak reference is kept, so the client's owner controls its lifetime. Subscribing at
	 * once starts a location lookup whose results land in currentAddress and lastKnowLocation.
	 */
	public void setGoogleAPIClient(final GoogleApiClient googleAPIClient)
	{
		mGoogleApiClient = new WeakReference<GoogleApiClient>(googleAPIClient);
		updateLocation().subscribe();

	}

	/**
	 * Lazy creation with no locking, using the application context from Utils; after clearInstance
	 * the next call builds a fresh instance with empty caches.
	 */
	public static PresenceManager getInstance() {
		if (instance == null)
			instance = new PresenceManager(Utils.getContext());
		return instance;
	}

	/**
	 * Only the first presence set on an instance triggers the manual-location time-zone check;
	 * later calls just replace the cached bean.
	 */
	public void setUserPresence(PresenceBean userPresence)
	{
		if(this.userPresence==null) {
			this.userPresence = userPresence;
			updateLocationIfRequired(false);
		}else{
			this.userPresence = userPresence;
		}
	}

	public PresenceBean getUserPresence()
	{
		return userPresence;
	}

	public void getPresence(List<String> jids, final retrofit2.Callback<PresenceInfoResponse> listener)
	{
		HttpManager.getInstance().getPresence(jids, listener);
	}

	public void getSuperPresence(final retrofit2.Callback<SuperPresenceResponse> listener)
	{
		HttpManager.getInstance().getSuperPresence(listener);
	}

	/**
	 * Completion is reported as onResponse(null, null), and emitted items are ignored, so the
	 * listener must accept a null call and response.
	 */
	public void getUserPresence(final Callback<PresenceInfoResponse> listener)
	{
		HttpManager.getInstance().getUserPresence().subscribe(new Subscriber()
		{

			@Override
			public void onCompleted()
			{
				listener.onResponse(null, null);
			}

			@Override
			public void onError(Throwable e)
			{
				Log.e(TAG, "Refreshing Userpresence Failed", e);
				listener.onFailure(null, e);

			}

			@Override
			public void onNext(Object response)
			{
			}

		});
	}

	/**
	 * Sends a clone so that the caller's bean keeps its location. The clone carries
	 * publishLocation when the "publish_location" preference is true and no location otherwise. If
	 * cloning fails, the original bean is sent with whatever location it already has.
	 */
	public void setPresence(String jid, PresenceBean presence, final Callback<SetPresenceInfoResponse> listener)
	{
		PresenceBean clonedPresence = presence;
		try
		{
			clonedPresence = (PresenceBean) presence.clone();
            boolean publishLoc = PreferenceUtil.getUserAppInfo("publish_location", false);
			if(!publishLoc)
			{
				clonedPresence.setLocation(null);
			}else{
				clonedPresence.setLocation(publishLocation);
			}
		}
		catch (CloneNotSupportedException e)
		{
			// fall back to sending the original bean
		}
		HttpManager.getInstance().setPresence(jid, clonedPresence, listener);
	}

	public void setSuperPresence(PresenceBean presence, final Callback<UMSResponse> listener)
	{
		HttpManager.getInstance().setSuperPresence(presence, listener);
	}

	/**
	 * Fills publishLocation from the last geocoded address and uploads it. The address's
	 * sub-locality goes into locality and its locality into region. With no geocoded address
	 * nothing is sent and the listener is never called.
	 */
	public void setSuperPresenceLocation(final Callback<UMSResponse> listener)
	{
		if (null == publishLocation)
		{
			publishLocation = new PresenceBean.Location();
		}
		if (null != currentAddress)
		{
			// The offset comes from the device's default zone, not from the geocoded place.
			publishLocation.setTimezone(PresenceBean.getOffsetString(TimeZone.getDefault()));
			publishLocation.setCountry(currentAddress.getCountryCode());
			publishLocation.setLocality(currentAddress.getSubLocality());
			publishLocation.setRegion(currentAddress.getLocality());
			HttpManager.getInstance().setLocation(publishLocation, listener);
		}
	}

	/**
	 * Sends the label and the offset string of the entry's zone; the cached presence is not
	 * changed.
	 */
	public void setSuperPresenceLocationText(LocationBean userLocationBean, final Callback<UMSResponse> listener)
	{
		LocationTextRequest request = new LocationTextRequest();
		request.setText(userLocationBean.getLabel());
		request.setTimeZone(PresenceBean.getOffsetString(userLocationBean.getTimeZone()));
		HttpManager.getInstance().setLocationText(request, listener);
	}

	public void deleteSuperPresenceLocation(final Callback<UMSResponse> listener)
	{
		HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDelete.DeleteLocation, listener);
	}

	public void setSuperPresenceFreeText(String text, final Callback<UMSResponse> listener)
	{
		HttpManager.getInstance().setPresenceFreeText(text, listener);
	}

	public void deleteSuperPresenceFreeText(final Callback<UMSResponse> listener)
	{
		HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDelete.DeleteFreeText, listener);
	}

	public void deleteSuperPresence(final Callback<UMSResponse> listener)
	{
		HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDelete.DeletePresence, listener);
	}

	/**
	 * Drops the shared instance, so cached presence, location and recent-list state are lost for
	 * the next getInstance.
	 */
	public void clearInstance()
	{
		instance = null;
	}

	/**
	 * Picks the text from the show value first and then refines it by priority. For example,
	 * "online" with priority -10 gives the mobile text, and an unknown show value gives offline.
	 */
	public static String getPresenceText(PresenceBean presence)
	{
		Context context = Utils.getContext();
		int priority = presence.getPriority();
		String presenceElement = presence.getShowValue();
		String presenceDescription = "";

		if (context.getString(R.string.status_online).equalsIgnoreCase(presenceElement))
		{
			presenceDescription = ((priority == PresenceManager.PRESENCE_ON_MOBILE_PRIORITY) ? context.getString(R.string.status_mobile) : context.getString(R.string.status_online));
		}
		else if (context.getString(R.string.status_away).equalsIgnoreCase(presenceElement))
		{
			presenceDescription = (priority == PresenceManager.PRESENCE_MOBILE_AWAY_PRIORITY) ? context.getString(R.string.status_away_mobile) : context.getString(R.string.status_away);
		}
		else if (context.getString(R.string.status_dnd).equalsIgnoreCase(presenceElement))
		{
			if (priority == PresenceManager.PRESENCE_IN_CALL_PRIORITY || priority == PresenceManager.PRESENCE_IN_CALL_NOIM_PRIORITY)
			{
				presenceDescription = context.getString(R.string.status_call);
			}
			else if (priority == PresenceManager.PRESENCE_IN_MEETING_PRIORITY || priority == PresenceManager.PRESENCE_IN_MEETING_NOIM_PRIORITY)
			{
				presenceDescription = context.getString(R.string.status_meeting);
			}
			else if (priority == PresenceManager.PRESENCE_OFFLINE_INCALL)
			{
				presenceDescription = context.getString(R.string.status_offline_call);
			}
			else
			{
				presenceDescription = context.getString(R.string.status_busy);
			}
		}
		else if (context.getString(R.string.status_unavailable).equalsIgnoreCase(presenceElement))
		{
			presenceDescription = context.getString(R.string.status_unavailable);
		}
		else
		{
			presenceDescription = context.getString(R.string.status_offline);
		}
		return presenceDescription;
	}

	/**
	 * Unlike getPresenceText, this reads getShow rather than getShowValue. Busy, call and meeting
	 * all map to the busy icon. "dnd" with priority -75 gets the offline icon, and anything
	 * unmatched falls back to the offline drawable.
	 */
	public static Drawable getPresenceDrawable(PresenceBean presence, int size)
	{
		Context context = Utils.getContext();
		Drawable image = null;

		String presenceElement = presence.getShow();

		if (context.getString(R.string.status_online).equalsIgnoreCase(presenceElement))
		{
			image = PresenceManager.getPresenceDrawable(PresenceBean.PresenceType.PRESENCE_ONLINE, size);
		}
		else if (context.getString(R.string.status_away).equalsIgnoreCase(presenceElement))
		{
			image = PresenceManager.getPresenceDrawable(PresenceBean.PresenceType.PRESENCE_AWAY, size);
		}
		else if (context.getString(R.string.status_busy).equalsIgnoreCase(presenceElement))
		{
			image = PresenceManager.getPresenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, size);
		}
		else if (context.getString(R.string.status_call).equalsIgnoreCase(presenceElement))
		{
			image = PresenceManager.getPresenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, size);
		}
		else if (context.getString(R.string.status_dnd).equalsIgnoreCase(presenceElement))
		{
			if (presence.getPriority() == PresenceManager.PRESENCE_OFFLINE_INCALL)
				image = PresenceManager.getPresenceDrawable(PresenceBean.PresenceType.PRESENCE_OFFLINE, size);
			else
				image = PresenceManager.getPresenceDrawable(PresenceBean.PresenceType.PRESENCE_DND, size);
		}
		else if (context.getString(R.string.status_meeting).equalsIgnoreCase(presenceElement))
		{
			image = PresenceManager.getPresenceDrawable(PresenceBean.PresenceType.PRESENCE_BUSY, size);
		}
		else if (context.getString(R.string.status_pending).equalsIgnoreCase(presenceElement))
		{
			image = PresenceManager.getPresenceDrawable(PresenceBean.PresenceType.PRESENCE_PENDING, size);
		}
		else if (context.getString(R.string.status_unavailable).equalsIgnoreCase(presenceElement))
		{
			image = PresenceManager.getPresenceDrawable(PresenceBean.PresenceType.PRESENCE_UNAVAILABLE, size);
		}
		if (null == image)
		{
			image = ContextCompat.getDrawable(context, R.drawable.presence_offline);
			if (null != image)
			{
				image.setLevel(size);
				image.setColorFilter(ContextCompat.getColor(context, R.color.presence_offline), PorterDuff.Mode.SRC_ATOP);
			}
		}
		return image;
	}

	/**
	 * Sets the state icon found under parentView and, if a background view sits in the same
	 * parent, gives it the presence background at the same size level; with no state icon nothing
	 * changes.
	 */
	public void drawPresenceDrawable(View parentView, PresenceBean presence, int size){
		ImageView pContactImgPresence = (ImageView) parentView.findViewById(R.id.pres_icon_state);
		if (pContactImgPresence != null ) {
			ViewGroup parent = (ViewGroup)pContactImgPresence.getParent();
			if(parent != null){
				ImageView image = (ImageView)parent.findViewById(R.id.pres_icon_background);
				if(image != null){
					Drawable backGround = ContextCompat.getDrawable(Utils.getContext(), R.drawable.presence_background);
					if (null != backGround)
					{
						backGround.setLevel(size);
						image.setImageDrawable(backGround);
					}
				}
			}
			pContactImgPresence.setImageDrawable(PresenceManager.getPresenceDrawable(presence, size));
		}
	}

	public void displayPresenceText(TextView textView, PresenceBean presence)
	{

		if (null != textView)
		{
			String presenceText = PresenceManager.getPresenceText(presence);

			textView.setText(presenceText);
		}
	}

	/**
	 * Loads the drawable for the type, sets its level to size and tints it with the matching
	 * colour. Offline, unknown types and a missing resource all fall through to the offline
	 * drawable.
	 */
	private static Drawable getPresenceDrawable(PresenceBean.PresenceType presence, int size)
	{
		Context context = Utils.getContext();
		Drawable image = null;

		switch (presence)
		{
		case PRESENCE_AWAY:
			image = ContextCompat.getDrawable(context, R.drawable.presence_away);
			if (null != image)
			{

				image.setLevel(size);
				image.setColorFilter(ContextCompat.getColor(context, R.color.presence_away), PorterDuff.Mode.SRC_ATOP);
			}
			break;
		case PRESENCE_BUSY:
		case PRESENCE_CALL:
		case PRESENCE_MEETING:
		case PRESENCE_DND:
			image = ContextCompat.getDrawable(context, R.drawable.presence_busy);
			if (null != image)
			{
				image.setLevel(size);
				image.setColorFilter(ContextCompat.getColor(context, R.color.presence_busy), PorterDuff.Mode.SRC_ATOP);
			}
			break;
		case PRESENCE_PENDING:
		case PRESENCE_UNAVAILABLE:
			image = ContextCompat.getDrawable(context, R.drawable.presence_pending);
			if (null != image)
			{
				image.setLevel(size);
				image.setColorFilter(ContextCompat.getColor(context, R.color.presence_pending), PorterDuff.Mode.SRC_ATOP);
			}
			break;
		case PRESENCE_ONLINE:
			image = ContextCompat.getDrawable(context, R.drawable.presence_available);
			if (null != image)
			{
				image.setLevel(size);
				image.setColorFilter(ContextCompat.getColor(context, R.color.presence_available), PorterDuff.Mode.SRC_ATOP);
			}
			break;
		case PRESENCE_OFFLINE:
		default:
			break;
		}
		if (null == image)
		{
			image = ContextCompat.getDrawable(context, R.drawable.presence_offline);
			if (null != image)
			{
				image.setLevel(size);
				image.setColorFilter(ContextCompat.getColor(context, R.color.presence_offline), PorterDuff.Mode.SRC_ATOP);
			}
		}
		return image;
	}

	/**
	 * Unavailable and any unlisted type both give the unavailable text.
	 */
	public static String getPresenceString(PresenceBean.PresenceType presence)
	{
		Context context = Utils.getContext();
		String presenceText = "";
		switch (presence)
		{
		case PRESENCE_AWAY:
			presenceText = context.getString(R.string.status_away);
			break;
		case PRESENCE_BUSY:
			presenceText = context.getString(R.string.status_busy);
			break;
		case PRESENCE_CALL:
			presenceText = context.getString(R.string.status_call);
			break;
		case PRESENCE_MEETING:
			presenceText = context.getString(R.string.status_meeting);
			break;
		case PRESENCE_DND:
			presenceText = context.getString(R.string.status_dnd);
			break;
		case PRESENCE_PENDING:
			presenceText = context.getString(R.string.status_pending);
			break;
		case PRESENCE_ONLINE:
			presenceText = context.getString(R.string.status_online);
			break;
		case PRESENCE_OFFLINE:
			presenceText = context.getString(R.string.status_offline);
			break;
		case PRESENCE_UNAVAILABLE:
		default:
			presenceText = context.getString(R.string.status_unavailable);
			break;
		}
		return presenceText;
	}

	/**
	 * The new value is sent to the server only when an earlier publish location exists; the first
	 * call only caches it. The upload has no callback.
	 */
	public void setPublishLocation(PresenceBean.Location publishLocation)
	{
		if(this.publishLocation!=null){
			HttpManager.getInstance().setLocation(publishLocation,null);
		}
		this.publishLocation = publishLocation;
	}

	/**
	 * Builds "locality, region" from the presence's location, using whichever part is present. If
	 * the region is empty, the location text replaces it, even when a locality is set. Example:
	 * locality "Soho", region "London" gives "Soho, London"; with an empty region it gives the
	 * entry's location text. A non-empty result is followed by the time zone text from
	 * DateTimeFormatter when that is not empty. Returns null when the presence has no location.
	 */
	public String getLocationText(PresenceBean presenceBean)
	{
		String locationText = null;
		PresenceBean.Location location = presenceBean.getLocation();
		if(location!=null)
		{
			if(!TextUtils.isEmpty(location.getLocality()))
				locationText = location.getLocality();
			if(!TextUtils.isEmpty(location.getRegion())){
				if(locationText==null||locationText.length()<=0)
					locationText = location.getRegion();
				else
					locationText += ", "+location.getRegion();
			}else
				locationText = location.getLocTxt();

			String timezone = location.getTimezone();
			if(!TextUtils.isEmpty(locationText)&&timezone!=null){
				String tz = DateTimeFormatter.getTimeZone(timezone);
				if(!TextUtils.isEmpty(tz))
					locationText+=" "+tz;
			}
		}
		return locationText;
	}

	public boolean isSuperPresenceEnabled()
	{

		return superPresenceEnabled;
	}

	/**
	 * Looks for the "presence aggregation" system feature, ignoring case; the last match decides
	 * the flag, and if no such feature is present the flag keeps its old value.
	 */
	public void setSuperPresenceStatus(VersionResponse response)
	{
		if (null != response && null != response.getFeatures())
		{
			FeatureBean features = response.getFeatures();
			ArrayList<FeatureBean.FeatureValue> groupValue = features.getSystem();
			String key = "presence aggregation";

			if (null != groupValue)
			{
				Iterator<FeatureBean.FeatureValue> it = groupValue.iterator();
				while (it.hasNext())
				{

					FeatureBean.FeatureValue value = it.next();

					if (null != value && key.equalsIgnoreCase(value.getFeature()))
					{
						superPresenceEnabled = value.isEnabled();
					}
				}
			}
		}
	}

	/**
	 * Uploads the presence and caches it only when the server's body is present and not an error;
	 * the listener gets onResponse either way and onFailure on transport errors.
	 */
	public void setPresence(final PresenceBean userPresence, final Callback listener) {
			Log.v(TAG,"Setting New Presence");
			PresenceManager.getInstance().setSuperPresence(userPresence, new Callback<UMSResponse>()
			{
				@Override
				public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response)
				{
					UMSResponse umsResponse = response.body();
					if (umsResponse!=null&&!umsResponse.isErrorResponse())
					{
						PresenceManager.this.userPresence = userPresence;
					}
					else
					{
						Log.d(PresenceManager.TAG, "Error in set presence : " + response.code() + "::" + response.message());
					}
					listener.onResponse(call,response);
				}

				@Override
				public void onFailure(Call<UMSResponse> call, Throwable t)
				{
					listener.onFailure(call,t);
				}
			});

	}

	/**
	 * On success, the cached presence is refreshed from the server and the callback is answered by
	 * getUserPresence with onResponse(null, null). On an error body it gets the raw response
	 * instead.
	 */
	public void deletePresence(final Callback callback) {

		PresenceManager.getInstance().deleteSuperPresence(new Callback<UMSResponse>()
		{

			@Override
			public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response)
			{
				UMSResponse umsResponse = response.body();
				if (umsResponse!=null&&!umsResponse.isErrorResponse())
				{
					getUserPresence(callback);
					Log.d(PresenceManager.TAG, "Delete Presence Successful");
				}
				else
				{
					Log.d(PresenceManager.TAG, "Error in Delete presence : " + response.code() + "::" + response.message());
					callback.onResponse(call,response);
				}
			}

			@Override
			public void onFailure(Call<UMSResponse> call, Throwable t)
			{
				callback.onFailure(call,t);
			}
		});
	}

	/**
	 * The stored ordinal indexes LocationStatus.values(), so reordering the enum changes what
	 * saved values mean. It defaults to ordinal 0, NO_LOCATION.
	 */
	public LocationStatus getLocationStatus()
	{
		if(locationStatus==null){
			int status = PreferenceUtil.getUserAppInfo("locationEnabled", LocationStatus.NO_LOCATION.ordinal());
			locationStatus = LocationStatus.values()[status];
		}
		return locationStatus;
	}

	public void setLocationStatus(LocationStatus status)
	{
		locationStatus = status;
		// Saves the ordinal so the mode survives restarts; see getLocationStatus.
		PreferenceUtil.setUserAppInfo("locationEnabled", locationStatus.ordinal());
	}


	/**
	 * On each subscription, the last known fix is geocoded if there is one. Otherwise, when the
	 * network provider can be used, one update is requested with a 30000 ms timeout. No items are
	 * emitted; results arrive as side effects in currentAddress and lastKnowLocation. Every
	 * branch, including failures, ends with onCompleted.
	 */
	public Observable updateLocation() {
			return Observable.create(new Observable.OnSubscribe()
			{
				@Override
				public void call(final Object o)
				{
					final Subscriber subscriber = (Subscriber) o;
					try
					{
						Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient.get());
						if(location==null) {
							if(isLocationServiceEnabled()) {
								LocationRequest mLocationRequest = LocationRequest.create();
								mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
								final Timer timer = new Timer();
								final LocationListener locationListener = new LocationListener() {
									@Override
									public void onLocationChanged(Location location) {
										// A delivered update cancels the timeout, so the timer
										// task does not also complete the subscriber.
										timer.cancel();
										timer.purge();
										if(location!=null){
											// Updates are removed after the first non-null fix, so
											// only one location is geocoded.
											LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient.get(),this);
											new GetLocationTask(subscriber)
													.execute(location);
										}else{
											if (null != subscriber)
											{
												subscriber.onCompleted();
											}
										}
									}
								};
								// give up waiting for a location fix after 30 seconds
								timer.schedule(new TimerTask()
								{
									@Override
									public void run()
									{
										// On timeout, the listener is removed so that a late fix
										// is not geocoded.
										LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient.get(),locationListener);
										if (null != subscriber)
										{
											subscriber.onCompleted();
										}
									}
								},30000);
								LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient.get(), mLocationRequest, locationListener);
							} else {
								if (null != subscriber)
								{
									subscriber.onCompleted();
								}
							}
						}else {
							new GetLocationTask(subscriber)
									.execute(location);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (null != subscriber)
						{
							subscriber.onCompleted();
						}
					}
				}
			});
	}

	/**
	 * Returns null until a geocode has set lastKnowLocation. The offset is in milliseconds at the
	 * current instant, for example 7200000 for a zone two hours ahead of UTC.
	 */
	public LocationBean getCurrentLocation() {
		LocationBean locationBean = null;
		if(lastKnowLocation!=null){
			locationBean = new LocationBean();
			locationBean.setLabel(lastKnowLocation);
			TimeZone tz = TimeZone.getDefault();
			locationBean.setTimezoneId(tz.getID());
			locationBean.setOffset(tz.getOffset(System.currentTimeMillis()));
		}
		return locationBean;
	}

	/**
	 * Reverse-geocodes one fix off the main thread and sets currentAddress. onPostExecute, on the
	 * main thread, sets lastKnowLocation and completes the subscriber.
	 */
	class GetLocationTask extends AsyncTask<Location, Void, PresenceBean.Location>
	{

		private final Subscriber subscriber;

		public GetLocationTask(Subscriber subscriber)
		{
			this.subscriber = subscriber;
		}

		@Override
		protected PresenceBean.Location doInBackground(Location... locations)
		{
			Location location = locations[0];
			PresenceBean.Location locationObject  = null;
			if(null!=location){
				Geocoder geocoder;
				List<Address> addresses = null;
				geocoder = new Geocoder(mContext,
						Locale.getDefault());

				try {
					// Up to 25 candidate addresses are asked for; a geocoder exception leaves
					// addresses null, and no location results.
					addresses = geocoder.getFromLocation(
							location.getLatitude(), location.getLongitude(), 25);

				} catch (Exception ioException) {
					ioException.printStackTrace();
				}
				if (addresses != null&& addresses.size() > 0 ) {
					// use the first address that has both a locality and a country
					for(Address address : addresses){
						Log.d(TAG, "Location::address :" + address.toString());
						if (!TextUtils.isEmpty(address.getLocality()) && !TextUtils.isEmpty(address.getCountryName())) {
							// The first address with both a locality and a country name wins; if
							// none qualifies, null is returned and currentAddress keeps its
							// previous value.
							currentAddress = address;
							return new PresenceBean.Location(address);
						}

					}

				}

			}
			return locationObject;
		}

		@Override
		protected void onPostExecute(PresenceBean.Location address){
			super.onPostExecute(address);
			if(address!=null)
				lastKnowLocation = address.getLocality()+", "+address.getRegion();
			if(subscriber!=null){
				subscriber.onCompleted();
			}
		}
	}

	/**
	 * True only when coarse location permission is granted and the network provider is enabled; a
	 * missing permission or an exception gives false, and GPS is not checked.
	 */
	public boolean isLocationServiceEnabled(){


		LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean network_enabled = false;

		try {
			int permissionCheck = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);

			if(permissionCheck== PackageManager.PERMISSION_GRANTED)
				network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch(Exception ex){
			Log.e(TAG, ex.getLocalizedMessage(), ex);
		}


		return  network_enabled;

	}

	/**
	 * Loads the list from the database on first use, or uses an empty one, and returns the cached
	 * list itself, so changes made by callers change the cache.
	 */
	public List<LocationBean> getRecentLocations() {
		if(recentLocationList==null) {
			DatabaseManager dbManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
			recentLocationList = dbManager.getRecentLocationList();
			if(recentLocationList==null){
				recentLocationList = new ArrayList<>();
			}
		}
		return recentLocationList;
	}
}
