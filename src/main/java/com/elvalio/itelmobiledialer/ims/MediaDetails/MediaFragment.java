/*
 * Keeps the Image, Video and Audio rows of the chat and shows them as square tiles. It replaces
 * the base class's list with a grid and overlays a marker on video tiles.
 */
package com.elvalio.itelmobiledialer.ims.MediaDetails;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.nurtelecom.salam.R;

import java.util.List;

/**
 * The Media tab: the chat's images, videos and audio as thumbnails in a grid, videos with a play
 * mark and audio as the audio icon.
 */
public class MediaFragment extends ChatRecordsFragment {

    @Override
    List<MimeType> kinds() {
        return listOf(MimeType.Image, MimeType.Video, MimeType.Audio);
    }

    @Override
    int itemLayout() {
        return R.layout.media_grid_item;
    }

    @Override
    RecyclerView.LayoutManager layoutManager() {
        // Three tiles per row. Holders are reused across rows, so bind must set every view it
        // changes.
        return new GridLayoutManager(getActivity(), 3);
    }

    @Override
    void bind(View view, MediaRecord record) {
        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        // An audio message has no picture to load, so it gets a fixed drawable and Glide is not
        // called for it.
        if (record.mimeType == MimeType.Audio) {
            thumbnail.setImageResource(R.drawable.audio_down);
        } else {
            // Glide loads the stored file path off the main thread, and the request is tied to
            // this fragment's lifecycle. A file that cannot be decoded shows invalid_image_file
            // instead.
            Glide.with(this).load(record.filePath).centerCrop().crossFade().error(R.drawable.invalid_image_file).into(thumbnail);
        }
        // Set on every bind, because a recycled tile may still show the marker from a video it
        // held before.
        view.findViewById(R.id.playIcon).setVisibility(record.mimeType == MimeType.Video ? View.VISIBLE : View.GONE);
    }
}
