/*
 * Exercises the profile flow under Robolectric: the home screen's networking tile, the profile
 * form in create and edit modes, its validation order, the social-link prefixes, LinkedIn import,
 * photo picking and scaling, and the User picture comparison. Tests press views directly. Where a
 * save runs in the background they poll with waitFor until the activity finishes or the save
 * button comes back. Server state is read back through ParseQuery on the Person class and local
 * state through datastore(). storeUserOnServer seeds both sides for the edit-mode tests, and
 * signOut clears the static LinkedIn account after each test.
 */
package com.cyrelio.conference.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.cyrelio.conference.android.activity.MainActivity;
import com.cyrelio.conference.android.activity.MyProfileActivity;
import com.cyrelio.conference.android.activity.NetworkingActivity;
import com.cyrelio.conference.android.model.User;
import com.cyrelio.conference.android.util.MediaFileHelper;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.brickred.socialauth.Career;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Needs the stand-in Parse backend (stubs/parse-server/start.sh).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestCase {

    @After
    public void signOut() {
        // The signed-in account is held statically by SocialAuthAdapter, so clearing it here keeps
        // the LinkedIn test's account from leaking into later tests.
        SocialAuthAdapter.setSignedInAccount(null, null);
    }

    /**
     * Gives the field focus before setting its text, so the change arrives as if typed into the
     * focused view; savingWithNothingFocusedSaves never calls this, so no field is focused there.
     */
    private static void type(Activity activity, int id, String text) {
        TextView field = (TextView) activity.findViewById(id);
        field.requestFocus();
        // Robolectric's activity keeps its own record of the focused view.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills the four required fields with values that pass every check shown in
     * fieldsAreCheckedInOrderOneErrorAtATime: the email has a dot after the at-sign and the phone
     * holds ten digits.
     */
    private static void fillForm(Activity activity) {
        type(activity, R.id.full_name, "Ann Lee");
        type(activity, R.id.job_title_company, "CEO, Acme");
        type(activity, R.id.email, "ann@acme.org");
        type(activity, R.id.phone, "(555) 123-4567");
    }

    /**
     * Runs MyProfileActivity through its full lifecycle with the create-mode extra set; without
     * the extra the form loads the stored user, as the edit-mode tests show.
     */
    private static MyProfileActivity openCreateMode() {
        return Robolectric.buildActivity(MyProfileActivity.class, new Intent()
                .putExtra(MyProfileActivity.EXTRA_IS_CREATE_MODE, true)).setup().get();
    }

    /**
     * A successful save ends with the activity finishing, so this is the tests' signal that the
     * save completed.
     */
    private static void waitUntilFinished(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * The save button is hidden while a save runs, so its return to VISIBLE marks the end of a
     * failed save.
     */
    private static void waitUntilSaveButtonIsBack(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.btn_save_profile).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Creates a Person on the server through the cloud function named create, which returns the
     * new object id, then persists a matching local User so the form opens in edit mode on it.
     * Email and phone are set only locally; the phone is stored as ten bare digits, which the edit
     * form shows unchanged.
     */
    private static User storeUserOnServer(String name, String job) throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("job", job);
        User user = new User();
        user.objectID = ParseCloud.callFunction("create", params);
        user.name = name;
        user.job = job;
        user.email = "ann@acme.org";
        user.phone = "5551234567";
        datastore().persistUser(user);
        return user;
    }

    /** A 300x200 image: a blue square between two 50 pixel red bands. */
    private static String writeImage() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        canvas.clipRect(50, 0, 250, 200);
        canvas.drawColor(Color.BLUE);
        // The PNG goes to a temporary file so tests can hand over its path, either through a
        // gallery cursor's DATA column or directly to MediaFileHelper.
        File file = File.createTempFile("photo", ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    @Test
    public void networkingTileWithoutProfileAsksForLocationThenAProfile() {
        // With GPS switched off, tapping the networking tile first shows a dialog whose positive
        // button opens the system location settings.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        LocationManager location = (LocationManager) main.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        main.findViewById(R.id.networking).performClick();
        AlertDialog gpsDialog = ShadowAlertDialog.getLatestAlertDialog();
        gpsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // With both providers on and no stored user, the tile shows the profile prompt instead;
        // not_now closes it without starting any activity.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        main.findViewById(R.id.networking).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.not_now).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.networking).performClick();
        // get_started opens MyProfileActivity with the create-mode extra set to true.
        ShadowDialog.getLatestDialog().findViewById(R.id.get_started).performClick();
        idle();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(MyProfileActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(create.getBooleanExtra(MyProfileActivity.EXTRA_IS_CREATE_MODE, false));

        // Any stored user, even an empty one, makes the tile skip the prompt and open
        // NetworkingActivity directly.
        datastore().persistUser(new User());
        main.findViewById(R.id.networking).performClick();
        assertEquals(NetworkingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createModeSavesTheProfileOnTheServerWithItsPhoto() throws Exception {
        MyProfileActivity activity = openCreateMode();
        fillForm(activity);
        // The form adds each service's prefix as the user types: the Facebook handle gains the
        // site path and the Twitter handle an at-sign.
        type(activity, R.id.facebook_profile, "annlee");
        type(activity, R.id.twitter_profile, "ann");
        assertEquals("facebook.com/annlee", text(activity, R.id.facebook_profile));
        assertEquals("@ann", text(activity, R.id.twitter_profile));

        // The URI itself is arbitrary; the shadow resolver answers a query on it with a one-row
        // cursor whose DATA column holds the temp image's path.
        Uri photo = Uri.parse("content://gallery.example/images/7");
        RoboCursor gallery = new RoboCursor();
        gallery.setColumnNames(java.util.Arrays.asList(MediaStore.Images.Media.DATA));
        gallery.setResults(new Object[][] { { writeImage() } });
        shadowOf(activity.getContentResolver()).setCursor(photo, gallery);
        // Tapping the photo view starts a GET_CONTENT request for a result, and the shadow then
        // returns the URI as an OK result.
        activity.findViewById(R.id.add_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        final android.widget.ImageView thumbnail = (android.widget.ImageView) activity.findViewById(R.id.add_photo);
        // The thumbnail is set asynchronously; a bitmap 300 pixels wide shows that the picked
        // image itself has been loaded into the view.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return thumbnail.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                        && ((android.graphics.drawable.BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 300;
            }
        });

        activity.findViewById(R.id.btn_save_profile).performClick();
        waitUntilFinished(activity);

        // A successful create both finishes the form and starts NetworkingActivity.
        assertEquals(NetworkingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        User user = datastore().getUser();
        assertEquals("facebook.com/annlee", user.facebook);
        assertEquals("@ann", user.twitter);
        ParseObject person = ParseQuery.getQuery("Person").get(user.objectID);
        assertEquals("Ann Lee", person.getString("name"));
        assertEquals("CEO, Acme", person.getString("job"));
        // A newly created Person starts with zero points.
        assertEquals(0, person.getInt("points"));
        // The photo is uploaded as a Parse file, and the same URL ends up in three places: the
        // local user, the Person's picture string and the personImage file.
        assertTrue(user.picture.startsWith("http://localhost:1337/parse/files/"));
        assertEquals(user.picture, person.getString("picture"));
        assertEquals(user.picture, person.getParseFile("personImage").getUrl());
        byte[] uploaded = person.getParseFile("personImage").getData();
        Bitmap thumb = android.graphics.BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // The upload is a 100x100 square, not the 300x200 original.
        assertEquals(100, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
    }

    @Test
    public void fieldsAreCheckedInOrderOneErrorAtATime() {
        MyProfileActivity activity = openCreateMode();
        // Each row pairs the error expected after pressing save with the id:text to type next. Row
        // 0 is unused because the loop starts at 1. Each fix uncovers the following check: for
        // example, ann@acme passes the empty-email check but fails the format check, and 555-1234
        // has seven digits rather than ten.
        String[][] steps = {
                { null, null },
                { "Please enter a name.", "full_name:Ann" },
                { "Please enter a job, title, and/or company.", "job_title_company:CEO" },
                { "Please enter an email address.", "email:ann@acme" },
                { "Please enter a valid email address.", "email:ann@acme.org" },
                { "Please enter a phone number.", "phone:555-1234" },
                { "Please enter a 10-digit number.", null },
        };
        // fields[i] is the view that should carry steps[i]'s error; email and phone each appear
        // twice because each has two checks.
        int[] fields = { 0, R.id.full_name, R.id.job_title_company, R.id.email, R.id.email, R.id.phone, R.id.phone };
        for (int i = 1; i < steps.length; i++) {
            activity.findViewById(R.id.btn_save_profile).performClick();
            TextView field = (TextView) activity.findViewById(fields[i]);
            assertEquals(steps[i][0], String.valueOf(field.getError()));
            // Clearing the error ensures each assertion sees only the error set by its own save
            // press.
            field.setError(null);
            if (steps[i][1] != null) {
                String[] input = steps[i][1].split(":");
                // The id name from the step is turned into a resource id at run time.
                type(activity, activity.getResources().getIdentifier(input[0], "id", activity.getPackageName()), input[1]);
            }
        }
        // After the last failed check the save button is still visible, so validation failures do
        // not start a save.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_save_profile).getVisibility());
    }

    @Test
    public void socialPrefixesStayWhileTyping() {
        MyProfileActivity activity = openCreateMode();
        TextView twitter = (TextView) activity.findViewById(R.id.twitter_profile);
        // Typing a yields @a, and appending nn makes it @ann.
        type(activity, R.id.twitter_profile, "a");
        ((android.text.Editable) twitter.getText()).append("nn");
        assertEquals("@ann", text(activity, R.id.twitter_profile));
        // Editing the prefix away is refused; deleting all but the prefix empties the field.
        ((android.text.Editable) twitter.getText()).delete(0, 1);
        assertEquals("@ann", text(activity, R.id.twitter_profile));
        ((android.text.Editable) twitter.getText()).delete(1, 4);
        assertEquals("", text(activity, R.id.twitter_profile));
    }

    @Test
    public void editModeUpdatesTheServerOnlyWhenNameJobOrPictureChange() throws Exception {
        User stored = storeUserOnServer("Ann Lee", "CEO");
        // Without the create-mode extra the form loads the stored user.
        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("Ann Lee", text(activity, R.id.full_name));
        assertEquals("5551234567", text(activity, R.id.phone));

        // A job change must reach the Person on the server as well as the local store.
        type(activity, R.id.job_title_company, "CTO");
        activity.findViewById(R.id.btn_save_profile).performClick();
        waitUntilFinished(activity);
        assertEquals("CTO", ParseQuery.getQuery("Person").get(stored.objectID).getString("job"));
        assertEquals("CTO", datastore().getUser().job);

        // An id the server does not know shows that a phone change never reaches it.
        User local = datastore().getUser();
        local.objectID = "unknownId";
        datastore().persistUser(local);
        // A fresh activity is needed because the previous one finished after its save.
        activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        type(activity, R.id.phone, "5559876543");
        activity.findViewById(R.id.btn_save_profile).performClick();
        waitUntilFinished(activity);
        // The save still finishes and keeps the phone locally, whereas the same unknown id
        // combined with a job change fails in aServerErrorBringsTheSaveButtonBackAndKeepsTheForm.
        assertEquals("5559876543", datastore().getUser().phone);
    }

    @Test
    public void savingWithNothingFocusedSaves() throws Exception {
        // The test passes only if the save finishes even though no field was ever given focus.
        storeUserOnServer("Ann Lee", "CEO");
        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        activity.findViewById(R.id.btn_save_profile).performClick();
        waitUntilFinished(activity);
    }

    @Test
    public void aServerErrorBringsTheSaveButtonBackAndKeepsTheForm() throws Exception {
        User user = storeUserOnServer("Ann Lee", "CEO");
        // The local id is swapped for one the server lacks, so the job update is bound to fail.
        user.objectID = "unknownId";
        datastore().persistUser(user);
        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        type(activity, R.id.job_title_company, "CTO");

        activity.findViewById(R.id.btn_save_profile).performClick();
        // The button hides as soon as the save starts.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_save_profile).getVisibility());
        waitUntilSaveButtonIsBack(activity);

        // On failure the activity stays open, the typed job stays in the form, and the local store
        // keeps the old job.
        assertFalse(activity.isFinishing());
        assertEquals("CTO", text(activity, R.id.job_title_company));
        assertEquals("CEO", datastore().getUser().job);
    }

    @Test
    public void linkedInFillsTheFormAndDisconnects() throws Exception {
        MyProfileActivity activity = openCreateMode();
        View linkedIn = activity.findViewById(R.id.linked_in);
        // With no signed-in account, a tap leaves the loading overlay gone, the toggle off and the
        // form empty.
        linkedIn.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());
        assertFalse(linkedIn.isSelected());
        assertEquals("", text(activity, R.id.full_name));

        Profile profile = new Profile();
        profile.setFirstName("Ann");
        profile.setLastName("Lee");
        profile.setEmail("ann@acme.org");
        profile.setProfileImageURL("http://localhost:1337/none.png");
        profile.setProfileURL("http://linkedin.example/ann");
        Career career = new Career();
        career.setHeadline("CEO at Acme");
        // Setting the static account makes the next tap import it; the Career headline fills the
        // job field.
        SocialAuthAdapter.setSignedInAccount(profile, career);
        linkedIn.performClick();
        assertTrue(linkedIn.isSelected());
        assertEquals("Ann Lee", text(activity, R.id.full_name));
        assertEquals("ann@acme.org", text(activity, R.id.email));
        assertEquals("CEO at Acme", text(activity, R.id.job_title_company));

        // Tapping while connected disconnects; the following tap reconnects because the account is
        // still set.
        linkedIn.performClick();
        assertFalse(linkedIn.isSelected());
        linkedIn.performClick();
        // The imported profile has no phone, so one is typed to pass validation.
        type(activity, R.id.phone, "5551234567");
        activity.findViewById(R.id.btn_save_profile).performClick();
        waitUntilFinished(activity);
        // Saving records the connection and takes the picture and LinkedIn link from the imported
        // profile, with no upload.
        assertTrue(datastore().getIsConnectedToLinkedIn());
        assertEquals("http://localhost:1337/none.png", datastore().getUser().picture);
        assertEquals("http://linkedin.example/ann", datastore().getUser().linkedIn);
    }

    @Test
    public void photosAreScaledAndCenterCropped() throws Exception {
        String path = writeImage();

        // With a limit of 100, the 300x200 file comes back as 75x50, keeping its 3:2 ratio.
        Bitmap preview = MediaFileHelper.getScaledBitmap(path, 100);
        assertEquals(75, preview.getWidth());
        assertEquals(50, preview.getHeight());

        // A 100x100 center crop of the 300x200 source keeps its middle 200x200 and halves it,
        // which is exactly the blue square, so columns 1 and 98 near both edges are blue.
        Bitmap crop = MediaFileHelper.getScaledCropBitmap(path, 100, 100);
        assertEquals(100, crop.getWidth());
        assertEquals(100, crop.getHeight());
        // The red side bands are cut away.
        assertEquals(Color.BLUE, crop.getPixel(1, 50));
        assertEquals(Color.BLUE, crop.getPixel(98, 50));
    }

    @Test
    public void pictureUrlChanges() {
        // Two null pictures count as unchanged. A null and a set value count as changed in either
        // direction. Equal strings count as unchanged and different strings as changed.
        User before = new User();
        User after = new User();
        assertFalse(before.hasPictureUrlChanged(after));
        after.picture = "a";
        assertTrue(before.hasPictureUrlChanged(after));
        assertTrue(after.hasPictureUrlChanged(before));
        before.picture = "a";
        assertFalse(before.hasPictureUrlChanged(after));
        after.picture = "b";
        assertTrue(before.hasPictureUrlChanged(after));
    }
}
