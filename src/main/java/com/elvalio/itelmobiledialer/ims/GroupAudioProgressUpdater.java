/*
 * Runnable that follows playback of one audio row. It copies the player's duration into the
 * fragment, then polls the position every 100 ms while it is below the duration, sending progress
 * to audioPlayer and to the row's seek bar and text. When playback stops, it resets the row. Its
 * state lives in the fragment (player, duration, currentPosition), which other code may change
 * while it runs.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.DateFormatter;
import com.elvalio.itelmobiledialer.util.FileSizeFormat;

/**
 * Audio progress updater. It only touches views through runOnUiThread, so the loop can run on a
 * worker thread.
 */
final class GroupAudioProgressUpdater implements Runnable
{
    /**
     * The row being updated; the fragment is reached through its adapter.
     */
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder;

    GroupAudioProgressUpdater(MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder)
    {
        this.viewHolder = viewHolder;
    }

    public final void run()
    {
        try
        {
            // The duration is stored on the fragment so the loop condition compares
            // currentPosition against it.
            viewHolder.adapter.fragment.duration = viewHolder.adapter.fragment.player.getDuration();
            viewHolder.seekBar.setMax(viewHolder.adapter.fragment.player.getDuration());
            Log.d("audioPlaying", "total :" + viewHolder.adapter.fragment.duration + " currentPosition :" + viewHolder.adapter.fragment.currentPosition);
            // Loops until the tracked position reaches the duration or the player becomes null.
            while (viewHolder.adapter.fragment.player != null && viewHolder.adapter.fragment.currentPosition < viewHolder.adapter.fragment.duration)
            {
                // audioPlayer gets the live duration and position on each pass, separate from the
                // fragment's stored copies.
                viewHolder.adapter.fragment.audioPlayer.updateProgress(viewHolder.adapter.fragment.player.getDuration() ,viewHolder.adapter.fragment.player.getCurrentPosition());

                Log.d("audioPlaying", "not null");
                // The player can be cleared from elsewhere between the loop check and this point.
                // If so, the position is reset to 0 and the loop ends.
                if (!(viewHolder.adapter.fragment.player != null))
                {
                    Log.d("audioPlaying", " nulls");
                    viewHolder.adapter.fragment.currentPosition = 0;
                    break;
                }
                // Sampling the position here, after the null check, is what brings the loop to its
                // end: for example, with a 10000 ms duration the loop stops once a sample reaches
                // 10000.
                viewHolder.adapter.fragment.currentPosition = viewHolder.adapter.fragment.player.getCurrentPosition();

                // The UI runnable reads currentPosition when it runs, which may already hold a
                // later sample.
                viewHolder.adapter.fragment.getActivity().runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        viewHolder.seekBar.setProgress(viewHolder.adapter.fragment.currentPosition);
                        viewHolder.durationText.setText(DateFormatter.formatDuration(viewHolder.adapter.fragment.currentPosition));
                    }
                });
                // One update every 100 ms; without a pause the loop floods the main thread.
                Thread.sleep(100L);
            }
        } catch (Exception e)
        {
            // An interrupt during the sleep, or a failing player call, lands here and ends the
            // loop.
            AppLog.d(e.getLocalizedMessage());
            e.printStackTrace();
        }

        // Release runs after the loop either way, whether it ended normally or by an exception.
        viewHolder.adapter.fragment.audioPlayer.onPlaybackFinished();

        // Restores the idle look: bar at 0, the content shown through FileSizeFormat, and the play
        // icon.
        viewHolder.adapter.fragment.getActivity().runOnUiThread(new Runnable()
        {
            public final void run()
            {
                viewHolder.seekBar.setProgress(0);
                viewHolder.durationText.setText(FileSizeFormat.format(viewHolder.message.filePath));
                viewHolder.playButton.setImageResource(R.drawable.ic_message_audio_play);
            }
        });
    }
}
