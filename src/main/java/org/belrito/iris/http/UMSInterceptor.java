/*
 * Intercepts each UMS request and retries it against other URLs from DNSResolver when I/O fails,
 * until one answers or none remain. When DebugUtil has logcat enabled, the response body is read
 * into a string and logged. Password values in config.json and changelog body text are masked in
 * that log, and the response is rebuilt from the string. Otherwise the request outcome goes to
 * internal analytics. The two private masking helpers share one regex routine that replaces a
 * chosen capture group in every match.
 */
package org.belrito.iris.http;

import com.belrito.android.umslibrary.logger.Log;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.logger.DebugUtil;

public class UMSInterceptor implements Interceptor {
    private final static String TAG = UMSInterceptor.class.getName();

    @Override
    public Response intercept(Chain chain) throws IOException {

        Response response = null;
        IOException failure = null;

        Request request = chain.request();

        // Loops until a response arrives. Each IOException, including UnknownHostException, falls
        // through to the next DNSResolver URL, and the last one is rethrown once none remain.
        while (true) {
            try {
                response = chain.proceed(request);

                DebugUtil debugUtil = DebugUtil.getInstance();
                if (debugUtil != null
                        && debugUtil.isLogCatEnabled()) {

                    // create copy of response body for logging. copy is destroyed
                    // after it's used there we have to create new response to it
                    String responseContent = response.body().string();

                    String urlString = request.url().toString();
                    // The match is a case-insensitive substring test on the whole URL, query
                    // string included. Changelog is tested first, so a URL containing both words
                    // gets changelog masking.
                    if (urlString.toLowerCase().indexOf("changelog") != -1) {
                        Log.d(TAG, obfuscateChangeLog(responseContent));
                    } else if (urlString.toLowerCase().indexOf("config.json") != -1) {
                        Log.d(TAG, obfuscateConfig(responseContent));
                    } else {
                        Log.d(TAG, responseContent);
                    }

                    // string() consumed the original body. The response is rebuilt around a new
                    // body with the same text and content type; otherwise the caller would get a
                    // body that has already been read.
                    ResponseBody body = ResponseBody.create(response.body().contentType(), responseContent);
                    response = response.newBuilder().body(body).build();

                } else {
                    //analytics
                    Analytics.getInstance().getInternalAnalytics().logUMSRequest(request.method(),
                            request.url().toString(), response.code() == 200 ? "OK" : "error", "" + response.code());
                }
                // Leaving the loop here is the only success path, and the response built or
                // reported above is what gets returned.
                break;

            } catch (UnknownHostException uhe) {
                Log.e(TAG, uhe.getMessage(), uhe);
                failure = uhe;
            } catch (IOException ioe) {
                Log.e(TAG, ioe.getMessage(), ioe);
                failure = ioe;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }

            // Reached only after an IOException. Each retry starts from the original chain request
            // with only the URL swapped, so the caller's method, headers and body are kept.
            if (DNSResolver.hasNext()) {
                // do next dns
                String url = DNSResolver.getNextURL();
                request = chain.request().newBuilder().url(url).build();
            } else {
                // failure holds only the latest IOException, so errors from earlier hosts survive
                // only in the log.
                throw failure;
            }
        }
        return response;
    }

    private String obfuscateConfig(String responseContent) {
        // Group 4 is the lazily matched text inside the quotes after a "password" key, so
        // "password" : "abc" becomes "password" : "xxx". replaceAll then collapses a CR, any
        // whitespace and an LF into one newline.
        String resContentObs = obfuscate(responseContent, "(?i)(\"\\s*password\\s*\")(\\s*:\\s*)(\\s*\")(.*?)(\")", 4, "xxx");
        return resContentObs.replaceAll("\\r\\s*\\n", "\n");
    }

    private String obfuscate(String body, String pattern, int groupToReplace, String replaceString){

        // Text before each match's chosen group is copied, the group is replaced by replaceString,
        // and lastIndex skips past it. The tail after the last match is appended, so input with no
        // match comes back unchanged.
        Matcher m = Pattern.compile(pattern).matcher(body);

        int lastIndex = 0;
        StringBuffer sb = new StringBuffer();

        while(m.find()) {

            sb.append(body.substring(lastIndex, m.start(groupToReplace)));
            lastIndex = m.end(groupToReplace);
            sb.append(replaceString);
        }

        sb.append(body.substring(lastIndex));

        return sb.toString();

    }

    private String obfuscateChangeLog(String responseContent) {

        // Groups 3 and 5 each take one extra character inside the quotes, so the first and last
        // characters of a body value survive: "body":"hello" becomes "body":"h...o".
        String resContentObs = obfuscate(responseContent, "(?i)(\"\\s*body\\s*\")(\\s*:\\s*)(\\s*\".)(.*?)(.\")", 4, "...");

        return resContentObs;
    }

}
