/*
 * Hosts a WebView for hub web pages in one of two modes read from the fragment arguments: a
 * settings page, or a contextual gadget page tied to a buddy id. Page URLs carry the hub token
 * from HubManager. When the token is missing or expired, the load is dropped and HubManager is
 * asked to load the service. The local broadcast hub_token_received then reloads the page, while
 * hub_token_error_received shows an inline error page. In contextual mode, a WebView cached in
 * HubManager for the buddy may be moved into this layout, and data reaches the page through a
 * JavaScript postMessage. Authentication failures on the current page are retried once per load
 * before an error page is shown.
 */
package org.belrito.iris.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.manager.HubManager;
import org.belrito.iris.util.Utils;

public class UCOneHubFragment extends BaseFragment {
    public static final String TAG = UCOneHubFragment.class.getSimpleName();
    /**
     * Both mode values come from the "mode" argument; any other value, including the default 0,
     * matches neither branch in getUiControls, so no page loads.
     */
    public static final int HUB_CONTEXTUAL_MODE = 31;
    public static final int HUB_SETTING_MODE = 15;
    /**
     * Compile-time switch; while it is true, contextual mode adopts a cached per-buddy WebView
     * when one exists and writes the loaded view back to HubManager.
     */
    private static final boolean ENABLE_WEBVIEW_CACHE = true;
    private int mode;

    private WebView webViewUCOneHub;
    /**
     * Inserted verbatim into a postMessage script, so it must already be valid JavaScript
     * expression text.
     */
    private String hubData;
    private ProgressBar mProgressBar;
    private View root;
    /**
     * Full URL of the last requested load, including the token; the error callbacks act only when
     * the WebView's current URL equals it, ignoring case.
     */
    private String currentUrl;
    /**
     * 0 means one authentication retry is still allowed. A non-refresh load resets it to 0, while
     * a refresh load keeps it, so a second failure after the retry shows the error page.
     */
    private AtomicInteger retryHubAuthenticationCount = new AtomicInteger();
    private String buddyId;
    /**
     * To track how much time progress bar is shown for Hub webview
     */
    private long LAST_PROGRESS_BAR_SHOWN = 0;
    private View.OnClickListener mToolbarListener;
    private TextView mTitle;
    private TextView mSubTitle;
    private ActionBar actionBar;
    private Toolbar toolbar;
    /**
     * Once true, further loadContextualView calls only post new data to the page instead of
     * reloading it.
     */
    private boolean isPageLoaded;
    /**
     * Both token broadcasts reload with isRefreshPage true, which skips the token check and keeps
     * the retry counter.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equalsIgnoreCase("hub_token_received")) {
                if (mode == HUB_SETTING_MODE) {
                    loadSettingView(true);
                } else if (mode == HUB_CONTEXTUAL_MODE) {
                    loadContextualView(hubData, true);
                }

            } else if (action.equalsIgnoreCase("hub_token_error_received")) {
                String errorMessage = intent.getStringExtra("error_message");
                // The spinner shown while the token was being fetched is hidden before the error
                // page replaces the content.
                showProgressBar(View.GONE);
                loadErrorView(errorMessage);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments() must be non-null; a missing "mode" key yields 0.
        mode = bundle.getInt("mode");
        buddyId = bundle.getString("buddyId");

        if (mode == HUB_SETTING_MODE) {
            setHasOptionsMenu(true);
        }

        IntentFilter filter = new IntentFilter("hub_token_received");
        // The same receiver is registered twice with separate filters; unregisterReceiver in
        // onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, filter);

        filter = new IntentFilter("hub_token_error_received");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getUiControls(view);
        initialize();
        bindCallbacks();
        requestData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void getUiControls(View root) {
        // Only settings mode takes over the activity toolbar, and it requires the host to be
        // HomeScreenActivity.
        if (mode == HUB_SETTING_MODE) {
            toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
            actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();
            mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
            mTitle.setText(getString(R.string.UC_One_Hub));

            mTitle.setVisibility(View.VISIBLE);
            mSubTitle.setVisibility(View.GONE);

            // The back listener is created once and reused each time the controls are rebuilt.
            if (null == mToolbarListener) {
                mToolbarListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeScreenActivity) getActivity()).popBackStack();
                    }
                };
            }

            ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(true, mToolbarListener);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(Utils.tintColor(R.drawable.action_top_nav_arrow, R.color.ContentBackground));
            actionBar.setHomeActionContentDescription(R.string.ctd_back);
        }

        mProgressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        webViewUCOneHub = (WebView) root.findViewById(R.id.webview);
        // Contextual mode loads nothing here and waits for loadContextualView. Settings mode loads
        // at once as a non-refresh load, so the token is checked first.
        if (mode == HUB_CONTEXTUAL_MODE) {
            WebView webView = null;
            if (ENABLE_WEBVIEW_CACHE) {
                webView = HubManager.getInstance().getWebView(buddyId);
            }
            if (null == webView) {
                initializeWebView();
            } else {
                // The cached view is detached from its previous parent and appended to the parent
                // of the layout's own WebView. The clients are then reinstalled so that callbacks
                // reach this fragment instance.
                ViewGroup parent = (ViewGroup) webViewUCOneHub.getParent();
                ViewGroup cacheParent = (ViewGroup) webView.getParent();
                cacheParent.removeView(webView);
                parent.addView(webView);
                webViewUCOneHub = webView;
                initializeWebView();
                isPageLoaded = true;
            }
        } else if (mode == HUB_SETTING_MODE) {
            initializeWebView();
            loadSettingView(false);
        }
    }

    /** The hub error text with the hub's name in its placeholder. */
    private static String hubMessage(int resId) {
        // The application context is used so the method needs no fragment instance. The hub name
        // is passed as the single format argument.
        return String.format(Utils.getContext().getString(resId), Utils.getContext().getString(R.string.UC_One_Hub));
    }

