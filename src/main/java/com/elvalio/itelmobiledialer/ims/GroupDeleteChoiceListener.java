/*
 * Carries out the choice made in the delete chooser: a local delete of the selected group
 * messages, optionally preceded by a delete-for-everyone notice per message sent through
 * MessageFragmentGroup.sendDeleteForEveryone. Both paths then leave selection mode.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessagesDatabase;

/**
 * Item handler for the "delete for" chooser. Index 0 deletes locally only.
 */
final class GroupDeleteChoiceListener implements DialogInterface.OnClickListener
{
    /**
     * The fragment whose selection is deleted; set once at construction.
     */
    final MessageFragmentGroup fragment;

    GroupDeleteChoiceListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final DialogInterface dialog, final int which)
    {
        // The "for me" path touches only the local store and sends nothing.
        if (which == 0)
        {
            GroupMessagesDatabase.GroupMessageDeleter.deleteGroupMessagesByCallers(fragment.selectedMessageIds);
            fragment.exitSelectionMode();
        }
        else
        {
            // Other indexes send a delete for everyone for each selected row first. The local
            // delete must come after, because these rows are read from the same store it clears.
            Cursor messages = XDatabaseManager.GroupMessageDao.GroupMessageLookups.getGroupMessagesForCallers(fragment.selectedMessageIds);
            if ((messages != null) && (messages.getCount() > 0) && (messages.moveToFirst()))
            {
                do
                {
                    // The content, date and callerid go into each notice, together with the static
                    // group id and the isGroup flag.
                    String messageContent = messages.getString(messages.getColumnIndex("messagecontent"));
                    long messageTime = messages.getLong(messages.getColumnIndex("date"));
                    messages.getInt(messages.getColumnIndex("messagetype"));
                    messages.getInt(messages.getColumnIndex("editcount"));
                    String callerId = messages.getString(messages.getColumnIndex("callerid"));
                    // One notice is sent per row, in cursor order.
                    MessageFragmentGroup.sendDeleteForEveryone(fragment, MessageFragmentGroup.currentGroupId, messageContent, callerId, messageTime, MessageFragmentGroup.isGroup);
                }
                while (messages.moveToNext());
            }
            // The cursor is closed before the local delete, so the rows are no longer being read.
            if (messages != null)
            {
                messages.close();
            }

            GroupMessagesDatabase.GroupMessageDeleter.deleteGroupMessagesByCallers(fragment.selectedMessageIds);
            // The delete takes selectedMessageIds, so it runs before exitSelectionMode is called.
            fragment.exitSelectionMode();
        }

        // The dialog is dismissed on both paths.
        dialog.dismiss();
    }
}
