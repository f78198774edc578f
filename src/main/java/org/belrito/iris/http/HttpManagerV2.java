/*
 * Carries out the messaging server's REST operations for the app through Retrofit: message sync
 * and sending, device push registration, presence, contact storage, vCards, read marks, logout and
 * support links. Most requests are enqueued from a task on the shared executor, and their
 * callbacks feed MessageHistoryManager, ContactsManager, PresenceManager and PreferenceUtil, then
 * signal screens through DatabaseManager change Uris or SystemNotificationBean entries. A typical
 * start-up chain is checkUMSVersion, then registerForPushMessage, whose default callback calls
 * getAllMessages; a message response starts getContactStorage, which in turn runs fetchVCards in
 * batches of up to 50 ids. createUMSHttpService must run first: many methods return without a
 * request while mUMSHttpService is null. The fields isContactSyncInProgress and
 * vCardContactListSize hold state between these asynchronous steps.
 */
package org.belrito.iris.http;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.umslibrary.http.UMSRestInterface;
import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.SuperPresenceResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.datamodel.db.ContactStorageData;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.MessageHistoryManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import rx.Observable;
import rx.Subscriber;

/**
 * HttpManager subclass whose methods wrap each request with logging, local bookkeeping and
 * user-visible failure notifications; the inherited fields mUMSHttpService, mContext, executor,
 * token and mUMSCredential carry the state the methods share.
 */
public class HttpManagerV2 extends HttpManager{

    /**
     * Besides tagging log lines, this static string is the monitor for the null-service check in
     * registerForPushMessage, so that lock is shared by every instance of the class.
     */
    static final String TAG = HttpManagerV2.class.getName();
    private VersionResponse mVersionResponse;
    /**
     * Number of message-history contact ids seen at the last vCard fetch; fetchVCards only
     * requests again when the current count is larger, and starting at 0 means the first non-empty
     * list always triggers a fetch.
     */
    private int vCardContactListSize=0;
    /**
     * Set under synchronized(this) in getContactStorage(long) and cleared when that request's
     * callback finishes, so a second sync asked for meanwhile is dropped instead of running in
     * parallel.
     */
    boolean isContactSyncInProgress;

    protected HttpManagerV2(){
        Log.d(TAG, "HttpManagerV2 instance created");
    }

    /**
     * Builds the Retrofit proxy only while none exists, so a later call with another adapter has
     * no effect until clearInstance sets the field back to null.
     */
    @Override
    protected void createUMSHttpService(Retrofit umsRestAdapter) {
        if(mUMSHttpService == null){
            mUMSHttpService = umsRestAdapter.create(UMSRestInterface.class);
        }
    }

    /**
     * Same message sync with no caller callback; results still reach the local stores and UI
     * through the change dispatch.
     */
    @Override
    public void getAllMessages(final long lastLogTimestamp) {
        getAllMessages(lastLogTimestamp, null);
    }

    /**
     * Fetches the change log since lastLogTimestamp, merges any messages into the local history,
     * saves the server's latest time, then starts a contact storage sync and dispatches a message
     * update before forwarding to the caller. When the response body is null none of these steps
     * run and the caller's callback is not invoked.
     */
    @Override
    public void getAllMessages(final long lastLogTimestamp, final Callback<MessageResponse> callback){
        // The executor is created lazily, so it must be ensured before the execute call below.
        checkAndCreateExecutor();
        Log.v(TAG, "Getting updated messages with arguments"+lastLogTimestamp);

        // With no service nothing is sent and the caller's callback is never called.
        if(mUMSHttpService != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The client id of the logged-in user identifies this device to the server
                        // alongside the timestamp.
                        String udid = PreferenceUtil.getInstance().getClientId(getLoggedInUser());
                        Call<MessageResponse> call = mUMSHttpService.getChangeLog(udid, lastLogTimestamp);

                        Callback<MessageResponse> callback1 = new Callback<MessageResponse>() {
                            @Override
                            public void onResponse(final Call<MessageResponse> call, final Response<MessageResponse> response) {
                                // Process the response on a separate thread
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Retrofit on Android delivers onResponse on the main
                                        // thread, so the history and database updates run on this
                                        // separate thread to keep them off it.
                                        MessageResponse messageResponse = response.body();
                                        if (messageResponse != null) {
                                            List<Message> mhList = messageResponse.getMessages();
                                            if (mhList != null && mhList.size() > 0) {
                                                Log.d(TAG, "Completed getAllMessages, fetched # messages : " + mhList.size());

                                                MessageHistoryManager mhsManager = MessageHistoryManager.getInstance();
                                                mhsManager.updateMessageThread(mhList);
                                                // The sync time only advances when messages arrived;
                                                // an empty list leaves the stored value untouched so
                                                // the next sync asks from the same point.
                                                PreferenceUtil.setUserAppInfo("KEY_LAST_MH_SYNC", response.body().getStatus().getLatestTime());
                                            } else {
                                                Log.d(TAG, "getAllMessages -> No new messages from the server");
                                            }

                                            // Contact storage is synced after every non-null
                                            // message response, even one with no new messages;
                                            // overlapping calls are dropped by the
                                            // isContactSyncInProgress guard.
                                            long lastContactStorageTimeStamp = PreferenceUtil.getLastContactStorageSync();
                                            Log.d(TAG, "SyncIssue::getContactStorage after message sync completed");
                                            getContactStorage(lastContactStorageTimeStamp);

                                            DatabaseManager databaseManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
                                            if (databaseManager != null) {
                                                // Observers registered for the messageupdate Uri
                                                // refresh their views when this change is
                                                // dispatched.
                                                Uri uri = Uri.parse(mContext.getString(R.string.messageupdate));
                                                Log.d(TAG, "getAllMessages->dispatch for message update");
                                                databaseManager.dispatchChange(false, uri);
                                            }

                                            // to notify the callbacks
                                            if (callback != null) {
                                                // The caller's callback runs on this background
                                                // thread, after the local history and dispatch are
                                                // done, so it sees the merged messages.
                                                callback.onResponse(call, response);
                                            }
                                        }
                                    }
                                }).start();
                            }//onResponse

