/*
 * Robolectric tests that start the app as a signed-in user and check what it asks of the harness
 * server afterwards. The server records each request as a method-and-path string, and the tests
 * compare the strings' positions to prove order. Server state is read and edited as JSON through
 * app.server.data(), where the ums section holds version, registrations and presence. app.user
 * changes the signed-in user's config before start. Notification ids looked up in
 * SystemNotificationManager mark failure outcomes. Two tests point the DNS library at the server's
 * resolver to exercise SRV lookup.
 */
package org.belrito.iris;

import com.google.gson.JsonObject;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.http.DNSResolver;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The chain after sign-in (device config, UMS version check, push registration, presence,
 * messages, contact storage, vCards) and the UMS address from a DNS SRV lookup, from the app's
 * start behind the licence.
 */
@RunWith(RobolectricTestRunner.class)
public class BootstrapTest {

    private static final String ALICE = "alice@example.test";

    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Stores the signed-in state before launch, so the launcher goes straight on to
     * HomeScreenActivity, which next asserts.
     */
    private void startHome() throws Exception {
        app.signedInState(ALICE);
        AppHarness.next(AppHarness.launch(), HomeScreenActivity.class);
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        AppHarness.waitFor(what, condition);
    }

    private boolean notified(int id) {
        return SystemNotificationManager.getInstance().getNotificationBean(id) != null;
    }

    /**
     * Returns null while the server holds no registration for the user. The tests treat that as
     * "not registered".
     */
    private JsonObject registration() {
        JsonObject registrations = app.server.data().getAsJsonObject("ums").getAsJsonObject("registrations");
        return registrations.has("alice@im.example.test") ? registrations.getAsJsonObject("alice@im.example.test") : null;
    }

    @Test
    public void signInChainRegistersTheDeviceAndSyncs() throws Exception {
        startHome();
        // Waiting until the avatar file exists in the stored vCard directory lets the chain reach
        // its vCard step before the request log is read.
        waitFor("Bob's avatar from his vCard", () -> PreferenceUtil.getUserAppInfo("VCARD_LOC", null) != null
                && new File(PreferenceUtil.getUserAppInfo("VCARD_LOC", null), "bob@im.example.test.png").exists());

        List<String> requests = app.server.requests();
        String udid = PreferenceUtil.getInstance().getClientId("alice@im.example.test");
        // indexOf gives -1 for a request never made. Requiring config >= 0 and a strict < for each
        // pair therefore fails on a missing request as well as on a wrong order. Presence,
        // changelog and vcards only need to come after registration.
        int config = requests.indexOf("GET /dms/alice@example.test/config.json");
        int version = requests.indexOf("GET /gateway/version");
        int register = requests.indexOf("PUT /gateway/v2/registration/alice@im.example.test/" + udid);
        int presence = requests.indexOf("PUT /gateway/presence/set/alice@im.example.test");
        int changelog = requests.indexOf("GET /gateway/v2/msg/changelog/" + udid + "/0");
        int storage = requests.indexOf("GET /gateway/userinfo/contactstorage/0");
        int vcards = requests.indexOf("POST /gateway/v2/userinfo/vcard");
        assertTrue(requests.toString(), 0 <= config && config < version && version < register && register < presence
                && register < changelog && changelog < storage && register < vcards);

        // UMS at the https address of the config, with the push token of Play services
        assertEquals(app.server.httpsUrl(), DNSResolver.getURL());
        // The push token the app saved must be the one the server stored under this device's udid.
        assertEquals(PreferenceUtil.getUserAppInfo(PreferenceUtil.KEY_GCM_TOKEN, null),
                registration().getAsJsonObject(udid).get("token").getAsString());
        JsonObject online = app.server.data().getAsJsonObject("ums").getAsJsonObject("presence")
                .getAsJsonObject("alice@im.example.test").getAsJsonObject("resources").getAsJsonObject(udid);
        assertEquals("Available", online.get("show").getAsString());
        Contact bob = ContactsManager.getInstance().getContactById("bob@im.example.test");
        assertEquals("Bob Baker", bob.getDisplayName());
        assertFalse(notified(1005));
    }

    @Test
    public void serverVersionBelowTheCompliantOneStopsRegistration() throws Exception {
        // A version below the compliant one must fail the check. runFor(500) gives any later
        // requests time to appear before the test asserts that no registration or changelog
        // request was made.
        app.server.data().getAsJsonObject("ums").addProperty("version", "1.9.9");
        startHome();
        waitFor("the incompatible server notice", () -> notified(1009));
        AppHarness.runFor(500);
        assertNull(registration());
        assertFalse(app.server.requests().toString(), app.server.requests().toString().contains("changelog"));
    }

    @Test
    public void serverAtTheCompliantVersionRegisters() throws Exception {
        // The compliant version string comes from the app's resources, so this tests the boundary
        // case of equality.
        app.server.data().getAsJsonObject("ums").addProperty("version",
                AppHarness.context().getString(R.string.COMPLAINT_VERION));
        startHome();
        waitFor("registration", () -> registration() != null);
        assertFalse(notified(1009));
    }

    @Test
    public void umsAddressFromDnsSrv() throws Exception {
        app.user(ALICE).getAsJsonObject("ums").addProperty("dns-method", "SRV");
        useStandInDns();
        startHome();
        waitFor("registration through the SRV address", () -> registration() != null);
        assertEquals("https://127.0.0.1:" + app.server.httpsPort(), DNSResolver.getURL());
    }

    @Test
    public void srvLookupFindingNothingGivesNetworkError() throws Exception {
        app.user(ALICE).getAsJsonObject("ums").addProperty("dns-method", "SRV");
        // For a domain with no SRV answer, the app must raise the network-error notification and
        // send nothing to any /gateway/ path.
        app.user(ALICE).getAsJsonObject("ums").addProperty("domain", "nowhere.example.test");
        useStandInDns();
        startHome();
        waitFor("the network error notice", () -> notified(1001));
        assertEquals(AppHarness.context().getString(R.string.networkerror),
                SystemNotificationManager.getInstance().getNotificationBean(1001).getMessage());
        assertNull(registration());
        assertFalse(app.server.requests().toString(), app.server.requests().toString().contains("/gateway/"));
    }

    /** The device's part: its DNS server is the stand-in's responder. */
    private void useStandInDns() throws Exception {
        // dnsjava reads its nameserver from the dns.server property. refresh applies the change,
        // and the assertion checks that a server is now configured.
        System.setProperty("dns.server", app.server.dnsAddress());
        org.xbill.DNS.ResolverConfig.refresh();
        assertNotNull(org.xbill.DNS.ResolverConfig.getCurrentConfig().server());
    }
}
