/*
 * Drives the app's push handling end to end under Robolectric. Each test first calls signedIn,
 * which sets the `home` controller and the seeded baseline that later counts are checked against.
 * The test then usually stores a change on the fake server with app.ums and delivers a matching
 * push through hostStarts. That helper resolves and starts whichever service the manifest declares
 * for the action. Results are awaited on observable effects: notifications on the shadow
 * NotificationManager, MessageHistoryManager counts, the server's recorded data, broadcasts, or
 * views added to the window manager.
 */
package org.belrito.iris;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.MessageHistoryManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes handed to GCMListenerService as Play services hands them, the token
 * refresh, the message notification with its inline reply, and chat heads. Alice is signed in; the
 * home screen has gone to the background unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The account names are used with app.ums to act as a user on the fake server; the JIDs are
     * the chat addresses that threads, notifications and counts are keyed by.
     */
    private static final String ALICE = "alice@example.test";
    private static final String ALICE_JID = "alice@im.example.test";
    private static final String BOB = "bob@example.test";
    private static final String BOB_JID = "bob@im.example.test";

    /**
     * Supplies the fake server, the signed-in state and the wait helpers; as a field initializer
     * on a rule, each test method gets its own instance.
     */
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Set only by signedIn; headerShows reads its activity, so calling that before signedIn would
     * fail.
     */
    private ActivityController<HomeScreenActivity> home;

    /** Signed in, the first sync done, then the home screen leaves the foreground unless kept. */
    private void signedIn(boolean foreground) throws Exception {
        // The stored sign-in state is put in place before launch, so the splash screen starts the
        // home screen, whose intent is taken from the splash shadow below.
        app.signedInState(ALICE);
        SplashActivity splash = AppHarness.launch();
        home = Robolectric.buildActivity(HomeScreenActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // The seeded thread holds three messages. The first sync counts as done only when all
        // three are stored and the contact's avatar file exists in the vCard folder. Tests then
        // read a fourth message as the one a push brought in.
        AppHarness.waitFor("the first sync", () -> MessageHistoryManager.getInstance().getTotalMessageCount(BOB_JID) == 3
                && PreferenceUtil.getUserAppInfo("VCARD_LOC", null) != null
                && new File(PreferenceUtil.getUserAppInfo("VCARD_LOC", null), BOB_JID + ".png").exists());
        // Gives work queued after the sync time to finish before the test changes state.
        AppHarness.runFor(500);
        if (!foreground) {
            // Pausing then stopping puts the home screen in the background, the state in which a
            // new message raises a notification rather than refreshing the list.
            home.pause().stop();
        }
    }

    /** The service of the app's manifest that takes the action, started with the extras as the host does. */
    private static void hostStarts(String action, Bundle extras) {
        // Resolves the service within the app's own package, as the host would, and fails the test
        // with the action's name if no service takes it.
        Context context = AppHarness.context();
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
        assertNotNull("no service for " + action, service);
        // The resolved class is set on the intent so the start is explicit rather than implicit.
        intent.setClassName(context, service.serviceInfo.name);
        // Null extras, as for the token refresh, start the service with the bare action.
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    /**
     * Builds the push data: the app's sender id as `from`, the type, then the varargs read two at
     * a time as key and value. An odd count indexes past the end and throws.
     */
    private static void push(String type, String... keysAndValues) {
        Bundle data = new Bundle();
        data.putString("from", AppHarness.context().getString(R.string.gcm_defaultSenderId));
        data.putString("type", type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The receive action reaches whatever listener service the manifest declares for it.
        hostStarts("com.google.android.c2dm.intent.RECEIVE", data);
    }

    /** Bob sends Alice a chat message from his device, and UMS pushes it to Alice's. */
    private String bobSendsAndUmsPushes(String body) throws Exception {
        // The message is first stored on the fake server from the sender's own device, so a sync
        // that the push leads to can find it. The returned msgid ties the push payload to that
        // stored message.
        JsonObject sent = app.ums(BOB, "POST", "v2/msg/send/bob-desk",
                "{\"message\":{\"type\":\"chat\",\"to\":\"" + ALICE_JID + "\",\"body\":\"" + body + "\"}}");
        String msgId = sent.get("msgid").getAsString();
        push("NewText", "sender", BOB_JID, "threadId", BOB_JID, "msgId", msgId, "body", body, "msg-type", "chat");
        return msgId;
    }

    /**
     * Shadow of the real NotificationManager, so the test can read what the app posted.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) AppHarness.context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The host starts the activity of a tapped notification or chat head; the app opens the home screen. */
    private static HomeScreenActivity tapped(Intent intent) throws Exception {
        return AppHarness.next(Robolectric.buildActivity(SplashActivity.class, intent).setup().get(), HomeScreenActivity.class);
    }

    private static void waitForBubble(HomeScreenActivity home, String text) throws Exception {
        AppHarness.waitFor("the thread with " + text, () -> AppHarness.bubbles(AppHarness.thread(home)).contains(text));
    }

    /**
     * Message notifications are posted with the thread's JID as tag and id 0; null means none is
     * showing.
     */
    private static Notification threadNotification() {
        return notifications().getNotification(BOB_JID, 0);
    }

    private static int unread() {
        return MessageHistoryManager.getInstance().getUnreadCount(BOB_JID);
    }

    /**
     * Scans the server's stored messages for the id and checks whether its readBy array, as JSON
     * text, contains the user's JID. An id not on the server gives false.
     */
    private boolean readByAlice(String msgid) {
        for (com.google.gson.JsonElement message : app.server.data().getAsJsonObject("ums").getAsJsonArray("messages")) {
            if (msgid.equals(message.getAsJsonObject().get("msgid").getAsString())) {
                return message.getAsJsonObject().getAsJsonArray("readBy").toString().contains(ALICE_JID);
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ the jobs

    /** A new message in the background notifies; its tap opens the thread with it. */
    @Test
    public void newTextNotifiesAndTheTapOpensTheThread() throws Exception {
        // Background state, so the push must end in a notification rather than a list refresh.
        signedIn(false);
        bobSendsAndUmsPushes("Are you free at 4?");
        AppHarness.waitFor("the notification", () -> threadNotification() != null);
        Notification notification = threadNotification();
        // The title is the contact's display name from the seeded contacts, not the JID.
        assertEquals("Bob Baker", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you free at 4?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The saved intent of the notification's pending intent is opened through the splash
        // screen, and the thread it leads to must show the pushed text.
        waitForBubble(tapped(shadowOf(notification.contentIntent).getSavedIntent()), "Are you free at 4?");
    }

    /**
     * After a recent sync, the notification comes without a sync (the home screen syncs when
     * it starts) and without the message id; its tap opens the thread by its id.
     */
    @Test
    public void newTextAfterARecentSyncStillOpensTheThread() throws Exception {
        signedIn(false);
        bobSendsAndUmsPushes("First");
        AppHarness.waitFor("the first message synced and notified", () -> threadNotification() != null);
        // Four is the three seeded plus the first pushed message, so this first push led to a
        // sync.
        assertEquals(4, MessageHistoryManager.getInstance().getTotalMessageCount(BOB_JID));
        ((NotificationManager) AppHarness.context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        bobSendsAndUmsPushes("Second");
        AppHarness.waitFor("the notification", () -> threadNotification() != null);
        // Still four: the second notification was shown from the push payload without a sync.
        assertEquals(4, MessageHistoryManager.getInstance().getTotalMessageCount(BOB_JID));

        Intent tap = shadowOf(threadNotification().contentIntent).getSavedIntent();
        // The tap carries no message id and must open the thread by its id alone. The second
        // message then appears in the thread, although no sync had stored it when the notification
        // showed.
        assertNull(tap.getStringExtra("msgId"));
        waitForBubble(tapped(tap), "Second");
    }

    /** With the home screen in front: no notification, the list syncs and shows the message. */
    @Test
    public void newTextInTheForegroundRefreshesTheList() throws Exception {
        // Kept in the foreground, the case in which a push should update the list and not notify.
        signedIn(true);
        bobSendsAndUmsPushes("Quick question");
        // A fourth stored message shows the push led to a sync while the screen was up.
        AppHarness.waitFor("the message stored", () -> MessageHistoryManager.getInstance().getTotalMessageCount(BOB_JID) == 4);
        // The pause before checking catches a notification posted just after the message was
        // stored.
        AppHarness.runFor(500);
        assertNull(threadNotification());
    }

    /** Read on another device, the message is read here too. */
    @Test
    public void msgReadMarksTheMessageRead() throws Exception {
        signedIn(false);
        // The seeded thread starts with exactly one unread message, seed-msg-3, which the steps
        // below mark read.
        assertEquals(1, unread());
        // The read is stored on the server from another device before the push announces it.
        app.ums(ALICE, "POST", "v2/msg/read/alice-desk", "{\"messages\":[{\"msgId\":\"seed-msg-3\"}]}");
        push("MsgRead", "msgId", "seed-msg-3");
        AppHarness.waitFor("the message read", () -> unread() == 0);
        // Waits for the unread count of the widget broadcast to drop to zero as well, not only the
        // stored one.
        AppHarness.waitFor("the widget told of no unread message", () -> widgetCount() == 0);
    }

    /** The count of the last unread-count broadcast for the widget. */
    private static int widgetCount() {
        // Starts at -1 and takes the extra of each matching broadcast in order, so the last one
        // wins. -1 comes back if none was sent or the last lacked the extra.
        int count = -1;
        for (Intent broadcast : shadowOf(application()).getBroadcastIntents()) {
            if ("connect.message.UPDATE_UNREAD_COUNT".equals(broadcast.getAction())) {
                count = broadcast.getIntExtra("unreadcount", -1);
            }
        }
        return count;
    }

    /** A contact added on another device arrives in the contact store. */
    @Test
    public void contactStoreFetchesTheChangedStorage() throws Exception {
        signedIn(false);
        // A one-contact address book whose JID the test then looks up once the push has been
        // handled.
        String storage = "<addressbook timestamp=\"\"><contacts><contact id=\"7301009\"><display_name>Frank Fisher</display_name>"
                + "<first_name>Frank</first_name><last_name>Fisher</last_name><communication type=\"jid\">frank@im.example.test"
                + "</communication></contact></contacts><groups></groups><favourites></favourites></addressbook>";
        // The storage goes up Base64-encoded inside JSON. The push carries only its type, so the
        // new contact reaches the app from the server.
        app.ums(ALICE, "PUT", "v2/userinfo/contactstorage/" + ALICE_JID,
                "{\"contactStorage\":\"" + Base64.getEncoder().encodeToString(storage.getBytes("UTF-8")) + "\"}");
        push("ContactStore");
        AppHarness.waitFor("Frank in the contacts", () -> ContactsManager.getInstance().getContactById("frank@im.example.test") != null);
        assertEquals("Frank Fisher", ContactsManager.getInstance().getContactById("frank@im.example.test").getDisplayName());
    }

    /** A presence set on another device shows in the drawer header. */
    @Test
    public void selfPresenceUpdatesTheDrawerHeader() throws Exception {
        // Kept in the foreground because the drawer header checked below belongs to the live home
        // activity.
        signedIn(true);
        app.ums(ALICE, "PUT", "presence/set/" + ALICE_JID, "{\"res\":\"alice-desk\",\"show\":\"dnd\",\"pri\":10}");
        push("SelfPresence");
        // The expected header text is the localized busy label read from resources, so the check
        // does not depend on the language.
        String busy = AppHarness.context().getString(R.string.status_busy);
        // Waits first for the stored presence to read dnd, then for the header to show the
        // matching label.
        AppHarness.waitFor("the new presence", () -> PresenceManager.getInstance().getUserPresence() != null
                && "dnd".equals(PresenceManager.getInstance().getUserPresence().getShowValue()));
        AppHarness.waitFor("the header", () -> headerShows(busy));
    }

    private boolean headerShows(String text) {
        return findText(home.get().findViewById(R.id.DrawerLayout), text);
    }

    /**
     * Depth-first walk of the view tree for a TextView whose whole text equals the string; partial
     * matches do not count.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (findText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An avatar set on another device replaces the stored one. */
    @Test
    public void vCardFetchesTheNewAvatar() throws Exception {
        signedIn(false);
        // The avatar file is named after the user's JID inside the vCard folder set during sync.
        File avatar = new File(PreferenceUtil.getUserAppInfo("VCARD_LOC", null), ALICE_JID + ".png");
        AppHarness.waitFor("Alice's avatar", avatar::exists);
        // The file keeps its path, so the wait below compares its bytes with this snapshot to see
        // the replacement.
        byte[] before = Files.readAllBytes(avatar.toPath());
        // Encodes a blank 64 by 64 PNG with AWT; decoding the stored file to width 64 shows it is
        // this image.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        String vcard = "<vCard xmlns=\"vcard-temp\"><PHOTO><TYPE>image/png</TYPE><BINVAL>"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "</BINVAL></PHOTO></vCard>";
        app.ums(ALICE, "PUT", "v2/userinfo/vcard/" + ALICE_JID,
                "{\"vcard\":\"" + Base64.getEncoder().encodeToString(vcard.getBytes("UTF-8")) + "\"}");
        push("vCard");
        AppHarness.waitFor("the new avatar", () -> !Arrays.equals(before, Files.readAllBytes(avatar.toPath())));
        assertEquals(64, android.graphics.BitmapFactory.decodeFile(avatar.getPath()).getWidth());
    }

    /** MucInvite and VmUpdate are recognised and left alone. */
    @Test
    public void mucInviteAndVmUpdateDoNothing() throws Exception {
        signedIn(false);
        // Snapshot of the server's request log; an identical log after the wait shows neither push
        // led to any server call.
        List<String> before = app.server.requests();
        push("MucInvite", "sender", BOB_JID);
        push("VmUpdate", "sender", BOB_JID);
        // Fixed wait, since the test is checking that nothing happens and has no event to wait
        // for.
        AppHarness.runFor(1500);
        assertEquals(before, app.server.requests());
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    /** A refreshed token is registered with UMS. */
    @Test
    public void tokenRefreshRegistersTheNewToken() throws Exception {
        signedIn(false);
        // Registrations on the fake server are keyed by JID, then by this client id.
        String udid = PreferenceUtil.getInstance().getClientId(ALICE_JID);
        String sender = AppHarness.context().getString(R.string.gcm_defaultSenderId);
        String old = registeredToken(udid);
        // The token registered at sign-in matches the one InstanceID currently returns.
        assertEquals(InstanceID.getInstance(AppHarness.context()).getToken(sender, "GCM"), old);

        // The old token is deleted before the host signals a refresh, and the wait below requires
        // a different token to be registered.
        InstanceID.getInstance(AppHarness.context()).deleteToken(sender, "GCM");
        // Starting the InstanceID action, with no extras, is how the host signals a token refresh.
        hostStarts("com.google.android.gms.iid.InstanceID", null);
        AppHarness.waitFor("the new token registered", () -> !old.equals(registeredToken(udid)));
        // The newly registered token must be the one InstanceID now returns.
        assertEquals(InstanceID.getInstance(AppHarness.context()).getToken(sender, "GCM"), registeredToken(udid));
    }

    private String registeredToken(String udid) {
        return app.server.data().getAsJsonObject("ums").getAsJsonObject("registrations")
                .getAsJsonObject(ALICE_JID).getAsJsonObject(udid).get("token").getAsString();
    }

    /** The notification's inline reply reaches Bob and the thread is read. */
    @Test
    public void inlineReplyFromTheNotification() throws Exception {
        signedIn(false);
        String msgId = bobSendsAndUmsPushes("Lunch?");
        AppHarness.waitFor("the notification", () -> threadNotification() != null);
        // The reply action is expected first in the notification's actions.
        Notification.Action reply = threadNotification().actions[0];

        Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        // Results are added under the remote input's own result key, as the system does when the
        // user types a reply. The stored action intent is then started as a service directly.
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Sure, 12:30");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, typed);
        AppHarness.context().startService(intent);

        // The reply is checked from the sender's side in the changelog of the sender's device,
        // read from position 0.
        AppHarness.waitFor("Bob's copy of the reply", () -> app.ums(BOB, "GET", "v2/msg/changelog/bob-desk/0", null)
                .getAsJsonArray("messages").toString().contains("Sure, 12:30"));
        // The replied-to message must also be marked read on the server and its notification
        // removed.
        AppHarness.waitFor("the message read on the server", () -> readByAlice(msgId));
        AppHarness.waitFor("the notification gone", () -> threadNotification() == null);
        MessageBean read = MessageHistoryManager.getInstance().getMessageFromDB(msgId);
        // Once the reply has run, the local copy of the message must end at status 2.
        assertEquals(2, (int) read.getMsgStatus());
    }

    /** With chat heads on, a new message shows the unread count over other apps; a tap opens the thread. */
    @Test
    public void chatHeadShowsTheCountAndOpensTheThread() throws Exception {
        // The chat heads preference and overlay permission are set before signedIn, so they are in
        // place when the push is handled.
        PreferenceUtil.setHeadsupPreference(PreferenceUtil.KEY_ENABLE_HEADS_UP_ALERT, true);
        ShadowSettings.setCanDrawOverlays(true);
        signedIn(false);
        bobSendsAndUmsPushes("Ping");
        AppHarness.waitFor("the chat head", () -> chatHead() != null);
        TextView count = (TextView) chatHead().findViewById(R.id.imhead_count);
        // The badge must equal the stored unread count and must not be zero, so an empty count
        // cannot pass.
        assertEquals(String.valueOf(unread()), count.getText().toString());
        assertNotEquals("0", count.getText().toString());

        chatHead().performClick();
        // The click must start the splash screen with the thread id, the same entry point a
        // notification tap uses.
        Intent open = shadowOf(application()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BOB_JID, open.getStringExtra("threadId"));
        waitForBubble(tapped(open), "Ping");
    }

    /**
     * Finds the chat head among the views added to the window manager by its count badge; null
     * until one has been added.
     */
    private static View chatHead() {
        android.view.WindowManager windows = (android.view.WindowManager) AppHarness.context().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews()) {
            if (view.findViewById(R.id.imhead_count) != null) {
                return view;
            }
        }
        return null;
    }

    private static android.app.Application application() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
