/*
 * Exercises the user's own profile screen and the password update form under Robolectric with
 * native graphics, checking both what the UI shows and what lands in the AppHarness server's JSON
 * data. The profile list is read through its adapter, whose ProfileInfo items of type 3 are label
 * and value rows. The tests use it to compare the shown details and to drive the adapter's view
 * reuse directly. The avatar test walks the pick and crop intents by hand, feeding each result
 * back to the home activity, then decodes the photo the app uploaded inside its vCard. The
 * password tests cover a wrong and then a right old password, the sign-out to the login screen,
 * and a screen rebuilt while a request is on its way.
 */
package org.belrito.iris;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.soundcloud.android.crop.CropImageActivity;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.crop.Crop;
import org.belrito.iris.datamodel.ProfileInfo;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    @Rule
    public AppHarness app = new AppHarness();

    /** The profile's label and value rows, as shown: title -> value. */
    private static Map<String, String> rows(UserProfileFragment profile) throws Exception {
        // Runs the app for 500 ms so the adapter is filled. Items are read from the adapter, not
        // from child views, so rows off screen are included.
        AppHarness.runFor(500);
        ListView list = AppHarness.profileList(profile);
        Map<String, String> rows = new LinkedHashMap<String, String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ProfileInfo row = (ProfileInfo) list.getAdapter().getItem(i);
            // Only type 3 items become entries. Titles are string resource ids resolved through
            // the fragment, and a repeated title would overwrite the earlier value.
            if (row.getType() == 3) {
                rows.put(profile.getString(row.getTitle()), row.getValue());
            }
        }
        return rows;
    }

    @Test
    public void myProfileShowsMyDetails() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        UserProfileFragment profile = AppHarness.profile(home);
        // Map equality ignores order, so the insertion order here doesn't matter, but every label
        // and value row must be listed and no extra one may appear.
        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("Display name", "Alice Archer");
        expected.put("First name", "Alice");
        expected.put("Last name", "Archer");
        expected.put("Title", "Account Manager");
        expected.put("Department", "Sales");
        expected.put("Work phone", "+15550001001");
        expected.put("Extension", "1001");
        expected.put("Dial-in", "+15550003000,1001#");
        expected.put("Mobile", "+15550002001");
        expected.put("Email", "alice@example.test");
        expected.put("Chat address", "alice@im.example.test");
        assertEquals(expected, rows(profile));
    }

    /** A row that the list reuses for another entry shows that entry's icon alone. */
    @Test
    public void aReusedRowShowsItsOwnIcon() throws Exception {
        // Giving the user a city makes an Address row appear; position throws AssertionError for a
        // title with no row.
        app.user("alice@example.test").addProperty("city", "Leeds");
        UserProfileFragment profile = AppHarness.profile(app.home("alice@example.test"));
        ListView list = AppHarness.profileList(profile);
        int dialIn = position(profile, "Dial-in");
        int address = position(profile, "Address");
        // Binds a fresh Address row, rebinds that same view as Dial-in and checks the location pin
        // is hidden. It then binds the view back to Address and checks the call icon is hidden, so
        // neither entry keeps the other's icon.
        View row = list.getAdapter().getView(address, null, list);
        list.getAdapter().getView(dialIn, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.profile_location_pin).getVisibility());
        list.getAdapter().getView(address, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.profile_call).getVisibility());
    }

    /**
     * Returns the adapter index of the first label and value row whose resolved title equals the
     * given text.
     */
    private static int position(UserProfileFragment profile, String title) {
        ListView list = AppHarness.profileList(profile);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ProfileInfo row = (ProfileInfo) list.getAdapter().getItem(i);
            if (row.getType() == 3 && profile.getString(row.getTitle()).equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void changeAndRemoveMyAvatar() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        UserProfileFragment profile = AppHarness.profile(home);
        // The vCard before the change is kept so the wait below can tell the upload apart from it;
        // it is null when no vCard exists yet.
        final String seedVCard = myVCard();
        // Menu item 1 starts an activity for result with Crop.REQUEST_PICK; the test takes that
        // intent and answers it itself.
        photoMenu(profile, 1);  // Choose from gallery
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_PICK, pick.requestCode);

        // The gallery app's part: the user picks a photo.
        File picked = new File(AppHarness.context().getCacheDir(), "picked.png");
        // A 300x200 solid red PNG is written to the cache directory and handed back as the picked
        // photo's file Uri.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picked);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppHarness.runFor(300);

        // The crop screen, started as the system would, and its result handed back.
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        // The crop activity is built from the intent the app started, so it gets the source and
        // options the app set; 1000 ms lets it load the image before done is pressed.
        final CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        AppHarness.runFor(1000);
        cropScreen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        AppHarness.waitFor("the crop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cropScreen.isFinishing();
            }
        });
        // The crop screen's own result code and data are delivered to the home activity as the
        // result of the crop request.
        shadowOf(home).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        AppHarness.waitFor("my new photo on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String vcard = myVCard();
                return vcard != null && vcard.contains("<BINVAL>") && !vcard.equals(seedVCard);
            }
        });
        String vcard = myVCard();
        // Adding 8 skips the "<BINVAL>" tag itself; only the first BINVAL element is read. The
        // basic Base64 decoder rejects line breaks, so the value must be unbroken Base64.
        String binval = vcard.substring(vcard.indexOf("<BINVAL>") + 8, vcard.indexOf("</BINVAL>"));
        byte[] png = Base64.getDecoder().decode(binval);
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The 300x200 picture arrives as 96x96, so the upload is square and scaled.
        assertEquals(96, sent.getWidth());
        assertEquals(96, sent.getHeight());
        // Loose thresholds on the centre pixel allow for colour shifts from scaling and encoding
        // while still proving it is red.
        assertTrue(Color.red(sent.getPixel(48, 48)) > 200 && Color.green(sent.getPixel(48, 48)) < 50);

        // Remove photo is item 2; the wait calls myVCard without a null check, so a vCard must
        // still exist after removal.
        photoMenu(profile, 2);  // Remove photo
        AppHarness.waitFor("my photo removed on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !myVCard().contains("<PHOTO>");
            }
        });
    }

    /**
     * Reads under the data tree's monitor; returns null when there is no vCard entry for the chat
     * address, and throws if the entry lacks a vcard value.
     */
    private String myVCard() {
        synchronized (app.server.data()) {
            JsonObject vcards = app.server.data().getAsJsonObject("ums").getAsJsonObject("vcards");
            JsonObject mine = vcards.getAsJsonObject("alice@im.example.test");
            return mine == null ? null : mine.get("vcard").getAsString();
        }
    }

    /** Taps my photo in the profile's header and picks the item of its menu. */
    private static void photoMenu(UserProfileFragment profile, int item) throws Exception {
        // Tapping the header photo shows an AlertDialog, taken here as the latest dialog.
        // performItemClick gets a view built from the adapter, since the dialog's list may not be
        // laid out yet.
        AppHarness.profileList(profile).getChildAt(0).findViewById(R.id.userPhoto).performClick();
        AppHarness.runFor(300);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        AppHarness.runFor(300);
    }

    @Test
    public void updateMyPassword() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        View form = updatePasswordForm(home);
        final TextView error = (TextView) form.findViewById(R.id.errorTF);

        // A wrong old password must bring the server's refusal into errorTF, made visible with
        // non-empty text.
        updatePassword(form, "wrong-pass", "alice-new-pass");
        AppHarness.waitFor("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE && error.getText().length() > 0;
            }
        });
        assertEquals("The old password is not correct.", error.getText().toString());

        updatePassword(form, "alice-pass", "alice-new-pass");
        AppHarness.waitFor("the success message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The instanceof check tells the support library success dialog apart from any
                // earlier dialog still reported as the latest.
                return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("alice-new-pass", app.user("alice@example.test").get("password").getAsString());
        final JsonObject registrations = app.server.data().getAsJsonObject("ums").getAsJsonObject("registrations");
        // Exactly one registration exists before the dialog is dismissed; dismissing it starts the
        // sign-out, which must bring the count to 0.
        assertEquals(1, registrations.getAsJsonObject("alice@im.example.test").size());
        // This reference lets the later wait skip this dialog and look for the next one.
        final android.app.Dialog success = ShadowDialog.getLatestDialog();
        success.dismiss();
        // Signed out as the password-updated variant: unregistered, the new password kept, the push token gone.
        AppHarness.waitFor("the sign-out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.isFinishing();
            }
        });
        assertEquals(0, registrations.getAsJsonObject("alice@im.example.test").size());
        assertEquals("alice-new-pass", PreferenceUtil.getAppPassword());
        assertNull(PreferenceUtil.getUserAppInfo(PreferenceUtil.KEY_GCM_TOKEN, null));
        // The login screen signs in again in full with the new password, up to the licence check.
        final LoginActivity login = AppHarness.next(home, LoginActivity.class);
        AppHarness.waitFor("the licence check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for a different dialog that is showing and has a message view; the licence
                // message proves the sign-in got as far as the licence check.
                return ShadowDialog.getLatestDialog() != success && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null;
            }
        });
        assertEquals(login.getString(R.string.license_not_available),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * The home screen is built anew (the system's language or theme changed) while the update is
     * on its way: a refused sign-in still reaches the form with its message.
     */
    @Test
    public void passwordRefusedWhileTheScreenIsRebuilt() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        View form = updatePasswordForm(home);
        // The password is changed on the server first, so the update's sign-in with the old
        // password is refused.
        app.user("alice@example.test").addProperty("password", "changed-elsewhere");
        // Clicking, recreating and running the app all happen while this thread holds the data
        // tree's monitor, so any server code that synchronizes on it can't answer until the
        // activity is rebuilt.
        synchronized (app.server.data()) {
            updatePassword(form, "alice-pass", "alice-new-pass");
            home.recreate();
            AppHarness.runFor(100);
        }
        // The error is read from the form view captured before recreate, and it must come to hold
        // the xsi_no_auth_error text.
        final TextView error = (TextView) form.findViewById(R.id.errorTF);
        final String refused = home.getString(R.string.xsi_no_auth_error);
        AppHarness.waitFor("the refusal", () -> refused.contentEquals(error.getText()));
    }

    /** As above, and the update succeeds: the new password is kept. */
    @Test
    public void passwordUpdatedWhileTheScreenIsRebuilt() throws Exception {
        HomeScreenActivity home = app.home("alice@example.test");
        updatePassword(updatePasswordForm(home), "alice-pass", "alice-new-pass");
        home.recreate();
        // Success is judged by the stored app password; the extra 500 ms lets any remaining work
        // run before the test ends.
        AppHarness.waitFor("the new password kept", () -> "alice-new-pass".equals(PreferenceUtil.getAppPassword()));
        AppHarness.runFor(500);
    }

    /**
     * Opens the form from the drawer and runs 300 ms so the fragment is attached; its root view is
     * found by tag, and a missing fragment throws NullPointerException.
     */
    private static View updatePasswordForm(HomeScreenActivity home) throws Exception {
        AppHarness.tapDrawerItem(home, home.getString(R.string.menu_update_password));
        AppHarness.runFor(300);
        return home.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG).getView();
    }

    /**
     * The new and verify fields get the same value so they match, leaving the old password as the
     * only thing the server judges.
     */
    private static void updatePassword(View form, String old, String newPassword) throws Exception {
        ((EditText) form.findViewById(R.id.oldPasswordET)).setText(old);
        ((EditText) form.findViewById(R.id.newPasswordET)).setText(newPassword);
        ((EditText) form.findViewById(R.id.verifyPasswordET)).setText(newPassword);
        form.findViewById(R.id.updatePasswordBtn).performClick();
    }
}
