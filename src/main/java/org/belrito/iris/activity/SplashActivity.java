/*
 * Decides where the app goes on start. A logged-in user, meaning one with a non-empty stored app
 * password, goes straight to the home screen. That launch carries either deep-link parameters from
 * a VIEW intent or the msgId/threadId extras of the incoming intent, and the splash then finishes.
 * Deep links are accepted only when the URI scheme matches a string resource: the host becomes the
 * action, the first path segment the type, and the recipients come from the second segment or from
 * repeated "to[]" query parameters. Anyone else waits one second and is sent to the EULA or login
 * screen, while the launcher component is enabled or disabled from a resource flag.
 */
package org.belrito.iris.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.belrito.android.umslibrary.http.HttpAuthenticator;
import com.belrito.android.umslibrary.logger.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Splash activity for iris. 
 * Will launch other activities.
 *
 */
public class SplashActivity extends FragmentBaseActivity {
	
	private static final String TAG = SplashActivity.class.getName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(R.layout.activity_splash, savedInstanceState);
		Intent intent = getIntent();			
		// The deep link takes priority. The notification path runs whenever handleDeepLinkLaunch
		// returns false, including for intents that are not VIEW intents at all, and the splash
		// finishes as soon as the home screen has been started.
		if (isUserLoggedIn()) {
			if (!handleDeepLinkLaunch(intent)) {
				handleNotificationLaunch(intent);	
			}
			finish();
		} else {
			// The switch to the next screen is posted with a delay, so updateComponentStatus on
			// the next line runs before it.
			launchLoginSequence();
			updateComponentStatus();	
		}
	}

	/**
	 * Launches the EULA / Login screen based on a flag .
	 */
	private void launchLoginSequence() {
		// The Handler is created on the thread running onCreate, so the runnable runs there after
		// 1000 ms and finishes this activity itself.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The flag defaults to true, so when no value has been stored yet the EULA screen
				// is shown rather than login.
				boolean showEula = PreferenceUtil.getAppInfo("EULA", true);
				if (showEula) {
					Log.v(TAG, "Launching Eula screen");
					SplashActivity.this.startActivity(new Intent(SplashActivity.this, EulaActivity.class));
				} else {
					Log.v(TAG, "Launching Login screen");
					SplashActivity.this.startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				}
				// The fade transition applies to the activity start just made, so it must follow
				// startActivity.
				SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				SplashActivity.this.finish();
			}
		}
		, 1000);
	}

	/**
	 * Handles the deep link of a VIEW intent
	 * @param intent
	 * @return true if the deep link was handled
	 */
	private boolean handleDeepLinkLaunch(Intent intent) {		
		if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
			Uri uri = intent.getData();
			String schema = uri.getScheme();							
			if (getString(R.string.CFBundleURLSchemes).equalsIgnoreCase(schema)) {
				String action = uri.getHost();
				// Example: "<scheme>://message/chat/u1" gives action "message", type "chat" and
				// recipients ["u1"]; "<scheme>://message/chat?to[]=a&to[]=b" has one segment, so
				// the recipients ["a", "b"] come from the query.
				List<String> paths = uri.getPathSegments();
				int size = paths.size();
				if (size > 0) {					
					String type = paths.get(0);
					List<String> whom;
					if (size > 1) {						
						whom = new ArrayList<String>();
						whom.add(paths.get(1));											
					} else {
						// The full data string is passed, not only the query part, because
						// getQueryParamters parses the whole URL.
						whom = getQueryParamters("to[]", intent.getDataString());						
					}
					if (whom.size()>0) {
						// The query is cut at the first '?', so only the scheme, host and path
						// reach the analytics event.
						String tempUri = uri.toString();
						int idx = tempUri.indexOf('?');
						if (idx != -1) {
							tempUri = tempUri.substring(0, idx);
						}
						Analytics.getInstance().logEvent("InterApp", "Handle", tempUri);
						launchAppWithDeepLinkParams(action, type, whom);
						return true;
					} else {
						// Reached when there is no second path segment and no "to[]" parameter;
						// the method then falls through and returns false.
						Log.d(TAG, "Deep Link Launch Failed. Action :" + action + ", Type :" + type + ", Recipient :" + whom);
					}
				}				
			}			
		}
		// Also returned for a scheme mismatch or a URI with no path segments.
		return false;		
	}

	/**
	 * gets the List of query param values 
	 * @param key
	 * @param uri
	 * @return
	 */
	private List<String> getQueryParamters(String key, String uri) {						
		try {
			// Decoding first lets a percent-encoded "to%5B%5D" match the key "to[]". If decoding
			// throws, the error is logged and the undecoded string is parsed as is.
			uri = URLDecoder.decode(uri, "UTF-8").toString();
			// replace escaped XML ampersands
			uri = uri.replaceAll("&amp;", "&");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(uri);
		// The parameter list keeps every pair in order, including repeated keys, so several "to[]"
		// entries each yield a value.
		List<UrlQuerySanitizer.ParameterValuePair> list = sanitizer.getParameterList();
		List<String> retList = new ArrayList<String>();
		for (UrlQuerySanitizer.ParameterValuePair param : list) {
			// Keys are compared case-insensitively.
			if (key.equalsIgnoreCase(param.mParameter)) {
				retList.add(param.mValue);
			}
		}
		return retList;
	}


	/**
	 * Launches the App and acts on the deep link parameters
	 * @param action
	 * @param type
	 * @param recipients
	 */
    private void launchAppWithDeepLinkParams(String action, String type, List<String> recipients){
    	Log.v(TAG, "Launching Homescreen with Deep Link Parameters Action="+action+", Type="+type+", recipients="+recipients);
        Intent newIntent = new Intent(this, HomeScreenActivity.class);
        // A thread id is only computed for the "message" action; other actions still pass action,
        // type and recipients.
        if ("message".equalsIgnoreCase(action)) {
        	// generateThreadId adds to and removes from this list, so it must be modifiable;
        	// afterwards it is left in sorted order.
        	String threadId = generateThreadId(type, recipients);
        	if(!TextUtils.isEmpty(threadId)){
            	newIntent.putExtra("threadId", threadId);
            }
        }
        newIntent.putExtra("launch-action", action);
        newIntent.putExtra("launch-type", type);
        // The list is copied into an ArrayList because the extra API accepts only that type.
        newIntent.putStringArrayListExtra("recipients", new ArrayList<String>(recipients));        
        startActivity(newIntent);
    }


	private void handleNotificationLaunch(Intent intent) {
		Log.d(TAG, "User is logged in, Profile Data : " + XSIManager.getInstance().getUserProfileData());
		Intent newIntent = new Intent(this, HomeScreenActivity.class);
		String msgId = intent.getStringExtra("msgId");
		if(!TextUtils.isEmpty(msgId)){
			Log.v(TAG, "Launching Homescreen with msgId");
	    	newIntent.putExtra("msgId", msgId);
	    }
		// Read from getIntent() rather than the parameter; when called from onCreate both are the
		// same intent.
		String threadId = getIntent().getStringExtra("threadId");
		if(!TextUtils.isEmpty(threadId)){
			Log.v(TAG, "Launching Homescreen with threadId");
	    	newIntent.putExtra("threadId", threadId);
			// The home screen opens a thread by its id for the "message" action only.
			newIntent.putExtra("launch-action", "message");
	    }
		startActivity(newIntent);
		Log.v(TAG, "Launching Homescreen since user is already logged in");
	}

    /**
     * Tries to generate the threadId between group members
     * @param type
     * @param recipients
     */
	private String generateThreadId(String type, List<String> recipients) {
		String threadId = null;
		boolean isBroadcast = false;
		// A one-to-one chat uses the single recipient itself as the thread id. Several chat
		// recipients are hashed under the type "groupalias", and a broadcast under "groupalert".
		// Any other type is hashed under its own value.
		if ("chat".equalsIgnoreCase(type)) {
			if (recipients.size() == 1) {
				return recipients.get(0);
			}
			type = "groupalias";
		} else if ("broadcast".equalsIgnoreCase(type)) {
			type = "groupalert";
			isBroadcast = true;
		}
		String user = HttpManager.getInstance().getLoggedInUser();
		// The current user is added and the list sorted so the same group yields the same id
		// whatever order the recipients arrived in. Example: chat with [b, a] and user c hashes
		// "groupaliasabc".
		recipients.add(user);
		Collections.sort(recipients);
		StringBuilder sb = new StringBuilder();
		sb.append(type);
		for (String recipient : recipients) {
			sb.append(recipient);
		}
		// The string is lowercased before hashing, so the case of user ids does not change the id.
		threadId = HttpAuthenticator.md5(sb.toString().toLowerCase());
		if (isBroadcast) {
			// Example: a broadcast id becomes "<md5>-groupalert".
			threadId = threadId + "-"  + type;
		}
		// Removes the user's first occurrence again, so the caller's list holds only the
		// recipients afterwards.
		recipients.remove(user);
		return threadId;
	}

	/**
	 * Disables activity handler based on build config of the app
	 */
	private void updateComponentStatus() {
		try {			
			PackageManager pm = getApplicationContext().getPackageManager();
			String packageName = getPackageName();
			String val = getString(R.string.EnableBundleURLSchemeHandling);					
			int componentState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;					
			// The component is disabled only when the resource is non-empty and does not parse as
			// true (the check ignores case); an empty value leaves it enabled.
			if (!TextUtils.isEmpty(val) && !Boolean.parseBoolean(val)) {
				componentState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			}           		
			ComponentName componentName = new ComponentName(packageName, "org.belrito.iris.LauncherActivity");  
			// DONT_KILL_APP changes the component state without stopping the running process.
			pm.setComponentEnabledSetting(componentName, componentState, PackageManager.DONT_KILL_APP);  			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private boolean isUserLoggedIn() {
		// A stored, non-empty password is the whole test for being logged in.
		boolean isLoggedIn = !TextUtils.isEmpty(PreferenceUtil.getAppPassword());		
		return isLoggedIn;
	}

	/**
	 * We don't need the following implementation , as it is Splash screen loading
	 */
	
	@Override
	public void requestData() {		
	}

	@Override
	public void getUiControls(View fragmentView) {		
	}

	@Override
	public void initialize() {		
	}
	
	@Override
	public void bindCallbacks() {
	}
}
