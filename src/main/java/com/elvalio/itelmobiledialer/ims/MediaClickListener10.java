package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

final class MediaClickListener10
        implements View.OnClickListener
{
    MediaClickListener10(MessageFragment.MessageAdapter.MediaViewHolder mediaviewholder, LatLng latlng)
    {
        this.holder = mediaviewholder;
        this.location = latlng;
    }

    public final void onClick(View view)
    {
        // Passes the tapped location's latitude and longitude to access$5500 on the owning
        // fragment.
        MessageFragment.openMap(holder.adapter.fragment, location.latitude, location.longitude);
    }

    final MessageFragment.MessageAdapter.MediaViewHolder holder;
    final LatLng location;
}
