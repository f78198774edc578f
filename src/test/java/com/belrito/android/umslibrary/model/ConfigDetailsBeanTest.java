package com.belrito.android.umslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigDetailsBeanTest {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ConfigDetailsBean.class, new ConfigDetailsBean.ConfigDetailsDeserializer())
            .create();

    @Test
    public void parsesTheDeviceConfigDocument() {
        ConfigDetailsBean config = gson.fromJson("{\"config\":{\"version\":3,\"name\":\"test\","
                + "\"message-gateway\":{\"enabled\":true,\"credentials\":{\"username\":\"ums\",\"password\":\"secret\"},"
                + "\"domain\":{\"name\":\"ums.example\",\"dns-method\":\"SRV\",\"port\":8443,\"srv-svc-name\":\"_ums\"},"
                + "\"secure\":true,\"context\":\"gateway\"},"
                + "\"services\":{\"dialing\":{\"native\":true,\"callthrough\":false,\"callback\":false,\"default\":\"native\"}},"
                + "\"uchub\":{\"enabled\":true,\"login\":{\"url\":\"https://hub/login\"},\"metrics\":{\"enabled\":false}}}}",
                ConfigDetailsBean.class);

        assertEquals(3, config.getVersion());
        assertEquals("ums", config.getUsername());
        assertEquals("secret", config.getPassword());
        assertEquals("ums.example", config.getDomainName());
        assertEquals("SRV", config.getDomainDNSMethod());
        assertEquals(8443, config.getDomainPort());
        assertEquals("_ums", config.getServiceType());
        assertTrue(config.isNativeCallingEnabled());
        assertFalse(config.isCallThroughEnabled());
        assertEquals("native", config.getDefaultCallingService());
        assertTrue(config.isUchubEnabled());
        assertEquals("https://hub/login", config.getHubConfigDetail().getLoginUrl());
        assertFalse(config.getHubConfigDetail().isMetricsEnabled());
    }

    @Test
    public void missingKeysKeepTheirDefaults() {
        ConfigDetailsBean config = gson.fromJson("{\"config\":{\"version\":1}}", ConfigDetailsBean.class);

        assertTrue(config.isCallBackEnabled());
        assertTrue(config.isCallThroughEnabled());
        assertFalse(config.isNativeCallingEnabled());
        assertFalse(config.isUchubEnabled());
        assertNull(config.getDomainName());
    }
}
