package org.belrito.iris.http;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The device configuration service: config.json relative to the device URL that XSI hands out.
 */
public interface IHSRestInterface {
    @GET("config.json")
    Call<ConfigDetailsBean> getConfig();
}
