package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

final class MediaDialogListener2
        implements DialogInterface.OnClickListener
{
    MediaDialogListener2(MessageFragment.MessageAdapter.MediaViewHolder mediaviewholder)
    {
        this.holder = mediaviewholder;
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
