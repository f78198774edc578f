/*
 * Uses the com.squareup.okhttp interceptor API to send every XSI request's method, URL and status
 * to internal analytics. When DebugUtil has logcat enabled, it also reads the response body as a
 * string and logs it. For device profile URLs, text inside XML password elements is masked in that
 * log. The response is then rebuilt from the string.
 */
package org.belrito.iris.http;

import com.belrito.android.umslibrary.logger.Log;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.Buffer;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.logger.DebugUtil;

public class XSILoggingInterceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TAG = XSILoggingInterceptor.class.getSimpleName();

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Request request = chain.request();

        Response response = chain.proceed(request);

        // Analytics runs before any body is read, so it reports whether or not logging is on. Any
        // code other than 200, including other 2xx codes, is reported as error.
        Analytics.getInstance().getInternalAnalytics().logXSIRequest(request.method(), request.urlString(), response.code() == 200 ? "OK" : "error", "" + response.code());

        DebugUtil debugUtil = DebugUtil.getInstance();
        if (debugUtil != null
                && debugUtil.isLogCatEnabled()) {

            // create copy of response body for logging. copy is destroyed
            // after it's used there we have to create new response to it
            String responseContent = response.body().string();

            // A case-insensitive substring match on the full URL decides which responses get
            // password masking.
            if (request.urlString().toLowerCase().indexOf("/profile/device/") != -1) {
                Log.d(TAG, obfuscate(responseContent));
            } else {
                Log.d(TAG, responseContent);
            }

            // string() consumed the original body, so a new body with the same text and content
            // type replaces it; otherwise the caller would receive an already-read body.
            ResponseBody body = ResponseBody.create(response.body().contentType(), responseContent);
            response = response.newBuilder().body(body).build();
        }


        return response;
    }

    private String obfuscate(String body){

        // Group 2 is the lazily matched text between opening and closing password tags, so
        // <password>secret</password> logs as <password>xxx</password>. Since . stops at line
        // terminators, a value spanning lines is not masked.
        Matcher m = Pattern.compile("(?i)(\\<\\s*password\\s*>)(.*?)(\\<\\/\\s*password\\s*>)").matcher(body);

        int lastIndex = 0;
        StringBuffer sb = new StringBuffer();
        int groupToReplace = 2;

        while(m.find()) {

            sb.append(body.substring(lastIndex, m.start(groupToReplace)));
            lastIndex = m.end(groupToReplace);
            sb.append("xxx");
        }

        sb.append(body.substring(lastIndex));

        return sb.toString();
    }

    /**
     * Copies at most the first 64 bytes, so the original buffer is not consumed, and reads up to
     * 16 code points. Any ISO control character, including tab or newline, or a UTF-8 sequence cut
     * at the copy boundary gives false; an empty buffer gives true.
     */
    private boolean isPlaintext(Buffer buffer) throws EOFException {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

}
