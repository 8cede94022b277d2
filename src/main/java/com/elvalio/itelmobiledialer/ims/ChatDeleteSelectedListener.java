/*
 * Click handler for the selection-mode delete action. It checks the selected rows in the database
 * to decide which delete options the dialog offers, then hands the choice to
 * ChatDeleteForListener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.view.View;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.InClauseBuilder;
import com.elvalio.itelmobiledialer.xdatabase.MessagesDatabase;

final class ChatDeleteSelectedListener
        implements View.OnClickListener
{
    ChatDeleteSelectedListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        // With nothing selected, only a hint is shown and no dialog opens.
        if(fragment.selectedMessageIds.size() == 0)
        {
            AppLog.show(fragment.getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
            return;
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(fragment.getActivity());
        // The dialog's choices are set further down, once the scan of the selected rows shows
        // which ones apply.
        builder.setTitle(fragment.getString(R.string.deleteFor));
        // The query selection is "callerid " followed by this string, so the string supplies the
        // comparison operator as well as the id list.
        String messageIds = InClauseBuilder.buildInClause(fragment.selectedMessageIds);
        // received messages can only be deleted for me
        boolean anyReceived = false;
        // Distinct query over messages where callerid is in the selected ids, ordered by date.
        Cursor cursor = MessagesDatabase.readDatabase.query(true, "messages", null, (new StringBuilder("callerid ")).append(messageIds).toString(), null, null, null, "date", null);
        // The cursor is only scanned when it has at least one row.
        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
        {
            do
            {
                // The first row with messagetype 1 ends the scan. The cursor is still closed after
                // the loop.
                if(cursor.getInt(cursor.getColumnIndex("messagetype")) == 1)
                {
                    anyReceived = true;
                    break;
                }
            } while(cursor.moveToNext());
            cursor.close();
        }

        // Item 0 is always delete-for-me. Item 1 (delete-for-everyone) exists only when no
        // selected row has messagetype 1.
        builder.setItems((anyReceived ? new String[]{fragment.getString(R.string.deleteForMe)} : new String[]{fragment.getString(R.string.deleteForMe), fragment.getString(R.string.deleteForEveryone)}), new ChatDeleteForListener(fragment));
        builder.create().show();
        return;

    }

    final MessageFragment fragment;
}
