/*
 * The scenarios open MessageActivity for OTHER, a second SIP client registered against the same
 * switch, and check traffic in both directions. What the screen sends is awaited as a MESSAGE at
 * that client, and what the client sends is awaited as a bubble in the RecyclerView. setUp logs
 * in, registers and connects the other user before each test; tearDown ends the activity if one is
 * still open and closes the client. openChat, send and click drive the screen and then idle the
 * main looper; bubble and meta read the shown rows, and awaitMessage skips MESSAGEs that carry
 * other text. The file scenarios also upload as the other user through ProfileStorage, use a local
 * Drive folder and reuse the media gallery test's helpers.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.account.ChatBackgroundSelectionActivity;
import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.service.contact.TestContactsProvider;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.OpenFileActivity;
import com.nurtelecom.salam.R;

import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import operatorserver.SipMessage;

/**
 * A one-to-one conversation (MessageActivity with MessageFragment) with another registered user,
 * through DialerService and the switch: what the screen sends reaches the other user, and what
 * the other user sends, types and sees shows in the open conversation; a location request
 * accepted is answered with the phone's last known location once the location permission is
 * granted; a file picked on Drive through the
 * conversation's Drive entry is fetched and sent, unless it is larger than the free space. Files
 * show by name and open, a sent one with its upload progress; a held microphone sends a voice
 * message; a picked background shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    private static final String USER = "996555000444";
    private static final String OTHER = "996555000555";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private TestSipUser other;
    /**
     * Null when no chat is open; one scenario destroys the activity itself and clears this field
     * so tearDown does not destroy it twice.
     */
    private ActivityController<MessageActivity> controller;
    private MessageActivity activity;

    @Before
    public void setUp() throws Exception {
        app.logIn(USER, "secret");
        app.startRegistered();
        other = app.registeredUser(OTHER, "other-secret");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        other.close();
    }

    @Test
    public void messagesGoBothWaysAndAReplyQuotes() throws Exception {
        openChat();
        send("hello there");
        // awaitMessage returns null when no matching MESSAGE arrives, so assertNotNull is the
        // check that the text was sent.
        assertNotNull(awaitMessage("hello there"));
        app.await("the sent message shown", () -> bubble("hello there") != null);

        assertEquals(200, other.sendMessage(USER, "hello back"));
        app.await("the received message shown", () -> bubble("hello back") != null);
        NotificationManager notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the conversation open, the received message posts no notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The stored row's callerid is the received message's call id, which the reply must quote.
        String receivedId = app.row("messages", "messagecontent = ?", "hello back").getAsString("callerid");
        bubble("hello back").performLongClick();
        // The long click opens the message toolbar, and its quote button shows the quote bar above
        // the input.
        click(R.id.ibQuote);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageQuoteHolder).getVisibility());
        send("yes, hello");
        SipMessage reply = awaitMessage("yes, hello");
        // X-QCID carries the call id of the quoted message.
        assertEquals(receivedId, reply.getHeader("X-QCID"));
        app.await("the reply shown with its quote", () -> bubble("yes, hello") != null
                && ((TextView) bubble("yes, hello").findViewById(R.id.tvQuote)).getText().toString().endsWith("hello back"));
        // Sending the reply hides the quote bar again.
        assertEquals(View.GONE, activity.findViewById(R.id.messageQuoteHolder).getVisibility());
    }

    @Test
    public void aSentMessageIsEditedThenDeletedForMeAndForEveryone() throws Exception {
        openChat();
        send("first draft");
        // The Call-ID of the first send identifies this message in the later edit and deletion.
        String callId = awaitMessage("first draft").getHeader("Call-ID");
        app.await("the message shown", () -> bubble("first draft") != null);

        bubble("first draft").performLongClick();
        click(R.id.ibEdit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etEditMessage)).setText("second draft");
        dialog.findViewById(R.id.bEditPositive).performClick();
        app.idle();
        SipMessage edit = awaitMessage("second draft");
        // The edit is resent under the original Call-ID with X-Edit-Count 1 for the first edit.
        assertEquals(callId, edit.getHeader("Call-ID"));
        assertEquals("1", edit.getHeader("X-Edit-Count"));
        app.await("the edited text shown", () -> bubble("second draft") != null && bubble("first draft") == null);

        send("only mine to lose");
        awaitMessage("only mine to lose");
        app.await("the second message shown", () -> bubble("only mine to lose") != null);
        bubble("only mine to lose").performLongClick();
        click(R.id.ibDelete);
        // Item 0 deletes only here: the bubble and the stored row go away.
        chooseDeleteItem(0);
        app.await("the message deleted here", () -> bubble("only mine to lose") == null);
        assertNull(app.row("messages", "messagecontent = ?", "only mine to lose"));

        bubble("second draft").performLongClick();
        click(R.id.ibDelete);
        // Item 1 deletes for everyone, which sends the message again to the other user.
        chooseDeleteItem(1);
        SipMessage deletion = awaitMessage("second draft");
        // Earlier MESSAGEs with the same text are skipped until one carries X-Edit-Count -1, which
        // marks the deletion; it must keep the original Call-ID.
        while (deletion != null && !"-1".equals(deletion.getHeader("X-Edit-Count"))) {
            deletion = awaitMessage("second draft");
        }
        assertNotNull(deletion);
        assertEquals(callId, deletion.getHeader("Call-ID"));
        app.await("the message deleted here", () -> bubble("second draft") == null);
        assertNull(app.row("messages", "callerid = ?", callId));
    }

    @Test
    public void theOtherUserTypingAndSeeingAreShown() throws Exception {
        openChat();
        // One typed character is enough to send a typing UPDATE to the other user.
        fragment().messageInput.setText("h");
        app.idle();
        assertEquals("typing", other.awaitRequest("UPDATE").getHeader("X-Status"));

        assertEquals(200, other.sendUpdate(USER, "Event: IM", "X-Status: typing"));
        TextView status = (TextView) activity.findViewById(R.id.tvContactStatus);
        app.await("typing shown", () -> status.getVisibility() == View.VISIBLE
                && status.getText().toString().equals(activity.getString(R.string.typing)));

        send("can you see me?");
        String callId = awaitMessage("can you see me?").getHeader("Call-ID");
        // meta ends with the delivered text once delivery is confirmed, and with the seen text
        // after sendSeen names the same Call-ID.
        app.await("delivered shown", () -> meta("can you see me?").endsWith(activity.getString(R.string.delivered)));
        assertEquals(200, other.sendSeen(USER, callId));
        app.await("seen shown", () -> meta("can you see me?").endsWith(activity.getString(R.string.seen)));
    }

    @Test
    public void aReceivedMessageIsReportedSeenWhenTheConversationOpens() throws Exception {
        assertEquals(200, other.sendMessage(USER, "are you there?"));
        ContentValues[] row = new ContentValues[1];
        // The one-element array lets the lambda keep the stored row for the Call-ID check after
        // the chat opens.
        app.await("the message stored", () -> (row[0] = app.row("messages", "number = ?", OTHER)) != null);

        openChat();
        // Opening the conversation alone sends a seen UPDATE carrying the received message's call
        // id.
        SipMessage seen = other.awaitRequest("UPDATE");
        assertEquals("seen", seen.getHeader("X-Status"));
        assertEquals(row[0].getAsString("callerid"), seen.getHeader("Call-ID"));
    }

    @Test
    public void theStatusScreenShowsWhenAMessageWasDeliveredAndSeen() throws Exception {
        openChat();
        send("tell me when");
        String callId = awaitMessage("tell me when").getHeader("Call-ID");
        app.await("delivered", () -> meta("tell me when").endsWith(activity.getString(R.string.delivered)));
        assertEquals(200, other.sendSeen(USER, callId));
        app.await("seen", () -> meta("tell me when").endsWith(activity.getString(R.string.seen)));

        bubble("tell me when").performLongClick();
        click(R.id.ibInfo);
        // The info button starts MessageStatusDetailsActivity, which is then built from the intent
        // it was given.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageStatusDetailsActivity.class.getName(), started.getComponent().getClassName());
        MessageStatusDetailsActivity details = Robolectric.buildActivity(MessageStatusDetailsActivity.class, started).setup().get();
        app.idle();
        String pending = details.getString(R.string.pending);
        String delivered = ((TextView) details.findViewById(R.id.tvDeliveredTime)).getText().toString();
        String seen = ((TextView) details.findViewById(R.id.tvSeenTime)).getText().toString();
        // Each time is a month abbreviation, day, hour and minute, for example "Mar 05, 14:07".
        assertTrue(delivered, delivered.matches("[A-Z][a-z]{2} \\d\\d, \\d\\d:\\d\\d"));
        assertTrue(seen, seen.matches("[A-Z][a-z]{2} \\d\\d, \\d\\d:\\d\\d"));
        // The seen line must show a time, not the pending text.
        assertTrue(!pending.equals(seen));
        assertEquals("tell me when", ((TextView) details.findViewById(R.id.tvBubbleText)).getText().toString());
    }

    @Test
    public void sealedMessagesShowInClearButOneSealedWithAWrongKeyDoesNot() throws Exception {
        // one of the device's contacts, whose keys the app keeps
        TestContactsProvider.register().addContact("Other", OTHER, false);
        openChat();
        // The server's public key for OTHER and the seed are the key and nonce the messages are
        // sealed with.
        String key = app.server.buddyPublicKey(OTHER);
        String seed = app.server.buddySeed(OTHER);
        // the first comes before the app has the sender's keys, the others after
        assertEquals(200, other.sendMessage(USER, seal("meet at noon", key, seed), "X-Encrypted: 1"));
        app.await("the first shown in clear", () -> bubble("meet at noon") != null);
        assertEquals(200, other.sendMessage(USER, seal("at the station", key, seed), "X-Encrypted: 1"));
        // Sealed with the user's own public key instead of OTHER's, so its authenticator does not
        // verify under OTHER's key.
        String wrong = seal("not from them", app.server.buddyPublicKey(USER), seed);
        assertEquals(200, other.sendMessage(USER, wrong, "X-Encrypted: 1"));
        app.await("the second shown in clear, the wrong one as it came", () -> bubble("at the station") != null
                && bubble(wrong) != null);
        // The failed message is shown as the Base64 string that arrived, and its plain text never
        // appears.
        assertNull(bubble("not from them"));
    }

    @Test
    public void theEmoticonKeyboardInsertsAnEmoticon() throws Exception {
        openChat();
        fragment().messageInput.setText("hi ");
        click(R.id.ibEmoticon);
        app.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emoticonPanel).getVisibility());
        GridView grid = (GridView) activity.findViewById(R.id.emoticonPanel).findViewById(R.id.gridView);
        // The grid's first cell appends code point 0x1F600 after the existing text; toChars gives
        // its two UTF-16 chars.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("hi " + new String(Character.toChars(0x1F600)), fragment().messageInput.getText().toString());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        openChat();
        // Blank text sends nothing, so the first MESSAGE the other user receives is the following
        // one.
        send("   ");
        send("after the blank one");
        assertEquals("after the blank one", other.awaitRequest("MESSAGE").getBody());
        // No row whose trimmed content is empty was stored.
        assertNull(app.row("messages", "trim(messagecontent) = ''"));
    }

    @Test
    public void aReceivedMessageCannotBeEdited() throws Exception {
        openChat();
        assertEquals(200, other.sendMessage(USER, "not yours to change"));
        app.await("the message shown", () -> bubble("not yours to change") != null);

        bubble("not yours to change").performLongClick();
        click(R.id.ibEdit);
        // Editing a received message is refused with a toast: no edit dialog opens and the toolbar
        // falls back to Normal.
        assertEquals(activity.getString(R.string.receivedMessageCannotBeEdited), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MessageFragment.ToolBarType.Normal, fragment().toolBarType);
    }

    @Test
    public void anAudioMessagePlaysWithItsSeekBar() throws Exception {
        // The file's bytes are never decoded: ShadowMediaPlayer plays it from the MediaInfo
        // registered for its path, 3000 ms long.
        File voice = new File(ProfileStorage.getStorageDir(), "voice.mp3");
        FileOutputStream out = new FileOutputStream(voice);
        out.write(new byte[2048]);
        out.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Sent as a file message naming voice.mp3, which already sits in the storage directory the
        // app reads files from.
        assertEquals(200, other.sendMessage(USER, "sendFILE:{{{voice.mp3}}}"));
        openChat();
        app.await("the audio message shown", () -> bubble("voice.mp3") != null);
        View row = bubble("voice.mp3");
        SeekBar seekBar = (SeekBar) row.findViewById(R.id.sbAudio);
        TextView time = (TextView) row.findViewById(R.id.tvAudioTime);
        assertEquals(View.VISIBLE, row.findViewById(R.id.audioRow).getVisibility());

        row.findViewById(R.id.ivPlay).performClick();
        // The seek bar's maximum becomes the duration, 3000 ms.
        app.await("the seek bar set to the message's length", () -> seekBar.getMax() == 3000);
        // Advancing the main looper's clock by 1000 ms moves playback, and with it the bar and the
        // time label, to one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        app.await("the seek bar moving", () -> seekBar.getProgress() >= 1000 && time.getText().toString().equals("0:01"));

        // Calls the listener as a user drag would, with fromUser true, seeking to 2500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        app.await("the seek bar after the seek", () -> seekBar.getProgress() >= 2500);

        // Another 1000 ms takes playback past its 3000 ms end, so the player is released and the
        // bar reset to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        app.await("the player reset at the end", () -> seekBar.getProgress() == 0 && fragment().mediaPlayer == null
                && !time.getText().toString().startsWith("0:"));

        // played again, and the chat left while it plays: the app does not stop
        List<Throwable> crashes = new ArrayList<>();
        // Exceptions thrown on any thread while the chat is destroyed mid-playback are collected
        // instead of ending the run; the previous handler is restored in finally.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            row.findViewById(R.id.ivPlay).performClick();
            app.await("the player started", () -> fragment().mediaPlayer != null);
            controller.pause().stop().destroy();
            // Cleared so tearDown does not destroy the controller a second time.
            controller = null;
            // Gives other threads half a second to reach the destroyed screen before the list of
            // crashes is checked.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
        // Comparing with an empty list prints any collected exceptions in the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void anAcceptedLocationRequestIsAnsweredWithTheLastKnownLocation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.87);
        here.setLongitude(74.59);
        here.setTime(System.currentTimeMillis());
        // The shadow LocationManager returns this fix as the GPS provider's last known location.
        shadowOf((LocationManager) app.context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        openChat();
        assertEquals(200, other.sendMessage(USER, "askLocation:{{{1700000000000}}}"));
        String request = activity.getString(R.string.youHaveReceivedLocationRequest);
        // The ask-location message is shown as the request text, not as its raw body.
        app.await("the request shown", () -> bubble(request) != null);

        // accepted, it asks for the location permission: refused, nothing is sent; granted, it is answered
        for (int granted : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            // Each pass taps the request, accepts it in the dialog and then answers the permission
            // request that follows: the first answer refuses, the second grants.
            bubble(request).findViewById(R.id.tvBody).performClick();
            app.idle();
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.idle();
            // the system's permission screen, and its answer
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            String[] permissions = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissions);
            if (granted == PackageManager.PERMISSION_GRANTED) {
                // The grant is applied to the context before the result arrives, so the screen's
                // own permission check agrees with the result it receives.
                shadowOf(app.context).grantPermissions(permissions);
            }
            // The result carries the names and one result code in the extras the framework's
            // permission screen returns.
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted}));
            app.idle();
        }
        // The answer has the form location:{{latitude,longitude}}, here 42.87 and 74.59.
        assertNotNull(awaitMessage("location:{{42.87,74.59}}"));
        // Exactly one location message arrives, so the refused pass sent none.
        assertEquals(1, Collections.frequency(MediaGalleryActivityTest.messages(other), "location:{{42.87,74.59}}"));
    }

    @Test
    public void aFilePickedOnDriveIsDownloadedAndSent() throws Exception {
        openChat();
        byte[] bytes = MediaGalleryActivityTest.randomBytes(4, 5000);
        Files.write(driveFile("report.pdf").toPath(), bytes);
        pickOnDrive("report.pdf");
        // The picked file is copied into google_drive_files on external storage before it is sent.
        File copy = new File(Environment.getExternalStorageDirectory(), "google_drive_files/report.pdf");
        app.await("the file message at the other user", () -> !MediaGalleryActivityTest.messages(other).isEmpty());
        String body = MediaGalleryActivityTest.messages(other).get(0);
        // The sent name is the title with a prefix of digits and a dash, for example
        // sendFILE:{{{17-report.pdf}}}.
        assertTrue(body, body.matches("sendFILE:\\{\\{\\{\\d+-report\\.pdf}}}"));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        // substring(12, length - 3) drops the 12 characters of "sendFILE:{{{" and the closing
        // "}}}", leaving the file name the other user downloads.
        assertArrayEquals(bytes, MediaGalleryActivityTest.downloadAsOther(body.substring(12, body.length() - 3)));
    }

    @Test
    public void aDriveFileLargerThanTheFreeSpaceIsRefused() throws Exception {
        openChat();
        // sparse: as long as the free space and 2 MiB more, without taking any of it
        try (RandomAccessFile big = new RandomAccessFile(driveFile("movie.mkv"), "rw")) {
            // setLength extends the file without writing data, so its length exceeds the free
            // space by 2 * 1048576 = 2097152 bytes.
            big.setLength(Environment.getExternalStorageDirectory().getFreeSpace() + 2 * 1048576);
        }
        pickOnDrive("movie.mkv");
        app.await("the refusal", () -> "External storage has not enough space.".equals(ShadowToast.getTextOfLatestToast()));
        // The file is refused before any copy: nothing lands on external storage and no message is
        // stored.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "google_drive_files/movie.mkv").exists());
        assertNull(app.row("messages", "number = ?", OTHER));
    }

    @Test
    public void receivedFilesShowByNameAndOpen() throws Exception {
        byte[] picture = MediaGalleryActivityTest.randomBytes(7, 20000);
        // Each upload returns the name the server keeps the file under, which the messages then
        // carry.
        String pictureName = uploadAsOther("Sunset.png", picture);
        String pdfName = uploadAsOther("Terms.pdf", MediaGalleryActivityTest.randomBytes(8, 9000));
        String videoName = uploadAsOther("Clip.mp4", MediaGalleryActivityTest.randomBytes(9, 9000));
        for (String name : new String[]{pictureName, pdfName, videoName}) {
            assertEquals(200, other.sendMessage(USER, "sendFILE:{{{" + name + "}}}"));
        }
        openChat();
        // Once every file has been fetched, no row with a delivery status other than 200 remains.
        app.await("the files fetched and shown by name", () -> app.row("messages", "deliverystatus != 200") == null
                && bubble(pictureName) != null && bubble(pdfName) != null && bubble(videoName) != null);

        bubble(pictureName).findViewById(R.id.tvBody).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("image/png", opened.getType());
        // The picture opens through a content URI rather than a file path.
        assertEquals("content", opened.getData().getScheme());
        // the app's file provider hands out the downloaded picture
        try (Cursor shared = app.context.getContentResolver().query(opened.getData(), null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            // The provider's size column equals the uploaded byte count, so the downloaded copy is
            // complete.
            assertEquals(picture.length, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
        bubble(pdfName).findViewById(R.id.tvBody).performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", opened.getType());
        assertEquals("content", opened.getData().getScheme());
        bubble(videoName).findViewById(R.id.tvBody).performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        // A video opens in VideoPlayerActivity, given a file path rather than an ACTION_VIEW
        // intent.
        assertEquals(VideoPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The path is the server's name in lower case, inside the storage directory.
        assertEquals(new File(ProfileStorage.getStorageDir(), videoName.toLowerCase()).getAbsolutePath(), opened.getStringExtra("FILE_PATH"));
    }

    @Test
    public void aSentPictureShowsItsUploadProgressAndKeepsItsFile() throws Exception {
        openChat();
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), MediaGalleryActivityTest.randomBytes(3, 60000));
        // what the pending bubble shows at each progress report
        List<String> shown = new ArrayList<>();
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                View row = bubble("beach.jpg");
                TextView progress = row == null ? null : (TextView) row.findViewById(R.id.tvProgress);
                // A report is recorded as null while the bubble is not shown or its progress text
                // is hidden.
                shown.add(progress == null || progress.getVisibility() != View.VISIBLE ? null : progress.getText().toString());
            }
        };
        // The receiver is registered on the local broadcast manager, where the progress intent is
        // sent, and is unregistered in finally even if the waits fail.
        LocalBroadcastManager.getInstance(app.context).registerReceiver(watcher, new IntentFilter("com.elvalio.itelmobiledialer.progressintent"));

        // sent from the gallery's confirmation, as the chat's gallery opens it
        ActivityController<MediaSendConfirmationActivity> confirmation = Robolectric.buildActivity(MediaSendConfirmationActivity.class,
                new Intent(app.context, MediaSendConfirmationActivity.class).putExtra("filepath", picture.getPath())
                        .putExtra("username", OTHER).putExtra("KEY_PHONE_NUMBER", OTHER)).setup();
        // The confirmation screen's button sends the picture, and the screen is destroyed at once,
        // so the upload finishes with only the conversation open.
        confirmation.get().findViewById(R.id.imageButton).performClick();
        confirmation.pause().stop().destroy();
        String body;
        try {
            app.await("the file message at the other user", () -> !MediaGalleryActivityTest.messages(other).isEmpty());
            body = MediaGalleryActivityTest.messages(other).get(0);
            app.await("the sent picture shown", () -> bubble(body.substring(12, body.length() - 3)) != null);
        } finally {
            LocalBroadcastManager.getInstance(app.context).unregisterReceiver(watcher);
        }
        String name = body.substring(12, body.length() - 3);
        // At least one report showed 100% on the bubble, so progress reached the screen.
        assertTrue(shown.toString(), shown.contains("100%"));
        // The stored row keeps the original picture path rather than a copy.
        assertEquals(picture.getPath(), app.row("messages", "messagecontent = ?", body).getAsString("filepath"));
        bubble(name).findViewById(R.id.tvBody).performClick();
        assertEquals("image/jpeg", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void aHeldMicrophoneRecordsAVoiceMessageForTheOtherUser() throws Exception {
        openChat();
        View mic = activity.findViewById(R.id.ibMic);
        // ACTION_DOWN at time 0 starts recording into fragment().recorder.file.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // what the microphone gives, where the recorder writes it
        byte[] voice = MediaGalleryActivityTest.randomBytes(6, 8000);
        // The recorder's file is overwritten with known bytes, so the download at the other user
        // can be compared with them.
        Files.write(fragment().recorder.file.toPath(), voice);
        // The hold lasts 1100 ms of real time between the down and the up, whose event time is
        // also 1100.
        Thread.sleep(1100);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 0, 0, 0));
        app.idle();

        app.await("the voice message at the other user", () -> !MediaGalleryActivityTest.messages(other).isEmpty());
        String body = MediaGalleryActivityTest.messages(other).get(0);
        // Voice messages are sent as voice_<digits>.m4a, with the same digits-and-dash prefix as
        // other files.
        assertTrue(body, body.matches("sendFILE:\\{\\{\\{\\d+-voice_\\d+\\.m4a}}}"));
        assertArrayEquals(voice, MediaGalleryActivityTest.downloadAsOther(body.substring(12, body.length() - 3)));
    }

    @Test
    public void aBackgroundPickedInChatInfoShowsBehindTheMessages() throws Exception {
        openChat();
        File png = new File(app.context.getCacheDir(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8 by 8 PNG that serves as the background picker's result.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(R.id.contactNameBlock);
        ActivityController<ChatInfoDetailsActivity> info = Robolectric.buildActivity(ChatInfoDetailsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        info.get().findViewById(R.id.backgroundImageLayout).performClick();
        ActivityController<ChatBackgroundSelectionActivity> picker = Robolectric.buildActivity(ChatBackgroundSelectionActivity.class,
                shadowOf(info.get()).getNextStartedActivity()).setup();
        // The picker starts a gallery for result, and answering it with the PNG's file URI makes
        // the picker finish.
        ShadowActivity.IntentForResult pick = shadowOf(picker.get()).getNextStartedActivityForResult();
        shadowOf(picker.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(picker.get().isFinishing());
        picker.pause().stop().destroy();
        info.pause().stop().destroy();

        // The conversation reads its background again on resume.
        controller.pause().resume();
        assertNotNull(((ImageView) activity.findViewById(R.id.ivChatWallpaper)).getDrawable());
    }

    // ------------------------------------------------------------------ helpers

    /** Puts a file named name on the server as the other user's app uploads it; returns the server's name for it. */
    private String uploadAsOther(String name, byte[] bytes) throws Exception {
        File file = new File(app.context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        String[] serverName = new String[1];
        // Uploads as OTHER to USER; the progress callback is ignored, and the completion callback
        // stores the file name the server assigned.
        new ProfileStorage(app.context).uploadFile(ProfileStorage.fileTransferUrl, OTHER, "other-secret", USER, "",
                file.getPath(), "", name, "0", (callerId, percentage) -> {
                }, (userNumber, groupId, fileName, encryptedFlag, caption, callerId, ok) -> serverName[0] = fileName);
        app.await("the other user's upload of " + name, () -> serverName[0] != null);
        return serverName[0];
    }

    /**
     * The data file of a new file titled title in the local account's Drive, connected as the
     * screen that starts the Drive picker connects it; its metadata is kept beside it as LocalDrive
     * keeps it.
     */
    private File driveFile(String title) throws Exception {
        // External storage is marked mounted before the client connects and any file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GoogleApiClient client = new GoogleApiClient.Builder(app.context).addApi(com.google.android.gms.drive.Drive.API).addScope(com.google.android.gms.drive.Drive.SCOPE_FILE).build();
        client.connect();
        app.await("the Drive connected", client::isConnected);
        // The metadata is a Properties file named title + ".meta", whose created and modified
        // times share one timestamp.
        Properties meta = new Properties();
        meta.setProperty("title", title);
        meta.setProperty("mimeType", "application/octet-stream");
        meta.setProperty("starred", "false");
        meta.setProperty("created", String.valueOf(System.currentTimeMillis()));
        meta.setProperty("modified", meta.getProperty("created"));
        try (FileOutputStream out = new FileOutputStream(new File(client.getFolder(), title + ".meta"))) {
            meta.store(out, null);
        }
        return new File(client.getFolder(), title);
    }

    /** Picks the Drive file titled title through the conversation's Drive entry and the Drive's file picker. */
    private void pickOnDrive(String title) {
        click(R.id.ibAttach);
        click(R.id.bDrive);
        // The Drive entry starts its picker through an intent sender, which the activity's shadow
        // records.
        app.await("the Drive picker started", () -> shadowOf(activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // send starts the picker's activity, whose intent is then taken from the application's
        // shadow.
        request.send();
        ActivityController<OpenFileActivity> picker = Robolectric.buildActivity(OpenFileActivity.class,
                shadowOf(app.context).getNextStartedActivity()).setup();
        ListView files = (ListView) picker.get().findViewById(android.R.id.list);
        for (int i = 0; i < files.getCount(); i++) {
            // Every row whose item equals title is clicked, so a repeated title would be clicked
            // more than once.
            if (title.equals(files.getItemAtPosition(i))) {
                files.performItemClick(null, i, i);
            }
        }
        // The picker's result is handed back to the conversation under the intent sender's request
        // code.
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());
        picker.destroy();
        app.idle();
    }

    /** text in a NaCl secretbox (authenticator, then cipher text) under key and nonce, as Base64. */
    static String seal(String text, String key, String nonce) {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        // XSalsa20 takes a 32-byte key and a 24-byte nonce, so key and nonce must decode to those
        // lengths.
        XSalsa20Engine stream = new XSalsa20Engine();
        stream.init(true, new ParametersWithIV(new KeyParameter(Base64.getDecoder().decode(key)),
                Base64.getDecoder().decode(nonce)));
        byte[] macKey = new byte[32];
        // The first 32 bytes of the key stream, run over zeros, become the one-time Poly1305 key.
        stream.processBytes(macKey, 0, 32, macKey, 0);
        byte[] box = new byte[16 + plain.length];
        // The text is enciphered with the key stream from byte 32 onward and written after 16
        // bytes left for the tag.
        stream.processBytes(plain, 0, plain.length, box, 16);
        Poly1305 mac = new Poly1305();
        mac.init(new KeyParameter(macKey));
        mac.update(box, 16, plain.length);
        // The tag over the cipher text fills the first 16 bytes, so a 5-byte text gives a 21-byte
        // box.
        mac.doFinal(box, 0);
        return Base64.getEncoder().encodeToString(box);
    }
    private void openChat() {
        Intent intent = new Intent(app.context, MessageActivity.class)
                .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", OTHER);
        // The controller and activity are kept for the helpers and for tearDown.
        controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        activity = controller.get();
        app.idle();
    }

    private MessageFragment fragment() {
        // The conversation's MessageFragment sits in R.id.container.
        return (MessageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void send(String text) {
        fragment().messageInput.setText(text);
        click(R.id.ibSend);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        app.idle();
    }

    /** The row of the conversation whose message text is text, or null. */
    private View bubble(String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvMessages);
        // Only the RecyclerView's attached children are searched, so a row scrolled out of view
        // counts as absent; rows without tvBody are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView body = (TextView) child.findViewById(R.id.tvBody);
            if (body != null && text.equals(body.getText().toString())) {
                return child;
            }
        }
        return null;
    }

    /** The time and state line under the message text, or "" when it is not shown. */
    private String meta(String text) {
        View row = bubble(text);
        return row == null ? "" : ((TextView) row.findViewById(R.id.tvMeta)).getText().toString();
    }

    /** The next MESSAGE the other user gets whose text is text (resent copies of others skipped); null if none comes. */
    private SipMessage awaitMessage(String text) throws InterruptedException {
        SipMessage message;
        do {
            message = other.awaitRequest("MESSAGE");
        } while (message != null && !text.equals(message.getBody()));
        return message;
    }

    private void chooseDeleteItem(int which) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The click goes straight to the dialog's list; position 0 deletes only here and 1 deletes
        // for everyone.
        dialog.getListView().performItemClick(null, which, which);
        app.idle();
    }
}