    private void initializeWebView() {
        webViewUCOneHub.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webViewUCOneHub.getSettings().setJavaScriptEnabled(true);
        webViewUCOneHub.getSettings().setLoadsImagesAutomatically(true);
        webViewUCOneHub.getSettings().setSupportMultipleWindows(true);
        webViewUCOneHub.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Uses a hardware layer on KitKat and newer, and a software layer below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webViewUCOneHub.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webViewUCOneHub.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webViewUCOneHub.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String message = "Hub::log Webview->Console sourceId:" + consoleMessage.sourceId() + "\nmsg:" + consoleMessage.message()
                        + "\n line:" + consoleMessage.lineNumber();
                //Used for debugging javascript errors
                Log.d(TAG, message);
                // Returning true marks the message as handled after it is logged.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                ViewGroup parent = (ViewGroup) webViewUCOneHub.getParent();
                WebView newWv = new WebView(Utils.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWv);
                resultMsg.sendToTarget();
                return true;
            }
        });
        webViewUCOneHub.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished, URL : " + stripURL(url));
                long now = System.currentTimeMillis();
                // Measures the time since the last page start or finish. For example, 2345 ms is
                // logged as "2.345".
                long elapsedTime = now - LAST_PROGRESS_BAR_SHOWN;
                LAST_PROGRESS_BAR_SHOWN = now;
                Log.d(TAG, "Hub::Log Progress bar Total time " + String.format("%d.%03d", elapsedTime / 1000, elapsedTime % 1000));
                if (hubData != null) {
                    // Data is posted only when there is data and the finished URL lies under the
                    // contextual gadget URL. The progress bar is hidden either way.
                    if (url.startsWith(HubManager.getInstance().getHubConfigDetail().getContextualGadgetUrl())) {
                        // With payload P and page URL U, the script is
                        // javascript:window.postMessage(P,'U'), so U is also the target origin.
                        String script = "javascript:window.postMessage(" + hubData + ",'" + url + "')";
                        webViewUCOneHub.loadUrl(script);
                        isPageLoaded = true;
                        if (ENABLE_WEBVIEW_CACHE) {
                            Log.d(TAG, "Hub::log Webview cache is enabled and updated the cache with webview");
                            HubManager.getInstance().updateWebViewCache(webViewUCOneHub, buddyId);
                        }
                    }
                }
                showProgressBar(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted : " + stripURL(url));
                LAST_PROGRESS_BAR_SHOWN = System.currentTimeMillis();
                showProgressBar(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.d(TAG, "onReceivedSslError");
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Log.d(TAG, "onReceivedHttpAuthRequest");
                String url = view.getUrl();
                // The first challenge on the current page cancels the request and asks HubManager
                // to reload the service. Later challenges, or challenges on other pages, get the
                // default handling.
                if (retryHubAuthenticationCount.get() == 0 && url != null && url.equalsIgnoreCase(currentUrl)) {
                    handler.cancel();
                    retryHubAuthenticationCount.incrementAndGet();
                    HubManager.getInstance().loadHubService();
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String url = view.getUrl();
                if (url != null && url.equalsIgnoreCase(currentUrl)) {
                    // Error codes not listed here are ignored on the current page, and no error
                    // view is shown.
                    switch (errorCode) {
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_TIMEOUT:
                            loadErrorView(hubMessage(R.string.hub_not_reachable_error));
                            break;
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            if (retryHubAuthenticationCount.get() == 0) {
                                retryHubAuthenticationCount.incrementAndGet();
                                HubManager.getInstance().loadHubService();
                            } else {
                                loadErrorView(hubMessage(R.string.hub_authentication_failed));
                            }
                            break;
                    }
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                String url = view.getUrl();
                // A null response maps to 0, which matches no case.
                int statusCode = (null != errorResponse ? errorResponse.getStatusCode() : 0);
                if (url != null && url.equalsIgnoreCase(currentUrl)) {
                    switch (statusCode) {
                        case 401:
                        case 403:
                            if (retryHubAuthenticationCount.get() == 0) {
                                retryHubAuthenticationCount.incrementAndGet();
                                HubManager.getInstance().loadHubService();
                            } else {
                                String errorMessage = hubMessage(R.string.hub_authentication_failed);
                                loadErrorView(errorMessage);
                            }
                            break;
                    }
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }

            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String url = view.getUrl();
                // This newer callback handles the same codes as the older overload above; a null
                // error maps to 0 and is ignored.
                int errorCode = (null != error ? error.getErrorCode() : 0);
                if (url != null && url.equalsIgnoreCase(currentUrl)) {
                    switch (errorCode) {
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_TIMEOUT:
                            String errorMessage = hubMessage(R.string.hub_not_reachable_error);
                            loadErrorView(errorMessage);
                            break;
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            if (retryHubAuthenticationCount.get() == 0) {
                                retryHubAuthenticationCount.incrementAndGet();
                                HubManager.getInstance().loadHubService();
                            } else {
                                errorMessage = hubMessage(R.string.hub_authentication_failed);
                                loadErrorView(errorMessage);
                            }
                            break;
                    }
                } else {
                    super.onReceivedError(view, request, error);
                }
            }
        });
    }

    /**
     * Drops everything from the first '?', which keeps the hubLoginToken parameter out of the
     * logs; for example "a/b?hubLoginToken=x" becomes "a/b".
     */
    private String stripURL(String url) {
        if (url != null) {
            int index = url.indexOf('?');
            if (index != -1) {
                url = url.substring(0, index);
            }
        }
        return url;
    }

    private void showProgressBar(int dispalyFlag) {
        mProgressBar.setVisibility(dispalyFlag);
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

    public boolean fetchHubTokenIfNotExists(boolean isRefreshPage) {
        boolean isTokenExpired = false;
        // Returns true only for a non-refresh load with a missing or expired token. In that case
        // callers abandon the load and wait for the token broadcast; refresh loads skip the check.
        if (!isRefreshPage && (HubManager.getInstance().getHubToken() == null || HubManager.getInstance().isTokenExpired())) {
            Log.d(TAG, "Hub::log Getting the new hub token either existing token might have expired or empty token");
            isTokenExpired = true;
            HubManager.getInstance().loadHubService();
            showProgressBar(View.VISIBLE);
        }
        return isTokenExpired;
    }

    public void loadSettingView(boolean isRefreshPage) {
        String hubButtonUrl = HubManager.getInstance().getHubConfigDetail().getHubButtonUrl();
        if (TextUtils.isEmpty(hubButtonUrl) || fetchHubTokenIfNotExists(isRefreshPage)) {
            Log.d(TAG, "Not loading setting since URL is Null or Token is expired : " + hubButtonUrl);
            return;
        }
        Analytics.getInstance().logScreenName("Hub Settings");
        String swhubParameter = HubManager.getInstance().getHubParameter(HUB_SETTING_MODE);
        // The hub parameter is appended directly after the token, with no separator added here.
        currentUrl = hubButtonUrl + "?hubLoginToken=" + HubManager.getInstance().getHubToken() + swhubParameter;
        if (!isRefreshPage) {
            retryHubAuthenticationCount.set(0);
        }
        // The token is deliberately left out of this log line.
        Log.d(TAG, "Hub::log loadSettingView : " + hubButtonUrl + swhubParameter);
        webViewUCOneHub.loadUrl(currentUrl);
    }

    public void loadContextualView(String hubData, boolean isRefreshPage) {
        this.hubData = hubData;
        String contextualGadgetUrl = HubManager.getInstance().getHubConfigDetail().getContextualGadgetUrl();
        if (TextUtils.isEmpty(contextualGadgetUrl) || fetchHubTokenIfNotExists(isRefreshPage)) {
            Log.d(TAG, "Not loading Contextual page since URL is Null or Token is expired : " + contextualGadgetUrl);
            return;
        }
        // Reloads the page unless it is already loaded from an earlier load or the cache;
        // otherwise it only posts fresh data.
        if (!ENABLE_WEBVIEW_CACHE || !isPageLoaded) {
            Log.d(TAG, "Hub contextual page not loaded, loading now.");
            Analytics.getInstance().logScreenName("Hub Contextual Gadget");
            String swhubParameter = HubManager.getInstance().getHubParameter(HUB_CONTEXTUAL_MODE);
            currentUrl = contextualGadgetUrl + "?hubLoginToken=" + HubManager.getInstance().getHubToken() + swhubParameter;
            if (!isRefreshPage) {
                retryHubAuthenticationCount.set(0);
            }
            Log.d(TAG, "Hub::log loadContextualView :  " + contextualGadgetUrl + swhubParameter);
            //currentUrl should be same as url passed here
            webViewUCOneHub.loadUrl(currentUrl);
        } else {
            Log.d(TAG, "Hub::log contextual page loaded");
            showProgressBar(View.GONE);
            // On this path currentUrl holds no token. It serves as the postMessage origin and as
            // the comparison value for later error callbacks.
            currentUrl = contextualGadgetUrl + "?" + HubManager.getInstance().getHubParameter(HUB_CONTEXTUAL_MODE);
            String script = "javascript:window.postMessage(" + hubData + ",'" + currentUrl + "')";
            webViewUCOneHub.loadUrl(script);
            Log.d(TAG, "Hub::log Post Message data to the loaded webPage");
        }
    }

    public void loadErrorView(String errorMessage) {
        Log.d(TAG, "Hub::log Loading error view with errorMessage (" + errorMessage + " )");
        // The message is inserted into the HTML unescaped, and '#' is written as %23 because
        // loadData reads the string as URL-encoded when no encoding is given.
        String errorPage = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n\n" +
                "<head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width," +
                "initial-scale=1.0\"/>\n" +
                "<style>\n" +
                "    body { background-color: %23FFFFFF; font-family: sans-serif; color:black;}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>" +
                "<div style=\"text-align:center;margin-top:2px;text-align:left;\"><div><p>" + errorMessage + "</p></div>";
        // A null MIME type makes WebView treat the data as text/html.
        webViewUCOneHub.loadData(errorPage, null, null);
    }
}
