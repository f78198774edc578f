package org.belrito.iris;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.ContactsCompletionView;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatWindowFragment;
import org.belrito.iris.fragments.GroupMembersFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.NewChatFragment;
import org.belrito.iris.manager.MessageHistoryManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation list, a thread, sending, new chats and broadcasts, from the home
 * screen behind the licence, signed in as Alice; Bob, the other user of the stand-in's data, sends
 * from another device and reads his own changelog there.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * The other user's login, then its IM address and the signed-in user's IM address, as they
     * appear in the server's data.
     */
    private static final String BOB = "bob@example.test";
    private static final String BOB_JID = "bob@im.example.test";
    private static final String ALICE_JID = "alice@im.example.test";

    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Set by startHome and null until then; nearly every helper below reads it.
     */
    private HomeScreenActivity home;

    // ------------------------------------------------------------------ the user's part

    private void startHome() throws Exception {
        // The signed-in state is saved before launch, so the launched activity leads on to
        // HomeScreenActivity.
        app.signedInState("alice@example.test");
        home = AppHarness.next(AppHarness.launch(), HomeScreenActivity.class);
        // The screen is ready once the messages fragment exists, the list has a row and BOB_JID's
        // thread has stored messages. The extra run lets the list settle.
        AppHarness.waitFor("the conversations", () -> messagesFragment() != null && rowCount() > 0
                && MessageHistoryManager.getInstance().getTotalMessageCount(BOB_JID) > 0);
        AppHarness.runFor(300);
    }

    private MessagesFragment messagesFragment() {
        return (MessagesFragment) home.getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
    }

    private PullToRefreshListView conversations() {
        return (PullToRefreshListView) messagesFragment().getView().findViewById(R.id.mesgHistoryListView);
    }

    /** Conversation rows, without the blank footer. */
    private int rowCount() {
        ListView list = conversations().getRefreshableView();
        // The footer counts as an item, so it is subtracted. For example, 2 threads and 1 footer
        // give getCount 3 and a row count of 2.
        return list.getCount() - list.getFooterViewsCount();
    }

    private View row(int position) {
        ListView list = conversations().getRefreshableView();
        // Builds the row from the adapter without a recycled view, so rows off screen can be read
        // too. The view returned is not attached to the window.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String title() {
        return text(home.findViewById(R.id.tool_bar), R.id.toolbar_title);
    }

    /** The row whose title is the given one. */
    private int rowTitled(String title) {
        // Throws when no title matches; if two rows share a title, the first one wins.
        for (int i = 0; i < rowCount(); i++) {
            if (text(row(i), R.id.name).equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no conversation " + title);
    }

    private ChatWindowFragment openRow(int position) throws Exception {
        ListView list = conversations().getRefreshableView();
        // Passes the real row view and uses the position as the id, so the list's click listener
        // gets a full item click.
        list.performItemClick(row(position), position, position);
        return shownThread();
    }

    /** The thread on screen, once its messages are loaded. */
    private ChatWindowFragment shownThread() throws Exception {
        // A thread counts as shown once it has at least one bubble.
        AppHarness.waitFor("the thread", () -> bubbles(thread()).size() > 0);
        return thread();
    }

    private ChatWindowFragment thread() {
        return AppHarness.thread(home);
    }

    private static ListView bubbleList(ChatWindowFragment thread) {
        return (ListView) thread.getView().findViewById(R.id.chat_listView);
    }

    private static List<String> bubbles(ChatWindowFragment thread) {
        return AppHarness.bubbles(thread);
    }

    private static void send(ChatWindowFragment thread, String text) {
        ((EditText) thread.getView().findViewById(R.id.messageComposeEdtText)).setText(text);
        thread.getView().findViewById(R.id.sendMessage).performClick();
    }

    private NewChatFragment newChatScreen() throws Exception {
        AppHarness.runFor(300);
        NewChatFragment screen = (NewChatFragment) home.getSupportFragmentManager().findFragmentByTag(NewChatFragment.TAG);
        assertNotNull(screen);
        return screen;
    }

    /** Types into the To box and taps the suggestion whose address is the given one. */
    private static void pickRecipient(NewChatFragment screen, String typed, final String impId) throws Exception {
        final ContactsCompletionView to = (ContactsCompletionView) screen.getView().findViewById(R.id.to);
        // The To box needs focus, so that typing into it brings up the suggestions popup.
        to.requestFocus();
        to.append(typed);
        AppHarness.waitFor("the suggestion " + impId, () -> to.isPopupShowing() && suggestion(to, impId) >= 0);
        // The popup is private to AutoCompleteTextView, so its list is reached by reflection on
        // mPopup.
        java.lang.reflect.Field popup = android.widget.AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        int position = suggestion(to, impId);
        ((android.widget.ListPopupWindow) popup.get(to)).getListView().performItemClick(null, position, position);
        AppHarness.runFor(200);
    }

    private static int suggestion(ContactsCompletionView to, String impId) {
        for (int i = 0; i < to.getAdapter().getCount(); i++) {
            Object item = to.getAdapter().getItem(i);
            // Only ContactInfo items count. -1 means the address is not among the suggestions yet,
            // which keeps the wait polling.
            if (item instanceof ContactInfo && impId.equals(((ContactInfo) item).getImpId())) {
                return i;
            }
        }
        return -1;
    }

    private static void compose(NewChatFragment screen, String text) throws Exception {
        ((EditText) screen.getView().findViewById(R.id.messageComposeEdtText)).setText(text);
        screen.getView().findViewById(R.id.sendMessage).performClick();
    }

    // ------------------------------------------------------------------ the other user's part

    /** Bob sends from his other device. */
    private void bobSends(String message) throws Exception {
        // Posts as BOB to the send endpoint of the bob-desk device. The message is embedded as raw
        // JSON, so callers pass an object literal.
        JsonObject answer = app.ums(BOB, "POST", "v2/msg/send/bob-desk", "{\"message\":" + message + "}");
        // Status code 0 is the success case; any other code fails the test, with the whole answer
        // as the message.
        assertEquals(answer.toString(), 0, answer.getAsJsonObject("status").get("code").getAsInt());
    }

    /** The messages in Bob's changelog with the given body. */
    private List<JsonObject> bobReceived(String body) throws Exception {
        List<JsonObject> found = new ArrayList<JsonObject>();
        // Reads BOB's changelog for bob-desk from 0 and keeps the messages whose body matches.
        for (JsonElement message : app.ums(BOB, "GET", "v2/msg/changelog/bob-desk/0", null).getAsJsonArray("messages")) {
            if (body.equals(message.getAsJsonObject().get("body").getAsString())) {
                found.add(message.getAsJsonObject());
            }
        }
        return found;
    }

    private void waitForBob(final String body) throws Exception {
        // Exactly one copy must arrive; a second copy would keep this wait from passing.
        AppHarness.waitFor("Bob's copy of " + body, () -> bobReceived(body).size() == 1);
    }

    private JsonObject serverMessage(String msgid) {
        // Looks up a message by msgid in the server's ums.messages; a missing message fails the
        // test.
        for (JsonElement message : app.server.data().getAsJsonObject("ums").getAsJsonArray("messages")) {
            if (msgid.equals(message.getAsJsonObject().get("msgid").getAsString())) {
                return message.getAsJsonObject();
            }
        }
        throw new AssertionError("no message " + msgid);
    }

    private boolean readByAlice(String msgid) {
        // Checks the JSON text of the readBy array for ALICE_JID.
        return serverMessage(msgid).getAsJsonArray("readBy").toString().contains(ALICE_JID);
    }

    /**
     * A group message from BOB to three members. Its msgid bob-group-1 is what the read checks
     * look for.
     */
    private static final String TEAM_LUNCH = "{\"msgid\":\"bob-group-1\",\"type\":\"groupalias\",\"body\":\"Team lunch at noon?\","
            + "\"members\":[{\"jid\":\"bob@im.example.test\"},{\"jid\":\"alice@im.example.test\"},{\"jid\":\"carol@im.example.test\"}]}";

    // ------------------------------------------------------------------ the jobs

    /** Stored messages come back as threads, newest first, with unread counts. */
    @Test
    public void conversationListShowsThreadsWithUnreadCounts() throws Exception {
        // Seeded before startHome, so the group thread is among the threads loaded at start.
        bobSends(TEAM_LUNCH);
        startHome();

        // Two threads: the group thread, as the newest, first, then the one-to-one thread with
        // BOB.
        assertEquals(2, rowCount());
        assertEquals(home.getString(R.string.group_messaging), text(row(0), R.id.name));
        assertEquals("Team lunch at noon?", text(row(0), R.id.chatMessage));
        assertEquals("1", text(row(0), R.id.count));
        assertEquals("Bob Baker", text(row(1), R.id.name));
        assertEquals("Great, I'll bring the prototype.", text(row(1), R.id.chatMessage));
        assertEquals("1", text(row(1), R.id.count));
        // The toolbar shows 2, matching the two rows with 1 unread each.
        assertEquals("2", text(home.findViewById(R.id.tool_bar), R.id.unreadcount));

        // Pull to refresh: the changelog brings Bob's new message to the top of the list.
        bobSends("{\"type\":\"chat\",\"to\":\"alice@im.example.test\",\"body\":\"One more thing\"}");
        // Starting the refresh fetches the changelog. The new message moves BOB's thread to row 0
        // with a count of 2.
        conversations().setRefreshing(true);
        AppHarness.waitFor("the new message", () -> text(row(0), R.id.chatMessage).equals("One more thing"));
        assertEquals("Bob Baker", text(row(0), R.id.name));
        assertEquals("2", text(row(0), R.id.count));
    }

    /** One thread from its row menu, then all from the options menu; the server learns it. */
    @Test
    public void markThreadThenAllRead() throws Exception {
        bobSends(TEAM_LUNCH);
        startHome();

        // the row on screen: its context menu needs a window
        ListView list = conversations().getRefreshableView();
        // The adapter position minus the first visible position gives the child index of the row
        // as drawn on screen.
        View group = list.getChildAt(rowTitled(home.getString(R.string.group_messaging)) - list.getFirstVisiblePosition());
        // swipeMore opens the row's menu as an AlertDialog, and the loop finds the mark-read item
        // by its text.
        group.findViewById(R.id.swipeMore).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        int markRead = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (home.getString(R.string.menu_mark_read).equals(String.valueOf(items.getAdapter().getItem(i)))) {
                markRead = i;
            }
        }
        items.performItemClick(null, markRead, markRead);
        // Only the group thread is marked read on the server; seed-msg-3 in BOB's thread must
        // still be unread.
        AppHarness.waitFor("the group thread read on the server", () -> readByAlice("bob-group-1"));
        AppHarness.waitFor("one unread thread left", () -> "1".equals(text(home.findViewById(R.id.tool_bar), R.id.unreadcount))
                && !shown(row(rowTitled(home.getString(R.string.group_messaging))), R.id.count));
        assertFalse(readByAlice("seed-msg-3"));

        // action_mark marks every thread read, which reaches seed-msg-3 as well.
        shadowOf(home).clickMenuItem(R.id.action_mark);
        AppHarness.waitFor("all read on the server", () -> readByAlice("seed-msg-3"));
        AppHarness.waitFor("no unread thread left", () -> !shown(home.findViewById(R.id.tool_bar), R.id.unreadcount)
                && !shown(row(rowTitled("Bob Baker")), R.id.count));
    }

    /** The swipe's delete removes the thread from the list and the store, on the device only. */
    @Test
    public void deleteConversation() throws Exception {
        startHome();
        // Deletes the only thread and lets the delete finish.
        row(0).findViewById(R.id.swipeDelete).performClick();
        AppHarness.runFor(500);
        assertEquals(0, rowCount());
        assertEquals(0, MessageHistoryManager.getInstance().getTotalMessageCount(BOB_JID));
        assertTrue(shown(messagesFragment().getView(), R.id.nothingView));
        // The server still holds its 3 messages: the delete is local only.
        assertEquals(3, app.server.data().getAsJsonObject("ums").getAsJsonArray("messages").size());
    }

    /** A tapped row opens its thread with the peer's presence; the thread is then read. */
    @Test
    public void openThread() throws Exception {
        startHome();
        ChatWindowFragment thread = openRow(0);

        assertEquals("Bob Baker", title());
        // Bubbles are in the order the messages were sent, oldest first.
        assertEquals(java.util.Arrays.asList("Morning Alice, is the design review still at 3?", "Yes, 3 pm in room Orion.",
                "Great, I'll bring the prototype."), bubbles(thread));
        assertTrue(shown(thread.getView(), R.id.composeView));
        // Bob's desk client is online at the priority of a mobile client
        AppHarness.waitFor("Bob's presence", () -> text(home.findViewById(R.id.tool_bar), R.id.toolbar_subtitle)
                .equals(home.getString(R.string.status_mobile)));
        // Opening the thread marks its last message read on the server.
        AppHarness.waitFor("the thread read on the server", () -> readByAlice("seed-msg-3"));
    }

    /** Back within the moment that the thread takes to set itself up. */
    @Test
    public void leaveAThreadAsItOpens() throws Exception {
        startHome();
        conversations().getRefreshableView().performItemClick(row(0), 0, 0);
        // Waits only for the fragment to exist, not for its bubbles, so back is pressed while the
        // thread is still setting up.
        AppHarness.waitFor("the thread's view", () -> thread() != null);
        home.onBackPressed();
        AppHarness.runFor(500);
        // The conversation list must be back and resumed.
        assertTrue(messagesFragment().isResumed());
    }

    /** A message sent reaches Bob; with the server stopped it fails, and retry sends it. */
    @Test
    public void sendThenRetryAfterFailure() throws Exception {
        startHome();
        ChatWindowFragment thread = openRow(0);

        send(thread, "Hello Bob");
        waitForBob("Hello Bob");
        assertEquals(ALICE_JID, bobReceived("Hello Bob").get(0).get("from").getAsString());
        AppHarness.waitFor("the bubble", () -> bubbles(thread).contains("Hello Bob"));

        // The HTTP port is the text after the URL's last colon; a URL ending ":8080" gives 8080.
        // Both ports are saved, so the server can restart where the app already points.
        int httpPort = Integer.parseInt(app.server.httpUrl().substring(app.server.httpUrl().lastIndexOf(':') + 1));
        int httpsPort = app.server.httpsPort();
        app.server.stop();
        // With the server down the send fails, and the last bubble then shows the error image.
        send(thread, "Are you there?");
        ListView list = bubbleList(thread);
        AppHarness.waitFor("the undelivered mark", () -> bubbles(thread).contains("Are you there?")
                && shown(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), R.id.msgSendErrorImg));
        // The error image's tag holds the failed MessageBean. Its msgid is kept to compare with
        // what BOB receives.
        View failed = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.msgSendErrorImg);
        String failedId = ((MessageBean) failed.getTag()).getMsgId();

        // Restarts on the same ports and replaces app.server, so the checks that follow read the
        // new server's data.
        app.server = StandInServer.start(httpPort, httpsPort);
        failed.performClick();
        android.support.v7.app.AlertDialog retry = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The retry dialog's positive button resends the failed message.
        retry.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitForBob("Are you there?");
        // The retry keeps the failed message's id rather than making a new message.
        assertEquals(failedId, bobReceived("Are you there?").get(0).get("msgid").getAsString());
        AppHarness.waitFor("the mark gone", () -> !shown(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list),
                R.id.msgSendErrorImg));
    }

    /** One token sends a chat, two tokens a group message. */
    @Test
    public void newChatWithOneOrTwoRecipients() throws Exception {
        startHome();
        // The floating button opens NewChatFragment.
        messagesFragment().getView().findViewById(R.id.fab_image_button).performClick();
        NewChatFragment screen = newChatScreen();
        pickRecipient(screen, "Bob", BOB_JID);
        compose(screen, "Just you");
        waitForBob("Just you");
        // A message with a single recipient is sent with type chat.
        assertEquals("chat", bobReceived("Just you").get(0).get("type").getAsString());
        shownThread();
        assertEquals("Bob Baker", title());

        home.onBackPressed();
        AppHarness.runFor(300);
        messagesFragment().getView().findViewById(R.id.fab_image_button).performClick();
        screen = newChatScreen();
        pickRecipient(screen, "Bob", BOB_JID);
        ContactsCompletionView to = (ContactsCompletionView) screen.getView().findViewById(R.id.to);
        // A typed address followed by a comma becomes a second token, without picking a
        // suggestion.
        to.append("carol@im.example.test");
        to.append(",");
        assertEquals(2, to.getObjects().size());
        compose(screen, "Both of you");
        waitForBob("Both of you");
        JsonObject group = bobReceived("Both of you").get(0);
        assertEquals("groupalias", group.get("type").getAsString());
        // The group's members include the sender, in the order shown.
        assertEquals("[{\"jid\":\"alice@im.example.test\"},{\"jid\":\"bob@im.example.test\"},{\"jid\":\"carol@im.example.test\"}]",
                group.get("members").toString());
        shownThread();
        assertEquals(home.getString(R.string.group_messaging), title());
    }

    /** The options menu's broadcast, with replies allowed. */
    @Test
    public void broadcastWithReplies() throws Exception {
        startHome();
        // action_new_broadcast opens NewChatFragment titled new_broadcast.
        shadowOf(home).clickMenuItem(R.id.action_new_broadcast);
        NewChatFragment screen = newChatScreen();
        assertEquals(home.getString(R.string.new_broadcast), title());
        pickRecipient(screen, "Bob", BOB_JID);
        View allowReplies = screen.getView().findViewById(R.id.slideswitch);
        assertTrue(allowReplies.isShown());
        // Turns on the allow-replies switch before the message is sent.
        allowReplies.performClick();
        compose(screen, "Office closes at 5");
        waitForBob("Office closes at 5");
        JsonObject broadcast = bobReceived("Office closes at 5").get(0);
        assertEquals("groupbroadcast", broadcast.get("type").getAsString());
        assertEquals("[{\"jid\":\"alice@im.example.test\"},{\"jid\":\"bob@im.example.test\"}]", broadcast.get("members").toString());
        shownThread();
        assertEquals(home.getString(R.string.broadcast), title());
    }

    /** An incoming broadcast is read only, and its reply link starts a private chat with Bob. */
    @Test
    public void replyPrivatelyToBroadcastSender() throws Exception {
        // A broadcast from BOB, seeded before start; its thread row carries the sender's name.
        bobSends("{\"msgid\":\"bob-broadcast-1\",\"type\":\"groupbroadcast\",\"body\":\"Fire drill at 10\","
                + "\"members\":[{\"jid\":\"bob@im.example.test\"},{\"jid\":\"alice@im.example.test\"}]}");
        startHome();
        ChatWindowFragment broadcast = openRow(rowTitled("Bob Baker"));
        // the "[Image]" prefix is drawn as the broadcast icon
        assertEquals(java.util.Arrays.asList("[Image] Fire drill at 10"), bubbles(broadcast));
        // A broadcast thread hides the compose area and shows the one_way notice.
        assertFalse(shown(broadcast.getView(), R.id.composeView));
        assertEquals(home.getString(R.string.one_way), text(broadcast.getView(), R.id.readOnlyMessage));
        assertEquals(String.format(home.getString(R.string.reply_to), "Bob Baker"), text(broadcast.getView(), R.id.replyTo));

        broadcast.getView().findViewById(R.id.replyTo).performClick();
        // Waits for a thread other than the broadcast whose bubble list already has an adapter.
        AppHarness.waitFor("the private chat", () -> thread() != null && thread() != broadcast
                && bubbleList(thread()).getAdapter() != null);
        ChatWindowFragment reply = thread();
        assertTrue(shown(reply.getView(), R.id.composeView));
        assertEquals("Bob Baker", title());
        send(reply, "Which exit?");
        waitForBob("Which exit?");
        // The private reply is sent with type chat, not as a broadcast.
        assertEquals("chat", bobReceived("Which exit?").get(0).get("type").getAsString());
    }

    /** The thread's call button hands the system a call to Bob's number. */
    @Test
    public void callFromThread() throws Exception {
        startHome();
        openRow(0);
        // action_call must start ACTION_CALL with BOB's number in the data.
        shadowOf(home).clickMenuItem(R.id.action_call);
        AppHarness.runFor(300);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getDataString(), call.getDataString().contains("15550001002"));
    }

    /** The members of a group thread, without the user, from its toolbar. */
    @Test
    public void participantsOfGroupThread() throws Exception {
        bobSends(TEAM_LUNCH);
        startHome();
        ChatWindowFragment group = openRow(rowTitled(home.getString(R.string.group_messaging)));
        // The header lists the other members, leaving out the user.
        assertEquals("Bob, carol@im.example.test", text(group.getView(), R.id.groupMemberListNames));

        shadowOf(home).clickMenuItem(R.id.action_user);
        // action_user opens GroupMembersFragment; the wait lasts until its list has items.
        AppHarness.waitFor("the members", () -> members() != null && members().getAdapter().getCount() > 0);
        ListView list = members();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object member = list.getAdapter().getItem(i);
            // Only Contact items are collected; any other items in the adapter are skipped.
            if (member instanceof org.belrito.iris.datamodel.db.Contact) {
                names.add(((org.belrito.iris.datamodel.db.Contact) member).getImpId());
            }
        }
        assertEquals(java.util.Arrays.asList(BOB_JID, "carol@im.example.test"), names);
    }

    private ListView members() {
        GroupMembersFragment members = (GroupMembersFragment) home.getSupportFragmentManager().findFragmentByTag(GroupMembersFragment.TAG);
        // Returns null until both the fragment and its view exist, which keeps the wait polling.
        return members == null || members.getView() == null ? null
                : ((PullToRefreshListView) members.getView().findViewById(R.id.group_members_list)).getRefreshableView();
    }

    /** A room conversation is read only; its notice explains, or opens the meeting app. */
    @Test
    public void readOnlyRoomConversation() throws Exception {
        // Builds the room address from "alice-myroom-", the hex of ALICE_JID and the muc domain.
        // The conversation for that address is the row titled my_room.
        String room = "alice-myroom-" + hex(ALICE_JID) + "@muc.im.example.test";
        // A groupchat message from BOB to that room gives the user a room conversation.
        bobSends("{\"type\":\"groupchat\",\"to\":\"" + room + "\",\"body\":\"Joining in 2 minutes\"}");
        startHome();
        ChatWindowFragment chat = openRow(rowTitled(home.getString(R.string.my_room)));
        assertEquals(java.util.Arrays.asList("Joining in 2 minutes"), bubbles(chat));
        assertFalse(shown(chat.getView(), R.id.composeView));
        assertEquals(home.getString(R.string.read_only), text(chat.getView(), R.id.readOnlyMessage));

        // With no meeting app installed, tapping the notice shows a dialog.
        chat.getView().findViewById(R.id.readOnlyView).performClick();
        AppHarness.runFor(200);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // With the meeting app installed the notice opens it.
        String meetApp = home.getString(R.string.meet_app);
        // Registers a launcher activity in the meet_app package, so the app can find an entry
        // point for it.
        android.content.ComponentName meet = new android.content.ComponentName(meetApp, meetApp + ".Start");
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(home.getPackageManager());
        packages.addActivityIfNotPresent(meet);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(meet, launcher);
        // The thread is left and opened again, so its notice is built anew now that the app is
        // installed.
        home.onBackPressed();
        AppHarness.runFor(300);
        chat = openRow(rowTitled(home.getString(R.string.my_room)));
        // The notice now ends with the meeting app's name.
        assertTrue(text(chat.getView(), R.id.readOnlyMessage).endsWith(meetApp));
        chat.getView().findViewById(R.id.readOnlyView).performClick();
        assertEquals(meet, shadowOf(home).getNextStartedActivity().getComponent());
    }

    private static String hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Writes each UTF-8 byte as two lowercase hex digits, e.g. "ab" gives "6162". A negative
        // byte prints as its unsigned value, e.g. -1 as "ff".
        for (byte b : text.getBytes("UTF-8")) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
