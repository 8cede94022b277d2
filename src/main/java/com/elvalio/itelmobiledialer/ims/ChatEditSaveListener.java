/*
 * Holds the caller id, time and stored edit count of the message being edited, fixed when the
 * dialog was opened. These are passed with the new text to MessageFragment.sendEdit.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.TextUtils;
import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.MessageEditDialog;

/**
 * Save button of the message edit dialog for one message.
 */
final class ChatEditSaveListener
        implements View.OnClickListener
{
    ChatEditSaveListener(MessageFragment fragment, MessageEditDialog dialog, String callerId, long time, int editCount)
    {
        this.fragment = fragment;
        this.dialog = dialog;
        this.callerId = callerId;
        this.time = time;
        this.editCount = editCount;
    }

    public final void onClick(View view)
    {
        // Example: " a " trims to "a", length 1, so nothing is sent. "ok" has length 2 and is sent
        // with editCount 2 becoming 3.
        String text = dialog.getEditedText();
        // Text of one character or less after trimming is not saved, but the dialog still closes.
        // The edit count passed on is the stored count plus one.
        if(text.trim().length() > 1 && !TextUtils.isEmpty(text))
            MessageFragment.sendEdit(fragment, MessageFragment.currentNumber, text, callerId, time, editCount + 1, MessageFragment.conversationType);
        // Runs on every click, whether or not the edit was sent.
        fragment.exitSelectionMode();
        dialog.dismiss();
    }
    final MessageFragment fragment;
    final MessageEditDialog dialog;
    final String callerId;
    final long time;
    final int editCount;
}
