/*
 * Opens a map at the coordinates of a location message when its preview is tapped. The work goes
 * to the row's view holder.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * Location preview tap handler. The coordinates are captured when the row is bound and passed to
 * openMap.
 */
final class GroupLocationClickListener implements View.OnClickListener
{
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder;
    /**
     * These are fixed at bind time, so a tap on a recycled holder still uses the coordinates it
     * was given.
     */
    final LatLng latLng;

    GroupLocationClickListener(MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder, LatLng latLng)
    {
        this.viewHolder = viewHolder;
        this.latLng = latLng;
    }

    public final void onClick(final View v)
    {
        // The LatLng is split into plain latitude and longitude doubles for openMap.
        viewHolder.openMap(latLng.latitude, latLng.longitude);
    }
}
