package org.belrito.iris.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.xsilibrary.core.CallsCallData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.belrito.iris.R;
import org.belrito.iris.manager.NativeContactCacheManager;
import org.belrito.iris.manager.XSIManager;

/**
 * PhoneStateBroadcastReceiver class to listen for Incoming, outgoing and disconnected voice call.
 */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Class Name Variable for Debugging Purpose
	 */
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * The single registered call state listener, kept across broadcasts.
	 */
	private static CustomPhoneStateListener phoneStateListener = null;
	/**
	 * Function which will be called on broadcast of phone state listener
	 * 
	 * @param context
	 *            - Context will be used to get different System Services
	 * @param intent
	 *            - Intent which the source which generated broadcast. 	 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive...");
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is registered once and kept for later broadcasts. The duplicate check below
		// uses the static isSent shared by all instances.
		if (phoneStateListener == null) {
			phoneStateListener = new CustomPhoneStateListener(context.getApplicationContext());
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	public static class CustomPhoneStateListener extends PhoneStateListener {
		/**
		 *  * Instance of XSI Manager */
		private XSIManager xsiManager;
		/**
		 * Class name for debugging purpose */
		private final String TAG = this.getClass().getSimpleName();
		/**
		 * The context used to inflate and show the alert toast.
		 */
		Context mContext;
		/**
		 * Instance of ServerTask Class	
		 */
		private ServerTask serverTask = null;
		final Handler handler = new Handler();
		
		Toast incoming = null;
		/**
		 * Static and shared by all listeners; each constructor re-inflates it, replacing the view
		 * any earlier listener uses.
		 */
		static View alertView = null;
		/**
		 * Keeps the alert toast repeating while set to true.
		 */
		volatile boolean showToast = false;
		/**
		 * Constructor for the CustomPhoneStateListener
		 * 
		 * @param context
		 *            - The context of application.
		 */
		public CustomPhoneStateListener(Context context) {
			mContext = context;
			serverTask = new ServerTask();
			xsiManager = XSIManager.getInstance();
			inflateAlert(context);
		}
		/**
		 * Function to update the UI of ui.
		 * 
		 * @param name
		 *            - Contact name to be displayed.
		 */
		private void updateUI(final  String name) {
			// Null or empty means no active call matched, so nothing is shown.
			if(name != null && name.length() > 0) {
				TextView text = (TextView) alertView.findViewById(R.id.alerttext);
				text.setText(name);
				incoming = new Toast(mContext);
				incoming.setDuration(Toast.LENGTH_LONG);
				incoming.setView(alertView);
				incoming.setGravity(Gravity.CENTER, 0, 0);
				// A single toast is finite, so this loop re-shows it every
				// IDENTIFY_ENTERPRISECALLS_TIMEOUT milliseconds until a non-ringing state clears
				// showToast. The flag is checked only between sleeps, so one more showing can
				// follow.
				Thread t = new Thread(){
					
					public void run(){
						while (showToast) {
							incoming.show();
							try {
								sleep(mContext.getResources().getInteger(R.integer.IDENTIFY_ENTERPRISECALLS_TIMEOUT));
							} catch (InterruptedException e) {	
								Log.d(TAG, e.getLocalizedMessage());
							}
						}
					}
				};
				t.start();
				
			}else {
				Log.d(TAG, "Null for toast, no toast displayed.");
			}		
		}

		/**
		 *  Function to inflate the alert with required information.
		 * @param context generated object of context which will be used while inflating.			 
		 */
		private static void inflateAlert(Context context) {
			// inflate the layout file
			alertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alerttoast, null);
		}
		
		/**
		 *  * Callback function defined in PhoneStateListener class to get state of Phone.
		 * @param state Int value of the latest state of Phone.
		 * @param incomingNumber String value of incoming phone number.			 
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Must match the type check in doInBackground; it travels as a string and is parsed
			// back.
			final int xsi_ordinal = 6; //Some XSI operation 
			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					Log.d(TAG,"Incoming number:" + incomingNumber);
					if (xsiManager.isLoggedIn()) {
						// XSI request need to be initiated only when there is an Active User	
						// If that feature is enabled. 	
						if(xsiManager.identifyEnterpriseCall()) {
							Log.v(TAG, "User Logged and opted for identify enterprise call");
							//To avoid multiple notification from Call State Listener callback onCallStateChanged being called multiple times.	
							synchronized(CustomPhoneStateListener.class) {
								if (!isSent) {
									showToast = true;
									String type = String.valueOf(xsi_ordinal);
									// An AsyncTask runs only once, so a fresh one is built for
									// each ring. Cancelling the unexecuted task from the
									// constructor is harmless.
									serverTask.cancel(true);
									serverTask = new ServerTask();
									serverTask.execute(new String[] { type, incomingNumber });
									// Set it as true to avoid repeated requests while the call is ringing.
									isSent = true;
								}
							}
						}
					}
					break;
				// Both idle and off-hook end the alert and re-arm the request for the next ring.
				default:
					// Call answered or ended: stop the alert and allow the next request.
					showToast = false;	
					isSent = false;
			}
		}
		
		/**
		 *  Callback has been triggered multiple times. It has to be avoided 		 
		 */
		static boolean isSent = false;
		/**
		 * Class which will be requesting for list of all calls from the server.
		 */
		protected class ServerTask extends AsyncTask<String, Void, Boolean> {
			public String errorMessage = null;
			public int errorCode = 0;
			// Request type
			int type = 0;
			// Number provided from the incoming number of caller
			String number = null;
			// Name which will be displayed based on the operation it has
			// triggered
			String name = null;

			@Override
			protected void onPreExecute() {
				errorMessage = null;
				errorCode = 0;
			}

			@Override
			protected Boolean doInBackground(String... params) {
				// Based on the parameter it will be retrieved from it.	
				type = Integer.parseInt(params[0]);
				// params[0] is the request type and params[1] is the incoming number.
				number = params[1];
				try {
					if (type == 6) {
						Log.v(TAG,"Requesting for list of all calls");
						// One details request is made per active call id until a number matches,
						// so cost grows with the number of calls.
						CallsCallData callsData = xsiManager.connect(xsiManager.getLoginCredentials()).getAllCallsRequest();
						for (int i = 0; i < callsData.getCallIdList().size(); i++) {
							Log.d(TAG, "Getting the call details from the server");
							// Send Request to get Call Details for particular Call
							// Id
							CallsCallDetailsData ccdd = xsiManager.connect( xsiManager.getLoginCredentials()).getCallDetailsRequest((String) callsData.getCallIdList().get(i));
							Log.d(TAG,"Checking whether number matching with the callDetail number");
							// This matching tolerates formatting differences such as separators or
							// a country prefix.
							if (PhoneNumberUtils.compare(number, ccdd.getNumber())) {
								Log.d(TAG, "Matching!");
								NativeContactCacheManager.ContactCacheEntry entry = NativeContactCacheManager.getInstance().lookup(number);
								// A local contact name takes precedence over the server's; the
								// string resource is the last fallback.
								if (entry.getName() != null) {
									name = entry.getName();
								} else {
									name = ccdd.getName();
								}
								if (name == null) {
									Log.d(TAG, "Matched with name unavailable");
									name = mContext.getString(R.string.name_unavailable);
								}
								break;
							} else {
								Log.d(TAG, "Not matching!");
							}
						}
					}
				} catch (XsiRequestException e) {
					XsiError xsiError = e.getXsiError();
					errorMessage = xsiError.getErrorMessage();
					errorCode = xsiError.getErrorCode();
				} catch (UnauthorizedXsiException e) {
					errorMessage = e.getMessage();
					errorCode = -2;
				} catch (MissingCredentialsException e) {
					errorMessage = e.getMessage();
					errorCode = -2;
				} catch (NetworkProblemException e) {
					errorMessage = e.getMessage();
					errorCode = -1;
				} catch (XsiException e) {
					errorMessage = e.getMessage();
					errorCode = -3;
				}
				// Success depends only on errorCode, so an XsiRequestException carrying code 0
				// still counts as success.
				return errorCode != 0 ? false : true;
			}

			@Override
			protected void onPostExecute(Boolean isDone) {
				if (!isDone) {
					// Only credential or authorisation failures (-2) reach the user; other errors
					// are silent.
					if (errorCode == -2) {
						Toast.makeText(mContext, XSIManager.displayError(errorMessage, errorCode), Toast.LENGTH_LONG).show();
					}
				} else {
					Log.v(TAG, "Updating the UI with Toast message");
					updateUI(name);
				}
			}
		}

	}
}
