/*
 * Click action on a location bubble. It keeps the point that was parsed when the bubble was bound
 * and opens it in a map app through openMap.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

final class MediaLocationClickListener
        implements View.OnClickListener
{
    MediaLocationClickListener(MessageFragment.MessageAdapter.MediaViewHolder holder, LatLng location)
    {
        this.holder = holder;
        this.location = location;
    }

    public final void onClick(View view)
    {
        // Shows the tapped location on a map.
        MessageFragment.openMap(holder.adapter.fragment, location.latitude, location.longitude);
    }

    final MessageFragment.MessageAdapter.MediaViewHolder holder;
    /**
     * Parsed from the message text in bind. It is never null, because bind attaches this listener
     * only after parseLocation has returned a point.
     */
    final LatLng location;
}
