/*
 * Sends an edited group message when OK is pressed. It uses the values captured when the edit
 * began, then ends selection mode and closes the dialog.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.MessageEditDialog;

/**
 * OK button handler of the edit dialog.
 */
final class GroupEditOkListener implements View.OnClickListener
{
    /**
     * The captured values stay fixed for the dialog's lifetime. A change to the stored row after
     * the dialog opened does not affect what is sent.
     */
    final MessageFragmentGroup fragment;
    final MessageEditDialog dialog;
    final String callerId;
    final long messageTime;
    final int editCount;

    GroupEditOkListener(MessageFragmentGroup fragment, MessageEditDialog dialog, String callerId, long messageTime, int editCount)
    {
        this.fragment = fragment;
        this.dialog = dialog;
        this.callerId = callerId;
        this.messageTime = messageTime;
        this.editCount = editCount;
    }

    public final void onClick(final View v)
    {
        // Sends the edited text with the edit count raised by one, so a stored 2 goes out as 3.
        // Caller id and timestamp are the values read when the dialog opened.
        MessageFragmentGroup.editGroupMessage(fragment, MessageFragmentGroup.currentGroupId, dialog.getEditedText(), callerId, messageTime, editCount + 1, MessageFragmentGroup.isGroup);
        // Selection mode ends whatever editGroupMessage does, and the dialog is dismissed last.
        fragment.exitSelectionMode();
        dialog.dismiss();
    }
}
