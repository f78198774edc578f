/*
 * Retrofit endpoints for the hub service: a login-token POST that returns the raw body, and a
 * token request posted to the base path.
 */
package org.belrito.iris.http;

import okhttp3.ResponseBody;

import org.belrito.iris.datamodel.HubLoginToken;
import org.belrito.iris.datamodel.HubTokenRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface HubRestInterface {
    @POST("profile/LoginToken")
    Call<ResponseBody> authenticateHubService();

    /**
     * "./" resolves to the base URL's own directory, so the request goes to the configured hub URL
     * itself.
     */
    @POST("./")
    Call<HubLoginToken> getToken(@Body HubTokenRequest request);
}
