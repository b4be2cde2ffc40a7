/*
 * Robolectric tests for the profile screen MyInfoActivity reached from My space. Each edit goes
 * through a dialog, and the test waits until the server's user record for uid 101, held in
 * `alice`, shows the new value. `openProfile` waits until the signed-in info shows before it
 * clicks through, and `type` fills the latest edit dialog and confirms it. The avatar test picks a
 * gallery picture and then checks both the stored avatar path and that the avatar is requested
 * again.
 */
package com.miui.miuibbs.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;
import com.miui.miuibbs.R;
import com.miui.miuibbs.myspace.MyInfoActivity;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.testing.Posting;
import com.miui.miuibbs.testing.Screens;
import com.miui.miuibbs.testing.Space;
import com.miui.miuibbs.testing.StandIns;
import com.miui.miuibbs.ui.ImagePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends SignedInSpaceTest {

    /**
     * The server's record for uid 101; the waits read it again after each edit, so the server's
     * changes must show in this same object.
     */
    private JsonObject alice;

    @Before
    public void findAlice() {
        alice = server.find("users", "uid", "101");
    }

    @Test
    public void theProfileShowsTheUserAndSavesEachEdit() {
        MyInfoActivity info = openProfile();
        ListView rows = info.findViewById(android.R.id.list);
        StandIns.waitFor("the profile", () -> Screens.texts(Space.row(rows, "name")).contains("Alice Chen"));
        assertTrue(Screens.texts(Space.row(rows, "signature")).contains("Photos and phones."));

        Space.clickRow(rows, "name");
        type("Alice Chan");
        StandIns.waitFor("the name saved", () -> "Alice Chan".equals(alice.get("name").getAsString()));
        Space.clickRow(rows, "gender");
        // The gender choices are the list that is the first child of the dialog's
        // alert_dialog_layout; position 1 is saved as gender 1 and shown as gender_male.
        ListView genders = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_layout)).getChildAt(0);
        genders.performItemClick(null, 1, 0);
        StandIns.waitFor("the gender saved", () -> alice.get("gender").getAsInt() == 1);
        Space.clickRow(rows, "birth");
        AlertDialog birth = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) birth.findViewById(R.id.month)).setValue(4);
        ((NumberPicker) birth.findViewById(R.id.day)).setValue(20);
        birth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor("the birthday saved", () -> alice.has("birthMonth") && alice.get("birthMonth").getAsInt() == 5
                && alice.get("birthDay").getAsInt() == 21);
        Space.clickRow(rows, "residence");
        type("Guangdong");
        StandIns.waitFor("the residence saved", () -> alice.has("residence") && "Guangdong".equals(alice.get("residence").getAsString()));
        Space.clickRow(rows, "signature");
        type("Streets and skies.");
        StandIns.waitFor("the signature saved", () -> "Streets and skies.".equals(alice.get("signature").getAsString()));
        // The name from the first edit must still be in place after the later edits, and the
        // gender row keeps showing the chosen text.
        assertEquals("Alice Chan", alice.get("name").getAsString());
        assertTrue(Screens.texts(Space.row(rows, "gender")).contains(app.getString(R.string.gender_male)));
    }

    @Test
    public void aPickedPictureBecomesTheAvatar() {
        // Reading external storage is granted so the picker can list the single gallery picture
        // set up next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Posting.gallery(Posting.picture("avatar.png"));
        MyInfoActivity info = openProfile();
        ListView rows = info.findViewById(android.R.id.list);
        StandIns.waitFor("the profile", () -> Screens.texts(Space.row(rows, "name")).contains("Alice Chen"));
        Space.clickRow(rows, "avatar");
        ImagePickerActivity picker = Posting.pick(info, 1);
        // Avatar requests are counted before the result returns, so the later wait shows a fresh
        // load after the upload and not an earlier one.
        long asked = avatarRequests();
        Posting.returnResult(info, picker);
        // The new avatar path is built from uid 101 and ends in 101-1.png.
        StandIns.waitFor("the new avatar", () -> alice.get("avatar").getAsString().endsWith("/avatar/101-1.png"));
        StandIns.waitFor("the avatar loaded again", () -> avatarRequests() > asked);
    }

    private long avatarRequests() {
        // Counts the logged server requests for uid 101's avatar.
        return server.log().stream().filter(r -> r.contains("/useravatar?uid=101")).count();
    }

    private MyInfoActivity openProfile() {
        MySpaceActivity space = Space.fromHome();
        // The profile entry is clicked only once my_info is visible, which shows the signed-in
        // profile has loaded.
        StandIns.waitFor("signed in", () -> space.findViewById(R.id.my_info).getVisibility() == android.view.View.VISIBLE);
        space.findViewById(R.id.info_view).performClick();
        return Screens.open(space, MyInfoActivity.class);
    }

    /** Types into the open edit dialog and confirms it. */
    private static void type(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.input)).setText(text);
        // The dialog's positive_button is what saves the typed text.
        dialog.findViewById(R.id.positive_button).performClick();
    }
}
