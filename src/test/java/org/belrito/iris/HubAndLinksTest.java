package org.belrito.iris;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Support links, the hub settings page and the hub gadget in a 1:1 chat. */
@RunWith(RobolectricTestRunner.class)
public class HubAndLinksTest {

    /**
     * JUnit makes a new test instance, and so a new harness, for each test method. Its server
     * field is what every request and data check reads.
     */
    @Rule
    public AppHarness app = new AppHarness();

    /** What the WebView would be shown: the stand-in's answer to the URL it was asked to load. */
    private static String page(String url) throws Exception {
        // The shadowed WebView only records the URL, so the test fetches the same URL itself to
        // see the page's content.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A status other than 200 fails the test, with the URL as the message, before the body is
        // read.
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token. An empty body would throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The URL the hub page was loaded with, once the hub token has come through XSI and the hub login. */
    private String hubUrl(WebView web, String page) throws Exception {
        // getLastLoadedUrl stays null until a load is recorded, so this polls for the first load.
        AppHarness.waitFor("the hub page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The login token is requested from XSI for the signed-in user, and the hub login follows.
        // Both requests must be in the server's log.
        assertTrue(app.server.requests().contains("POST /xsi-actions/v2.0/user/alice@example.test/profile/LoginToken"));
        assertTrue(app.server.requests().contains("POST /hub/login/"));
        // The page path must be followed at once by the token saved under KEY_HUB_TOKEN and then
        // '&'. So the token is the first query parameter, and more parameters follow it.
        assertTrue(url, url.startsWith(app.server.httpUrl() + page + "?hubLoginToken="
                + PreferenceUtil.getUserAppInfo(PreferenceUtil.KEY_HUB_TOKEN, "none") + "&"));
        // The served page must name the signed-in account.
        assertTrue(page(url).contains("Signed in as alice@example.test"));
        return url;
    }

    @Test
    public void supportLinksListTheDeviceLanguagesLinksAndATapOpensOne() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        AppHarness.tapDrawerItem(home, home.getString(R.string.support_links));
        ExpandableListView links = (ExpandableListView) home.findViewById(R.id.expandableLstview);
        // Waits for the adapter, which stays null until the list has been filled.
        AppHarness.waitFor("the links", () -> links.getExpandableListAdapter() != null);
        assertEquals(2, links.getExpandableListAdapter().getGroupCount());
        links.expandGroup(0);
        // The expanded children are laid out on a later pass, so the looper runs briefly before
        // the rows are read.
        AppHarness.runFor(100);
        assertEquals("Help", ((TextView) links.getChildAt(0).findViewById(R.id.label)).getText().toString());
        View guide = links.getChildAt(2);
        assertEquals("User guide", ((TextView) guide.findViewById(R.id.label)).getText().toString());

        // Clicking flat position 2 opens the guide link in a browser, which shows up as an
        // ACTION_VIEW intent for its URL.
        links.performItemClick(guide, 2, 0);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://support.example.test/en/guide", browser.getDataString());
    }

    @Test
    public void supportLinksThatFailOrComeAfterTheScreenIsLeftShowNothing() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        // Removing supportLinks from the served data makes the links request fail. The removed
        // element is kept so it can be put back later.
        com.google.gson.JsonElement links = app.server.data().remove("supportLinks");
        AppHarness.tapDrawerItem(home, home.getString(R.string.support_links));
        // GET /demo/proposed_v2.json is the links request. Once it is logged, the app is given
        // time to handle the failed answer.
        AppHarness.waitFor("the failed answer", () -> app.server.requests().contains("GET /demo/proposed_v2.json"));
        AppHarness.runFor(500);
        // A failed answer leaves the list without an adapter.
        assertNull(((ExpandableListView) home.findViewById(R.id.expandableLstview)).getExpandableListAdapter());

        home.onBackPressed();
        AppHarness.runFor(500);
        // The links are restored before the second attempt, so this time the answer succeeds, but
        // it arrives late.
        app.server.data().add("supportLinks", links);
        // The screen is opened and left while this thread holds the data object's lock. A server
        // thread that locks the same object cannot answer until back has been pressed.
        synchronized (app.server.data()) {
            AppHarness.tapDrawerItem(home, home.getString(R.string.support_links));
            home.onBackPressed();
            AppHarness.runFor(500);
        }
        // Waits until a second links request has been logged after the first one, so the late
        // answer has been produced.
        AppHarness.waitFor("the second request", () -> app.server.requests().lastIndexOf("GET /demo/proposed_v2.json")
                > app.server.requests().indexOf("GET /demo/proposed_v2.json"));
        AppHarness.runFor(500);
        // The late answer must not open a WebLinkFragment on a screen the user has already left.
        assertNull(home.getSupportFragmentManager().findFragmentByTag(org.belrito.iris.fragments.WebLinkFragment.TAG));
    }

    @Test
    public void hubSettingsPageLoadsWithTheHubToken() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        AppHarness.tapDrawerItem(home, home.getString(R.string.settings));
        ListView rows = (ListView) home.findViewById(R.id.lstview);
        // The hub entry is the third row of the settings list. The label check fails if the rows
        // are reordered.
        View hub = rows.getChildAt(2);
        assertEquals(home.getString(R.string.UC_One_Hub), ((TextView) hub.findViewById(R.id.label)).getText().toString());
        rows.performItemClick(hub, 2, 0);
        // Gives the row click time to start the token requests before hubUrl polls.
        AppHarness.runFor(200);

        String url = hubUrl((WebView) home.findViewById(R.id.webview), "/hub/settings");
        // mode=15 must appear among the parameters after the token.
        assertTrue(url, url.contains("&mode=15&"));
    }

    @Test
    public void hubGadgetOfAOneToOneChatGetsBothParties() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        // The conversation list is wrapped for pull-to-refresh, so rows are read from its inner
        // ListView.
        ListView threads = ((PullToRefreshListView) home.findViewById(R.id.mesgHistoryListView)).getRefreshableView();
        // Waits until the first row holds a stored MessageBean.
        AppHarness.waitFor("the conversation with Bob", () -> threads.getChildCount() > 0
                && threads.getItemAtPosition(0) instanceof MessageBean);
        threads.performItemClick(threads.getChildAt(0), 0, 0);
        AppHarness.runFor(500);
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Page 1 of the chat's pager holds the hub gadget.
        pager.setCurrentItem(1);
        AppHarness.runFor(200);

        WebView web = null;
        // Checks the pager's child views in order until one of them contains the webview.
        for (int i = 0; web == null; i++) {
            web = (WebView) pager.getChildAt(i).findViewById(R.id.webview);
        }
        String url = hubUrl(web, "/hub/gadget");
        // the page has loaded: the gadget is handed both parties of the chat
        ShadowWebView shadow = shadowOf(web);
        // Robolectric does not fire page callbacks itself, so onPageFinished is called by hand.
        // The client's answer is a javascript: load, which replaces the last loaded URL.
        shadow.getWebViewClient().onPageFinished(web, url);
        String script = shadow.getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:window.postMessage("));
        // The posted message must list both chat parties by their impId.
        assertTrue(script, script.contains("\"impId\":\"alice@im.example.test\"") && script.contains("\"impId\":\"bob@im.example.test\""));
    }
}