                            // On failure the update is still dispatched so listening screens stop
                            // waiting, a retrieval-failed notification is posted, and the error is
                            // passed on to the caller.
                            @Override
                            public void onFailure(Call<MessageResponse> call, Throwable error) {
                                Log.e(TAG, "getAllMessages Failed", error);
                                DatabaseManager databaseManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
                                if (databaseManager != null) {
                                    Uri uri = Uri.parse(mContext.getString(R.string.messageupdate));
                                    databaseManager.dispatchChange(false, uri);
                                }

                                SystemNotificationBean notificationBean = new SystemNotificationBean(SystemNotificationBean.MESSAGE_RETRIEVAL_FAILED,
                                        mContext.getResources().getString(R.string.message_retrieval_failed),
                                        System.currentTimeMillis());
                                SystemNotificationManager.getInstance().add(notificationBean);

                                if (callback != null) {
                                    callback.onFailure(call, error);
                                }
                            }
                        };
                        call.enqueue(callback1);
                    } catch (Exception ex) {
                        // Exceptions while preparing the request post the same notification, but
                        // the caller's callback is not told in this path.
                        Log.e(TAG, "getAllMessages Failed", ex);
                        SystemNotificationBean notificationBean = new SystemNotificationBean(SystemNotificationBean.MESSAGE_RETRIEVAL_FAILED,
                                mContext.getResources().getString(R.string.message_retrieval_failed),
                                System.currentTimeMillis());
                        SystemNotificationManager.getInstance().add(notificationBean);
                    }
                }
            });
        }
    }

    /**
     * Stores the outgoing message locally as pending, sends it, then records the final status from
     * the response. The window id is sent without its type and restored before each later local
     * update, so the stored record always keeps the full id.
     */
    @Override
    public void sendNewMessage(final SendMessageRequest request) {
        checkAndCreateExecutor();
        Log.v(TAG, "Sending New Message");

        if(mUMSHttpService != null) {
            Runnable sendMessageCommand = new Runnable() {
                @Override
                public void run() {
                    try {
                        Message sendMessageBean = request.getMessage();
                        sendMessageBean.setBody(sendMessageBean.getBody());
                        //make the senders jid as from for client identification

                        String udid = PreferenceUtil.getInstance().getClientId(getLoggedInUser());
                        // The sender becomes jid plus a resource of the client id, for example
                        // "user@host" with id "abc" gives "user@host/abc", so the server can tell
                        // which device sent it.
                        sendMessageBean.setFrom(sendMessageBean.getFrom() + "/" + udid);
                        sendMessageBean.setMsgStatus(Message.STATE_PENDING);
                        sendMessageBean.setIsSender(true);

                        // Saving the pending message before the request lets it appear in the
                        // conversation at once; the callbacks below overwrite this record with the
                        // outcome.
                        MessageHistoryManager.getInstance().updateSendMessage(sendMessageBean);

                        // Kept so the callbacks can put back the typed window id after it is
                        // stripped for the request.
                        String window = sendMessageBean.getWindowId();
                        //send with the window ID without its type
                        sendMessageBean.setWindowId(sendMessageBean.getWindowWithoutType());

                        // The send sound plays when the request is issued, before any delivery
                        // result is known.
                        Utils.playSound(R.raw.send_sound);
                        final Call<SendMessageResponse> call = mUMSHttpService.sendNewMessage(udid, request);
                        Callback<SendMessageResponse> callback = new Callback<SendMessageResponse>() {
                            @Override
                            public void onResponse(Call<SendMessageResponse> call, Response<SendMessageResponse> response) {
                                Log.v(TAG, "Send New MessageBean Successful");
                                SendMessageResponse sendMessageResponse = response.body();
                                // Only a non-null body that is not an error response counts as
                                // success; a null body or an error body marks the message
                                // undelivered.
                                if (sendMessageResponse != null && !sendMessageResponse.isErrorResponse()) {
                                    sendMessageBean.setMsgStatus(2);
                                } else {
                                    sendMessageBean.setMsgStatus(Message.STATE_UNDELIVERED);
                                }
                                // The full window id is restored before saving so the record
                                // matches the pending entry stored earlier.
                                sendMessageBean.setWindowId(window);
                                MessageHistoryManager.getInstance().updateSendMessage(sendMessageBean);
                            }

                            @Override
                            public void onFailure(Call<SendMessageResponse> call, Throwable error) {
                                Log.v(TAG, "Send New MessageBean Failed");
                                //restore the original window ID
                                sendMessageBean.setWindowId(window);
                                sendMessageBean.setMsgStatus(Message.STATE_UNDELIVERED);
                                MessageHistoryManager.getInstance().updateSendMessage(sendMessageBean);

                                SystemNotificationBean notificationBean = new SystemNotificationBean(SystemNotificationBean.MESSAGE_DELIVERY_FAILED,
                                        mContext.getResources().getString(R.string.message_delivery_failed),
                                        System.currentTimeMillis());
                                SystemNotificationManager.getInstance().add(notificationBean);
                            }
                        };
                        call.enqueue(callback);
                    } catch (Exception ex) {
                        // Failures while preparing the send only post a delivery-failed
                        // notification; no status update is written here.
                        ex.printStackTrace();
                        SystemNotificationBean notificationBean = new SystemNotificationBean(SystemNotificationBean.MESSAGE_DELIVERY_FAILED,
                                mContext.getResources().getString(R.string.message_delivery_failed),
                                System.currentTimeMillis());
                        SystemNotificationManager.getInstance().add(notificationBean);
                    }
                }
            };
            executor.execute(sendMessageCommand);
        }
    }

    /**
     * Asks the server for its version and, when it is at least the compliant version from
     * resources, stores the super presence from the response and goes on to push registration; a
     * lower version posts an incompatibility notification instead.
     */
    @Override
    public void checkUMSVersion(final String registrationToken, final Callback registerCallback) {
        Log.v(TAG, "Checking UMS version");
        Callback<VersionResponse> callback = new Callback<VersionResponse>() {

            @Override
            public void onResponse(Call<VersionResponse> call, Response<VersionResponse> response) {
                VersionResponse versionResponse = response.body();
                if(versionResponse != null && !versionResponse.isErrorResponse()) {
                    String umsVersion = versionResponse.getVersion();
                    String complaintVersion = mContext.getString(R.string.COMPLAINT_VERION);
                    int defaultVersionLength = 0;
                    if (!TextUtils.isEmpty(complaintVersion)) {
                        // split takes a regular expression, so the dot is escaped to split on
                        // literal dots.
                        String [] tempVersionStr =  complaintVersion.split("\\.");
                        if (tempVersionStr != null) {
                            // The part count of the compliant version, for example 3 for a value
                            // such as "2.1.0", is used for both conversions below so the two
                            // numbers are built with the same length.
                            defaultVersionLength = tempVersionStr.length;
                        }
                    }
                    long umsVersionLong = Utils.getVersionInt(umsVersion,defaultVersionLength);
                    long complaintVersionLong = Utils.getVersionInt(complaintVersion, defaultVersionLength);
                    // A server version equal to or above the compliant one is accepted.
                    if (umsVersionLong >= complaintVersionLong) {
                        // update the super presence status from the version response
                        PresenceManager.getInstance().setSuperPresenceStatus(versionResponse);

                        // With a caller callback registration reports to it; without one the
                        // default registerForPushMessage(String) handles the result and the token
                        // field is cleared afterwards.
                        if(registerCallback != null ) {
                            Log.v(TAG, "UMS version is compatible");
                            registerForPushMessage(registrationToken, registerCallback);
                        } else {
                            Log.d(TAG, "Token is set in getConfig, doing token registration");
                            registerForPushMessage(registrationToken);
                            token = null;
                        }
                    } else {
                        // No registration follows an incompatible version, so push messages and
                        // the message sync it triggers never start.
                        notifyVersionError(null);
                    }
                }
            }

            // A failed version request is ignored: no notification is posted and registration does
            // not happen.
            @Override
            public void onFailure(Call<VersionResponse> call, Throwable t) {
			}

            // Posts the incompatible-version notification, formatted with the compliant version,
            // and dispatches a message update so screens showing notifications refresh.
            private void notifyVersionError(String msg) {
                String complaintVersion = mContext.getString(R.string.COMPLAINT_VERION);
                String strNotMatch = String.format(mContext.getString(R.string.incomplaint_server_version),complaintVersion);
                SystemNotificationBean notificationBean = new SystemNotificationBean(SystemNotificationBean.UMS_COMPLAINT_FAILED,
                        strNotMatch, System.currentTimeMillis());
                SystemNotificationManager.getInstance().add(notificationBean);
                DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
                Uri uri = Uri.parse(mContext.getString(R.string.messageupdate));
                databaseManager.dispatchChange(false, uri);
            }
        };

        checkAndCreateExecutor();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The version request is issued from the executor thread; its callback above
                // decides whether registration follows.
                Call<VersionResponse> call = mUMSHttpService.getVersion();
                call.enqueue(callback);
            }
        };
        executor.execute(runnable);
    }

    /**
     * Registers with a default callback: success sets the user presence and starts the message
     * sync, while an error body or a failure posts a registration-failed notification.
     */
    @Override
    public void registerForPushMessage(final String token){
        Log.v(TAG, "Registering for GCM Push Message with token :" + token);
        Callback<RegistrationResponse> callback = new Callback<RegistrationResponse>() {

            @Override
            public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                RegistrationResponse res = response.body();
                if(res != null && !res.isErrorResponse()) {
                    Log.v(TAG, "Push Registration Successful");
                    setUserPresence();
                    getAllMessages();
                } else {
                    // The logged and notified text is "code::message", for example "500::Internal
                    // Server Error".
                    Log.v(TAG, "Push Registration Failed::" + response.code() + "::" + response.message());
                    // The progress dialog is dismissed only on the error-body path; onFailure
                    // below posts the notification without dismissing it.
                    Utils.dismissProgressDialog();
                    notifyRegistrationError(response.code()+"::"+response.message());
                }
            }

            @Override
            public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                Log.e(TAG, "Push Registration Failed", t);
                notifyRegistrationError(t.getMessage());
            }

            // Formats the detail into the registration-failed string, posts it, and dispatches a
            // message update when a DatabaseManager exists.
            private void notifyRegistrationError(String msg) {
                SystemNotificationBean notificationBean = new SystemNotificationBean(SystemNotificationBean.UMS_REGISTRATION_FAILED,
                        String.format(mContext.getResources().getString(R.string.device_registration_failed), msg),
                        System.currentTimeMillis());
                SystemNotificationManager.getInstance().add(notificationBean);
                DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
                if (databaseManager != null) {
                    Uri uri = Uri.parse(mContext.getString(R.string.messageupdate));
                    databaseManager.dispatchChange(false, uri);
                }
            }
        };

        registerForPushMessage(token, callback);
    }

    /**
     * Builds the device registration request from the package name, device type resource, app
     * version and OS release and sends it for the credential username and client id. With no
     * service yet the token is only stored in the token field and the method returns.
     */
    @Override
    public void registerForPushMessage(final String token, final Callback<RegistrationResponse> listener) {
        // The null check runs under the TAG lock; the request building below happens outside it.
        synchronized (TAG) {
            if(mUMSHttpService == null) {
                Log.d(TAG, "UMS Http service is null in registerForPushMessage, so ignoring the call");
                this.token = token;
                return;
            }
        }

        this.token = token;
        final String packageName = mContext.getPackageName();
        // If the package lookup fails the request keeps an empty client version rather than
        // aborting registration.
        String appVersion = "";
        try {
            appVersion = mContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            // continue with the empty client version
        }

        final DeviceRegistrationRequest registrationRequest = new DeviceRegistrationRequest();
        registrationRequest.setToken(token);
        registrationRequest.setAppId(packageName);
        registrationRequest.setDeviceType(mContext.getString(R.string.gcm_device_Type));
        registrationRequest.setClientVersion(appVersion);
        registrationRequest.setDeviceVersion(Build.VERSION.RELEASE);

        String udid = PreferenceUtil.getInstance().getClientId(getLoggedInUser());
        // The registration path uses the credential username, which is not necessarily the same
        // call as getLoggedInUser used for the client id.
        final String jid =
                mUMSCredential.getUsername();

        try {
            registrationRequest.setClientVersion(mContext.getPackageManager().getPackageInfo(packageName, 0).versionName);
        } catch (Exception e) {
            Log.e(TAG, "registerForPushMessage", e);
        }
        checkAndCreateExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The jid and client id go in the request path; the caller's listener receives the
                // result directly.
                Call<RegistrationResponse> call = mUMSHttpService.register(jid, udid, registrationRequest);
                call.enqueue(listener);
            }
        };
        executor.execute(runnable);

    }

    /**
     * Sends a presence for the logged-in user with the client id as resource, priority 0 and the
     * unavailable show value, through setPresence so the callback also learns when there is no
     * service.
     */
    @Override
    public void setOfflinePresence(final Callback<SetPresenceInfoResponse> callback) {

        PresenceBean request = new PresenceBean();
        String userJid = getLoggedInUser();
        request.setJid(userJid);
        request.setRes(PreferenceUtil.getInstance().getClientId(getLoggedInUser()));
        request.setPriority(0);
        request.setShow(Utils.getContext().getString(R.string.status_unavailable));

        setPresence(userJid, request, callback);
    }

    /**
     * Returns a cold Observable: each subscription requests presence for the logged-in user only.
     * It completes after storing the first returned user and signals onError otherwise; it never
     * emits items.
     */
    @Override
    public Observable getUserPresence() {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                final Subscriber subscriber = (Subscriber) o;

                Log.d(TAG, "Calling getUserPresence");
                List<String> userList = new ArrayList<String>();
                // The request list holds exactly one jid, so at most the first entry of the
                // response is used.
                userList.add(getLoggedInUser());

                getPresence(userList, new Callback<PresenceInfoResponse>() {
                    @Override
                    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                        PresenceInfoResponse res = response.body();
                        if(res != null && !res.isErrorResponse()) {
                            Log.d(TAG, "Calling getUserPresence successful. " + res.toString());
                            List<PresenceBean> presenceBeans = res.getUsers();
                            if (presenceBeans != null && presenceBeans.size() > 0) {
                                PresenceBean presenceBean = res.getUsers().get(0);
                                if (presenceBean != null) {
                                    PresenceManager.getInstance().setUserPresence(presenceBean);
                                    if (subscriber != null) {
                                        subscriber.onCompleted();
                                    }
                                    // Returning here keeps onError below from following a
                                    // completed subscription.
                                    return;
                                }
                            }
                        } else {
                            Log.d(TAG, "Error in getUserPresence. " + response.code() + "::" + response.code());
                        }
                        // Reached for an error body, a null or empty user list, or a null first
                        // entry; the error carries the HTTP message text.
                        if (subscriber != null) {
                            subscriber.onError(new Exception(response.message()));
                        }
                    }

                    @Override
                    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        if (subscriber != null) {
                            subscriber.onError(t);
                        }
                    }
                });
            }

        });
    }

    /**
     * Starts a contact storage sync since timestamp unless one is already running or there is no
     * service. The response is handled on a new thread that parses and stores the contacts, saves
     * the new sync time, clears the flag and then fetches vCards and notifies the UI.
     */
    @Override
    public void getContactStorage(final long timestamp) {
        // Holding the instance lock makes the check and the setting of isContactSyncInProgress one
        // step, so two callers cannot both start a sync.
        synchronized (this) {
            if (isContactSyncInProgress) {
                Log.d(TAG, "Contact Storage is in progress, ignoring duplicate request with timestamp " + timestamp);
                return;
            }
            // Returning here leaves the flag unset, so a later call can still start a sync once a
            // service exists.
            if (mUMSHttpService == null) {
                return;
            }

            isContactSyncInProgress = true;
            Callback<ContactStorageResponse> callback = new Callback<ContactStorageResponse>() {
                @Override
                public void onResponse(Call<ContactStorageResponse> call, Response<ContactStorageResponse> response) {
                    //new thread to process contact storage updation
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ContactsManager contactsManager = ContactsManager.getInstance();
                            try {
                                ContactStorageResponse storageRes =  response.body();
                                // A null body throws here and is handled by the catch below like a
                                // parse failure, posting a retrieval-failed notification.
                                ContactStorageData contactStorageData = contactsManager.parseContactStorage(storageRes.getContactStorage());
                                if (contactStorageData != null) {
                                    //contacts fetched and saving it to the database
                                    contactsManager.updateContactStorageToDB(contactStorageData);
                                    Log.d(TAG, "getContactStorage successful. Fetched Contacts");
                                    // A zero timestamp leaves the stored sync time as it was, so
                                    // the next sync repeats from the earlier point.
                                    if (storageRes.getTimestamp() != 0) {
                                        PreferenceUtil.setUserAppInfo("KEY_LAST_CONTACT_SYNC", storageRes.getTimestamp());
                                    }
                                }  else {
                                    Log.d(TAG, "getContactStorage successful. No New Contacts  Found");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                                SystemNotificationBean notificationBean = new SystemNotificationBean(SystemNotificationBean.CS_RETRIEVAL_FAILED,
                                        String.format(mContext.getResources().getString(R.string.cs_retrieval_failed), e.getMessage()),
                                        System.currentTimeMillis());
                                SystemNotificationManager.getInstance().add(notificationBean);
                            }
                            //fetch vcards
                            isContactSyncInProgress=false;
                            // The flag is cleared first, then vCards are fetched after every
                            // response, including one whose parsing failed.
                            fetchVCards();
                            ContactsManager.getInstance().notifyToUI();
                        }
                    }).start();

                }

                // On a failed request the UI is notified and a notification posted, but no vCard
                // fetch follows; the flag is cleared last so a new sync can start.
                @Override
                public void onFailure(Call<ContactStorageResponse> call, Throwable error) {
                    Log.e(TAG, error.getMessage(), error);
                    ContactsManager.getInstance().notifyToUI();
                    SystemNotificationBean notificationBean = new SystemNotificationBean(SystemNotificationBean.CS_RETRIEVAL_FAILED,
                            String.format(mContext.getResources().getString(R.string.cs_retrieval_failed), error.getMessage()),
                            System.currentTimeMillis());
                    SystemNotificationManager.getInstance().add(notificationBean);
                    isContactSyncInProgress=false;
                }
            };
            // The call only schedules the request on the executor, so the instance lock is held
            // briefly and the callback runs after it is released.
            getContactStorage(timestamp, callback);
        }
    }

    /**
     * Sends the request with the caller's callback and skips the isContactSyncInProgress guard;
     * nothing is sent when there is no service.
     */
    @Override
    public void getContactStorage(final long timestamp , final Callback<ContactStorageResponse> callback) {
        if (mUMSHttpService != null) {
            checkAndCreateExecutor();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Call<ContactStorageResponse> call = mUMSHttpService.getContactStorage(timestamp);
                    call.enqueue(callback);
                }
            };
            executor.execute(runnable);
        }
    }

    /*
    * Fetches the contact storage and blocks until the response has been handled. Returns at once
    * when there is no service.
    *  */
    @Override
    public void refreshContactStorage() {
        Log.v(TAG , "Refreshing the contact storage");
        long timeStamp = PreferenceUtil.getLastContactStorageSync();

        // The callback notifies this object and the method waits on it. Retrofit on Android
        // delivers callbacks on the main thread, so this method has to be called off that thread
        // or the wait would keep the callback from ever running.
        final Object lock=new Object();
        Callback<ContactStorageResponse> mCallback = new Callback<ContactStorageResponse>() {
            @Override
            public void onResponse(Call<ContactStorageResponse> call, Response<ContactStorageResponse> response) {
                ContactsManager contactsManager = ContactsManager.getInstance();
                try {
                    ContactStorageResponse csresponse =  response.body();
                    ContactStorageData contactStorageData = contactsManager.parseContactStorage(csresponse.getContactStorage());
                    if (contactStorageData != null) {
                        contactsManager.updateContactStorageToDB(contactStorageData);
                        // As in getContactStorage(long), a zero timestamp keeps the previously
                        // stored sync time.
                        if (csresponse.getTimestamp() != 0) {
                            PreferenceUtil.setUserAppInfo("KEY_LAST_CONTACT_SYNC", csresponse.getTimestamp());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    // Releasing in finally wakes the waiting caller even when parsing or storing
                    // throws.
                    releaseLock();
                }
            }

            @Override
            public void onFailure(Call<ContactStorageResponse> call, Throwable t) {
                // A failed request also releases the caller, which then returns with the stored
                // contacts unchanged.
                releaseLock();
            }

            private void releaseLock() {
                synchronized (lock) {
                    lock.notify();
                }
            }
        };

        // Without a service the method returns at once and never waits.
        if (mUMSHttpService == null) {
            return;
        }
        getContactStorage(timeStamp , mCallback);

        try {
            synchronized (lock) {
                lock.wait();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the contact ids from message history on a new thread and, only when there are more
     * than at the last fetch, requests enterprise details and vCards for them plus the logged-in
     * user. The instance lock covers only starting the thread, not the work inside it.
     */
    @Override
    public void fetchVCards() {
        synchronized (this) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager databaseManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
                    if (databaseManager != null) {
                        List<String> jids = databaseManager.getContactIdsInMessageHistory();

                        //Only request vCards again when the contact list has grown
                        if (jids != null && jids.size() > vCardContactListSize) {
                            // The count is recorded before the logged-in user is added, so the
                            // next comparison is against message-history contacts only; for
                            // example 120 ids are stored as 120 and then 121 ids are requested.
                            vCardContactListSize = jids.size();
                            //Also add logged in user to list
                            String loggedInUser = HttpManager.getInstance().getLoggedInUser();
                            jids.add(loggedInUser);
                            getEnterpriseContactDetails(jids);

                            // Starts the batch chain at index 0; each batch's callback calls
                            // fetchVCards(list, next index) for the following one.
                            fetchVCards(jids, 0);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Sends one vCard batch starting at startout and passes the end index on, so getVCards'
     * callback continues with the next batch until startout reaches the list size.
     */
    private void fetchVCards (List<String> vCardapiList, int startout) {

        // The chain stops once startout reaches the end of the list, and a null list, as sent by
        // getUserVCard, stops it at once.
        if (vCardapiList == null || vCardapiList.size() < 0 || startout >= vCardapiList.size()) {
            return;
        }

        DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
        if (databaseManager != null) {
            List<String> tempContactList = vCardapiList;
            int finalIndex = 0;
            // A list shorter than 50 is sent whole with finalIndex equal to its size, so the next
            // call ends the chain.
            if(vCardapiList.size() < 50) {
                finalIndex = vCardapiList.size();
            } else {
                // Batches hold 50 ids; with 120 ids the batches cover 0 to 50, 50 to 100, and 100
                // to 150 clamped to 120.
                finalIndex = startout + 50;
                if (finalIndex > vCardapiList.size()) {
                    finalIndex = vCardapiList.size();
                }
                tempContactList = vCardapiList.subList(startout, finalIndex);
            }

            // The request body for the batch is built by DatabaseManager from the selected ids.
            VCardsRequest vCardRequest = databaseManager.getVCardRequest(tempContactList);
            Log.d(TAG, "Getting VCard for contacts " + startout + " to " + finalIndex );
            getVCards(vCardRequest, vCardapiList, finalIndex);
        }
    }

    @Override
    public void getUserVCard() {
        // Requests the vCard of the logged-in user through the single-jid overload.
        getUserVCard(getLoggedInUser());
    }

    /**
     * Requests one vCard; passing a null id list and index 0 makes the continuation in getVCards
     * end immediately.
     */
    @Override
    public void getUserVCard(String userJid) {
        DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
        List<String> userInfoList = new ArrayList<String>();
        userInfoList.add(userJid);
        if (databaseManager != null) {
            VCardsRequest vCardRequest = databaseManager.getVCardRequest(userInfoList);
            if (vCardRequest != null ) {
                getVCards(vCardRequest, null, 0);
            }
        }
    }

    /**
     * Uploads the user's own vCard from ContactsManager, with the client id, for the credential
     * username; the response is ignored and a failure is only logged.
     */
    @Override
    public void setVCard() {
        if (mUMSHttpService != null) {
            checkAndCreateExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    SetVCardRequest request = new SetVCardRequest();
                    String udid = PreferenceUtil.getInstance().getClientId(getLoggedInUser());
                    request.setUdid(udid);
                    String vCardData = ContactsManager.getInstance().getUserVCard();
                    request.setVcard(vCardData);
                    request.setUdid(udid);
                    String userJid =
                            mUMSCredential.getUsername();


                    Callback<SetVCardResponse> callback = new Callback<SetVCardResponse>() {
                        @Override
                        public void onResponse(Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
                        }

                        @Override
                        public void onFailure(Call<SetVCardResponse> call, Throwable t) {
                            Log.d(TAG, "Set vCardResponse : " + t);
                        }
                    };

                    Call<SetVCardResponse> call = mUMSHttpService.setVCard(userJid, request);
                    call.enqueue(callback);
                }
            });
        }
    }

    /**
     * Requests the vCards of one batch and stores them through ContactsManager, dispatching a
     * vcardupdate change when any came back. Success, a processing exception and a failed request
     * all continue with fetchVCards(contactIdList, noOfContactsSent), so one bad batch does not
     * stop the rest.
     */
    public void getVCards(final VCardsRequest vCardsRequest, final List<String>contactIdList, final int noOfContactsSent) {
        if (mUMSHttpService != null) {
            checkAndCreateExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Call<VCardResponse> call = mUMSHttpService.getVCards(vCardsRequest);
                    Callback<VCardResponse> callback = new Callback<VCardResponse>() {
                        @Override
                        public void onResponse(Call<VCardResponse> call,final Response<VCardResponse> response) {
                            // Processing is moved onto the executor so the vCard storage does not
                            // run on the thread delivering the callback.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A null body throws on the next line and is caught below,
                                        // after which the chain still continues.
                                        VCardResponse vCardResponse = response.body();

                                        ContactsManager.getInstance().intializeVCard(vCardResponse.getVcards());
                                        if (vCardResponse.getVcards().size()>0){
                                            Uri uri = Uri.parse(mContext.getString(R.string.vcardupdate));
                                            DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
                                            if (databaseManager != null) {
                                                databaseManager.dispatchChange(false, uri);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.e(TAG, ex.getMessage(), ex);
                                    }
                                    //process old ID list to fetch remaining Vcards
                                    fetchVCards(contactIdList, noOfContactsSent);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call<VCardResponse> call, Throwable t) {
                            Log.d(TAG, "vCardResponse : " + t);
                            //process old ID list to fetch remaining Vcards
                            fetchVCards(contactIdList,noOfContactsSent);
                        }
                    };
                    call.enqueue(callback);
                }
            });
        }
    }

    /**
     * Requests presence for the given jids and hands the result straight to the listener; nothing
     * is sent and the listener is not called when there is no service.
     */
    @Override
    public void getPresence(List<String> userList, Callback<PresenceInfoResponse> listener) {
        if (mUMSHttpService != null) {
            final PresenceInfoRequest presenceInfoRequest = new PresenceInfoRequest();
            presenceInfoRequest.setJids(userList);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Call<PresenceInfoResponse> call = mUMSHttpService.getPresenceInfo(presenceInfoRequest);
                    call.enqueue(listener);
                }
            };
            executor.execute(runnable);
        }
    }

    @Override
    public void setPresence(final String jid, final PresenceBean presence, final Callback<SetPresenceInfoResponse> listener) {
        // Without a service the listener gets onFailure(null, null) synchronously, so listeners
        // must accept null arguments.
        if (mUMSHttpService == null) {
            listener.onFailure(null, null);
        }else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Call<SetPresenceInfoResponse> setPresenceInfoResponseCall = mUMSHttpService
                            .setPresenceInfo(jid, presence);
                    setPresenceInfoResponseCall.enqueue(listener);
                }
            };
            executor.execute(runnable);
        }
    }

    /**
     * Reads the super presence for this device's client id and passes the response straight to the
     * listener.
     */
    @Override
    public void getSuperPresence(final Callback<SuperPresenceResponse> listener) {
        if(mUMSHttpService != null){
            Runnable superPresenceCommand = new Runnable() {
                @Override
                public void run() {
                    String udid = PreferenceUtil.getInstance().getClientId(getLoggedInUser());
                    Call<SuperPresenceResponse> callSuperPresence = mUMSHttpService.getSuperPresence(udid);
                    callSuperPresence.enqueue(listener);
                }
            };
            executor.execute(superPresenceCommand);
        }
    }

    /**
     * Only the show value and priority of the bean are sent, under this device's client id.
     */
    @Override
    public void setSuperPresence(final PresenceBean bean, final Callback<UMSResponse> listener) {
        if(mUMSHttpService != null){
            Runnable superPresenceCommand = new Runnable() {
                @Override
                public void run() {
                    String udid = PreferenceUtil.getInstance().getClientId(getLoggedInUser());
                    final ShowPresenceRequest request = new ShowPresenceRequest();
                    request.setShow(bean.getShowValue());
                    request.setPriority(bean.getPriority());
                    Call<UMSResponse> callSuperPresence = mUMSHttpService.showSuperPresence(udid, request);
                    callSuperPresence.enqueue(listener);
                }
            };
            executor.execute(superPresenceCommand);
        }
    }

    /**
     * Sends the location for this device; a null listener is replaced by a callback that does
     * nothing, because Retrofit's enqueue does not accept a null callback.
     */
    @Override
    public void setLocation(final PresenceBean.Location location, final Callback<UMSResponse> listener) {
        if(mUMSHttpService != null){
            Runnable locationCommand = new Runnable() {
                @Override
                public void run() {
                    String udid = PreferenceUtil.getInstance().getClientId(getLoggedInUser());
                    LocationRequest locationRequest = new LocationRequest(location);

                    Call<UMSResponse> callLocation = mUMSHttpService.setSuperPresenceLocation(udid, locationRequest);
                    Callback<UMSResponse> callBackListener = listener;
                    if (listener == null) {
                        callBackListener = new Callback<UMSResponse>() {
                            @Override
                            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {

                            }
                            @Override
                            public void onFailure(Call<UMSResponse> call, Throwable t) {

                            }
                        };
                    }
                    callLocation.enqueue(callBackListener);
                }
            };
            executor.execute(locationCommand);
        }
    }

    /**
     * Sends the location text for this device's client id; the listener is passed to enqueue as
     * given.
     */
    @Override
    public void setLocationText(final LocationTextRequest locationTextRequest, final Callback<UMSResponse> listener) {
        if(mUMSHttpService != null){
            Runnable locationCommand = new Runnable() {
                @Override
                public void run() {
                    String udid = PreferenceUtil.getInstance().getClientId(getLoggedInUser());
                    Call<UMSResponse> callLocation = mUMSHttpService.setSuperPresenceLocationText(udid, locationTextRequest);
                    callLocation.enqueue(listener);
                }
            };
            executor.execute(locationCommand);
        }
    }

    /**
     * Wraps the text in a FreeTextRequest and sends it for this device's client id.
     */
    @Override
    public void setPresenceFreeText(final String text, final Callback<UMSResponse> listener) {
        if (mUMSHttpService != null) {
            Runnable freeTextCommand = new Runnable() {
                @Override
                public void run() {
                    String udid = PreferenceUtil.getInstance().getClientId(getLoggedInUser());
                    FreeTextRequest freeTextRequest = new FreeTextRequest();
                    freeTextRequest.setFreeText(text);
                    Call<UMSResponse> callFreeText = mUMSHttpService.setSuperPresenceFreeText(udid, freeTextRequest);
                    callFreeText.enqueue(listener);
                }
            };
            executor.execute(freeTextCommand);
        }
    }

    /**
     * Chooses the delete endpoint from the enum value: free text, location or the whole super
     * presence. Comparing ordinals matches comparing the constants themselves; any other value
     * sends nothing and the listener is not called.
     */
    @Override
    public void deleteSuperPresence(final PresenceDelete data, final Callback<UMSResponse> listener) {
        if (mUMSHttpService != null) {
            Runnable deleteCommand = new Runnable() {
                @Override
                public void run() {
                    Call<UMSResponse> call ;
                    String udid = PreferenceUtil.getInstance().getClientId(getLoggedInUser());
                    if (data.ordinal() == PresenceDelete.DeleteFreeText.ordinal()) {
                        call = mUMSHttpService.deleteSuperPresenceFreeText(udid);
                        call.enqueue(listener);
                    } else if (data.ordinal() == PresenceDelete.DeleteLocation.ordinal()) {
                        call = mUMSHttpService.deleteSuperPresenceLocation(udid);
                        call.enqueue(listener);
                    } else if (data.ordinal() == PresenceDelete.DeletePresence.ordinal()) {
                        call = mUMSHttpService.deleteSuperPresence(udid);
                        call.enqueue(listener);
                    }
                }
            };
            executor.execute(deleteCommand);
        }
    }

    /**
     * Builds a request with from set to "all" and one message id "0" and sends it through
     * markMessagesAsRead.
     */
    @Override
    public void markAllMessagesAsRead() {
        MessageListRequest messageListRequest = new MessageListRequest();
        messageListRequest.setFrom("all");
        List<MessageListRequest.MessageId> msgIdList = new ArrayList<>();
        msgIdList.add(new MessageListRequest.MessageId("0"));
        messageListRequest.setMessages(msgIdList);
        markMessagesAsRead(messageListRequest);
    }

    /**
     * Sends the read marks for this device's client id; the outcome is only logged and no caller
     * is told.
     */
    @Override
    public void markMessagesAsRead(final MessageListRequest messageList) {
        if (mUMSHttpService != null) {
            Log.d(TAG, "Marking messages as read.");
            checkAndCreateExecutor();
            Runnable markAsReadCommand = new Runnable() {
                @Override
                public void run() {
                    final String udid = PreferenceUtil.getInstance().getClientId(getLoggedInUser());
                    Callback<UMSResponse> callback = new Callback<UMSResponse>() {
                        @Override
                        public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                            UMSResponse responseBean = response.body();
                            if(responseBean != null && !responseBean.isErrorResponse()) {
                                Log.d(TAG, "Successfully marked messages as Read");
                            } else {
                                Log.d(TAG, response.code() + "::" + response.message());
                            }
                        }

                        @Override
                        public void onFailure(Call<UMSResponse> call, Throwable t) {
                            Log.e(TAG, t.getMessage(), t);
                        }
                    };

                    Call<UMSResponse> call = mUMSHttpService.markMessagesAsRead(udid, messageList);
                    call.enqueue(callback);
                }
            };
            executor.execute(markAsReadCommand);
        }
    }

    /**
     * Uploads contact storage: the XML is Base64-encoded without line breaks, and the timestamp is
     * wrapped in a timestamp element and encoded the same way, so "123" is sent as the encoding of
     * that element holding 123. The call is enqueued from the calling thread, and with no service
     * the callback is never called.
     */
    @Override
    public void setContactStorage(String contactStorageTimeStamp, String xml, Callback<UMSResponse> callback) {
        if (mUMSHttpService != null) {
            SetContactStorageRequest contactStorageRequest = new SetContactStorageRequest();
            String encodedString = Base64.encodeToString(xml.getBytes(), Base64.NO_WRAP);
            contactStorageRequest.setContactStorage(encodedString);

            String csTsBlob = "<timestamp xmlns=\"bsft-private-storage\">"+contactStorageTimeStamp+"</timestamp>";
            contactStorageRequest.setTimestampBlob(new String(Base64.encode(csTsBlob.getBytes(), Base64.NO_WRAP)));
            String jid =
                    mUMSCredential.getUsername();
            Call<UMSResponse> call = mUMSHttpService.setContactStorage(jid, contactStorageRequest);
            call.enqueue(callback);
        }
    }

    /**
     * On the executor, unregisters the device and then always signs out locally: XSI is
     * disconnected, the stored config and profile data cleared, and the activity cleaned up,
     * finished and replaced by LoginActivity with the sign-out extra. With no service the local
     * sign-out runs without a request.
     */
    @Override
    public void logout(final HomeScreenActivity activity) {
        checkAndCreateExecutor();
        Log.v(TAG, "Doing Logout process");

        Runnable command = new Runnable() {
            @Override
            public void run() {
                final String jid = getLoggedInUser();
                final String udid = PreferenceUtil.getInstance().getClientId(getLoggedInUser());

                final Callback<UMSResponse> callback = new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                        UMSResponse responseData = response.body();
                        Log.d(TAG, "Device Unregistration Success Status:: " + response.code() + "::" + response.message());
                        if (responseData != null && !responseData.isErrorResponse()) {
                            // delete the push token on a separate thread
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InstanceID instanceID = InstanceID.getInstance(mContext.getApplicationContext());
                                        instanceID.deleteToken(mContext.getString(R.string.gcm_defaultSenderId),
                                                "GCM");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }).start();
                        } else {
                            Log.d(TAG, "Error unregistering the device : " + response.code() + "::" + response.message());
                            notifyError(response.message());
                        }
                        // Local sign-out follows an error body as well, after the error
                        // notification, so the user is logged out whatever the server answered.
                        logout();
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        Log.d(TAG, "Device Unregistration Failed:: " + t.getMessage());
                        // A failed unregistration request also signs out locally, without a
                        // notification.
                        logout();
                    }

                    // cleanUpData runs before finish, and LoginActivity is started with the flag
                    // that marks a sign-out.
                    private void logout() {
                        XSIManager.getInstance().disconnect();
                        PreferenceUtil.setUserAppInfo("CONFIG_DATA", null);
                        PreferenceUtil.setUserAppInfo("PROFILE_DATA", null);
                        Intent i = new Intent(activity, LoginActivity.class);
                        i.putExtra("onSingoutAction",true);
                        activity.cleanUpData();
                        activity.finish();
                        activity.startActivity(i);
                    }

                    // Reuses the registration-failed notification type and string for
                    // unregistration errors and dismisses any progress dialog.
                    private void notifyError(String msg) {
                        SystemNotificationBean notificationBean = new SystemNotificationBean(SystemNotificationBean.UMS_REGISTRATION_FAILED,
                                String.format(mContext.getResources().getString(R.string.device_registration_failed), msg),
                                System.currentTimeMillis());
                        SystemNotificationManager.getInstance().add(notificationBean);
                        Utils.dismissProgressDialog();
                    }
                };

                // Without a service the same local sign-out steps run directly on the executor
                // thread.
                if(mUMSHttpService == null) {
                    XSIManager.getInstance().disconnect();
                    PreferenceUtil.setUserAppInfo("CONFIG_DATA", null);
                    PreferenceUtil.setUserAppInfo("PROFILE_DATA", null);
                    Intent i = new Intent(activity, LoginActivity.class);
                    i.putExtra("onSingoutAction",true);
                    activity.cleanUpData();
                    activity.finish();
                    activity.startActivity(i);
                } else {
                    Call<UMSResponse> call = mUMSHttpService.unregisterDevice(jid, udid);
                    call.enqueue(callback);
                }
            }
        };
        executor.execute(command);
    }

    @Override
    public void getSupportLinks(final Callback<LinkBean> listener) {
        // The links are served beside XSI, at the server address the user signed in with.
        createTestLinkHttpService(XSIManager.getInstance().getLoginCredentials().getDomain());
        // When no link service could be created the listener is never called.
        if( mLinkHttpService != null){
            checkAndCreateExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Call<LinkBean> call = mLinkHttpService.getSupportLink();
                    call.enqueue(listener);
                }
            });
        }
    }

    /**
     * Drops both Retrofit services so createUMSHttpService builds a fresh one on its next call;
     * the executor and other fields are left as they are.
     */
    @Override
    public void clearInstance(){
        if (mUMSHttpService != null){
            mUMSHttpService = null;
        }
        if (mHttpService != null) {
            mHttpService = null;
        }
    }
}
