/*
 * Everything happens in onCreate: the view gets its controls, then the path from the intent, then
 * a start request.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.nurtelecom.salam.R;

/**
 * Plays the video file at the "FILE_PATH" extra, with the system's playback controls.
 */
public class VideoPlayerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        // Attached before playback, so pause and seek are there from the first frame.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("FILE_PATH"));
        // VideoView begins once the file is prepared, so calling start right after setVideoPath is
        // enough.
        videoView.start();
    }
}
