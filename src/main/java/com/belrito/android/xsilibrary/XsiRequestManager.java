package com.belrito.android.xsilibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.CallsCallData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Sends the XSI requests of one signed-in user and turns the answers into the core classes.
 * Every request goes to {@code <domain>/<xsiActionsPath>/v2.0/...} (user requests below
 * {@code user/<user name>/}) with the credentials as Basic authorization and XML bodies in the
 * XSI namespace. All requests but searchDirectory run on the calling thread, which must not be
 * the main thread.
 * <p>
 * Failures: credentials that cannot sign in give MissingCredentialsException, HTTP 401
 * UnauthorizedXsiException, an {@code <ErrorInfo>} answer XsiRequestException with its code and
 * summary, another non-2xx status HttpXsiException, an I/O failure NetworkProblemException, and
 * an unreadable answer a plain XsiException.
 */
public class XsiRequestManager {

    private static final String TAG = "XsiRequestManager";
    private static final String XSI_NAMESPACE = "http://schema.example.test/xsi";
    private static final MediaType XML = MediaType.parse("application/xml; charset=UTF-8");
    private static final String[] CALL_LOG_TYPES = {null, "Placed", "Received", "Missed"};

    private final XsiCredentials credentials;
    private final OkHttpClient client;

    /**
     * @param client the HTTP client to send with, or null for a new one
     */
    public XsiRequestManager(Context context, XsiCredentials credentials, OkHttpClient client) {
        this.credentials = credentials;
        if (client == null) {
            client = new OkHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            client.setReadTimeout(30, TimeUnit.SECONDS);
        }
        this.client = client;
    }

    public void addHttpInterceptor(Interceptor interceptor) {
        client.interceptors().add(interceptor);
    }

    // Profile and services

    public BroadWorksVersion getVersion() throws XsiException {
        return BroadWorksVersion.fromXml(send("GET", url(false, "versions"), null));
    }

    public UserProfileData getProfileRequest() throws XsiException {
        return UserProfileData.fromXml(send("GET", url(true, "profile"), null));
    }

    public CallSettingsData getCallSettingsSupportedServicesRequest() throws XsiException {
        return CallSettingsData.fromXml(send("GET", url(true, "services"), null));
    }

    /** The user's devices; the answer carries their passwords. */
    public List<AccessDevice> getAccessDevices() throws XsiException {
        return AccessDevice.listFromXml(send("GET", url(true, "profile", "device", ""), null));
    }

    public FeatureAccessCodes getFACServiceRequest() throws XsiException {
        return FeatureAccessCodes.fromXml(send("GET", url(true, "profile", "fac"), null));
    }

    /**
     * Which of Do Not Disturb, the call forwardings and Remote Office are switched on, among
     * those the settings say are assigned (read afresh when settings is null). With skipFailures
     * a service whose request fails counts as off; otherwise any failure gives null.
     */
    public BroadWorksServiceInfo getBroadWorksEnabledServicesRequest(CallSettingsData settings, boolean skipFailures) {
        List<String> active = new ArrayList<String>();
        try {
            if (settings == null) {
                settings = getCallSettingsSupportedServicesRequest();
            }
            for (int featureId = 200; featureId <= 205; featureId++) {
                if (settings.isFeatureSupported(featureId)) {
                    try {
                        if (getCallForwardServicesRequest(featureId).isActive()) {
                            active.add(serviceName(featureId));
                        }
                    } catch (XsiException e) {
                        if (!skipFailures) {
                            throw e;
                        }
                    }
                }
            }
        } catch (XsiException e) {
            Log.e(TAG, "Enabled services request failed", e);
            return null;
        }
        return new BroadWorksServiceInfo(active);
    }

    /**
     * Changes the user's password. The server checks the old one; this manager keeps sending the
     * credentials it was made with, so a new manager is needed afterwards.
     */
    public void updatePassword(String oldPassword, String newPassword) throws XsiException {
        send("PUT", url(true, "profile", "password"),
                xml("Password", "oldPassword", oldPassword, "newPassword", newPassword));
    }

    // Enterprise directory

    /** Directory entries whose IM id, e-mail address or user id is the given one (any case). */
    public ContactsData getContactInfoByEmail(String impIdOrEmail) throws XsiException {
        HttpUrl.Builder url = url(true, "directories", "Enterprise");
        url.addQueryParameter("searchCriteriaModeOr", "true");
        url.addQueryParameter("userId", impIdOrEmail + "/i");
        url.addQueryParameter("impId", impIdOrEmail + "/i");
        url.addQueryParameter("emailAddress", impIdOrEmail + "/i");
        return ContactsData.fromXml(send("GET", url, null));
    }

