/*
 * Sets up a logged-in session and fresh databases, then writes a three-second silent WAV into a
 * temporary folder and registers its duration with Robolectric's media shadows. It inserts three
 * rows into the log table for one number. The first test opens the detail screen for CALL_TIME and
 * drives the recorded row's play, save and delete controls. The second starts playback with the
 * player set to behave like a device's, closes the row and tears the activity down, passing as
 * long as no exception escapes. Both rely on the recorded call being the later of the day's two,
 * so it is listed in row 0.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.nurtelecom.salam.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The call-log detail screen lists the number's calls of the day it is opened for; a recorded
 * call's clip plays, is saved to DCIM and is deleted, and the screen can be left once its row is
 * closed.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogDetailActivityTest {

    private static final String NUMBER = "996555123456";
    /**
     * The base timestamp in epoch milliseconds; the other calls are placed relative to it.
     */
    private static final long CALL_TIME = 1700000000000L;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private DataHelper dataHelper;
    /**
     * The path string of this file is the key both media shadows are registered under and the
     * value stored in the recorded log row.
     */
    private File recording;

    @Before
    public void setUp() throws Exception {
        // The session and stores that log-in sets up.
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.context = context;
        UserSession.setUsername("996555000999");
        UserSession.setPassword("secret");
        // Clearing both helpers makes getInstance and prepareForOperation open databases for this
        // test's application rather than reuse an earlier test's.
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        ImsInitializer.init(context);
        ProfilePrefs.init(context);
        XDatabaseManager.prepareForOperation(context);
        dataHelper = DataHelper.getInstance(context);

        // Three seconds of a recorded call, as the recorder leaves it.
        recording = temp.newFile("call_" + NUMBER + ".wav");
        Files.write(recording.toPath(), wav(3));
        // ShadowMediaPlayer only plays data sources it has MediaInfo for. This one gets a duration
        // of 3000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The retriever shadow answers the duration query for this path with 3000, matching the
        // three seconds written to the file.
        ShadowMediaMetadataRetriever.addMetadata(recording.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        // Two calls that day (the later one recorded) and one two days later.
        saveCall(CALL_TIME, 65, null);
        saveCall(CALL_TIME + 60000, 3, recording.getPath());
        // 2 * 86400000 ms is 172800000 ms, two days after CALL_TIME. That keeps this call off the
        // opened screen and leaves the adapter with 2 items.
        saveCall(CALL_TIME + 2 * 86400000L, 10, null);
    }

    @Test
    public void listsThatDaysCallsAndPlaysSavesAndDeletesTheRecording() {
        // As a call-log row opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallLogDetailActivity.class)
                .putExtra("CONTACT_NAME", NUMBER)
                .putExtra("KEY_NUMBER", NUMBER)
                .putExtra("CALL_TIME", CALL_TIME)
                .putExtra("CALL_TYPE", 1);
        CallLogDetailActivity details = Robolectric.buildActivity(CallLogDetailActivity.class, intent).setup().get();
        // Drains the main looper so posted work finishes and the rows exist before getChildAt is
        // used.
        idle();

        assertEquals(2, details.recyclerView.getAdapter().getItemCount());
        // Row 0 is the recorded call at CALL_TIME + 60000, the later of the two; row 1 is the
        // 65-second call.
        View recordedRow = details.recyclerView.getChildAt(0);
        View otherRow = details.recyclerView.getChildAt(1);
        assertEquals("1:05 min", ((TextView) otherRow.findViewById(R.id.duration)).getText().toString());
        // This row's record_file_path is null, and its clip control is hidden.
        assertEquals(View.GONE, otherRow.findViewById(R.id.soundClip).getVisibility());

        // Play.
        recordedRow.findViewById(R.id.soundClip).performClick();
        assertEquals(View.VISIBLE, recordedRow.findViewById(R.id.playAudioLayout).getVisibility());
        recordedRow.findViewById(R.id.recordPlayButton).performClick();
        assertTrue(details.player.isPlaying());

        // Save: a copy in the public DCIM folder (there on a phone).
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // mkdirs leaves an existing folder as it is; the copy is then looked for inside it.
        dcim.mkdirs();
        recordedRow.findViewById(R.id.save).performClick();
        // The expected copy is the recording's file name behind a fixed prefix. Its bytes must
        // equal a fresh wav(3), which is identical on every call.
        File saved = new File(dcim, "salam_" + recording.getName());
        assertArrayEquals(wav(3), read(saved));
        assertEquals("Saved in DCIM", ShadowToast.getTextOfLatestToast());

        // Delete, once confirmed.
        recordedRow.findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button confirms the deletion. The idle that follows runs what the
        // deletion posted before the file and the toast are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(recording.exists());
        assertEquals("Audio file deleted", ShadowToast.getTextOfLatestToast());
        // Once its file is deleted, the row no longer offers a clip.
        assertEquals(View.GONE, recordedRow.findViewById(R.id.soundClip).getVisibility());
    }

    @Test
    public void closingThePlayingRowThenLeavingTheScreenKeepsTheScreen() {
        // Unlike the first test, no CALL_TYPE extra is given.
        ActivityController<CallLogDetailActivity> screen = Robolectric.buildActivity(CallLogDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallLogDetailActivity.class)
                        .putExtra("CONTACT_NAME", NUMBER)
                        .putExtra("KEY_NUMBER", NUMBER)
                        .putExtra("CALL_TIME", CALL_TIME)).setup();
        idle();
        View recordedRow = screen.get().recyclerView.getChildAt(0);
        recordedRow.findViewById(R.id.soundClip).performClick();
        // As a phone's player does, stop() after release() throws.
        shadowOf(screen.get().player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        recordedRow.findViewById(R.id.recordPlayButton).performClick();
        assertTrue(screen.get().player.isPlaying());

        // A second tap on the clip closes the row and releases its player.
        recordedRow.findViewById(R.id.soundClip).performClick();
        // Nothing is asserted after this. The test passes only if pausing, stopping and destroying
        // the activity, with the row's player already released, throws nothing.
        screen.pause().stop().destroy();
    }

    /**
     * A call's log row, with the columns DialerService.saveCallLog writes.
     */
    private void saveCall(long date, int durationSeconds, String recordPath) {
        ContentValues values = new ContentValues();
        values.put("number", NUMBER);
        values.put("type", 1);
        values.put("date", date);
        values.put("duration", durationSeconds);
        values.put("call_type", 0);
        values.put("is_video_call", 0);
        values.put("call_rate", 0.0);
        values.put("processed_number", NUMBER);
        // A null path marks a call with no recording; ContentValues stores it as SQL NULL.
        values.put("record_file_path", recordPath);
        // Written straight into the log table, so the rows exist before the screen first queries
        // them.
        dataHelper.writableDatabase.insert("log", null, values);
    }

    /**
     * A mono 8 kHz 16-bit PCM WAV file of silence lasting the given seconds.
     */
    private static byte[] wav(int seconds) {
        // For 3 seconds this gives 3 * 8000 samples * 2 bytes = 48000 bytes of sample data.
        int dataLength = seconds * 8000 * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data, 48036 for three seconds. The fmt chunk is 16 bytes: format 1 (PCM), 1
        // channel, 8000 Hz, byte rate 16000, block align 2, 16 bits.
        header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000 * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataLength);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 44-byte header followed by zero bytes, 48044 bytes in all for three seconds.
        out.write(header.array(), 0, 44);
        out.write(new byte[dataLength], 0, dataLength);
        return out.toByteArray();
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            // Turns a missing or unreadable file into a test failure that names the file.
            throw new AssertionError("no file " + file, e);
        }
    }

    private static void idle() {
        // Runs only what is already due on the main looper, with no sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
