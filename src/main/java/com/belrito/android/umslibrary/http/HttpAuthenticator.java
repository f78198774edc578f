package com.belrito.android.umslibrary.http;

import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * This class implements the okhttp3 Authenticator interface. It's used to provide basic authentication and digest authentication
 */
public class HttpAuthenticator implements Authenticator {

    private static final String AUTHORIZATION = "Authorization";
    private final String username;
    private final String password;

    /**
     * Digest nonce count. It is static, so every instance shares it. It starts at 0 and rises once
     * per Digest header built.
     */
    private static int nc;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Default Constructor
     *
     * @param username - Name of the user.
     * @param password - Password of the user.
     */
    public HttpAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // If the request that failed already carried credentials, returning null tells OkHttp to
        // stop retrying, so wrong credentials do not loop.
        String authHeader = response.request().header(AUTHORIZATION);
        if (authHeader != null) {
            return null;
        }
        List<Challenge> challengeList = response.challenges();
        if (challengeList == null || challengeList.isEmpty())
            return null;
        // Only the first challenge is used; any other schemes the server offers are ignored.
        Challenge challenge = challengeList.get(0);
        Request request = response.request();
        if ("Basic".equalsIgnoreCase(challenge.scheme())) {
            request = response.request().newBuilder()
                    .header(AUTHORIZATION, Credentials.basic(username, password))
                    .build();
        } else if ("Digest".equalsIgnoreCase(challenge.scheme())) {
            String authorization = getAuthorizationHeader(response);
            if (authorization == null)
                return null;
            request = response.request().newBuilder()
                    .header(AUTHORIZATION, authorization)
                    .build();
        }
        // For a scheme other than Basic or Digest, the original request is returned unchanged.
        return request;
    }

    /**
     * Builds a Digest Authorization value from the WWW-Authenticate header. Any exception while
     * parsing or hashing is logged, and null is returned.
     */
    private String getAuthorizationHeader(Response response) {
        try {
            String authorizationHeaderInput = response.header("WWW-Authenticate");
            HashMap<String, String> headerMap = new HashMap<>();
            // Pairs are split on ',' then on the first '=', and quotes are removed. A piece
            // without '=' belongs to the previous quoted list value. The scheme stays
            // attached to the first key, so 'Digest realm="r", qop="auth", nonce="n"' gives the
            // keys 'Digest realm', 'qop' and 'nonce'. That is why realm is looked up under "Digest
            // realm".
            String[] inputs = authorizationHeaderInput.split(",");
            String key = null;
            for (String str : inputs) {
                String[] vals = str.split("=", 2);
                if (vals.length < 2 && key != null) {
                    headerMap.put(key, headerMap.get(key) + ',' + vals[0].replaceAll("\"", "").trim());
                    continue;
                }
                key = vals[0].trim();
                headerMap.put(key, vals[1].replaceAll("\"", "").trim());
            }
            String realm = headerMap.get("Digest realm");
            String ha1 = md5(username + ':' + realm + ':' + password);
            String qop = headerMap.get("qop");
            if (qop != null) {
                for (String option : qop.split(",")) {
                    if ("auth".equalsIgnoreCase(option.trim())) {
                        qop = "auth";
                        break;
                    }
                }
            }
            String nonce = headerMap.get("nonce");
            String cnonce = newClientNonce();
            String ncValue = String.format("%08x", nc + 1);
            String digestResponse = null;
            String opaque = headerMap.get("opaque");
            String method = response.request().method();
            String path = response.request().url().uri().getPath();
            // The response hash is computed for qop "auth" and for no qop; for any other qop,
            // digestResponse stays null. HA1 = MD5(user:realm:password) and HA2 = MD5(method:path).
            String ha2 = md5(method + ':' + path);
            if ("auth".equalsIgnoreCase(qop)) {
                // response = MD5(HA1:nonce:nc:cnonce:qop:HA2)
                digestResponse = md5(ha1 + ':' + nonce + ':' + ncValue + ':' + cnonce + ':' + qop + ':' + ha2);
            } else if (qop == null) {
                // response = MD5(HA1:nonce:HA2)
                digestResponse = md5(ha1 + ':' + nonce + ':' + ha2);
            }
            StringBuilder authorizationHeaderOutput = new StringBuilder();
            authorizationHeaderOutput.append("Digest ");
            authorizationHeaderOutput.append("username=").append('\"').append(username).append('\"').append(',');
            authorizationHeaderOutput.append("realm=").append('\"').append(realm).append('\"').append(',');
            authorizationHeaderOutput.append("nonce=").append('\"').append(nonce).append('\"').append(',');
            authorizationHeaderOutput.append("uri=").append('\"').append(path).append('\"').append(',');
            if (qop != null) {
                authorizationHeaderOutput.append("qop=").append(qop).append(',');
                authorizationHeaderOutput.append("nc=").append(ncValue).append(',');
                authorizationHeaderOutput.append("cnonce=").append('\"').append(cnonce).append('\"').append(',');
            }
            authorizationHeaderOutput.append("response=").append('\"').append(digestResponse).append('\"').append(',');
            authorizationHeaderOutput.append("opaque=").append('\"').append(opaque).append('\"');
            // The count rises only after the header is built, so this header and its hash use the
            // same count and the next header uses count + 1.
            nc++;
            return authorizationHeaderOutput.toString();
        } catch (Exception exception) {
            Log.d(TAG, exception.getMessage(), exception);
        }
        return null;
    }

    /**
     * Returns 8 random bytes as 16 lowercase hex digits. The & 0xFF stops a negative byte from
     * sign-extending, so -1 prints as "ff".
     */
    private static String newClientNonce() {
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Calculate the MD5 hash of a string.
     *
     * @param s String for which to get the MD5 Hash (basically the MD5 utility)
     *
     * @return MD5 hash or null if an error occurred
     */
    public static final String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The bytes come from the platform default charset, so non-ASCII input hashes
            // according to that charset.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values to two hex digits, so 0x05 becomes "05" and the result
                // is always 32 characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static final String TAG = HttpAuthenticator.class.getName();
}
