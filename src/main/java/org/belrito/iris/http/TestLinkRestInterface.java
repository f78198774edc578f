/*
 * Retrofit endpoint that fetches the support-links JSON, used by createTestLinkHttpService.
 */
package org.belrito.iris.http;

import com.belrito.android.umslibrary.model.LinkBean;

import retrofit2.Call;
import retrofit2.http.GET;

public interface TestLinkRestInterface {

    @GET("demo/proposed_v2.json")
    Call<LinkBean> getSupportLink();
}
