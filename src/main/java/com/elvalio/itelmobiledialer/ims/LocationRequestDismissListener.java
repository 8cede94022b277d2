/*
 * The negative button of the dialog that a location-request bubble opens in MediaViewHolder.bind.
 * Pressing it closes the dialog and sends no answer, so the request can be tapped again later.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

final class LocationRequestDismissListener
        implements DialogInterface.OnClickListener
{
    LocationRequestDismissListener(MessageFragment.MessageAdapter.MediaViewHolder holder)
    {
        this.holder = holder;
    }

    /**
     * Only dismisses the dialog; the held view holder is not used.
     */
    public final void onClick(DialogInterface dialog, int i)
    {
        dialog.dismiss();
    }

    final MessageFragment.MessageAdapter.MediaViewHolder holder;
}
