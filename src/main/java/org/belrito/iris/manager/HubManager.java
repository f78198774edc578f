/*
 * Connects the app to a hub service and manages the hub login token and a cached WebView, all
 * through one lazily created HubManager instance. loadHubService(ConfigDetailsBean) must run
 * first, because it is what sets hubConfigDetail; loadHubService() then does nothing if that value
 * is still null. The no-argument loadHubService() first authenticates against the XSP actions
 * endpoint and reads an XML token. It then exchanges that token at the hub login URL for a
 * HubLoginToken, using a shared two-thread executor for both steps. The result is persisted by
 * updateHubToken and announced through local broadcasts, and getHubToken, getHubParameter and
 * isTokenExpired later read that saved state back.
 */
package org.belrito.iris.manager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.webkit.WebView;

import com.belrito.android.umslibrary.http.HttpAuthenticator;
import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.belrito.iris.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.HubLoginToken;
import org.belrito.iris.datamodel.HubTokenRequest;
import org.belrito.iris.http.HubRestInterface;
import org.belrito.iris.logger.DebugUtil;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class HubManager  {

    /**
     * Log tag for every message in this class; it holds the fully qualified class name.
     */
    protected static final String TAG = HubManager.class.getName();
    /**
     * Single shared instance, created lazily by getInstance and reset to null by clearInstance.
     */
    private static HubManager _instance;

    /**
     * Retrofit service used by both network steps. Each create*HttpService call replaces it, so
     * after retrieveHubToken it points at the hub login URL, not the XSP URL.
     */
    protected HubRestInterface mHUBHttpService;

    /**
     * Logging interceptors taken from the most recently built client, so that updateLogging can
     * change their level later.
     */
    private List<HttpLoggingInterceptor> mHUBHttpLogging;

    /**
     * Lazily created pool of two threads. Request setup and response handling both run on it.
     */
    private ExecutorService executor;
    /**
     * Set only once, by the first loadHubService(ConfigDetailsBean) call with a non-null bean.
     * isConfigUCOneHubEnabled and isHubSettingsEnabled read it.
     */
    ConfigDetailsBean configDetail;
    /**
     * Non-null only when the config enables the hub and has a non-empty login URL.
     * loadHubService() and getHubParameter depend on it.
     */
    private ConfigDetailsBean.UCHubConfigDetail hubConfigDetail;
    /**
     * Created on first store with a capacity of one, so it holds at most one WebView at a time.
     */
    private LruCache<String, WebView> webViewLruCache;
    /**
     * In-memory copy of the last token received. getHubToken falls back to it when nothing is
     * persisted.
     */
    private HubLoginToken hubLoginToken;

    private HubManager() {
    }

    /**
     * Builds a service without a converter factory, so responses are read as raw ResponseBody,
     * which authenticateHubUser needs for its XML. Retrofit rejects a base URL that does not end
     * in "/". loadHubService always builds one that does.
     */
    public void createHubIHSHttpService(XsiCredentials creds, String serveradd) {

        HttpAuthenticator mHttpAuthenticator = new HttpAuthenticator(creds.getUsername(),creds.getPassword());

        // The builder already carries a BASIC logging interceptor. Basic auth from the XSI
        // credentials is added on top.
        OkHttpClient.Builder httpClient = getOkHttpClient();

        httpClient.authenticator(mHttpAuthenticator);

        OkHttpClient okHttpClient = httpClient.build();

        // Collects the logging interceptors from the built client, so their level can be changed
        // after the client exists.
        mHUBHttpLogging = getHttpLoggingInterceptor(okHttpClient);

        Retrofit retrofit = new Retrofit.Builder().baseUrl(serveradd).client(okHttpClient).build();
        mHUBHttpService = retrofit.create(HubRestInterface.class);
    }

    /**
     * Creates the executor on first use only, so repeated calls share the same pool of two
     * threads.
     */
    protected void checkAndCreateExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
    }

    /**
     * Returns an unbuilt builder with one logging interceptor at BASIC level. Callers add their
     * authenticator before building.
     */
    protected OkHttpClient.Builder getOkHttpClient() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        //---------to print log------
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient.addInterceptor(logging);
        return httpClient;
    }

    /**
     * Returns null when the client is null, and an empty list when the client has no
     * HttpLoggingInterceptor among its application interceptors.
     */
    private List<HttpLoggingInterceptor> getHttpLoggingInterceptor(OkHttpClient okhttpClient) {
        List<HttpLoggingInterceptor> httpLoggingList = null;

        if (okhttpClient != null) {
            httpLoggingList = new ArrayList<HttpLoggingInterceptor>();

            List<Interceptor> interesptorList = okhttpClient.interceptors();

            if (interesptorList != null) {
                for (Interceptor interceptor : interesptorList) {
                    if (interceptor instanceof HttpLoggingInterceptor) {
                        HttpLoggingInterceptor httpLogging = (HttpLoggingInterceptor) interceptor;
                        httpLoggingList.add(httpLogging);
                    }
                }
            }
        }

        return httpLoggingList;
    }

    /**
     * Builds the service used to exchange tokens at the hub login URL. Unlike
     * createHubIHSHttpService, it adds a trailing "/" when one is missing and registers a Gson
     * converter, so HubTokenRequest is sent as JSON and HubLoginToken is parsed from JSON.
     */
    public void createLoginHubIHSHttpService(XsiCredentials creds, String serveradd) {

        if (!TextUtils.isEmpty(serveradd) && !serveradd.endsWith("/")) {
            serveradd = serveradd + "/";
        }
        HttpAuthenticator mHttpAuthenticator = new HttpAuthenticator(creds.getUsername(),
                creds.getPassword());

        OkHttpClient.Builder httpClient = getOkHttpClient();

        httpClient.authenticator(mHttpAuthenticator);

        OkHttpClient okHttpClient = httpClient.build();

        mHUBHttpLogging = getHttpLoggingInterceptor(okHttpClient);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(serveradd)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder().create()))
                .build();
        mHUBHttpService = retrofit.create(HubRestInterface.class);
    }

    /**
     * Lazily creates the instance on first call and returns the same one until clearInstance runs.
     */
    public static HubManager getInstance() {
        if (_instance == null) {
            _instance = new HubManager();
        }
        return _instance;
    }

    /**
     * Runs the two-step token flow. Its results arrive only as broadcasts, never as a return
     * value.
     */
    public void loadHubService() {
        if (hubConfigDetail != null) {
            XsiCredentials mXSICredentials = XSIManager.getInstance().getLoginCredentials();
            String apiPath = mXSICredentials.getXsiActionsPath();
            String baseXspUrl = mXSICredentials.getDomain();
            String xspId = mXSICredentials.getUsername();
            // For domain "d", actions path "a" and user "u", this gives "d/a/v2.0/user/u/". The
            // trailing "/" is what makes it a valid Retrofit base URL.
            String url = baseXspUrl + "/" + apiPath + "/v2.0/user/" + xspId + "/";
            Log.d(TAG, "Authenticating User with XSP : " + url);

            createHubIHSHttpService(mXSICredentials, url);


            // Nothing here runs until subscribe is called. authenticateHubUser then emits the XSP
            // token or an error.
            Observable<String> hubServiceObservable = Observable.create(
                    subscriber -> authenticateHubUser(subscriber));


            // Each XSP token is mapped to a second observable that asks the hub login URL for a
            // HubLoginToken.
            Observable<HubLoginToken> hubLoginTokenObservable = hubServiceObservable.flatMap(new Func1<String, Observable<HubLoginToken>>() {
                @Override
                public Observable<HubLoginToken> call(String authenticateToken) {
                    Observable<HubLoginToken> hubLoginTokenObservable = null;
                    // authenticateHubUser emits only non-empty tokens. Any empty result is sent as
                    // an error instead, so this check passes for what it emits.
                    if (!TextUtils.isEmpty(authenticateToken)) {
                        Log.d(TAG, "Hub::log authenticateHubUser token received");
                        hubLoginTokenObservable = Observable.create(
                                subscriber -> retrieveHubToken(subscriber, hubConfigDetail.getLoginUrl(), authenticateToken));
                    }
                    return hubLoginTokenObservable;
                }
            });

            // Subscription work starts on the IO scheduler, and the callbacks below are delivered
            // on the main thread, where broadcasts and resource lookups happen.
            hubLoginTokenObservable = hubLoginTokenObservable.subscribeOn(Schedulers.io());
            hubLoginTokenObservable = hubLoginTokenObservable.observeOn(AndroidSchedulers.mainThread());


            // On success, the token is saved before "hub_token_received" is broadcast, so
            // receivers can already read it with getHubToken.
            hubLoginTokenObservable.subscribe(hubLoginToken -> {
                        updateHubToken(hubLoginToken);
                        Intent localIntent = new Intent("hub_token_received");
                        LocalBroadcastManager.getInstance(
                                Utils.getContext()).sendBroadcast(localIntent);
                    }
                    , error -> {
                        error.printStackTrace();
                        String errorMessage;
                        // Non-2xx responses in both steps are signalled as UnknownHostException.
                        // They therefore produce the "not reachable" message. Every other error
                        // produces "authentication failed".
                        if (error instanceof UnknownHostException) {
                            errorMessage = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error),
                                    Utils.getContext().getString(R.string.UC_One_Hub));
                        } else {
                            errorMessage = String.format(Utils.getContext().getString(R.string.hub_authentication_failed),
                                    Utils.getContext().getString(R.string.UC_One_Hub));
                        }
                        Log.d(TAG, "Hub::log Error getting Hub Token : " + errorMessage);
                        // Receivers read the message from the "error_message" extra.
                        Intent localIntent = new Intent("hub_token_error_received");
                        localIntent.putExtra("error_message", errorMessage);
                        LocalBroadcastManager.getInstance(
                                Utils.getContext()).sendBroadcast(localIntent);
                    });

        } else {
            Log.d(TAG, "Not Authenticating User with XSP since hubConfigDetail null");
        }
    }


    /**
     * The stored configDetail is kept from the first non-null call, and later beans do not replace
     * it. hubConfigDetail, however, is replaced each time a bean passes all four checks.
     */
    public void loadHubService(ConfigDetailsBean configDetail) {
        Log.d(TAG, "Hub::log Loading configDetail and Hub Configuration");
        if (this.configDetail == null) {
            this.configDetail = configDetail;
        }
        if (configDetail != null && configDetail.isUchubEnabled() && configDetail.getHubConfigDetail() != null && !TextUtils.isEmpty(configDetail.getHubConfigDetail().getLoginUrl())) {
            hubConfigDetail = configDetail.getHubConfigDetail();
        }

    }

    /**
     * Reads a per-user preference that defaults to true when it has never been set.
     */
    public boolean isUserUCOneHubEnabled() {
        boolean hubEnabled = PreferenceUtil.getUserAppInfo("HUB_ENABLED", true);
        return hubEnabled;
    }

    /**
     * Returns true only when the hub is enabled in config and a hub button URL is present. An
     * exception, such as a null hub config detail, is logged and gives false.
     */
    public boolean isHubSettingsEnabled() {
        try {
            if (isConfigUCOneHubEnabled()) {
                if (!TextUtils.isEmpty(configDetail.getHubConfigDetail().getHubButtonUrl())) {
                    Log.d(TAG, "isHubSettingsEnabled returning true");
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Log.d(TAG, "isHubSettingsEnabled returning false");
        return false;
    }


    /**
     * Returns false while configDetail is null, that is, before loadHubService(ConfigDetailsBean)
     * has received a bean.
     */
    public boolean isConfigUCOneHubEnabled() {
        boolean result = false;
        if (configDetail != null && configDetail.isUchubEnabled()) {
            result = true;
        }
        Log.d(TAG, "isConfigUCOneHubEnabled returning " + result);
        return result;
    }

    /**
     * Swaps the service for the JSON login service before posting the request, so the XSP service
     * is no longer held afterwards. The subscriber receives exactly one terminal signal from
     * whichever callback branch runs.
     */
    final void retrieveHubToken(Subscriber<? super HubLoginToken> subscriber, String hubLoginServiceUrl, final String xspLoginToken) {
        Log.d(TAG, "Hub::log Getting Hub Token from hub server : " + hubLoginServiceUrl);
        createLoginHubIHSHttpService(XSIManager.getInstance().getLoginCredentials(), hubLoginServiceUrl);

        if (mHUBHttpService != null) {
            checkAndCreateExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Callback<HubLoginToken> callback = new Callback<HubLoginToken>() {
                        @Override
                        public void onResponse(Call<HubLoginToken> call, final Response<HubLoginToken> response) {
                            // Response handling is moved back onto the executor, so the subscriber
                            // is called from a pool thread and not from Retrofit's callback
                            // thread.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // A 2xx response with a non-empty token completes the stream.
                                    // A 2xx response with an empty or missing token ends in an
                                    // error, and any other status is reported as unreachable.
                                    if (response.code() >= 200 && response.code() < 300) {
                                        HubLoginToken hubLoginToken = response.body();
                                        if (hubLoginToken != null && !TextUtils.isEmpty(hubLoginToken.getHubLoginToken())) {
                                            Log.d(TAG, "Hub Login Token recevied successfully");
                                            subscriber.onNext(hubLoginToken);
                                            subscriber.onCompleted();
                                        } else {
                                            Log.d(TAG, "Hub Login Token recevied is empty");
                                            subscriber.onError(new Exception("HubToken is empty"));
                                        }
                                    } else {
                                        Log.d(TAG, "Hub Login Token response error : " + response.code());
                                        subscriber.onError(new UnknownHostException("not reachable"));
                                    }

                                }
                            });
                        }

                        @Override
                        public void onFailure(Call<HubLoginToken> call, Throwable t) {
                            Log.e(TAG, "Hub::log retrieveHubToken Failed ", t);
                            // Transport failures are reported as a generic exception, not
                            // UnknownHostException. They therefore show the authentication-failed
                            // message.
                            subscriber.onError(new Exception("HubToken is empty"));
                        }
                    };

                    // The request carries the XSP domain, the user name and the token from the
                    // first step.
                    HubTokenRequest hubLoginInput = new HubTokenRequest();
                    hubLoginInput.setXsp(XSIManager.getInstance().getLoginCredentials().getDomain());
                    hubLoginInput.setId(XSIManager.getInstance().getLoginCredentials().getUsername());
                    hubLoginInput.setXspLoginToken(xspLoginToken);

                    // A previously saved hub token, if any, is sent along with the request.
                    String hubToken = PreferenceUtil.getUserAppInfo("HUB_TOKEN", null);
                    if (!TextUtils.isEmpty(hubToken)) {
                        hubLoginInput.setHubLoginToken(hubToken);
                    }

                    Call<HubLoginToken> call = mHUBHttpService.getToken(hubLoginInput);
                    call.enqueue(callback);

                }

            });


        }
    }

    /**
     * Calls the XSP endpoint and emits the text of the XML "token" element. If mHUBHttpService is
     * null, nothing is started.
     */
    private void authenticateHubUser(Subscriber<? super String> subscriber) {
        if (mHUBHttpService != null) {
            Log.d(TAG, "Hub::log Authenticating Hub User");
            Analytics.getInstance().logEvent("Authentication", "Hub");
            checkAndCreateExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String token = null;
                                    try {
                                        if (response.code() >= 200 && response.code() < 300) {
                                            ResponseBody resp = response.body();

                                            // The body is read fully into a string here. A body
                                            // that reads as empty skips parsing, which leaves the
                                            // token null.
                                            String xml = resp.string();
                                            Log.d(TAG, "Hub::log authenticateHubUser onResponse");
                                            if (xml != null && xml.length() > 0) {
                                                XmlPullParserFactory xpf = XmlPullParserFactory.newInstance();
                                                xpf.setNamespaceAware(true);
                                                XmlPullParser xpp = xpf.newPullParser();

                                                InputStream in = new ByteArrayInputStream(xml.getBytes());
                                                Reader xmlReader = new InputStreamReader(in, "UTF-8");

                                                xpp.setInput(xmlReader);

                                                String elementName = null;
                                                String elementText = null;

                                                int eventType = xpp.getEventType();


                                                // Take the text of the "token" element as the authentication token
                                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                                    // elementName is cleared at each end tag. Text that
                                                    // follows a closing tag is therefore never taken as
                                                    // the token.
                                                    if (eventType == XmlPullParser.END_TAG) {
                                                        elementName = null;
                                                    } else if (eventType == XmlPullParser.START_TAG) {
                                                        elementName = xpp.getName();
                                                    } else if (eventType == XmlPullParser.TEXT) {
                                                        elementText = xpp.getText();
                                                        // For "<r><token>abc</token></r>", the text "abc"
                                                        // arrives while elementName is "token", so the token
                                                        // becomes "abc". If there are several token
                                                        // elements, the last one wins. Matching ignores
                                                        // case.
                                                        if ("token".equalsIgnoreCase(elementName)) {
                                                            token = elementText;
                                                        }
                                                    }
                                                    eventType = xpp.next();
                                                }
                                            }
                                        } else {
                                            Log.d(TAG, "Authenticating Hub User Failed. Response code : " + response.code());
                                            // Returns right after the error, so the empty-token
                                            // check below does not send a second terminal signal.
                                            subscriber.onError(new UnknownHostException("not reachable"));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }

                                    // Reached on success and on a parse exception. Any missing
                                    // or empty token ends in onError.
                                    if (!TextUtils.isEmpty(token)) {
                                        subscriber.onNext(token);
                                        subscriber.onCompleted();
                                    } else {
                                        Log.d(TAG, "Hub Token is Empty : " + token);
                                        subscriber.onError(new Exception("Empty Token"));
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.e(TAG, "Hub::log authenticateHubUser Failed ", t);
                            // Network failures are passed through as they are, so an
                            // UnknownHostException from DNS shows the not-reachable message.
                            subscriber.onError(t);
                        }
                    };
                    Call<ResponseBody> call = mHUBHttpService.authenticateHubService();

                    call.enqueue(callback);
                }
            });
        }
    }

    /**
     * Raises logging to BODY when logcat debugging is on, and otherwise sets it back to BASIC.
     * Only the interceptors of the client built last are affected.
     */
    public void updateLogging(Context context) {
        if (mHUBHttpService != null) {
            HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.BASIC;
            DebugUtil debugUtil = DebugUtil.getInstance(context);
            if (debugUtil != null && debugUtil.isLogCatEnabled()) {
                logLevel = HttpLoggingInterceptor.Level.BODY;
            }
            if (mHUBHttpLogging != null) {
                for (HttpLoggingInterceptor loggingInterceptor : mHUBHttpLogging) {
                    loggingInterceptor.setLevel(logLevel);
                }
            }

        }
    }


    /**
     * loginToken must not be null, because its getters are called straight away. The in-memory
     * copy is always kept, even when the persisted values are removed.
     */
    public void updateHubToken(HubLoginToken loginToken) {
        hubLoginToken = loginToken;
        String token = loginToken.getHubLoginToken();
        // A max age of -1 removes the persisted token. getHubToken then falls back to the
        // in-memory copy.
        if (loginToken.getMaxAge() != -1L) {
            Log.d(TAG, "Hub::log Updating the hubtoken");
            PreferenceUtil.setUserAppInfo("HUB_TOKEN", token);
        } else {
            Log.d(TAG, "Hub::log Removed the stored hubtoken");
            PreferenceUtil.removeUserAppInfo("HUB_TOKEN");
        }


        if (!TextUtils.isEmpty(token) && loginToken.getMaxAge() != -1L) {
            Log.d(TAG, "Hub::log Updating the token expiry time");
            // Max age is in seconds and the expiry is stored in milliseconds. For example, a max
            // age of 3600 at time 1,000,000 ms stores 4,600,000.
            PreferenceUtil.setUserAppInfo("HUB_TOKEN_MAX_AGE", System.currentTimeMillis() + (loginToken.getMaxAge() * 1000L));
        } else {
            Log.d(TAG, "Hub::log Removed the token expiry element");
            PreferenceUtil.removeUserAppInfo("HUB_TOKEN_MAX_AGE");
        }


    }

    public ConfigDetailsBean.UCHubConfigDetail getHubConfigDetail() {
        return hubConfigDetail;
    }

    /**
     * Returns the URI-encoded token, or null when there is none. It does not check expiry; callers
     * use isTokenExpired for that.
     */
    public String getHubToken() {
        long tokenExpiryTime = PreferenceUtil.getUserAppInfo("HUB_TOKEN_MAX_AGE", 0L);
        String token = PreferenceUtil.getUserAppInfo("HUB_TOKEN", null);
        String encodedToken = null;

        // The in-memory token is used only when neither the token nor its expiry is persisted,
        // which is the state updateHubToken leaves after a max age of -1.
        if (tokenExpiryTime == 0L && token == null && hubLoginToken != null) {
            Log.d(TAG, "Hub::log Getting the temporarily stored token.");
            token = hubLoginToken.getHubLoginToken();
        }
        if (token != null) {
            Log.d(TAG, "Hub::log HubToken Before Encoding");
            encodedToken = Utils.encodeURIComponent(token);
            Log.d(TAG, "Hub::log HubToken After Encoded ");
        }

        return encodedToken;
    }


    /**
     * hubConfigDetail must be non-null here, because it is read directly. Every piece starts with
     * "&", so the result is meant to be appended to an existing query.
     */
    public String getHubParameter(int appMode) {

        StringBuilder parameter = new StringBuilder();
        boolean isTrackingEnabled = Analytics.getInstance().isAnalyticsTrackingEnabled();

        String temp = "&app_name=" + Utils.encodeString(Utils.getContext().getString(R.string.app_name));
        parameter.append(temp);

        temp = "&mode=" + appMode;
        parameter.append(temp);

        // Gives a value such as "&lang=en_US", using the default locale's toString form without
        // encoding.
        temp = "&lang=" + Locale.getDefault().toString();
        parameter.append(temp);

        String tempString;

        // Metrics ids are sent only when both analytics tracking and hub metrics are on. A null id
        // is sent with an empty value, and when metrics are off only "&nohubmetrics=yes" is added.
        if (isTrackingEnabled && hubConfigDetail.isMetricsEnabled()) {
            tempString = hubConfigDetail.getServiceProviderId();
            temp = "&serviceproviderid=" + (tempString == null ? "" : Utils.encodeString(tempString));
            parameter.append(temp);
            tempString = hubConfigDetail.getResellerId();
            temp = "&resellerid=" + (tempString == null ? "" : Utils.encodeString(tempString));
            parameter.append(temp);
            tempString = hubConfigDetail.getCompanyId();
            temp = "&companyid=" + (tempString == null ? "" : Utils.encodeString(tempString));
            parameter.append(temp);
        } else {
            temp = "&nohubmetrics=yes";
            parameter.append(temp);
        }
        return parameter.toString();
    }

    /**
     * An expiry of 0, meaning no expiry is stored, counts as not expired. Only a positive time in
     * the past counts as expired.
     */
    public boolean isTokenExpired() {
        long tokenExpiryTime = PreferenceUtil.getUserAppInfo("HUB_TOKEN_MAX_AGE", 0L);
        long currentTime = System.currentTimeMillis();
        boolean isExpired = false;
        if (tokenExpiryTime > 0 && tokenExpiryTime < currentTime) {
            isExpired = true;
            Log.d(TAG, "isTokenExpired - true");
        } else {
            Log.d(TAG, "isTokenExpired - false");
        }
        return isExpired;
    }

    /**
     * A null WebView removes the entry for that window id. Because the capacity is one, storing a
     * WebView under a new id evicts the previous one.
     */
    public void updateWebViewCache(WebView webView, String windowId) {
        Log.d(TAG, "Hub::log Storing the webview in the cache");
        if (webViewLruCache == null) {
            webViewLruCache = new LruCache<String, WebView>(1);
        }
        if (webView == null) {
            webViewLruCache.remove(windowId);
        } else {
            webViewLruCache.put(windowId, webView);
        }
    }


    /**
     * Returns null when the cache has not been created, when windowId is null, or when the id is
     * not cached.
     */
    public WebView getWebView(String windowId) {
        WebView mWebView = null;
        if (webViewLruCache != null && windowId != null) {
            Log.d(TAG, "Webview Found in cache");
            mWebView = webViewLruCache.get(windowId);
        } else {
            Log.d(TAG, "Webview NOT Found in cache");
        }
        return mWebView;
    }

    /**
     * Drops the shared instance, so the next getInstance call builds a new one with empty state.
     */
    public void clearInstance() {
        _instance = null;
    }
}
