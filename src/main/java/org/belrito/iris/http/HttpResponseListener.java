/*
 * Callback that reports an HTTP outcome as one of three app-defined integer codes.
 */
package org.belrito.iris.http;

public interface HttpResponseListener {
    public static final int SUCCESS_CODE = 200;
    public static final int CONNECTION_ERROR_CODE = 300;
    public static final int NETWORK_ERROR_CODE = 400;

    void onResponse(int responseCode);
}
