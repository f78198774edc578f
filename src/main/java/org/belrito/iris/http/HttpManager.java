/*
 * Keeps one process-wide instance that builds Retrofit services on OkHttp clients for three
 * backends: IHS with basic authentication, UMS whose base URL comes from DNSResolver, and a
 * test-link endpoint. The expected order is init(context), then createIHSHttpService, then
 * getConfig. getConfig fetches the config on a background scheduler, stores it, derives the UMS
 * credential and, once a URL resolves, calls initializeUMS. initializeUMS builds the UMS adapter,
 * hands it to the subclass through createUMSHttpService and starts push registration. Subclasses
 * implement the UMS calls, updateUMSLogging retunes the logging interceptors collected from each
 * client, and background work shares a lazily created four-thread pool.
 */
package org.belrito.iris.http;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.umslibrary.http.HttpAuthenticator;
import com.belrito.android.umslibrary.http.HttpInterceptor;
import com.belrito.android.umslibrary.http.UMSRestInterface;
import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.SuperPresenceResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.logger.DebugUtil;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.HubManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.push.RegistrationIntentService;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Ensures creation of UMS and Test links service 
 */
public abstract class HttpManager {
    /**
     * Also serves as the lock object for getInstance and setInstance.
     */
    protected static final String TAG = HttpManager.class.getName();

    protected static final int MAX_JIDS_IN_VCARD_REQUEST = 50;

    /**
     * Shared pool, created on first use by checkAndCreateExecutor; the contact-detail work and
     * both stages of the config request run on it.
     */
    protected ExecutorService executor;

    protected IHSRestInterface mHttpService;
    protected UMSRestInterface mUMSHttpService;
    protected TestLinkRestInterface mLinkHttpService;
    protected GsonConverterFactory umsGsonConverter;
    /**
     * Static and set only by init; the getConfig error handler, initializeUMS and updateUMSLogging
     * dereference it, so init must run first.
     */
    protected static Context mContext;
    protected static HttpManager instance = null;
    /**
     * Stays null until initializeUMSCredential sees a non-empty username and password; while null,
     * getLoggedInUser falls back to XSIManager.
     */
    protected XsiCredentials mUMSCredential;
    /**
     * Passed to initializeUMS as its token argument; this class only reads it.
     */
    protected String token;

    /**
     * Non-null only after initializeUMS, so updateUMSLogging uses it as the sign that UMS was set
     * up.
     */
    private Retrofit mUMSRestAdapter; 

    //Logging
    private List<HttpLoggingInterceptor> mUMSHttpLogging;
    /**
     * These lists hold the logging interceptors taken from each built client, so updateUMSLogging
     * can change their level after the clients exist.
     */
    private List<HttpLoggingInterceptor> mIHSHttpLogging;
    private List<HttpLoggingInterceptor> mLinkHttpLogging;

    /**
     * Protected Constructor
     */
    protected HttpManager() {
    	Log.d(TAG, "HttpManager instance created");
    }
    
    /**
     * The custom deserializer means ConfigDetailsBean is parsed differently from plain Gson; both
     * the IHS and UMS adapters use this converter, so it must exist before either is built.
     */
    void createUMSGsonConverter() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(ConfigDetailsBean.class, new ConfigDetailsBean.ConfigDetailsDeserializer());
        Gson gson = gsonBuilder.create();

