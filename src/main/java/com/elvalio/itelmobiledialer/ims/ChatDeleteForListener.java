/*
 * Item handler for the dialog ChatDeleteSelectedListener builds. Both branches delete the
 * fragment's selectedMessageIds through MessagesDatabase.MessageDeleter and end selection mode.
 * The dialog is then dismissed. The difference is whether each message is first sent out for
 * removal on the other side.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.xdatabase.MessagesDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

final class ChatDeleteForListener
        implements DialogInterface.OnClickListener
{
    ChatDeleteForListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // Item 0 is delete-for-me, which removes local rows only. Any other index is
        // delete-for-everyone.
        if(which == 0)
        {
            // Index 0 matches the first item ChatDeleteSelectedListener always adds.
            MessagesDatabase.MessageDeleter.deleteMessagesByCallers(fragment.selectedMessageIds);
            fragment.exitSelectionMode();
        } else
        {
            Cursor cursor;
            if((cursor = XDatabaseManager.MessageDao.MessageLookups.getMessagesForCallers(fragment.selectedMessageIds)) != null && cursor.moveToFirst())
            {
                // deleteForEveryone runs once per selected row. It must run before the local
                // delete, since it reads content, time and caller id from those rows.
                do
                {
                    String msgContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    long msgTime = cursor.getLong(cursor.getColumnIndex("date"));
                    int mediaStatus = cursor.getInt(cursor.getColumnIndex("messagetype"));
                    int editCount = cursor.getInt(cursor.getColumnIndex("editcount"));
                    String msgCallerId = cursor.getString(cursor.getColumnIndex("callerid"));
                    // Each call carries the static currentNumber and conversationType with the
                    // row's own content, caller id and time. Three selected messages give three
                    // calls.
                    MessageFragment.deleteForEveryone(fragment, MessageFragment.currentNumber, msgContent, msgCallerId, msgTime, MessageFragment.conversationType);
                } while(cursor.moveToNext());
            }
            // Closed whether or not the query returned rows.
            if(cursor != null)
                cursor.close();
            // The local delete runs even when the query returned no rows.
            MessagesDatabase.MessageDeleter.deleteMessagesByCallers(fragment.selectedMessageIds);
            fragment.exitSelectionMode();
        }
        // Dismissed last, after selection mode has ended in either branch.
        dialog.dismiss();
    }

    final MessageFragment fragment;
}
