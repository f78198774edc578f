package com.belrito.android.umslibrary.request;

/**
 * Body of the device registration: the push token and what the server needs to know about the
 * app and the device.
 */
public class DeviceRegistrationRequest {

    private String token;
    private String appId;
    private String deviceType;
    private String clientVersion;
    private String deviceVersion;

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }
}
