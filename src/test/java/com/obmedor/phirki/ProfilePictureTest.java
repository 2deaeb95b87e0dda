/*
 * Follows a profile picture from the welcome screen's picker dialog through MainActivity's
 * activity result to three outcomes: a scaled JPEG in the external cache directory, the filled
 * picture view, and an upload to the server. pick() grants read permission, taps the empty picture
 * and chooses camera (item 0) or gallery (item 1), then returns the intent the screen started.
 * Each test then answers that intent with receiveResult. welcome() brings a referred user to a
 * welcome screen that has already handled its getNextEvent reply.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.obmedor.phirki.persistence.TriviaUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The profile picture, picked on the welcome screen and handed on by MainActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // real JPEG and PNG coding, as ImageView decodes the saved file
public class ProfilePictureTest extends ScreenTest {

    /** Opens the welcome screen, taps the empty picture and picks the item at the given position. */
    static ShadowActivity.IntentForResult pick(WelcomeScreenFragment screen, int item) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the tap, and the tap is expected to open the chooser
        // dialog read on the next line.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(screen, R.id.user_profile);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position and id are both the item index; the view argument is not needed to reach the
        // dialog's item listener.
        picker.getListView().performItemClick(null, item, item);
        // Returns the intent and request code the screen started for a result, which the test
        // answers later.
        return shadowOf(screen.getActivity()).getNextStartedActivityForResult();
    }

    static WelcomeScreenFragment welcome() throws Exception {
        referredUser();
        MainActivity activity = launch();
        // Waiting for the location screen first lets the launch routing finish before the welcome
        // screen is put in place.
        waitForScreen(activity, UserLocationAskFragment.class);
        return answered(openWelcome(activity));
    }

    static Bitmap picture() {
        // 200 by 150 is not square, so the 80 by 80 file checked later shows the picture was
        // scaled to a fixed size on both sides.
        return Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
    }

    /** The picked picture is saved in the external cache dir, shown and uploaded. */
    static void savedShownAndUploaded(WelcomeScreenFragment screen) throws Exception {
        // The saved file's path is read from a text view on the screen.
        File saved = new File(text(screen, R.id.user_profile_image_url));
        assertEquals(RuntimeEnvironment.getApplication().getExternalCacheDir(), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".jpeg"));
        Bitmap scaled = BitmapFactory.decodeFile(saved.getPath());
        // A 200×150 input comes out 80×80, so both sides are scaled to 80 whatever the aspect
        // ratio.
        assertEquals(80, scaled.getWidth());
        assertEquals(80, scaled.getHeight());
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.user_profile_filled).getVisibility());
        TriviaUser user = TriviaUser.getLoggedInUser();
        // The upload runs asynchronously; the server reports how many bytes it got, which must
        // equal the saved file's length.
        waitFor("upload", () -> {
            try {
                return serverUser(user).getInt("image_bytes") == saved.length();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void cameraPictureIsSavedShownAndUploaded() throws Exception {
        WelcomeScreenFragment screen = welcome();
        ShadowActivity.IntentForResult camera = pick(screen, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera request uses code 1, while the gallery request below uses 0.
        assertEquals(1, camera.requestCode);
        // The camera hands back its picture as a Bitmap in the "data" extra.
        shadowOf(screen.getActivity()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
        savedShownAndUploaded(screen);
    }

    @Test
    public void galleryPictureIsSavedShownAndUploaded() throws Exception {
        WelcomeScreenFragment screen = welcome();
        ShadowActivity.IntentForResult gallery = pick(screen, 1);
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        Intent content = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        assertEquals(0, gallery.requestCode);

        // The gallery hands back only a content URI; the resolver is primed with PNG bytes for it,
        // so the app must read and decode that stream and save it as JPEG.
        Uri chosen = Uri.parse("content://media/external/images/media/42");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture().compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(chosen, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(screen.getActivity()).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        savedShownAndUploaded(screen);
    }

    @Test
    public void refusedUploadGoesToThePhoneScreen() throws Exception {
        WelcomeScreenFragment screen = welcome();
        TriviaUser user = TriviaUser.getLoggedInUser();
        // A token the server refuses makes the upload fail, which signs the user out and returns
        // to the phone-number screen; getLoggedInUser then gives null.
        user.AccessToken = "refused";
        user.save();
        ShadowActivity.IntentForResult camera = pick(screen, 0);
        shadowOf(screen.getActivity()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
        waitForScreen((MainActivity) screen.getActivity(), PhoneNumberAskFragment.class);
        assertNull(TriviaUser.getLoggedInUser());
    }

    /** Rule: a result that comes without the read permission is dropped. */
    @Test
    public void resultWithoutReadPermissionIsDropped() throws Exception {
        WelcomeScreenFragment screen = welcome();
        ShadowActivity.IntentForResult camera = pick(screen, 0);
        // Permission is withdrawn after the picker opened but before the result arrives, so only
        // the check on the result path can stop it; the path view stays empty.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(screen.getActivity()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
        assertEquals("", text(screen, R.id.user_profile_image_url));
    }
}
