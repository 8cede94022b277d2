/*
 * Drives MediaGalleryActivity and MediaSendConfirmationActivity end to end against a registered
 * OTHER user. Pictures are put into TestMediaProvider, picked from the grid and sent. The test
 * then checks the MESSAGE requests OTHER receives and downloads every named file back, comparing
 * its bytes. startWithOther, tile, randomBytes, messages and downloadAsOther are package-visible
 * helpers that MediaDirectoryActivityTest also uses. Activity results are handed back by hand with
 * receiveResult. The first test pauses and resumes the gallery around that, so it receives the
 * result the way a resumed screen would.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.ims.transfer.FileDownloader;
import com.elvalio.itelmobiledialer.profile.ProfileStorage;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import operatorserver.SipMessage;

/**
 * Two pictures of a folder picked in the gallery (the first tap opens the confirmation, whose
 * "more" returns to pick several) and sent with a caption to the chat's number: both go up to the
 * server's HTTP side, with progress, and reach the other user as file messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaGalleryActivityTest {

    static final String USER = "996555000444";
    static final String OTHER = "996555000555";
    /**
     * Group 1 is the file name, with no colon or brace; the optional group 2 is the caption after
     * five colons, and it is null when absent.
     */
    private static final Pattern FILE_MESSAGE = Pattern.compile("sendFILE:\\{\\{\\{([^:}]+)(?::::::(.*))?}}}");

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void twoPicturesWithACaptionReachTheOtherUser() throws Exception {
        try (TestSipUser other = startWithOther(app)) {
            TestMediaProvider media = TestMediaProvider.register();
            // Different seeds give different contents, so a downloaded file shows which picture it
            // is.
            byte[] beach = randomBytes(1, 30000);
            byte[] hills = randomBytes(2, 40000);
            File beachFile = media.addFile("DCIM/Camera", "beach.jpg", "image/jpeg", beach);
            media.addFile("DCIM/Camera", "hills.jpg", "image/jpeg", hills);
            // Collects every progress text broadcast locally during the upload; the last assertion
            // looks for "100%" among them.
            List<String> progress = new ArrayList<>();
            LocalBroadcastManager.getInstance(app.context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    progress.add(intent.getStringExtra("PROGRESS"));
                }
            }, new IntentFilter("com.elvalio.itelmobiledialer.progressintent"));

            ActivityController<MediaGalleryActivity> gallery = Robolectric.buildActivity(MediaGalleryActivity.class,
                    new Intent(app.context, MediaGalleryActivity.class).putExtra("username", "Bakyt")
                            .putExtra("KEY_PHONE_NUMBER", OTHER).putExtra("directory", beachFile.getParent())).setup();
            RecyclerView grid = gallery.get().findViewById(R.id.gallery_recycler_view);
            app.await("the folder's pictures", () -> grid.getAdapter().getItemCount() == 2);

            // a cell of the two columns: half the screen wide
            assertEquals(app.context.getResources().getDisplayMetrics().widthPixels / 2, tile(grid, 0).getLayoutParams().width);

            // the newest, hills.jpg, opens its confirmation; "more" goes back to pick several
            tile(grid, 0).performClick();
            ShadowActivity.IntentForResult single = shadowOf(gallery.get()).getNextStartedActivityForResult();
            Activity confirmation = Robolectric.buildActivity(MediaSendConfirmationActivity.class, single.intent).setup().get();
            confirmation.findViewById(R.id.image_button_more_image).performClick();
            // Pausing before the result and resuming after follows the order a returning screen
            // goes through.
            gallery.pause();
            shadowOf(gallery.get()).receiveResult(single.intent, shadowOf(confirmation).getResultCode(),
                    shadowOf(confirmation).getResultIntent());
            gallery.resume();
            app.idle();

            // Back in multiple selection, this adds the beach picture, and Send opens one
            // confirmation for the selection.
            tile(grid, 1).performClick();
            gallery.get().findViewById(R.id.buttonSend).performClick();
            ShadowActivity.IntentForResult several = shadowOf(gallery.get()).getNextStartedActivityForResult();
            Activity sending = Robolectric.buildActivity(MediaSendConfirmationActivity.class, several.intent).setup().get();
            ((EditText) sending.findViewById(R.id.edit_text)).setText("Holiday");
            sending.findViewById(R.id.imageButton).performClick();
            shadowOf(gallery.get()).receiveResult(several.intent, shadowOf(sending).getResultCode(), null);
            // The gallery closes once the confirmation reports sending.
            assertTrue(gallery.get().isFinishing());

            app.await("both file messages at the other user", () -> messages(other).size() == 2);
            for (String body : messages(other)) {
                Matcher message = FILE_MESSAGE.matcher(body);
                assertTrue(body, message.matches());
                boolean isHills = message.group(1).endsWith("hills.jpg");
                // Only the hills picture's message carries the caption "Holiday"; the beach
                // message must have none.
                assertEquals(isHills ? "Holiday" : null, message.group(2));
                // Each file the server stored must match the original bytes exactly.
                assertArrayEquals(isHills ? hills : beach, downloadAsOther(message.group(1)));
            }
            assertTrue(progress.contains("100%"));
        }
    }

    @Test
    public void severalFilesWithoutCaptionsReachTheOtherUser() throws Exception {
        try (TestSipUser other = startWithOther(app)) {
            TestMediaProvider media = TestMediaProvider.register();
            File beach = media.addFile("DCIM/Camera", "beach.jpg", "image/jpeg", randomBytes(1, 3000));
            File hills = media.addFile("DCIM/Camera", "hills.jpg", "image/jpeg", randomBytes(2, 4000));
            // the confirmation given files and no captions
            Activity sending = Robolectric.buildActivity(MediaSendConfirmationActivity.class,
                    new Intent(app.context, MediaSendConfirmationActivity.class).putExtra("username", "Bakyt")
                            .putExtra("KEY_PHONE_NUMBER", OTHER).putExtra("isMultipleImages", true)
                            .putExtra("filepathArray", new String[]{beach.getPath(), hills.getPath()})).setup().get();
            // Opened with files and no captions, the caption field starts empty.
            assertEquals("", ((EditText) sending.findViewById(R.id.edit_text)).getText().toString());
            sending.findViewById(R.id.imageButton).performClick();
            app.await("both file messages at the other user", () -> messages(other).size() == 2);
        }
    }

    /** Logs USER in, starts the service until registered, and registers OTHER as a SIP user. */
    static TestSipUser startWithOther(ServiceHarness app) throws Exception {
        app.logIn(USER, "secret");
        app.startRegistered();
        TestSipUser other = app.registeredUser(OTHER, "other-secret");
        // Granted here so that callers can list media without the permission prompt.
        shadowOf(app.context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return other;
    }

    /** The tile at position, laid out as on a phone's screen. */
    static View tile(RecyclerView grid, int position) {
        // 3000 pixels tall so that every row of a small grid is laid out and has a view holder.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 3000);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageViewItem);
    }

    static byte[] randomBytes(long seed, int size) {
        byte[] bytes = new byte[size];
        // The same seed always yields the same bytes, so content can be rebuilt and compared.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /**
     * The texts of the MESSAGE requests user has received; one the app resent, unanswered in time
     * (same Call-ID and CSeq), counts once.
     */
    static List<String> messages(TestSipUser user) {
        List<String> bodies = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (SipMessage request : user.getReceived()) {
            // seen.add returns false for a Call-ID and CSeq pair already seen, so a retransmitted
            // MESSAGE is skipped.
            if (request.getMethod().equals("MESSAGE") && seen.add(request.getHeader("Call-ID") + " " + request.getHeader("CSeq"))) {
                bodies.add(request.getBody());
            }
        }
        return bodies;
    }

    /** The file the server keeps as name, fetched as the other user's app fetches it. */
    static byte[] downloadAsOther(String name) throws Exception {
        File target = File.createTempFile("download", ".bin");
        // A result of 0 is asserted as success; the progress callback ignores its arguments.
        assertEquals(0, new FileDownloader().downloadFile(ProfileStorage.fileTransferUrl, OTHER, "other-secret",
                Long.toString(System.currentTimeMillis()), name, target, (callerId, percentage) -> {
                }, "check"));
        return Files.readAllBytes(target.toPath());
    }
}
