/*
 * Covers MediaDirectoryActivity in three scenarios, each opened by open() exactly as the chat's
 * gallery button starts it. Files put in TestMediaProvider appear as folders. Tapping a folder
 * starts MediaGalleryActivity for a result with a "directory" extra, and picking a file there
 * starts MediaSendConfirmationActivity. Robolectric launches none of these, so each screen is
 * built from the captured intent and results are passed back by hand, innermost first. The
 * fixtures and helpers (OTHER, USER, startWithOther, tile, messages, randomBytes) are shared with
 * MediaGalleryActivityTest. The permission case checks the request, then a refusal leading to the
 * app's settings page.
 */
package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.ims.MediaGalleryActivityTest.OTHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.nurtelecom.salam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The folders of pictures and videos: one is browsed and a file of it sent to the chat; without
 * the storage permission the screen asks for it instead, and a refusal points to the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDirectoryActivityTest {

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void aFileOfAFolderIsSentToTheChat() throws Exception {
        // startWithOther logs in, registers with the server, registers OTHER and grants storage
        // permission; try-with-resources closes the SIP user afterwards.
        try (TestSipUser other = MediaGalleryActivityTest.startWithOther(app)) {
            TestMediaProvider media = TestMediaProvider.register();
            // Seeded random content, 20000 bytes, so the upload carries real data.
            File clip = media.addFile("Movies", "clip.mp4", "video/mp4", MediaGalleryActivityTest.randomBytes(3, 20000));
            media.addFile("DCIM/Camera", "beach.jpg", "image/jpeg", new byte[100]);

            Activity directory = open();
            RecyclerView folders = directory.findViewById(R.id.gallery_recycler_view);
            // Folders load asynchronously, so the count is polled rather than read once.
            app.await("the two folders", () -> folders.getAdapter().getItemCount() == 2);
            // newest first: the Camera folder, then Movies
            View movies = MediaGalleryActivityTest.tile(folders, 1);
            // tile returns the image inside the cell; two parents up is the view that also holds
            // the folder name in tv_info.
            assertEquals("Movies", ((TextView) ((View) movies.getParent().getParent()).findViewById(R.id.tv_info)).getText().toString());

            movies.performClick();
            ShadowActivity.IntentForResult browse = shadowOf(directory).getNextStartedActivityForResult();
            // The gallery is told the folder's absolute path, the parent of the stored file.
            assertEquals(clip.getParent(), browse.intent.getStringExtra("directory"));
            // Built from the captured intent, because the shadow records started activities
            // without launching them.
            Activity gallery = Robolectric.buildActivity(MediaGalleryActivity.class, browse.intent).setup().get();
            RecyclerView files = gallery.findViewById(R.id.gallery_recycler_view);
            app.await("the folder's file", () -> files.getAdapter().getItemCount() == 1);
            MediaGalleryActivityTest.tile(files, 0).performClick();
            ShadowActivity.IntentForResult confirm = shadowOf(gallery).getNextStartedActivityForResult();
            Activity confirmation = Robolectric.buildActivity(MediaSendConfirmationActivity.class, confirm.intent).setup().get();
            // The send button of the confirmation; its result code is what the gallery receives
            // next.
            confirmation.findViewById(R.id.imageButton).performClick();

            // each screen closes on the one it opened sending
            shadowOf(gallery).receiveResult(confirm.intent, shadowOf(confirmation).getResultCode(), null);
            // The gallery's result code is read only after it has received the confirmation's
            // result, so this order must stay.
            shadowOf(directory).receiveResult(browse.intent, shadowOf(gallery).getResultCode(), null);
            assertTrue(directory.isFinishing());
            app.await("the file message at the other user", () -> !MediaGalleryActivityTest.messages(other).isEmpty());
            String body = MediaGalleryActivityTest.messages(other).get(0);
            // The sent name gets a numeric prefix and a dash before the original file name.
            assertTrue(body, body.matches("sendFILE:\\{\\{\\{\\d+-clip\\.mp4}}}"));
        }
    }

    @Test
    public void aFolderEmptiedInTheStoreLeavesTheList() throws Exception {
        app.logIn(MediaGalleryActivityTest.USER, "secret");
        // No SIP registration here: only the folder list is exercised, so logging in and granting
        // permission are enough.
        shadowOf(app.context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestMediaProvider media = TestMediaProvider.register();
        File clip = media.addFile("Movies", "clip.mp4", "video/mp4", new byte[100]);
        File beach = media.addFile("DCIM/Camera", "beach.jpg", "image/jpeg", new byte[100]);

        Activity directory = open();
        RecyclerView folders = directory.findViewById(R.id.gallery_recycler_view);
        app.await("the two folders", () -> folders.getAdapter().getItemCount() == 2);
        // the picture deleted in another app
        app.context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.Files.FileColumns.DATA + " = ?", new String[]{beach.getAbsolutePath()});
        // The list follows changes in the store, dropping the Camera folder without being
        // reopened.
        app.await("the Movies folder alone", () -> folders.getAdapter().getItemCount() == 1);
        // With Camera gone, Movies moves to position 0, and tapping it still opens its folder.
        View movies = MediaGalleryActivityTest.tile(folders, 0);
        assertEquals("Movies", ((TextView) ((View) movies.getParent().getParent()).findViewById(R.id.tv_info)).getText().toString());
        movies.performClick();
        assertEquals(clip.getParent(), shadowOf(directory).getNextStartedActivityForResult().intent.getStringExtra("directory"));
    }

    @Test
    public void withoutTheStoragePermissionItIsAskedFor() throws Exception {
        app.logIn(MediaGalleryActivityTest.USER, "secret");
        // The permission is never granted in this case, although the store holds a file.
        TestMediaProvider.register().addFile("DCIM/Camera", "beach.jpg", "image/jpeg", new byte[100]);

        Activity directory = open();
        // The permission prompt replaces the main content until access is granted.
        assertEquals(View.VISIBLE, directory.findViewById(R.id.ask_permission_view).getVisibility());
        assertEquals(View.GONE, directory.findViewById(R.id.main_content).getVisibility());
        directory.findViewById(R.id.accept_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(directory).getLastRequestedPermission();
        // The request code asserted here is passed back unchanged when delivering the refusal
        // below.
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Consumes the system dialog's start, so the next started activity read later is the
        // settings page.
        shadowOf(directory).getNextStartedActivity();  // the system's permission dialog

        directory.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Accepting the dialog shown after the refusal leads to the app's details settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(directory).getNextStartedActivity().getAction());
        // After the refusal nothing is listed, even though the store has a picture.
        assertEquals(0, ((RecyclerView) directory.findViewById(R.id.gallery_recycler_view)).getAdapter().getItemCount());
    }

    /** The directory screen as the gallery button of the chat with OTHER opens it. */
    private Activity open() {
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app.context, MessageActivity.class)
                        .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", OTHER)).setup();
        // Lets the chat finish its startup work before the gallery button is pressed.
        app.idle();
        chat.get().findViewById(R.id.bGallery).performClick();
        // The intent the button produced is reused to build the directory screen.
        Intent started = shadowOf(chat.get()).getNextStartedActivity();
        // closed, so that the chat is no longer the one on screen
        chat.pause().stop().destroy();
        return Robolectric.buildActivity(MediaDirectoryActivity.class, started).setup().get();
    }
}
