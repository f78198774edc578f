/*
 * Adds an Accept-Encoding of gzip and the configured User-Agent to each request it intercepts,
 * then passes it down the chain. A NullPointerException from the chain is turned into a locally
 * built 400 response instead of escaping.
 */
package com.belrito.android.umslibrary.http;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This class implements the Interceptor interface. It's used add headers to the okhttpClient requests.
 */
public class HttpInterceptor implements Interceptor {

    private String userAgent;

    /**
     * Default Constructor
     * @param userAgent - User Agent.
     */
    public HttpInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request originalRequest = chain.request();
        // addHeader appends, so a request that already carries either header is sent with both
        // values.
        Request requestWithHeaders = originalRequest.newBuilder()
            .addHeader("Accept-Encoding", "gzip")
            .addHeader("User-Agent", userAgent)
            .build();

        Response response = null;
        try {
            response = chain.proceed(requestWithHeaders);
        } catch (NullPointerException e) {
            // Inside the catch, response is still null because proceed threw before its result was
            // assigned.
            if (response == null) {
                Response.Builder builder = new Response.Builder();
                // The synthetic response refers to the request without the added headers.
                builder.request(originalRequest);
                builder.protocol(Protocol.HTTP_1_1);
                builder.code(HttpURLConnection.HTTP_BAD_REQUEST);
                builder.message("Response is null");
                builder.body(ResponseBody.create((MediaType) null, "Response body is null"));
                response = builder.build();
            }
        }
        // IOExceptions from proceed are not caught and reach the caller.
        return response;
    }
}
