/*
 * Shows the call history for one phone number and lets the user play, save or delete the recording
 * attached to each call. onCreate reads the number, contact data and call time from the launching
 * intent and finds the views. onResume posts a reload that queries CallLogDatabase and fills five
 * parallel lists, then installs a CallLogAdapter that renders one row per call. A row can open an
 * audio panel that binds the shared AudioClip to its views. The shared ClipPlayer toggles playback
 * of that clip, and a shared CountDownTimer moves the seek bar. The clipActive flag keeps only one
 * panel open at a time, and onPause stops and releases the player and timer once playback has
 * begun.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallHelper;
import com.elvalio.itelmobiledialer.util.DateFormatter;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.CallLogDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;

public class CallLogDetailActivity extends BaseActivity implements View.OnClickListener {
    Toolbar toolbar;
    CardView cardView;
    TextView dateView, nameView;
    ImageView photoView, callButton, videoButton;
    RecyclerView recyclerView;
    ScrollView scrollView;
    String contactName, phoneNumber, contactImagePath, dateString, lookupKey;
    Cursor cursor;
    /**
     * dates, durations, filePaths, videoFlags and callTypes are parallel lists: index i in each
     * describes the same call row, because one cursor loop appends to all five together.
     * getItemCount takes its size from dates alone.
     */
    ArrayList<String> dates;
    ArrayList<String> durations;
    ArrayList<String> filePaths;
    ArrayList<String> videoFlags;
    ArrayList<String> callTypes;
    long callTime;
    int callType;
    /**
     * clipActive is true while any row's audio panel is open, so a second row cannot open a panel.
     * callLaunched is set by the call and video buttons so that the next onResume waits before
     * reloading.
     */
    boolean clipActive = false, videoCall = false, callLaunched = false;
    /**
     * currentClip, player, paused and progressTimer are shared by all rows and describe the single
     * clip that is currently open.
     */
    AudioClip currentClip;
    ClipPlayer player = null;
    /**
     * paused flips on every toggle of playback and starts false, so after the first press it is
     * true while audio is playing. The seek bar and play button listeners use it to decide how to
     * toggle.
     */
    boolean paused = false;
    CountDownTimer progressTimer = null;

    /**
     * The handler is created with the activity on the main thread, so the reload runnable posted
     * in onResume updates views on that thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calllog_details_activity);
        Intent intent = getIntent();

        contactName = intent.getExtras().getString("CONTACT_NAME");
        phoneNumber = intent.getExtras().getString("KEY_NUMBER");
        contactImagePath = intent.getStringExtra("CONTACT_IMAGE_PATH");
        lookupKey = intent.getStringExtra("KEY_LOOKUP_KEY");
        // These defaults apply only when the intent carries no CALL_TIME or CALL_TYPE extra.
        callTime = intent.getLongExtra("CALL_TIME", 1495958);
        callType = intent.getIntExtra("CALL_TYPE", 100);
        videoCall = intent.getBooleanExtra("IS_VIDEO_CALL", false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        cardView = (CardView) findViewById(R.id.card);
        dateView = (TextView) cardView.findViewById(R.id.date);
        nameView = (TextView) findViewById(R.id.userName);
        photoView = (ImageView) findViewById(R.id.userPhoto);
        callButton = (ImageView) findViewById(R.id.callButton);
        recyclerView = (RecyclerView) cardView.findViewById(R.id.recyclerView);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        videoButton = (ImageView) findViewById(R.id.videoButton);

        // The action bar is set up only if the layout supplies a toolbar, and it then shows an up
        // arrow that onOptionsItemSelected handles.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.call_info);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a normal resume the reload runs at once. After this screen launched a call it waits
        // 700 ms, and callLaunched is cleared so that later resumes are immediate again.
        long delay = 0;
        if (callLaunched) {
            delay = 700;
            callLaunched = false;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The rows are selected by the phone number together with callTime, which is
                // passed as a decimal string.
                cursor = CallLogDatabase.CallLogQueries.getCallsForNumber(phoneNumber, Long.toString(callTime));
                String callDate;
                dates = new ArrayList<>();
                durations = new ArrayList<>();
                filePaths = new ArrayList<>();
                videoFlags = new ArrayList<>();
                callTypes = new ArrayList<>();
                // A null or empty cursor leaves all five lists empty, so the adapter reports zero
                // rows rather than failing.
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            do {
                                callDate = cursor.getString(cursor.getColumnIndex("date"));
                                String answeredTimeStr = cursor.getString(cursor.getColumnIndex("duration"));
                                String filePath = cursor.getString(cursor.getColumnIndex("record_file_path"));
                                String isVideo = cursor.getString(cursor.getColumnIndex("is_video_call"));
                                String callLogType = cursor.getString(cursor.getColumnIndex("type"));
                                dates.add(callDate);
                                durations.add(answeredTimeStr);
                                videoFlags.add(isVideo);
                                callTypes.add(callLogType);
                                Log.e("callLog", callLogType);
                                // A null recording path is stored as the marker string
                                // NO_AUDIO_FILE_FOUND, so filePaths never holds null and
                                // onBindViewHolder can test for the marker with equalsIgnoreCase.
                                if (filePath != null) {
                                    filePaths.add(filePath);
                                } else {
                                    filePaths.add("NO_AUDIO_FILE_FOUND");
                                }
                            } while (cursor.moveToNext());
                        }
                    }
                }
                nameView.setText(contactName);
                dateString = DateFormatter.formatDate(callTime);
                // Only the text before the first comma is kept. For example, a formatted value
                // such as "12 May, 10:30" becomes "12 May", and a value with no comma is kept
                // whole.
                dateString = dateString.split(",")[0];
                dateView.setText(dateString);
                ImageUtil.loadFileImageOrDefault(CallLogDetailActivity.this, contactImagePath, photoView,
                        R.drawable.person);
                photoView.setOnClickListener(CallLogDetailActivity.this);
                callButton.setOnClickListener(CallLogDetailActivity.this);
                videoButton.setOnClickListener(CallLogDetailActivity.this);
                // Call and video buttons are shown only when the normalized number is a key in
                // MemoryCache.subscriberLookupKeys. The options menu applies the same check to the delete
                // item.
                if (!MemoryCache.subscriberLookupKeys.containsKey(NetworkUtil.normalizeNumber(phoneNumber))) {
                    callButton.setVisibility(View.GONE);
                    videoButton.setVisibility(View.GONE);
                }
                final CallLogAdapter adapter = new CallLogAdapter();

                // This layout manager refuses vertical scrolling, so the list never scrolls itself
                // and scrolling is left to the enclosing views.
                LinearLayoutManager layoutManager = new LinearLayoutManager(CallLogDetailActivity.this) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                };

                // A new adapter is built on every resume, so any open audio panel or row state
                // from before is discarded.
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(layoutManager);
            }
        }, delay);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleanup runs only when both the player and the timer exist. The timer is created only
        // when playback first starts, so a panel that was opened but never played is not touched
        // here.
        if (player != null && progressTimer != null) {
            player.stop();
            player.release();
            progressTimer.cancel();
            player = null;
            progressTimer = null;
        }
    }

    /**
     * Converts the byte length to megabytes with two decimals in the default locale. For example,
     * 3145728 bytes / 1048576.0 gives "3.00".
     */
    public static String formatSizeMb(String pathName) {
        return String.format("%.2f", (getFileLength(pathName) / 1048576.0));
    }

    /**
     * File.length returns 0 for a missing file, and callers use a value of 0 or less as "no
     * recording".
     */
    public static double getFileLength(String pathName) {
        return new File(pathName).length();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call_log_details, menu);

        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        // The delete item is hidden for numbers outside subscriberLookupKeys, which matches how
        // onResume treats the call and video buttons.
        if (!MemoryCache.subscriberLookupKeys.containsKey(NetworkUtil.normalizeNumber(phoneNumber))) {
            deleteItem.setVisible(false);
            deleteItem.setCheckable(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen. The delete item passes the number, normalized with the
        // session's country code, to IntentUtil.sendStartIms. Both return true to mark the event
        // handled, and any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_delete:
                IntentUtil.sendStartIms(CallLogDetailActivity.this, NetworkUtil
                        .normalizeNumber(phoneNumber, UserSession.getCountryCode()));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userPhoto:
                CallHelper.showContactDetails(CallLogDetailActivity.this, lookupKey, phoneNumber);
                break;
            // callLaunched is set before dialing so that the onResume which follows the call
            // delays its reload by 700 ms.
            case R.id.callButton:
                callLaunched = true;
                DialerUtil.makeCall(this, phoneNumber);
                break;
            case R.id.videoButton:
                callLaunched = true;
                // The video call is placed only when the normalized number is a key in
                // subscriberLookupKeys.
                if (MemoryCache.subscriberLookupKeys.containsKey(NetworkUtil.normalizeNumber(phoneNumber))) {
                    DialerUtil.startVideoCall(this, phoneNumber);
                } else {
                    Toast.makeText(CallLogDetailActivity.this, "hi", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The adapter reads the activity's parallel lists directly, and each row position indexes all
     * five of them.
     */
    public final class CallLogAdapter extends RecyclerView.Adapter {
        LayoutInflater inflater = LayoutInflater.from(CallLogDetailActivity.this);

        public final class CallLogViewHolder extends RecyclerView.ViewHolder {
            private ImageView callSignView;
            private TextView dateTimeView;
            private TextView durationView;
            private ImageView videoIconView;
            ImageView soundClipView;
            RelativeLayout audioLayout;
            ImageView recordPlayButton, deleteButton, saveButton;
            SeekBar audioSeekBar;
            TextView audioDurationView;
            TextView sizeView;
            /**
             * state is 0 while the row's audio panel is collapsed and 1 while it is expanded.
             * currentPath is assigned only when the row has a playable recording.
             */
            int state;
            private String currentPath;

            public CallLogViewHolder(View itemView) {
                super(itemView);
                dateTimeView = (TextView) itemView.findViewById(R.id.dateTime);
                durationView = (TextView) itemView.findViewById(R.id.duration);
                callSignView = (ImageView) itemView.findViewById(R.id.callSign);
                soundClipView = (ImageView) itemView.findViewById(R.id.soundClip);
                audioLayout = (RelativeLayout) itemView.findViewById(R.id.playAudioLayout);
                recordPlayButton = (ImageView) itemView.findViewById(R.id.recordPlayButton);
                deleteButton = (ImageView) itemView.findViewById(R.id.delete);
                saveButton = (ImageView) itemView.findViewById(R.id.save);
                audioSeekBar = (SeekBar) itemView.findViewById(R.id.seekBar);
                audioDurationView = (TextView) itemView.findViewById(R.id.audioDuration);
                sizeView = (TextView) itemView.findViewById(R.id.sizeText);
                videoIconView = (ImageView) itemView.findViewById(R.id.isVideo);
                state = 0;
                currentPath = null;
                // The audio panel starts hidden and appears only when the recording icon is
                // tapped.
                audioLayout.setVisibility(View.GONE);
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final CallLogViewHolder viewHolder = (CallLogViewHolder) holder;
            // The day comes from the screen's callTime, while the time of day comes from this
            // row's own date value, which is parsed as a long.
            viewHolder.dateTimeView.setText(DateFormatter.formatDate(callTime) + " " +
                    DateFormatter.formatTime(Long.parseLong(dates.get(position))));
            // A type of "0" shows the outgoing icon and "1" the incoming icon. Any other value,
            // including unexpected codes, shows the missed-call icon.
            if (callTypes.get(position).equals("0")) {
                viewHolder.callSignView.setImageResource(R.drawable.outgoing);
            } else if (callTypes.get(position).equals("1")) {
                viewHolder.callSignView.setImageResource(R.drawable.incoming);
            } else {
                viewHolder.callSignView.setImageResource(R.drawable.ic_calls_missed);
            }
            // A video flag of "0" shows the voice icon, and any other value shows the video icon.
            if (videoFlags.get(position).equals("0")) {
                viewHolder.videoIconView.setImageResource(R.drawable.call_recever);
            } else {
                viewHolder.videoIconView.setImageResource(R.drawable.video_icon_48);
            }
            // The stored duration is in seconds and is multiplied by 1000 for formatDuration. For
            // example, "125" becomes 125000 ms.
            viewHolder.durationView.setText(DateFormatter.formatDuration(Long.parseLong(durations.get(position)) * 1000) + " " +
                    getString(R.string.min));
            viewHolder.soundClipView.setImageResource(R.drawable.play_icon);
            final String path = filePaths.get(position);
            // The recording icon is shown only when the path is not the marker and the file exists
            // with a positive length.
            if (path.equalsIgnoreCase("NO_AUDIO_FILE_FOUND") || (getFileLength(path) <= 0)) {
                viewHolder.soundClipView.setVisibility(View.GONE);
                viewHolder.soundClipView.setClickable(false);
                viewHolder.soundClipView.setEnabled(false);
            } else {
                viewHolder.currentPath = path;
                viewHolder.soundClipView.setVisibility(View.VISIBLE);
                viewHolder.soundClipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A panel opens only if this row is collapsed and no other row has a clip
                        // open. Any other tap falls through to the reset branch below.
                        if ((viewHolder.state == 0) && (!clipActive)) {
                            viewHolder.state = 1;
                            clipActive = true;
                            viewHolder.audioLayout.setVisibility(View.VISIBLE);
                            viewHolder.soundClipView.setImageResource(R.drawable.play_icon);
                            // Opening a panel creates a new AudioClip, which reads the file's
                            // duration metadata, and a new ClipPlayer stored in the shared player
                            // field.
                            currentClip = new AudioClip(path);
                            player = new ClipPlayer();
                            viewHolder.sizeView.setText(formatSizeMb(path) + " MB");
                            viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The file is checked again because it may have been deleted
                                    // after the panel opened.
                                    if ((path.equalsIgnoreCase("NO_AUDIO_FILE_FOUND") || (getFileLength(path) <= 0))) {
                                        Toast.makeText(CallLogDetailActivity.this,
                                                R.string.no_file_found, Toast.LENGTH_SHORT).show();
                                    } else {
                                        InputStream inputStream;
                                        OutputStream outputStream;
                                        // The file name is the text after the last '/'. For
                                        // example, "/x/y/call1.3gp" gives "call1.3gp", and a path
                                        // with no '/' is used whole.
                                        String fileName = path.substring(path.lastIndexOf('/') + 1, path.length());
                                        try {
                                            inputStream = new FileInputStream(path);
                                            // The copy is written to the public DCIM folder under
                                            // a fixed prefix and an underscore. FileOutputStream
                                            // replaces any existing file with the same name.
                                            outputStream = new FileOutputStream
                                                    (Environment.getExternalStoragePublicDirectory
                                                            (Environment.DIRECTORY_DCIM).toString() + "/" + "salam" + "_" + fileName);
                                            byte[] buffer = new byte[1024];
                                            int read;
                                            // The copy moves up to 1024 bytes per pass until read
                                            // returns -1 at end of file.
                                            while ((read = inputStream.read(buffer)) != -1) {
                                                outputStream.write(buffer, 0, read);
                                            }
                                            inputStream.close();
                                            // write the output file
                                            outputStream.flush();
                                            outputStream.close();

                                        } catch (FileNotFoundException fnfe1) {
                                            Log.e("tag", fnfe1.getMessage());
                                        } catch (Exception e) {
                                            Log.e("tag", e.getMessage());
                                        }
                                        // The saved toast appears only if a file with the prefixed
                                        // name exists in DCIM, matched without regard to case.
                                        // This check also passes if such a file was already there
                                        // from an earlier save.
                                        File dcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                                        File[] files = dcimFolder.listFiles();
                                        if (files != null) {
                                            for (File inFile : files) {
                                                if (!inFile.isDirectory()) {
                                                    String savedName = "salam_" + fileName;
                                                    if (savedName.equalsIgnoreCase(inFile.getName())) {
                                                        Toast.makeText(CallLogDetailActivity.this,
                                                                R.string.saved_in_DCIM, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The confirmation dialog is offered only for a recording file
                                    // that still exists.
                                    if (!(path.equalsIgnoreCase("NO_AUDIO_FILE_FOUND") || (getFileLength(path) <= 0))) {
                                        AlertDialog.Builder altBx = new AlertDialog.Builder(CallLogDetailActivity.this);
                                        altBx.setMessage(R.string.do_you_want_to_delete_this_file);
                                        altBx.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                File file = new File(path);
                                                file.delete();
                                                // After deleting the file, any running playback is
                                                // stopped and released. clipActive is then cleared
                                                // so another row can open its panel, and this row's
                                                // panel and icon are hidden.
                                                if ((player != null) && (progressTimer != null)) {
                                                    player.stop();
                                                    progressTimer.cancel();
                                                    player.release();
                                                    player = null;
                                                    progressTimer = null;
                                                }
                                                Toast.makeText(CallLogDetailActivity.this,
                                                        R.string.audio_file_deleted, Toast.LENGTH_SHORT).show();
                                                clipActive = false;
                                                viewHolder.audioLayout.setVisibility(View.GONE);
                                                viewHolder.soundClipView.setVisibility(View.GONE);
                                                dialog.dismiss();
                                            }
                                        });
                                        altBx.setNegativeButton(R.string.neverMind, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        altBx.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                dialog.dismiss();
                                            }
                                        });
                                        altBx.create().show();
                                    }
                                }
                            });
                            // The shared clip is bound to this row's play button, time text and
                            // seek bar, so the player and timer update whichever row was opened
                            // last.
                            currentClip.playButton = viewHolder.recordPlayButton;
                            currentClip.playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_icon));
                            currentClip.timeView = viewHolder.audioDurationView;
                            currentClip.timeView.setText(AudioClip.formatDuration(currentClip.path));
                            currentClip.seekBar = viewHolder.audioSeekBar;
                            // The seek bar's maximum is the clip duration in milliseconds, so
                            // every progress value is a position in ms.
                            currentClip.seekBar.setMax((int) currentClip.duration);
                            currentClip.seekBar.setProgress(0);
                            currentClip.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                // This fires for both user drags and timer updates. Either way it
                                // stores the position, which the next start seeks to, and
                                // refreshes the time text.
                                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                                    currentClip.setPosition(seek.getProgress());
                                }

                                // If paused is true, audio is playing, so the drag stops it and
                                // saves its position. The flag is then set to false.
                                public void onStartTrackingTouch(SeekBar seek) {
                                    if (paused) {
                                        paused = false;
                                        player.togglePlayback(currentClip);
                                    }
                                }

                                // When the drag ends, playback restarts from the dragged position.
                                // For example, if a playing clip is dragged, start-touch stops it
                                // (flag false) and stop-touch sets the flag true and starts it
                                // again. A clip that was idle also starts playing when the drag
                                // ends.
                                public void onStopTrackingTouch(SeekBar seek) {
                                    if (!paused) {
                                        paused = true;
                                        player.togglePlayback(currentClip);
                                    } else {
                                        paused = false;
                                        player.togglePlayback(currentClip);
                                    }
                                }
                            });
                            // paused is reset so that the first play button press on a newly
                            // opened panel starts playback.
                            currentClip.seekBar.setEnabled(true);
                            paused = false;
                            viewHolder.recordPlayButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each press flips paused and toggles the player. Whether
                                    // playback starts or stops is decided by ClipPlayer.isPlaying,
                                    // not by the flag.
                                    if (!paused) {
                                        paused = true;
                                        player.togglePlayback(currentClip);
                                    } else {
                                        paused = false;
                                        player.togglePlayback(currentClip);
                                    }
                                }
                            });
                        } else if ((viewHolder.state == 1) || clipActive) {
                            cursor = CallLogDatabase.CallLogQueries.getCallsForNumber(phoneNumber, Long.toString(callTime));
                            String callDate;
                            dates = new ArrayList<>();
                            durations = new ArrayList<>();
                            filePaths = new ArrayList<>();
                            videoFlags = new ArrayList<>();
                            callTypes = new ArrayList<>();
                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    if (cursor.moveToFirst()) {
                                        do {
                                            callDate = cursor.getString(cursor.getColumnIndex("date"));
                                            String answeredTimeStr = cursor.getString(cursor.getColumnIndex("duration"));
                                            String filePath = cursor.getString(cursor.getColumnIndex("record_file_path"));
                                            String isVideo = cursor.getString(cursor.getColumnIndex("is_video_call"));
                                            String callLogType = cursor.getString(cursor.getColumnIndex("type"));
                                            dates.add(callDate);
                                            durations.add(answeredTimeStr);
                                            videoFlags.add(isVideo);
                                            callTypes.add(callLogType);
                                            Log.e("callLog", callLogType);
                                            if (filePath != null) {
                                                filePaths.add(filePath);
                                            } else {
                                                filePaths.add("NO_AUDIO_FILE_FOUND");
                                            }
                                        } while (cursor.moveToNext());
                                    }
                                }
                            }
                            nameView.setText(contactName);
                            dateString = DateFormatter.formatDate(callTime);
                            dateString = dateString.split(",")[0];
                            dateView.setText(dateString);
                            ImageUtil.loadFileImageOrDefault(CallLogDetailActivity.this, contactImagePath, photoView, R.drawable.person);
                            photoView.setOnClickListener(CallLogDetailActivity.this);
                            callButton.setOnClickListener(CallLogDetailActivity.this);
                            videoButton.setOnClickListener(CallLogDetailActivity.this);
                            if (!MemoryCache.subscriberLookupKeys.containsKey(NetworkUtil.normalizeNumber(phoneNumber))) {
                                callButton.setVisibility(View.GONE);
                                videoButton.setVisibility(View.GONE);
                            }
                            final CallLogAdapter adapter = new CallLogAdapter();

                            LinearLayoutManager layoutManager = new LinearLayoutManager(CallLogDetailActivity.this) {
                                @Override
                                public boolean canScrollVertically() {
                                    return false;
                                }
                            };

                            recyclerView.setAdapter(adapter);
                            recyclerView.setLayoutManager(layoutManager);
                            // These resets apply to the holder of the adapter being replaced. The
                            // new adapter's holders already start with state 0.
                            viewHolder.state = 0;
                            clipActive = false;
                            if ((player != null) && (progressTimer != null)) {
                                player.stop();
                                progressTimer.cancel();
                                player.release();
                                player = null;
                                progressTimer = null;
                            }
                            viewHolder.audioLayout.setVisibility(View.INVISIBLE);
                            viewHolder.soundClipView.setImageResource(R.drawable.play_icon);
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated without being attached, because the RecyclerView adds it to the
            // parent itself.
            View view = inflater.inflate(R.layout.call_log_detail_individual, parent, false);
            return new CallLogViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return dates.size();
        }
    }


    /**
     * A MediaPlayer that keeps the screen on during playback, plays on the music stream, and
     * remembers in clip the AudioClip it last started.
     */
    final class ClipPlayer extends MediaPlayer {
        AudioClip clip = null;

        public ClipPlayer() {
            super();
            setScreenOnWhilePlaying(true);
            setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        /**
         * If audio is playing, this saves the position, pauses and resets the player to idle, so
         * the next start must set the data source again. If not, it loads the given clip, seeks to
         * its saved position, starts playback and starts a new progress timer.
         */
        public final void togglePlayback(final AudioClip audioClip) {
            try {
                if (isPlaying()) {
                    // The clip field is the one assigned on the previous start, which is the clip
                    // being played.
                    clip.setPosition(getCurrentPosition());
                    pause();
                    reset();
                    clip.playing = false;
                    clip.resetPlayIcon();
                    progressTimer.cancel();
                } else {
                    clip = audioClip;
                    setDataSource(audioClip.path);
                    // On completion the player is reset and the clip is rewound to 0. The time
                    // text shows the full duration, and paused is cleared so the next press starts
                    // from the beginning.
                    setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public final void onCompletion(MediaPlayer mp) {
                            reset();
                            audioClip.setPosition(0);
                            audioClip.resetPlayIcon();
                            audioClip.updateTimeText(audioClip.duration);
                            audioClip.seekBar.setProgress(0);
                            paused = false;
                        }
                    });
                    // These calls go through the activity's player field, which is the instance on
                    // which the row listeners invoke togglePlayback.
                    player.prepare();
                    // intValueExact throws ArithmeticException if the saved position does not fit
                    // in an int. That exception is caught below, and start is then skipped.
                    int position = new BigDecimal(audioClip.position).intValueExact();

                    player.seekTo(position);

                    player.start();
                    // Any earlier timer is cancelled so that only one timer moves the seek bar.
                    if (progressTimer != null) {
                        progressTimer.cancel();
                    }
                    // The timer runs for the remaining time with 100 ms ticks. For example, a
                    // 30000 ms clip resumed at 12000 runs for 18000 ms, about 180 ticks.
                    progressTimer = new CountDownTimer(audioClip.duration - position, 100) {
                        // elapsed starts at the resume position and grows by 100 per tick, so the
                        // seek bar follows the tick count while the time text follows the player's
                        // reported position.
                        long elapsed = position;

                        public final void onTick(long millisUntilFinished) {
                            elapsed += 100;
                            audioClip.setPosition(getCurrentPosition());
                            audioClip.seekBar.setProgress((int) elapsed);
                        }

                        // The end of playback is handled by the completion listener, so nothing is
                        // done here.
                        public final void onFinish() {
                        }
                    }.start();
                    audioClip.playing = true;
                    audioClip.playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_icon));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ArithmeticException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds one recording's path, its duration and current position in milliseconds, and the row
     * views it updates.
     */
    final class AudioClip {
        long duration;
        boolean playing;
        long position;
        TextView timeView;
        SeekBar seekBar;
        ImageView playButton;
        String path;

        public AudioClip(String path) {
            position = 0;
            playing = false;
            this.path = path;
            duration = readDuration(path);
        }

        /**
         * Returns the duration from the file's metadata in ms. It returns 0 when the SDK level is
         * 9 or lower, when the source is rejected, or when the metadata cannot be parsed.
         */
        private static long readDuration(String path) {
            MediaMetadataRetriever mediaMeta;
            String duration;
            long dur = 0;
            try {
                if (Build.VERSION.SDK_INT > 9) {
                    mediaMeta = new MediaMetadataRetriever();
                    try {
                        mediaMeta.setDataSource(path);
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                        return dur;
                    }
                    duration = mediaMeta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    mediaMeta.release();
                    dur = Long.parseLong(duration);
                } else {
                    return dur;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return dur;
        }

        public final void resetPlayIcon() {
            playing = false;
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_icon));
        }

        /**
         * Stores the position and refreshes the time text, so the next togglePlayback start seeks
         * to this value.
         */
        public final void setPosition(long millis) {
            position = millis;
            updateTimeText(millis);
        }

        /**
         * Formats the metadata duration as m:ss. For example, 125000 ms gives 125000 % 60000 =
         * 5000, so 5 seconds, "05", and 2 minutes, which yields "2:05". Any failure, or an SDK
         * level of 9 or lower, gives "00:00".
         */
        static String formatDuration(String path) {
            MediaMetadataRetriever mediaMeta;
            String duration;
            long dur;
            String result = "00:00";
            int minutes;
            int seconds;
            try {
                if (Build.VERSION.SDK_INT > 9) {
                    mediaMeta = new MediaMetadataRetriever();
                    try {
                        mediaMeta.setDataSource(path);
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                        return result;
                    }
                    duration = mediaMeta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    dur = Long.parseLong(duration);
                    seconds = (int) ((dur % 60000) / 1000);
                    minutes = (int) dur / 60000;
                    result = minutes + ":" + ((seconds < 10) ? ("0" + seconds) : String.valueOf(seconds));
                    mediaMeta.release();
                }
            } catch (Exception e) {
                // any failure falls back to the zero duration text
                result = "00:00";
            }
            return result;

        }

        /**
         * Non-positive times show "0:00". Otherwise the text is minutes and zero-padded seconds,
         * so 61500 ms gives "1:01".
         */
        public final void updateTimeText(long millis) {
            if (millis <= 0) {
                timeView.setText("0:00");
                return;
            }
            int seconds = (int) ((millis % 60000) / 1000);
            int minutes = (int) millis / 60000;
            String timeAsText = minutes + ":" +
                    ((seconds < 10) ? ("0" + seconds) : String.valueOf(seconds));
            timeView.setText(timeAsText);
        }
    }
}