        umsGsonConverter = GsonConverterFactory.create(gson);
    }

    /**
     * Called before each executor.execute in this class so the pool exists on first use.
     */
    protected void checkAndCreateExecutor() {
        if(executor == null) {
            executor = Executors.newFixedThreadPool(4);
        }
    }    
    
    /**
     * Get Logged In User
     */
    public String getLoggedInUser() {
    	// Prefers the UMS username once config has supplied credentials; before that it asks
    	// XSIManager.
    	return (null == mUMSCredential) ? XSIManager.getInstance().getLoggedInUser() : mUMSCredential.getUsername();
    } 
    
    /**
     * Creates Http Client builder with Logging configured.
     */
    protected OkHttpClient.Builder getOkHttpClient() {
        // Returns the unbuilt builder so callers can add an authenticator and interceptors before
        // build.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        // BASIC logs only request and response lines; updateUMSLogging may raise this to BODY
        // later.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(logging);
        return builder;
    }

    /**
     * Creates Http Client object with Logging configured, using the
     * platform's default certificate and host name checks.
     */    
    protected static OkHttpClient getUnsafeOkHttpClient() {
        // Unlike getOkHttpClient, returns an already built client with the same BASIC logging and
        // nothing else added.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(logging);

        OkHttpClient okHttpClient = builder.build();
        return okHttpClient;
    }    

    /** 
     * Returns the instances of HttpLoggingInterceptor associated with the client
     * @param client
     */
    private List<HttpLoggingInterceptor> getHttpLoggingInterceptor(OkHttpClient client) {
        // Returns null for a null client, otherwise a list that may be empty; for example, the UMS
        // client from initializeUMS yields a list of one, since the user-agent and UMS
        // interceptors are not logging interceptors.
        List<HttpLoggingInterceptor> httpLoggingList = null;
        if(client == null) { 
        } else {
            httpLoggingList = new ArrayList<>();

            // interceptors() lists application interceptors, which is where addInterceptor placed
            // the logging one.
            List<Interceptor> interceptorList = client.interceptors();
            if(interceptorList != null) {
                for(Interceptor i : interceptorList) {
                    if(i instanceof HttpLoggingInterceptor) {
                        HttpLoggingInterceptor interceptor = (HttpLoggingInterceptor)i;
                        httpLoggingList.add(interceptor);
                    }
                }
            }
        }

        return httpLoggingList;
    }

    /**
     * Method to initialize an Http Service for Test links
     * @param serverEndPoint
     */
    public void createTestLinkHttpService(String serverEndPoint) {
        // Built only once; later calls with another endpoint keep the first service.
        if(mLinkHttpService == null) {
            OkHttpClient.Builder builder = getOkHttpClient();
            OkHttpClient okHttpClient = builder.build();

            mLinkHttpLogging = getHttpLoggingInterceptor(okHttpClient);

            // Uses a default Gson converter, without the ConfigDetailsBean deserializer.
            Retrofit retrofit = new Retrofit.Builder().baseUrl(serverEndPoint)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            mLinkHttpService = retrofit.create(TestLinkRestInterface.class);
        }
    }

    /**
     * Method to initialize an Http Service for IHS operations 
     * @param credential
     * @param serverEndPoint
     */
    public void createIHSHttpService(XsiCredentials credential, String serverEndPoint) {
        // Runs on every call, even when the IHS service already exists, so umsGsonConverter is
        // non-null afterwards for initializeUMS.
        createUMSGsonConverter();
        if(mHttpService == null) {
            // credential is dereferenced here, so it must be non-null on the first call.
            HttpAuthenticator authenticator = new HttpAuthenticator(credential.getUsername(), credential.getPassword());

            OkHttpClient.Builder httpClientBuilder = getOkHttpClient();         
            httpClientBuilder.authenticator(authenticator);

            OkHttpClient okHttpClient = httpClientBuilder.build();
            //get the Http logging interceptor
            mIHSHttpLogging = getHttpLoggingInterceptor(okHttpClient);

            // Uses umsGsonConverter so the config response from getConfig goes through the custom
            // deserializer.
            Retrofit ihsRestAdapter = new Retrofit.Builder().baseUrl(serverEndPoint).client(okHttpClient)
                    .addConverterFactory(umsGsonConverter)
                    .build();

            mHttpService = ihsRestAdapter.create(IHSRestInterface.class);
        }    
    }

    /**
     * Getter for UMS Credentials
     */
    public XsiCredentials getUMSCredential() {
        return mUMSCredential;
    }

    /**
     * Fetches enterprise directory details for the given contacts and updates them in the DB
     */
    protected void getEnterpriseContactDetails(final List<String> contactList) {
        checkAndCreateExecutor();
        executor.execute(new Runnable() {      
            public void run() {

                // Contact data:
                List<Contact> dbContactList = ContactsManager.getInstance().getContactsFromDB(contactList);

                // Each id is fetched from the directory one at a time on a pool thread; an
                // exception for one id is logged and the loop continues with the next.
                for(String contactId: contactList) {
                    try {
                        ContactsData contactData = XSIManager.getInstance().getDirectoryContactDetail(contactId);

                        if (contactData != null) {
                            List<ContactInfo> enterpriseContactList = contactData.getEnterpriseContacts();

                            if (enterpriseContactList != null) {
                                for (ContactInfo tempInfo : enterpriseContactList) {
                                    
                                    // A Contact with only the id set, used as a probe for indexOf,
                                    // so finding a match depends on Contact's equality.
                                    Contact contact = new Contact();
                                    contact.setContactId(contactId);

                                    if(null != dbContactList) {
                                        int index = dbContactList.indexOf(contact); 

                                        if(-1 != index) {
                                            Log.d(TAG, "Updating contact for "+contactId+" with enterprise details");
                                            // Merges the enterprise info into the stored row, then
                                            // puts the stored private id back on the result before
                                            // writing it.
                                            contact = ContactsManager.getInstance().transformContactInfoToContact(dbContactList.get(index), tempInfo);
                                            contact.setPrivateId(dbContactList.get(index).getPrivateId());
                                            ContactsManager.getInstance().updateContactToDB(contact);  
                                        }else if( contactId.equalsIgnoreCase(getLoggedInUser()) ) {
                                            Log.d(TAG, "Updating contact for "+contactId+" with enterprise details");
                                            Contact tempContact = ContactsManager.getInstance().transformContactInfoToContact(tempInfo);
                                            ContactsManager.getInstance().updateContactToDB(tempContact);                         
                                        }                                        
                                    }
                                }
                            }
                        }                    
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);                    
                    }
                }


                Log.d("Contact Data", "contact");
            }        
        });        
    }   

    /**
     * Make API call to get CONFIG.json
     */
    public void getConfig() {
        // The work is the private getConfig, subscribed on the io scheduler and observed on the
        // main thread; success emissions are ignored and only errors are acted on.
        Observable<String> observable = Observable.create(subscriber -> 
                getConfig(subscriber)
                );
        observable = observable.subscribeOn(Schedulers.io());
        observable = observable.observeOn(AndroidSchedulers.mainThread());
        observable.subscribe(
                // handleNext
                status -> {
                },
                // handleError
                error -> {
                    String errorMessage;
                    // A JsonSyntaxException means the body could not be parsed and gives
                    // config_file_error formatted with the app name; any other error, including
                    // the empty-message exceptions from the private getConfig, gives networkerror.
                    if (null != error && error instanceof JsonSyntaxException) {
                    	errorMessage = String.format(mContext.getResources().getString(R.string.config_file_error), mContext.getResources().getString(R.string.app_name));
                    } else {
                       	errorMessage = mContext.getResources().getString(R.string.networkerror);
                    }

                    // Posts a NETWORK_FAILURE system notification, then dispatches a change on the
                    // message URI so its observers refresh.
                    SystemNotificationBean bean = new SystemNotificationBean(SystemNotificationBean.NETWORK_FAILURE, 
                            errorMessage, System.currentTimeMillis());
                    SystemNotificationManager.getInstance().add(bean);

                    Log.d(TAG, "Unable to resolve the UMS URL" );
                    // Update UI:
                    DatabaseManager manager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
                    Uri messageURI = Uri.parse(mContext.getString(R.string.messageupdate)); 

                    manager.dispatchChange(false, messageURI);
                });
    }

    /**
     * Make API call to get CONFIG.json
     */
    private void getConfig(Subscriber<? super String> subscriber) {
        Log.d(TAG, "Making Config.json Request");
        
        // When the IHS service does not exist yet it returns without calling onNext, onError or
        // onCompleted, so the subscriber gets no signal.
        if(mHttpService == null) {
            Log.d(TAG, "NOT Making Config.json since HTTP Service is null");
            return;
        }

        checkAndCreateExecutor();
        // enqueue is already asynchronous; the response is passed back to the pool so the
        // preference write and manager updates run there rather than on Retrofit's callback
        // thread, which is the main thread on Android by default.
        executor.execute(new Runnable() {      
            public void run() {
                Callback<ConfigDetailsBean> callback = new Callback<ConfigDetailsBean>() {
                    public void onResponse(Call<ConfigDetailsBean> call, final Response<ConfigDetailsBean> response) {
                        executor.execute(new Runnable() {
                            public void run() {
                                ConfigDetailsBean configDetailsBean = response.body();
                                Log.d(TAG, "Received config response");
                                if( configDetailsBean != null ) {
                                    // Re-serializes the parsed bean with a default Gson and stores
                                    // the JSON under CONFIG_DATA.
                                    String configData = new Gson().toJson(configDetailsBean);
                                    PreferenceUtil.setUserAppInfo("CONFIG_DATA", configData);
                                    XSIManager.getInstance().setConfigDetail(configDetailsBean);
                                    
                                    
                                    //Load the Hub Service url from config
                                    HubManager.getInstance().loadHubService(configDetailsBean);

                                    //Get credentials for UMS from config
                                    initializeUMSCredential(configDetailsBean);
                                    // The credential and DNSResolver's config are set before
                                    // getURL is checked, and initializeUMS reads
                                    // DNSResolver.getURL() as its base URL, so this order matters.
                                    DNSResolver.setConfigDetailsBean(configDetailsBean);
                                    if(DNSResolver.getURL() != null) {
                                        // Runs on the singleton and takes the username and
                                        // password straight from the config, not from
                                        // mUMSCredential, so it still runs when
                                        // initializeUMSCredential kept the old credential.
                                        instance.initializeUMS(configDetailsBean.getUsername(), configDetailsBean.getPassword(), token);
                                        subscriber.onNext("config completed");
                                        subscriber.onCompleted();
                                    } else {
                                        // An unresolvable URL is reported as an exception with an
                                        // empty message, which the error handler shows as
                                        // networkerror.
                                        subscriber.onError(new Exception(""));
                                    }
                                } else {
                                    subscriber.onError(new Exception(""));
                                    Log.d(TAG, "Config details bean is null!");
                                }
                             }
                        });                        
                    }

                    // Network and conversion failures arrive here; a JsonSyntaxException from the
                    // converter leads to the config_file_error message.
                    public void onFailure(Call<ConfigDetailsBean> call, Throwable t) {
                        Log.e(TAG, "getConfig Failed ", t);
                        subscriber.onError(t);
                    }
                };
                Call<ConfigDetailsBean> call = mHttpService.getConfig();
                call.enqueue(callback);
            }
        });        
    }
    /**
     * Re-Initialization of UMS Http Service
     */
    public void reinitializeUMS() {
    	// UMS is rebuilt only when its service is missing, config has supplied credentials and a
    	// URL is resolvable. The converter can still be null if createIHSHttpService never ran.
    	if(mUMSHttpService == null && mUMSCredential != null && DNSResolver.getURL() != null) {
            if(umsGsonConverter == null) {
                createUMSGsonConverter();
            }
    		// Reuses the stored token and the credential taken from the last config.
    		initializeUMS(mUMSCredential.getUsername(),mUMSCredential.getPassword(),token);
    	}
    }
    
    /**
     * Make API call to get all messages
     */
    public void getAllMessages() {        
        // Passes the stored last history sync time to the subclass overload.
        long lastMessageSyncTime = PreferenceUtil.getLastMessageHistorySync();
        getAllMessages(lastMessageSyncTime);
    }

    /**
     * Initialize connection to UMS and create HttpService object 
     */ 
    protected void initializeUMS(final String userName, final String pass, String token) {
        // Each call builds a new client and adapter, replacing the previous adapter and UMS
        // logging list.
        OkHttpClient.Builder httpClientBuilder = getOkHttpClient();
        HttpAuthenticator authenticator = new HttpAuthenticator(userName, pass);

        httpClientBuilder.authenticator(authenticator);
        //Add user agent and UMS interceptors
        httpClientBuilder.interceptors().add(new HttpInterceptor(Utils.getUserAgent()));
        httpClientBuilder.interceptors().add(new UMSInterceptor());

        OkHttpClient okHttpClient = httpClientBuilder.build();
        //get the Http logging interceptor
        mUMSHttpLogging = getHttpLoggingInterceptor(okHttpClient);
        // Retrofit rejects a null base URL. The getConfig path checks DNSResolver.getURL() before
        // it gets here, and so does reinitializeUMS.
        mUMSRestAdapter = new Retrofit.Builder().baseUrl(DNSResolver.getURL()).client(okHttpClient)
                .addConverterFactory(umsGsonConverter)
                .build();

        // The subclass builds its UMS service interface from this adapter.
        createUMSHttpService(mUMSRestAdapter);
        
        // Starts push registration each time UMS is initialized, through the static context.
        mContext.startService(new Intent(mContext, RegistrationIntentService.class));        
    }

    /**
     * Does nothing until initializeUMS has built the UMS adapter; until then even the IHS and link
     * interceptors keep their level.
     */
    public void updateUMSLogging() {
        if(mUMSRestAdapter != null) {
            HttpLoggingInterceptor.Level httpLogLevel = HttpLoggingInterceptor.Level.BASIC;
            DebugUtil debugUtil = DebugUtil.getInstance(mContext);

            // BODY logs full headers and bodies; otherwise every collected interceptor is set back
            // to BASIC.
            if(debugUtil != null && debugUtil.isLogCatEnabled()) {
                //Make Http logging as full
                httpLogLevel = HttpLoggingInterceptor.Level.BODY;
            }

            //update the log level to BODY if logcat is enabled, else BASIC
            if(mUMSHttpLogging != null) {
                for(HttpLoggingInterceptor interceptor : mUMSHttpLogging) {
                    interceptor.setLevel(httpLogLevel);
                }
            } 

            if(mIHSHttpLogging != null) {
                for(HttpLoggingInterceptor interceptor : mIHSHttpLogging) {
                    interceptor.setLevel(httpLogLevel);
                }
            }

            if(mLinkHttpLogging != null) {
                for(HttpLoggingInterceptor interceptor : mLinkHttpLogging) {
                    interceptor.setLevel(httpLogLevel);
                }
            }
        }
    }

    /**
     * Initialize UMS Credential
     */
    public void initializeUMSCredential(ConfigDetailsBean configDetailsBean){
        //checking whether Username and Password are not empty
        if(TextUtils.isEmpty(configDetailsBean.getUsername()) || TextUtils.isEmpty(configDetailsBean.getPassword())){
            // When either value is empty, any earlier credential stays in place.
            return;
        }
        mUMSCredential = new XsiCredentials(configDetailsBean.getUsername(), configDetailsBean.getPassword(), null, null, false);
    }
    
    /**
     * Lazily creates an HttpManagerV2 under the TAG lock; setInstance can replace it later.
     */
    public static HttpManager getInstance() {
        synchronized (TAG) {
            if (instance == null) {
                instance = new HttpManagerV2();
            }
            return instance;
        }
    }

    protected static void setInstance(HttpManager obj) {
        synchronized (TAG) {
            instance = obj;
        }
    }

    /**
     * Builds an online presence for the logged-in user, using its client id as the resource and
     * mobile priority, then sends it through the subclass's setPresence.
     */
    public void setUserPresence() {
        PresenceBean presenceBean = new PresenceBean();
        String userName = getLoggedInUser();
        presenceBean.setJid(userName);
        presenceBean.setRes(PreferenceUtil.getInstance().getClientId(getLoggedInUser()));
        presenceBean.setPriority(PresenceManager.PRESENCE_ON_MOBILE_PRIORITY);
        presenceBean.setShow(Utils.getContext().getString(R.string.status_online));
        
        Callback<SetPresenceInfoResponse> callback = 
            new Callback<SetPresenceInfoResponse>() {
                public void onResponse(Call<SetPresenceInfoResponse> call, Response<SetPresenceInfoResponse> response) {
                    SetPresenceInfoResponse presenceInfo = response.body();
                    // When the reply carries the aggregated presence it is applied directly;
                    // otherwise getUserPresence is subscribed to fetch it. Error replies and
                    // failures are only logged.
                    if (presenceInfo != null && !presenceInfo.isErrorResponse()) {
                        Log.d(TAG, "Presence set to Online during login");
                        PresenceBean bean = presenceInfo.getPresence();
                        if(bean != null) {
                            Log.d(TAG, "Set Presence API returned aggregated presence.");
                            PresenceManager.getInstance().setUserPresence(bean);

                        } else {
                            getUserPresence().subscribe();
                        }
                    }
                    else {
                        String str = "Error setting presence during login : " + response.code() + "::" + response.message();
                        Log.d(TAG, str);
                    }
                }
                public void onFailure(Call<SetPresenceInfoResponse> call, Throwable t) {
                    Log.e(TAG, "Error setting presence during login : ", t);
                }
            };

        setPresence(userName, presenceBean, callback);
    }

    public abstract void setVCard();

    public abstract void checkUMSVersion(String registrationToken, Callback<RegistrationResponse> callback);
    
    public abstract void getSupportLinks(Callback<LinkBean> callback);

    /**
     * Must run before anything that uses mContext, such as initializeUMS or the getConfig error
     * handler.
     */
    public static void init(Context context) {
        mContext = context;
    }

    protected abstract void createUMSHttpService(Retrofit umsRestAdapter);

    public abstract Observable getUserPresence();

    public abstract void logout(HomeScreenActivity context);

    public abstract void fetchVCards();

    public abstract void getContactStorage(long ifModifiedSince);
    public abstract void getContactStorage(long ifModifiedSince, Callback<ContactStorageResponse> callback); 

    public abstract void refreshContactStorage();

    public abstract void setContactStorage(String part, String fn, Callback<UMSResponse> callback);

    public abstract void getAllMessages(final long syncTime);
    public abstract void getAllMessages(final long syncTime, Callback<MessageResponse> callback);

    public abstract void sendNewMessage(SendMessageRequest sendMessageRequest);

    public abstract void setOfflinePresence(Callback<SetPresenceInfoResponse> callback);

    public abstract void setPresence(String username, PresenceBean bean, Callback<SetPresenceInfoResponse> callback);

    public abstract void setSuperPresence(PresenceBean bean, Callback<UMSResponse> callback);
    public abstract void setPresenceFreeText(String freeTextPresence, Callback<UMSResponse> callback);

    public abstract void setLocationText(LocationTextRequest locationTxtRequest, Callback<UMSResponse> callback);

    public abstract void setLocation(PresenceBean.Location location, Callback<UMSResponse> callback);

    public abstract void deleteSuperPresence(PresenceDelete type, Callback<UMSResponse> callback);

    /**
     * Selects which part of the super presence deleteSuperPresence removes.
     */
    public static enum PresenceDelete {
        DeletePresence,
        DeleteFreeText,
        DeleteLocation;
    }

    public abstract void getSuperPresence(Callback<SuperPresenceResponse> callback);

    public abstract void getPresence(List<String> contactJids, Callback<PresenceInfoResponse> callback);

    public abstract void getUserVCard(); 

    public abstract void getUserVCard(String userJid);

	public abstract void clearInstance(); 

	public abstract void registerForPushMessage(String token);
    public abstract void registerForPushMessage(String token, Callback<RegistrationResponse> callback);

	public abstract void markMessagesAsRead(MessageListRequest msgIds);

    public abstract void markAllMessagesAsRead();
}
