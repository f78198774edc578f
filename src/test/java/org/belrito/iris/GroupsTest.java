/*
 * Robolectric tests of groups. They create and delete groups, add and remove members, send a
 * message to a group, and choose a contact's groups from the profile. Results are checked in three
 * places: the rendered lists, the groups element of Alice's stored address book taken by
 * storedGroups, and the app's database. Dialogs are nested, each in the child fragment manager of
 * the one below it (screen gives the content fragment's manager). dialog and list each run the
 * scheduler before their lookup, so fragments have committed.
 */
package org.belrito.iris;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.ContactsCompletionView;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.fragments.AddGroupFragment;
import org.belrito.iris.fragments.AddToGroupFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.SelectGroupFragment;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Groups: create, delete, members, a message to the group, and a contact's groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * The opening tag of the group that exists at the start, used to anchor the exact-match
     * regexes below.
     */
    private static final String PROJECT_TEAM = "<group q=\"0\" display_name=\"Project Team\" id=\"7302001\">";

    @Rule
    public AppHarness app = new AppHarness();

    /** The groups part of the address book that the stand-in keeps for Alice. */
    private String storedGroups() {
        String xml = app.addressBook("alice@im.example.test");
        // Keeps the text from the opening tag through the closing one. For example, a document
        // "<ab><groups>x</groups></ab>" gives "<groups>x</groups>". If either tag is missing,
        // indexOf gives -1 and substring throws.
        return xml.substring(xml.indexOf("<groups>"), xml.indexOf("</groups>") + "</groups>".length());
    }

    /**
     * The names keep the list's order, so callers compare them in order.
     */
    private static List<String> names(List<Group> groups) {
        List<String> names = new ArrayList<String>();
        for (Group group : groups) {
            names.add(group.getGroupName());
        }
        return names;
    }

    private static PullToRefreshListView groups(HomeScreenActivity home) throws Exception {
        AppHarness.tapDrawerItem(home, home.getString(R.string.groups));
        return list(home, R.id.groups_list);
    }

    /**
     * The view is looked up inside the fragment now in content_frame. The wait lets a just-opened
     * screen commit first.
     */
    private static PullToRefreshListView list(HomeScreenActivity home, int id) throws Exception {
        AppHarness.runFor(500);
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(id);
    }

    /**
     * The cast returns null when no fragment has the tag, and the caller fails later on getView.
     */
    private static DialogFragment dialog(FragmentManager manager, String tag) throws Exception {
        AppHarness.runFor(500);
        return (DialogFragment) manager.findFragmentByTag(tag);
    }

    /**
     * Dialogs opened from a screen live in the child fragment manager of the content fragment, not
     * in the activity's manager.
     */
    private static FragmentManager screen(HomeScreenActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager();
    }

    private static void createGroup(FragmentManager manager, String name) throws Exception {
        DialogFragment add = dialog(manager, AddGroupFragment.TAG);
        ((EditText) add.getView().findViewById(R.id.group_name)).setText(name);
        // The name is set before done is clicked, so the group is created with it.
        add.getView().findViewById(R.id.done).performClick();
    }

    @Test
    public void createAGroup() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        ListView groups = groups(home).getRefreshableView();
        assertEquals(Arrays.asList("Project Team"), AppHarness.column(groups, R.id.group_name));

        // The add action opens AddGroupFragment in the groups screen's child manager, which is why
        // screen(home) is passed next.
        Shadows.shadowOf(home).clickMenuItem(R.id.action_add);
        createGroup(screen(home), "Lunch & Learn");
        AppHarness.waitFor("the new group", () -> AppHarness.column(groups, R.id.group_name).size() == 2);
        assertEquals(Arrays.asList("Project Team", "Lunch & Learn"), AppHarness.column(groups, R.id.group_name));
        // The ampersand is stored as &amp;. The new group has q="1" and a numeric id, and it must
        // be the last group before </groups>.
        assertTrue(storedGroups().matches(".*<group q=\"1\" display_name=\"Lunch &amp; Learn\" id=\"[0-9]+\"></group></groups>"));
        assertEquals(Arrays.asList("Project Team", "Lunch & Learn"), names(AppHarness.database().getGroupList()));
    }

    @Test
    public void deleteAGroupWithItsMembers() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        PullToRefreshListView groups = groups(home);
        // The delete control inside the row is clicked directly. The confirmation names the group
        // and its count of two members.
        AppHarness.row(groups.getRefreshableView(), "Project Team", false).findViewById(R.id.swipeDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHarness.text(confirm.getWindow().getDecorView()).contains("Delete the group Project Team with 2 members?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The stored groups shrink to the empty element before the list and the database are
        // checked.
        AppHarness.waitFor("the group deleted", () -> storedGroups().equals("<groups></groups>"));
        AppHarness.waitFor("the empty list", () -> AppHarness.rows(groups.getRefreshableView()).isEmpty());
        assertTrue(AppHarness.database().getGroupList().isEmpty());
        // Deleting the group also drops Bob's membership under his contact id.
        assertTrue(AppHarness.database().getGroupsForContact("7301001").isEmpty());

        groups.setRefreshing(true);
        // After a fresh sync has passed the fixed time value, the extra second lets the list
        // redraw. The group must still be gone.
        AppHarness.waitFor("the new sync", () -> PreferenceUtil.getLastContactStorageSync() > 1736150400000L);
        AppHarness.runFor(1000);
        assertTrue(AppHarness.rows(groups.getRefreshableView()).isEmpty());
        assertTrue(AppHarness.database().getGroupList().isEmpty());
    }

    @Test
    public void addAndRemoveMembers() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        AppHarness.tap(groups(home).getRefreshableView(), "Project Team");
        ListView members = list(home, R.id.group_members_list).getRefreshableView();
        // The first member row's text includes the delete control's label, the name and the
        // presence, so this waits for Bob's presence to load.
        AppHarness.waitFor("Bob's presence", () -> AppHarness.rows(members).get(0).startsWith("Delete Bob Baker Available"));
        assertEquals(Arrays.asList("Bob Baker", "Erin Evans"), AppHarness.column(members, R.id.full_name));

        Shadows.shadowOf(home).clickMenuItem(R.id.action_user);
        // The user action opens AddToGroupFragment, whose search box queries the directory.
        DialogFragment add = dialog(screen(home), AddToGroupFragment.TAG);
        ((EditText) add.getView().findViewById(R.id.search_box)).setText("carol");
        ListView found = add.getView().findViewById(R.id.directory_list);
        AppHarness.waitFor("Carol in the directory", () -> AppHarness.rows(found).toString().contains("Carol Cooper"));
        AppHarness.tap(found, "Carol Cooper");
        // Tapping a found contact places its name in the selected-contacts field before done is
        // clicked.
        assertEquals("Carol Cooper", ((TextView) add.getView().findViewById(R.id.selectedContacts)).getText().toString());
        add.getView().findViewById(R.id.done).performClick();
        // Carol is stored by her email, and the two earlier members keep their contact ids.
        AppHarness.waitFor("Carol added", () -> storedGroups().contains("<member id=\"carol@example.test\"/>"));
        for (String member : new String[]{"7301001", "7301002"}) {
            assertTrue(storedGroups().contains("<member id=\"" + member + "\"/>"));
        }
        AppHarness.waitFor("three members", () -> AppHarness.column(members, R.id.full_name).size() == 3);
        // The members list is in name order, so Carol lands between Bob and Erin.
        assertEquals(Arrays.asList("Bob Baker", "Carol Cooper", "Erin Evans"), AppHarness.column(members, R.id.full_name));

        AppHarness.row(members, "Erin Evans", false).findViewById(R.id.swipeDelete).performClick();
        AppHarness.waitFor("Erin removed", () -> !storedGroups().contains("<member id=\"7301002\"/>"));
        // After the removal, Project Team holds exactly two members, and it is the only group.
        assertTrue(storedGroups().matches("<groups>" + PROJECT_TEAM + "(<member id=\"[^\"]+\"/>){2}</group></groups>"));
        AppHarness.waitFor("Erin's membership gone from the database", () -> AppHarness.database().getGroupsForContact("7301002").isEmpty());
        assertEquals(Arrays.asList("Bob Baker", "Carol Cooper"), AppHarness.column(members, R.id.full_name));
    }

    @Test
    public void messageAndBroadcastTheGroup() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        // Each menu item opens a new chat addressed to the group's members. The group is tapped
        // again each time because the sent thread replaces the content.
        for (int menu : new int[]{R.id.action_settings, R.id.action_mark}) {
            AppHarness.tap(groups(home).getRefreshableView(), "Project Team");
            AppHarness.runFor(500);
            Shadows.shadowOf(home).clickMenuItem(menu);
            AppHarness.runFor(500);
            Fragment chat = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            ContactsCompletionView to = chat.getView().findViewById(R.id.to);
            List<String> recipients = new ArrayList<String>();
            for (ContactInfo info : to.getObjects()) {
                recipients.add(info.getDisplayName());
            }
            assertEquals(Arrays.asList("Bob Baker", "Erin Evans"), recipients);
            // The recipient field is disabled, so the members cannot be edited.
            assertFalse("the recipients are fixed", to.isEnabled());
            ((EditText) chat.getView().findViewById(R.id.messageComposeEdtText)).setText("Lunch at noon?");
            chat.getView().findViewById(R.id.sendMessage).performClick();
            AppHarness.runFor(1000);
            // the new thread opens in place of the new chat
            assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                    instanceof org.belrito.iris.fragments.MessageDetailsFragment);
        }
        List<String> sent = new ArrayList<String>();
        // Only the server's messages with this body are kept, in stored order. Each one is
        // recorded as its type and its members.
        for (com.google.gson.JsonElement element : app.server.data().getAsJsonObject("ums").getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            if ("Lunch at noon?".equals(message.get("body").getAsString())) {
                sent.add(message.get("type").getAsString() + " " + message.get("members"));
            }
        }
        String members = "[{\"jid\":\"alice@im.example.test\"},{\"jid\":\"bob@im.example.test\"},{\"jid\":\"Erin Evans\"}]";
        // The first pass (action_settings) is sent as groupalias and the second (action_mark) as
        // groupalert. Both go to Alice's own IM id, Bob's IM id and "Erin Evans".
        assertEquals(Arrays.asList("groupalias " + members, "groupalert " + members), sent);
    }

    @Test
    public void chooseTheGroupsOfAContact() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        AppHarness.tapDrawerItem(home, home.getString(R.string.directory));
        ListView results = home.findViewById(R.id.directory_list);
        ((TextView) home.findViewById(android.support.v7.appcompat.R.id.search_src_text)).setText("bob");
        AppHarness.waitFor("Bob", () -> AppHarness.rows(results).contains("Bob Baker"));
        AppHarness.tap(results, "Bob Baker");
        // The profile lives in the activity's manager. The group picker is in the profile's child
        // manager, and the new-group dialog is in the picker's child manager.
        DialogFragment profile = dialog(home.getSupportFragmentManager(), ContactProfileFragment.TAG);
        ListView rows = profile.getView().findViewById(android.R.id.list);
        AppHarness.row(rows, "Groups Project Team", false).findViewById(R.id.profile_addToGroup).performClick();

        DialogFragment select = dialog(profile.getChildFragmentManager(), SelectGroupFragment.TAG);
        ListView choice = select.getView().findViewById(R.id.groupList);
        // Project Team is checked at first because Bob is a member.
        assertTrue(((CheckBox) AppHarness.row(choice, "Project Team", false).findViewById(R.id.grpCheckBox)).isChecked());
        select.getView().findViewById(R.id.add_group).performClick();
        createGroup(select.getChildFragmentManager(), "Friends");
        AppHarness.waitFor("the new group", () -> AppHarness.rows(choice).contains("Friends"));
        // Tapping the row unchecks it. The group just created is already checked, as the next
        // assertion shows.
        AppHarness.tap(choice, "Project Team");
        assertFalse(((CheckBox) AppHarness.row(choice, "Project Team", false).findViewById(R.id.grpCheckBox)).isChecked());
        assertTrue(((CheckBox) AppHarness.row(choice, "Friends", false).findViewById(R.id.grpCheckBox)).isChecked());

        select.getView().findViewById(R.id.done).performClick();
        // After done, Project Team keeps only Erin (7301002). Friends holds Bob (7301001) and is
        // the last group stored.
        AppHarness.waitFor("Bob's groups stored", () -> storedGroups().matches(".*" + PROJECT_TEAM
                + "<member id=\"7301002\"/></group><group q=\"1\" display_name=\"Friends\" id=\"[0-9]+\"><member id=\"7301001\"/></group></groups>"));
        AppHarness.waitFor("the profile's groups", () -> AppHarness.rows(rows).contains("Groups Friends"));
        // The database agrees, listing Friends as Bob's only group.
        assertEquals(Arrays.asList("Friends"), names(AppHarness.database().getGroupsForContact("7301001")));
    }
}
