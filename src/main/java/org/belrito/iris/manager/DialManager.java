/*
 * Places an outgoing call according to the user's stored call option: a callback request, a
 * call-through number fetched from the XSI service, a VoIP call through the communicator app, or
 * the native dialer. The launchDialer overloads resolve the option and start a ServerTask. That
 * task shows a progress dialog, runs any XSI request off the UI thread, then passes the resulting
 * dial string to the native dialer or the communicator, or posts a system notification on error.
 * One shared CallListener is registered with the TelephonyManager while a call is being set up. It
 * closes the progress dialog when the phone rings and unregisters itself once a call goes off-hook
 * and back to idle.
 */
package org.belrito.iris.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import org.belrito.iris.R;
import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.dialogs.LoadingIndicator;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.ContactHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class DialManager {
    public static final String TAG = DialManager.class.getSimpleName();
    
    /**
     * Passed as the delay to postDelayedOnUiThread, after which the callback waiting dialog is
     * closed if the activity is still alive.
     */
    static final long callbackServiceTimerDelay = 25000; 
    
    private static DialManager instance;

    private final Context mContext;
    
    private TelephonyManager mTelMgr;
    
    /**
     * One listener instance is reused for every call, so its called flag carries across
     * registrations.
     */
    PhoneStateListener phoneStateListener;
    
    /**
     * Context of the latest launchDialer call; ServerTask casts it to Activity, so callers must
     * pass an Activity.
     */
    private Context mActivityContext;
    
    boolean mFirstTimeCallOptions;
    
    // Progress dialog shown while a call is being set up
    private LoadingIndicator proDialog;
    

    private DialManager(Context context) {
        mContext = context;
        mTelMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new CallListener();
    }

    /**
     * Builds the instance on first use from the context supplied by Utils; after clearInstance the
     * next call builds a fresh one with its own TelephonyManager and listener.
     */
    public static DialManager getInstance() {
        
        if (instance == null) {
            instance = new DialManager(Utils.getContext());
        }   
        
        return instance;
    }
    
    /**
     * Adds a leading plus to a number that starts with 1 and that libphonenumber, using the US
     * region, parses to a positive country code, e.g. 15551234567 becomes +15551234567. Null,
     * numbers already starting with +, numbers not starting with 1 and numbers that fail to parse
     * are returned unchanged.
     */
    static String formalizeMobileNumber(String thisMobileNumber) {
        if (thisMobileNumber != null && !thisMobileNumber.startsWith("+")) {
            Phonenumber.PhoneNumber thisMobileNumberFormalized;
            try {
                thisMobileNumberFormalized = PhoneNumberUtil.getInstance().parse(thisMobileNumber,
                        Locale.US.getCountry());
                if (thisMobileNumber.startsWith("1")) {
                    int countryCode = thisMobileNumberFormalized.getCountryCode();
                    if (countryCode > 0) {
                        thisMobileNumber = "+" + thisMobileNumber;
                    }
                }
            } catch (NumberParseException e) {
                // A parse failure is only printed; the original string is still returned.
                e.printStackTrace();
            }
        }
        return thisMobileNumber;
    }

    public void launchDialer(Context context, String numberToCall, String mConfBridge) {
        // Yields -1 when no option is stored; ServerTask has no branch for -1, so such a run only
        // shows and closes the progress dialog.
        int mDefaultcallOption = PreferenceUtil.getUserAppInfo("outgoingcalloption", -1);
        
        if (mDefaultcallOption == XSIManager.CALLOPTION_VOIP) {

             boolean communicator = context.getResources().getBoolean(R.bool.callvoipdisabled);

            // VoIP is kept only if the callvoipdisabled resource is false and the communicator app
            // is installed. Otherwise configureDialingService(true) runs and the option is read
            // again after it, so the call uses whatever value is stored at that point.
            if (!communicator && Utils.isCommunicatorInstalled()) {
                launchDialer(context, numberToCall, mConfBridge, mDefaultcallOption);
            } else {
                 XSIManager.getInstance().configureDialingService(true);
                 mDefaultcallOption = PreferenceUtil.getUserAppInfo("outgoingcalloption", -1);
                 launchDialer(context, numberToCall, mConfBridge, mDefaultcallOption);  
            }
        } else {
             launchDialer(context, numberToCall, mConfBridge, mDefaultcallOption);
        }        
    }

    /**
     * Does nothing for a null or empty number. The listener is registered before the task starts
     * so call-state changes caused by the dial are seen, and the option is passed as a string
     * because the task takes String varargs.
     */
    public void launchDialer(Context context, String numberToCall, String mConfBridge, int mDefaultcallOption) {

        if (!TextUtils.isEmpty(numberToCall)) {
            mActivityContext = context;
             if(mTelMgr != null && phoneStateListener != null) {
               mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
             }
            // Removes formatting characters, e.g. (555) 123-4567 becomes 5551234567.
            String numToCall = PhoneNumberUtils.stripSeparators(numberToCall);
            ServerTask mDialTask = new ServerTask();
            mDialTask.execute("" + mDefaultcallOption, numToCall, mConfBridge);

        }
    }
    
    public void launchDialer(Context context, String numberToCall) {
        
        // No conference room, so ServerTask appends no room suffix.
        launchDialer( context,  numberToCall, null);
    }
    
    /**
     * Starts the call directly with ACTION_CALL, which needs the CALL_PHONE permission. The number
     * is URI-encoded so # and commas reach the dialer instead of being read as URI syntax. The
     * listener is registered so CallListener can unregister once the call ends.
     */
    public void launchNativeDialer(Context context, String numberToCall) {

        mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        Intent callIntent = new Intent("android.intent.action.CALL");
        callIntent.setData(Uri.parse("tel:" + Uri.encode(numberToCall)));
        context.startActivity(callIntent);
        Log.v(TAG, "Launching Native Dialer with Intent option" + callIntent.toString());


    }
    
    public void showProgressDialog(Activity activity, String proressString) {
        

        startLoadingIndicator(activity, true, false, proressString);
    }
    
    /**
     * Starts the progress dialog unless one is already showing.
     * 
     * @param isCancellable If the dialog is cancellable
     * @param background Whether the progress dialog blocks background
     * @param proressString Message to be displayed on the dialog
     */
    private void startLoadingIndicator(Activity activity, final boolean isCancellable, boolean background, String proressString) {

        // A dialog that is already showing is kept with its old message, which is why
        // onPostExecute dismisses before showing the callback waiting text.
        if (proDialog == null || (proDialog != null && (!proDialog.isShowing()))) {
            stopLoadingIndicator();

            // A null message is shown as empty text.
            String msg = "";
            if (proressString != null) {
                msg = proressString;
            }

            proDialog = new LoadingIndicator( activity);
            proDialog.setTitle(null);
            // Colour 0 gives the dialog window a fully transparent background.
            proDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            proDialog.setMessage(msg);
            proDialog.setIndeterminate(false);
            proDialog.setCancelable(isCancellable);
            proDialog.setCanceledOnTouchOutside(false);

            proDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialogInterface) {
                }
            });

            proDialog.show();


        }
    }

    /**
     * Stops the progress dialog if it is showing.
     */
    private void stopLoadingIndicator() {
        // Exceptions from dismissing are printed rather than thrown, so every caller can close the
        // dialog without handling errors.
        try {
            if (proDialog != null
                    && ((proDialog != null && (proDialog.isShowing())))) {
                proDialog.dismiss();
                // Clearing the reference lets startLoadingIndicator build a new dialog next time.
                proDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }   
    
    public void dismissProgressDialog() {
        stopLoadingIndicator();
    }
    
    
    
    /**
     * Runs one dial attempt: arg[0] is the call option as a decimal string, arg[1] the number and
     * arg[2] the room id, which may be null. The error fields are set in the background step and
     * read in onPostExecute on the UI thread.
     */
    protected class ServerTask extends AsyncTask<String, Void, Boolean> {

        public String errorMessage = null;

        public int errorCode = 0;

        int type = 0;

        String number = null;
        
        String numberToCall = null;
        
        String roomId = null;

        protected void onPreExecute() {

            // Resets errors from any earlier run before the please-wait dialog appears on the
            // calling activity.
            errorMessage = null;
            errorCode = 0;
            showProgressDialog((Activity) mActivityContext, mContext.getString(R.string.pleasewait));
        }

        @Override
        protected Boolean doInBackground(String... arg) {

            type = Integer.parseInt(arg[0]);
            number = arg[1];
            // roomId is null when dialing through the two-argument launchDialer; TextUtils.isEmpty
            // below treats null and empty alike.
            roomId = arg[2];
            
            number = number.replaceAll("-", "");
            
            try {
                Log.v(TAG,"Initiating the call with arguments::[type:" +type +"],[number:"+ number+"],[roomId:" + roomId + "]");
                // Callback asks the XSI service to place the call; with a room id, the extended
                // request also receives the room and the flag true.
                if (type == XSIManager.CALLOPTION_CALLBACK) {
                    
                    if(!TextUtils.isEmpty(roomId)) {
                        XSIManager.getInstance().connect(
                                HttpManager.getInstance().getUMSCredential())
                                .startNewCallbackServiceRequest(number, roomId, null, true);
                    } else {
                        XSIManager.getInstance().connect(
                                HttpManager.getInstance().getUMSCredential())
                                .startNewCallbackServiceRequest(number);                
                    }
                } else if (type == XSIManager.CALLOPTION_CALLTHROUGH) {
                    
                    // Call-through sends this device's own stored number, normalized to +1 form
                    // where that applies, and gets back the number to dial.
                    String thisMobileNumber = PreferenceUtil.getAppInfo(
                            "uPhoneNo", null);
                    
                    thisMobileNumber = formalizeMobileNumber(thisMobileNumber);
                    
                    if(!TextUtils.isEmpty(roomId)) {
                        numberToCall =  XSIManager.getInstance().connect(
                                HttpManager.getInstance().getUMSCredential())
                                .getCallingPartyNumberRequest(thisMobileNumber, number);
                        // Commas are dial pauses, so the phone waits after connecting before
                        // sending the room id and #; e.g. a returned 5550100 with room 4321
                        // becomes 5550100,,4321#.
                        numberToCall = numberToCall + ",," + roomId + "#";
                        
                    } else {
                        numberToCall =  XSIManager.getInstance()
                                .connect(HttpManager.getInstance().getUMSCredential())
                                .getCallingPartyNumberRequest(thisMobileNumber, number);
                    }
                } else if (type == XSIManager.CALLOPTION_VOIP) {
                    if(!TextUtils.isEmpty(roomId)) {
                        // VoIP joins number and room with a semicolon instead of pauses.
                        numberToCall = number + ";" + roomId + "#";
                    } else {
                        numberToCall = number;
                    }
                } else if(type == XSIManager.CALLOPTION_SYSTEMDEFAULT) {
                    if(!TextUtils.isEmpty(roomId)) {
                        // Same pause format as call-through, but built on the number itself.
                        numberToCall = number + ",," + roomId + "#";
                    } else {
                        numberToCall = number;
                    }
                    
                }
            } catch (XsiRequestException e) {

                // Service-side errors keep the code and message reported in the XsiError.
                XsiError xsiError = e.getXsiError();
                errorMessage = xsiError.getErrorMessage();
                errorCode = xsiError.getErrorCode();
            } catch (UnauthorizedXsiException e) {

                errorMessage = e.getMessage();
                // Both authentication failures map to NO_AUTH.
                errorCode = XSIManager.NO_AUTH;
            } catch (MissingCredentialsException e) {
                errorMessage = e.getMessage();
                errorCode = XSIManager.NO_AUTH;
            } catch (NetworkProblemException e) {
                errorMessage = e.getMessage();
                errorCode = XSIManager.NO_NETWORK;
            } catch (XsiException e) {
                // Any other XSI library error
                errorMessage = e.getMessage();
                // The specific handlers above come before this catch-all, so each keeps its own
                // code.
                errorCode = XSIManager.UNKOWN_ERROR;
            }

            // Success depends only on errorCode. When the option matches no branch, nothing sets
            // an error and the task still reports success.
            if (errorCode != XSIManager.NO_ERROR) {

                return false;

            } else {

                return true;

            }

        }

        @Override
        protected void onPostExecute(final Boolean result) {

            // The please-wait dialog is closed in every outcome before anything else is shown.
            dismissProgressDialog();
            
            Log.v(TAG,"Initiating Call Results +" + result + "\t Error code" + errorCode + "\t Error Message "+ errorMessage);
            
             if (!result) {
                 // On failure the error is queued as a system notification stamped with the
                 // current time, and the listener is removed because no call will start.
                 SystemNotificationBean bean = new SystemNotificationBean(errorCode, errorMessage, System.currentTimeMillis());
                 SystemNotificationManager.getInstance().add(bean);
                 mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

                 if (errorCode == XSIManager.NO_AUTH) {
                 }

            } else if (type == XSIManager.CALLOPTION_CALLBACK) {

                
                StringBuilder callBackOnPhoneNumber = new StringBuilder();
                
                callBackOnPhoneNumber.append(mContext.getString(R.string.waitingforcallback));

                final Activity mActivity = (Activity) mActivityContext;

                // The timed dismissal applies only to FragmentBaseActivity; for other activities
                // the waiting dialog stays until the phone rings or dismissProgressDialog is
                // called.
                if(mActivity instanceof FragmentBaseActivity) {
                    FragmentBaseActivity baseActivity = (FragmentBaseActivity) mActivity;

                    baseActivity.postDelayedOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Skips dismissal if the activity is finishing by then.
                            if(mActivity != null && (!mActivity.isFinishing())) {
                                dismissProgressDialog();
                            }

                        }
                    }, callbackServiceTimerDelay);
                }

                mContext.getString(R.string.callback_on_primarynumber);

                // The earlier dismiss ensures a new dialog is built here with the waiting text.
                showProgressDialog(mActivity, callBackOnPhoneNumber.toString());

                // Keeps listening so the RINGING state of the returning call closes the waiting
                // dialog.
                mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } else if (type == XSIManager.CALLOPTION_CALLTHROUGH) {
                
                if(numberToCall != null) {
                    
                    // Looks up the cached contact by the original number so the temporary contact
                    // for the call-through number carries that contact's name and getBm value.
                    NativeContactCacheManager.ContactCacheEntry entry = NativeContactCacheManager.getInstance().lookup(number);
                    
                    ContactHelper.updateTempContact(XSIManager.getInstance(), entry.getName(), numberToCall, entry.getBm());
                }
                
                launchNativeDialer(mActivityContext, numberToCall);
                
            } else if (type == XSIManager.CALLOPTION_SYSTEMDEFAULT) {

                 launchNativeDialer(mActivityContext, numberToCall);

            } else if (type == XSIManager.CALLOPTION_VOIP) {

                // VoIP goes through the communicator app, not the phone line, so call states are
                // no longer watched.
                mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                Utils.launchCommunicator(numberToCall);
            }

        }
    }
    
    class CallListener extends PhoneStateListener{
         boolean called = false;
         @Override
         public void onCallStateChanged(int state, String incomingNumber)
          {
           super.onCallStateChanged(state, incomingNumber);
           if(state == TelephonyManager.CALL_STATE_OFFHOOK )
           {
               Log.d(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Now");
            // Marks that a call actually went off-hook during this registration.
            called = true;
           }
           if(state == TelephonyManager.CALL_STATE_RINGING )
           {
               Log.d(TAG, "TelephonyManager.CALL_STATE_RINGING Now");
               // A ringing phone, such as the returning callback, ends the waiting dialog.
               dismissProgressDialog();
           }
           // IDLE is acted on only after OFFHOOK, because registering for call state reports the
           // current idle state at once, which must not unregister the listener straight away.
           if(called && state==TelephonyManager.CALL_STATE_IDLE )
           {
               Log.d(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Idle");
            called = false;
            mTelMgr.listen(this, PhoneStateListener.LISTEN_NONE);
           }
          }
    }

    public void clearInstance() {
         
        // Later getInstance calls build a new manager; the old instance's listener registration
        // and dialog are left as they are.
        instance = null;
        
    }
}
