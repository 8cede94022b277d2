/*
 * Cancels the group message edit dialog. Nothing is sent; the fragment's selection mode ends and
 * then the dialog is dismissed.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.MessageEditDialog;

/**
 * Cancel button handler of the edit dialog. It drops the edit, leaves selection mode and closes
 * the dialog.
 */
final class GroupEditCancelListener implements View.OnClickListener
{
    final MessageFragmentGroup fragment;
    final MessageEditDialog dialog;

    GroupEditCancelListener(MessageFragmentGroup fragment, MessageEditDialog dialog)
    {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    /**
     * The order matches the OK handler, so both buttons leave the fragment in the same state.
     */
    public final void onClick(final View v)
    {
        fragment.exitSelectionMode();
        dialog.dismiss();
    }
}
