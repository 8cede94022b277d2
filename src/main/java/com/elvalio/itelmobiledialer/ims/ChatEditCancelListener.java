/*
 * Cancel button handler for MessageEditDialog. It is built with the fragment and the dialog it
 * closes.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.MessageEditDialog;

final class ChatEditCancelListener
        implements View.OnClickListener
{
    ChatEditCancelListener(MessageFragment fragment, MessageEditDialog dialog)
    {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    /**
     * Cancel ends selection mode and dismisses the edit dialog without saving anything.
     */
    public final void onClick(View view)
    {
        // This uses the same order as the save handler: selection mode ends, then the dialog
        // closes.
        fragment.exitSelectionMode();
        dialog.dismiss();
    }

    final MessageFragment fragment;
    final MessageEditDialog dialog;
}
