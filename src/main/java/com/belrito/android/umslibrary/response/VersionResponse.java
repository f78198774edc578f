package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.FeatureBean;

/**
 * The server version ("3.0.0") and the features it has enabled.
 */
public class VersionResponse extends UMSResponse {

    private String version;
    private FeatureBean features;

    public String getVersion() {
        return version;
    }

    public FeatureBean getFeatures() {
        return features;
    }
}
