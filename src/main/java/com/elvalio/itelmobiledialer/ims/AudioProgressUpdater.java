/*
 * Meant to run off the main thread: it sleeps between polls and sends all view work through
 * runOnUiThread. It shares mediaPlayer, audioDuration and audioPosition with the holder's
 * fragment. It stops when something else sets mediaPlayer to null or when the position catches up
 * with the duration. Whatever way it stops, it zeroes AudioPlayer and resets the row.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.util.Log;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.DateFormatter;
import com.elvalio.itelmobiledialer.util.FileSizeFormat;

/**
 * Polls media player progress in a loop and posts seek bar and time updates with runOnUiThread.
 */
final class AudioProgressUpdater implements Runnable
{
    public final void run()
    {
        try
        {
            // audioDuration is the bound for the loop test; for a 30000 ms message, polling
            // continues until audioPosition reaches 30000.
            holder.adapter.fragment.audioDuration = holder.adapter.fragment.mediaPlayer.getDuration();
            // The bar's max is in milliseconds, so positions can be set as progress directly:
            // 15000 on a max of 30000 puts the thumb halfway.
            holder.audioSeekBar.setMax(holder.adapter.fragment.mediaPlayer.getDuration());
            Log.d("audioPlaying", (new StringBuilder("total :")).append(holder.adapter.fragment.audioDuration).append(" currentPosition :").append(holder.adapter.fragment.audioPosition).toString());
            // The loop ends when mediaPlayer becomes null or the stored position reaches the
            // duration.
            while(holder.adapter.fragment.mediaPlayer != null && holder.adapter.fragment.audioPosition < holder.adapter.fragment.audioDuration) 
            {
                // Keeps AudioPlayer in step so a row rebound while playing can restore the same
                // progress.
                AudioPlayer.updateProgress(holder.adapter.fragment.mediaPlayer.getDuration(), holder.adapter.fragment.mediaPlayer.getCurrentPosition());
                Log.d("audioPlaying", "not null");
                // mediaPlayer is checked again after updateProgress, since it can turn null after
                // the loop test. The position then resets to 0.
                if(holder.adapter.fragment.mediaPlayer == null)
                {
                    Log.d("audioPlaying", " nulls");
                    holder.adapter.fragment.audioPosition = 0;
                    break;
                }
                // audioPosition is read when the posted runnable runs, not when it is posted, so
                // the UI shows the latest value.
                holder.adapter.fragment.audioPosition = holder.adapter.fragment.mediaPlayer.getCurrentPosition();
                holder.adapter.fragment.getActivity().runOnUiThread(new Runnable()
                {

                    public final void run()
                    {
                        holder.audioSeekBar.setProgress(holder.adapter.fragment.audioPosition);
                        // The elapsed time shown is formatted from the same millisecond value as
                        // the seek bar.
                        holder.timeText.setText(DateFormatter.formatDuration(holder.adapter.fragment.audioPosition));
                    }

                });
                // One update every 100 ms; without a pause the loop floods the main thread.
                Thread.sleep(100L);
            }
        }
        catch(Exception exception)
        {
            // An InterruptedException from the sleep, or any other failure, ends polling here and
            // falls through to the reset below.
            AppLog.d(exception.getLocalizedMessage());
            exception.printStackTrace();
        }
        // This runs after the loop ends or after any exception. It marks playback finished, then
        // resets the seek bar, the FileSizeFormat text and the play icon.
        AudioPlayer.onPlaybackFinished();
        // A screen left while playing has no activity to reset the row on.
        Activity activity = holder.adapter.fragment.getActivity();
        if(activity == null)
            return;
        activity.runOnUiThread(new Runnable()
        {

            public final void run()
            {
                holder.audioSeekBar.setProgress(0);
                // After playback the label goes back from elapsed time to the media file's size.
                holder.timeText.setText(FileSizeFormat.format(holder.message.mediaPath));
                holder.playButton.setImageResource(R.drawable.ic_message_audio_play);
            }

        });
    }

    AudioProgressUpdater(MessageFragment.MessageAdapter.MediaViewHolder holder)
    {
        this.holder = holder;
    }

    /**
     * Supplies the row's views and, through its adapter, the fragment whose player state is
     * polled.
     */
    final MessageFragment.MessageAdapter.MediaViewHolder holder;

}
