/*
 * Builds and shows the delete chooser for the current selection. The chosen index is handled by
 * GroupDeleteChoiceListener, which reads the fragment's selection when an item is picked.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.view.View;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessagesDatabase;

/**
 * Delete button handler. It builds a "delete for" chooser for the selected messages.
 */
final class GroupDeleteClickListener implements View.OnClickListener
{
    final MessageFragmentGroup fragment;

    GroupDeleteClickListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        // An empty selection only shows a toast, and no dialog is built.
        if (fragment.selectedMessageIds.size() == 0)
        {
            AppLog.show(fragment.getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getActivity());
        dialog.setTitle(fragment.getString(R.string.deleteFor));
        String[] items;
        // When hasMessageOfType is true, only "delete for me" is offered. Index 0 is always "for
        // me", which the item handler relies on.
        if (GroupMessagesDatabase.GroupMessageQueries.hasMessageOfType(fragment.selectedMessageIds))
        {
            // hasMessageOfType receives all the selected ids; a true result gives a one-item list,
            // so the second option can't be picked.
            items = new String[] { fragment.getString(R.string.deleteForMe) };
        }
        else
        {
            items = new String[] { fragment.getString(R.string.deleteForMe), fragment.getString(R.string.deleteForEveryone) };
        }

        // The handler maps index 0 to a local delete and any other index to delete for everyone.
        dialog.setItems(items, new GroupDeleteChoiceListener(fragment));

        // The dialog has no buttons, only the item list, and it is shown over the fragment's
        // activity.
        dialog.create().show();
    }
}