    /**
     * The directory entry of a user id, e.g. a conference bridge, whose number is then dialled
     * for it. No request and no entry for a null or empty id.
     */
    public ContactsData getBridgeNumberFromDefaultId(String userId) throws XsiException {
        if (userId == null || userId.length() == 0) {
            return ContactsData.fromXml(document("<Enterprise xmlns=\"" + XSI_NAMESPACE + "\"/>"));
        }
        HttpUrl.Builder url = url(true, "directories", "Enterprise");
        url.addQueryParameter("userId", userId);
        return ContactsData.fromXml(send("GET", url, null));
    }

    /**
     * Searches the given directories on a new thread, after waiting delayMillis, and reports to
     * the listener on the main thread, where its callers change their lists and dialogs. A single word is looked for in first and last name, numbers,
     * IM id and e-mail; several words match first name (first word) and last name (last word).
     */
    public void searchDirectory(final String query, final DirectoryContactsSearchListener listener, final long delayMillis,
                                final List<SubDirectoryTypes> directoryTypes) {
        new Thread("XsiDirectorySearch") {
            @Override
            public void run() {
                ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
                XsiException failure = null;
                try {
                    if (delayMillis > 0) {
                        Thread.sleep(delayMillis);
                    }
                    for (SubDirectoryTypes type : directoryTypes) {
                        if (type == SubDirectoryTypes.ENTERPRISE) {
                            result.addAll(searchEnterprise(query).getEnterpriseContacts());
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (XsiException e) {
                    failure = e;
                } catch (RuntimeException e) {
                    failure = new XsiException(String.valueOf(e), e);
                }
                if (listener != null) {
                    final XsiException failed = failure;
                    final ArrayList<ContactInfo> found = result;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (failed != null) {
                                listener.onSearchFailed(failed);
                            } else {
                                listener.onSearchCompleted(found, query);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private ContactsData searchEnterprise(String query) throws XsiException {
        String[] words = query != null ? query.trim().split("\\s+") : new String[0];
        if (words.length == 0 || words[0].length() == 0) {
            return ContactsData.fromXml(document("<Enterprise xmlns=\"" + XSI_NAMESPACE + "\"/>"));
        }
        HttpUrl.Builder url = url(true, "directories", "Enterprise");
        if (words.length == 1) {
            String pattern = "*" + words[0] + "*/i";
            url.addQueryParameter("searchCriteriaModeOr", "true");
            for (String field : new String[]{"firstName", "lastName", "number", "extension", "mobileNo", "impId", "emailAddress"}) {
                url.addQueryParameter(field, pattern);
            }
        } else {
            url.addQueryParameter("firstName", "*" + words[0] + "*/i");
            url.addQueryParameter("lastName", "*" + words[words.length - 1] + "*/i");
        }
        return ContactsData.fromXml(send("GET", url, null));
    }

    // BroadWorks Anywhere and Mobility

    public BroadWorksAnywhereData getBroadWorksAnywhereServicesRequest() throws XsiException {
        return BroadWorksAnywhereData.fromXml(send("GET", url(true, "services", "BroadWorksAnywhere"), null));
    }

    /** Saves the alert-all-locations setting; locations are changed one by one. */
    public void putBroadWorksAnywhereServicesRequest(BroadWorksAnywhereData data) throws XsiException {
        send("PUT", url(true, "services", "BroadWorksAnywhere"),
                xml("BroadWorksAnywhere", "alertAllLocationsForClickToDialCalls", String.valueOf(data.shouldAlertAllLocations())));
    }

    /** Adds a location; a number the user has already gives XSI error 8251. */
    public void postBroadWorksAnywhereLocServicesRequest(BroadWorksAnywhereLocData location) throws XsiException {
        send("POST", url(true, "services", "BroadWorksAnywhere", "Location"), locationXml(location));
    }

    /** Replaces the location that has the given number (the new data may change the number). */
    public void putBroadWorksAnywhereLocServicesRequest(String phoneNumber, BroadWorksAnywhereLocData location) throws XsiException {
        send("PUT", url(true, "services", "BroadWorksAnywhere", "Location", phoneNumber), locationXml(location));
    }

    /**
     * Deletes the location that has the given number. Returns false when the server could not be
     * reached or its answer could not be read.
     */
    public boolean deleteBroadWorksAnywhereLocServicesRequest(String phoneNumber)
            throws HttpXsiException, XsiRequestException, MissingCredentialsException {
        try {
            send("DELETE", url(true, "services", "BroadWorksAnywhere", "Location", phoneNumber), null);
            return true;
        } catch (HttpXsiException | XsiRequestException | MissingCredentialsException e) {
            throw e;
        } catch (XsiException e) {
            Log.e(TAG, "Location not deleted", e);
            return false;
        }
    }

    /**
     * @param isBroadWorksVersionAbove20 the server's release is 20 or later; this library reads
     *                                   the same elements for every release
     */
    public BroadWorksMobilityData getBroadWorksMobilityServicesRequest(boolean isBroadWorksVersionAbove20) throws XsiException {
        return BroadWorksMobilityData.fromXml(send("GET", url(true, "services", "BroadWorksMobility"), null));
    }

    // Do Not Disturb, call forwarding, Remote Office

    /**
     * @param featureId 200 Do Not Disturb, 201 forward always, 202 forward on no answer, 203
     *                  forward when busy, 204 forward when not reachable, 205 Remote Office
     */
    public CallForwardData getCallForwardServicesRequest(int featureId) throws XsiException {
        return CallForwardData.fromXml(send("GET", url(true, "services", forwardService(featureId)), null));
    }

    /** Saves the settings of a feature id of getCallForwardServicesRequest. */
    public void putCallForwardServicesRequest(int featureId, CallForwardData data) throws XsiException {
        String service = forwardService(featureId);
        String active = String.valueOf(data.isActive());
        String ringSplash = String.valueOf(data.isRingSplashEnabled());
        String body;
        switch (featureId) {
            case 200:
                body = xml(service, "active", active, "ringSplash", ringSplash);
                break;
            case 201:
                body = xml(service, "active", active, "forwardToPhoneNumber", data.getForwardNumber(), "ringSplash", ringSplash);
                break;
            case 202:
                body = xml(service, "active", active, "forwardToPhoneNumber", data.getForwardNumber(),
                        "numberOfRings", String.valueOf(data.getNbRings()));
                break;
            case 205:
                body = xml(service, "active", active, "remoteOfficeNumber", data.getForwardNumber());
                break;
            default:
                body = xml(service, "active", active, "forwardToPhoneNumber", data.getForwardNumber());
                break;
        }
        send("PUT", url(true, "services", service), body);
    }

    // Call logs

    public CallLogData getCallLogServiceRequest() throws XsiException {
        return CallLogData.fromXml(send("GET", url(true, "directories", "CallLogs"), null));
    }

    public CallLogData getEnhancedCallLogRequest() throws XsiException {
        return CallLogData.fromXml(send("GET", url(true, "directories", "EnhancedCallLogs"), null));
    }

    /** Deletes all basic call logs; none to delete gives XSI error 1113. */
    public void deleteCallLogRequest() throws XsiException {
        send("DELETE", url(true, "directories", "CallLogs"), null);
    }

    /**
     * Deletes enhanced call logs: callLogType 0 all of them, 1 placed, 2 received, 3 missed.
     */
    public void deleteEnhancedCallLogRequest(int callLogType) throws XsiException {
        if (callLogType < 0 || callLogType >= CALL_LOG_TYPES.length) {
            throw new XsiException("Unknown call log type " + callLogType);
        }
        HttpUrl.Builder url = callLogType == 0 ? url(true, "directories", "EnhancedCallLogs")
                : url(true, "directories", "EnhancedCallLogs", CALL_LOG_TYPES[callLogType]);
        send("DELETE", url, null);
    }

    // Calls

    public CallsCallData getAllCallsRequest() throws XsiException {
        return CallsCallData.fromXml(send("GET", url(true, "calls"), null));
    }

    public CallsCallDetailsData getCallDetailsRequest(String callId) throws XsiException {
        return CallsCallDetailsData.fromXml(send("GET", url(true, "calls", callId), null));
    }

    /** Call back: the server rings the user's phone, then calls the number. */
    public void startNewCallbackServiceRequest(String number) throws XsiException {
        startNewCallbackServiceRequest(number, null, null, false);
    }

    /**
     * Call back as above.
     *
     * @param roomId         the room to join when the number is a conference bridge
     * @param callbackNumber the phone the server rings first, or null for the user's own
     * @param conference     the number is a conference bridge: the server dials the room id once
     *                       the bridge answers
     */
    public void startNewCallbackServiceRequest(String number, String roomId, String callbackNumber, boolean conference)
            throws XsiException {
        HttpUrl.Builder url = url(true, "calls", "new");
        url.addQueryParameter("address", number);
        if (conference && roomId != null && roomId.length() > 0) {
            url.addQueryParameter("roomId", roomId);
        }
        if (callbackNumber != null && callbackNumber.length() > 0) {
            url.addQueryParameter("callbackNumber", callbackNumber);
        }
        send("POST", url, "");
    }

    /**
     * Call through: the number to dial from the phone myNumber so that the server connects the
     * call to number. No such number gives XSI error 1108.
     */
    public String getCallingPartyNumberRequest(String myNumber, String number) throws XsiException {
        HttpUrl.Builder url = url(true, "calls", "CallingPartyNumber");
        if (myNumber != null) {
            url.addQueryParameter("callingPartyNumber", myNumber);
        }
        url.addQueryParameter("calledPartyNumber", number);
        Element root = send("GET", url, null);
        if (root == null || root.getElementsByTagNameNS("*", "number").getLength() == 0) {
            throw new XsiException("No calling party number in the answer");
        }
        return root.getElementsByTagNameNS("*", "number").item(0).getTextContent().trim();
    }

    // HTTP and XML

    /**
     * {@code <domain>/<xsiActionsPath>/v2.0/} plus, for user requests, {@code user/<name>/},
     * then the segments; an empty last segment gives a trailing slash.
     */
    private HttpUrl.Builder url(boolean userRequest, String... segments) throws MissingCredentialsException {
        if (credentials == null || !credentials.isXsiLogin() || isEmpty(credentials.getUsername())
                || isEmpty(credentials.getPassword()) || isEmpty(credentials.getDomain())) {
            throw new MissingCredentialsException("No XSI user name, password or server address");
        }
        String domain = credentials.getDomain().trim();
        if (!domain.contains("://")) {
            domain = "http://" + domain;
        }
        HttpUrl base = HttpUrl.parse(domain);
        if (base == null) {
            throw new MissingCredentialsException("Not a server address: " + domain);
        }
        HttpUrl.Builder builder = base.newBuilder();
        if (credentials.getXsiActionsPath() != null) {
            for (String segment : credentials.getXsiActionsPath().split("/")) {
                if (segment.length() > 0) {
                    builder.addPathSegment(segment);
                }
            }
        }
        builder.addPathSegment("v2.0");
        if (userRequest) {
            builder.addPathSegment("user").addPathSegment(credentials.getUsername());
        }
        for (String segment : segments) {
            builder.addPathSegment(segment);
        }
        return builder;
    }

    /** Sends a request and returns the root of the XML answer, or null for an empty answer. */
    private Element send(String method, HttpUrl.Builder url, String body) throws XsiException {
        Request request = new Request.Builder()
                .url(url.build())
                .header("Authorization", Credentials.basic(credentials.getUsername(), credentials.getPassword()))
                .header("Accept", "application/xml")
                .method(method, body != null ? RequestBody.create(XML, body) : null)
                .build();
        Log.d(TAG, method + " " + request.urlString());
        Response response;
        String text;
        try {
            response = client.newCall(request).execute();
            text = response.body().string();
        } catch (IOException e) {
            throw new NetworkProblemException(e.getMessage(), e);
        }
        if (response.code() == 401) {
            throw new UnauthorizedXsiException(response.message());
        }
        Element root;
        try {
            root = text.trim().length() > 0 ? document(text) : null;
        } catch (XsiException e) {
            if (response.isSuccessful()) {
                throw e;
            }
            root = null;
        }
        if (!response.isSuccessful()) {
            XsiError error = root != null ? XsiError.fromXml(root) : null;
            if (error != null) {
                throw new XsiRequestException(error);
            }
            throw new HttpXsiException(response.code(), response.message());
        }
        return root;
    }

    private static Element document(String text) throws XsiException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (Exception e) {
            throw new XsiException("Unreadable XSI answer: " + e.getMessage(), e);
        }
    }

    /** {@code <root xmlns="...xsi"><name>value</name>...</root>}; null values are left out. */
    private static String xml(String root, String... namesAndValues) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><");
        xml.append(root).append(" xmlns=\"").append(XSI_NAMESPACE).append("\">");
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                xml.append('<').append(namesAndValues[i]).append('>').append(escape(namesAndValues[i + 1]))
                        .append("</").append(namesAndValues[i]).append('>');
            }
        }
        return xml.append("</").append(root).append('>').toString();
    }

    private static String locationXml(BroadWorksAnywhereLocData location) {
        return xml("BroadWorksAnywhereLocation",
                "phoneNumber", location.getTelephoneNumber(),
                "description", location.getDescription(),
                "active", String.valueOf(location.isActive()),
                "broadworksCallControl", String.valueOf(location.hasCallControl()),
                "useDiversionInhibitor", String.valueOf(location.useDiversionInhibitor()),
                "answerConfirmationRequired", String.valueOf(location.hasAnswerConfirmation()));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String forwardService(int featureId) throws XsiException {
        String name = serviceName(featureId);
        if (name == null) {
            throw new XsiException("No call forwarding feature: " + featureId);
        }
        return name;
    }

    private static String serviceName(int featureId) {
        switch (featureId) {
            case 200:
                return "DoNotDisturb";
            case 201:
                return "CallForwardingAlways";
            case 202:
                return "CallForwardingNoAnswer";
            case 203:
                return "CallForwardingBusy";
            case 204:
                return "CallForwardingNotReachable";
            case 205:
                return "RemoteOffice";
            default:
                return null;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }
}
