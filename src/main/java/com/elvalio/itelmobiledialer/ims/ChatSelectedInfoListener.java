/*
 * Reads the selected messages from the message store and acts on the first row. Received messages
 * get a toast, and sent ones open MessageStatusDetailsActivity with their callerid under
 * KEY_CALL_ID. Both of those paths leave selection mode.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

/**
 * Opens delivery status details for the first selected message.
 */
final class ChatSelectedInfoListener
        implements View.OnClickListener
{
    ChatSelectedInfoListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        // With nothing selected, only a toast is shown and no query runs.
        if(fragment.selectedMessageIds.size() == 0)
        {
            AppLog.show(fragment.getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
        } else
        {
            Cursor cursor;
            // Only the first row is read, even when several messages are selected.
            if((cursor = XDatabaseManager.MessageDao.MessageLookups.getMessagesForCallers(fragment.selectedMessageIds)) != null && cursor.moveToFirst())
            {
                String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                // messagetype picks the branch below, and callerid is the key passed on to the
                // details screen.
                int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
                int editCount = cursor.getInt(cursor.getColumnIndex("editcount"));
                String callerId = cursor.getString(cursor.getColumnIndex("callerid"));
                // messagetype 1 has no status details. Type 0 opens MessageStatusDetailsActivity
                // keyed by callerid. Any other type does nothing and stays in selection mode.
                if(messageType == 1)
                {
                    AppLog.show(fragment.getString(R.string.infoNotAvailableForReceivedMessage));
                    fragment.exitSelectionMode();
                } else
               if (messageType == 0)
                {
                    final Intent intent = new Intent(fragment.getActivity(), MessageStatusDetailsActivity.class);
                    intent.putExtra("KEY_CALL_ID", callerId);
                    fragment.startActivity(intent);
                    // The custom enter and exit animations must be set right after startActivity
                    // to apply to this transition.
                    fragment.getActivity().overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                    fragment.exitSelectionMode();
                }

            }
            // The cursor is closed here on every non-null path, including when moveToFirst finds
            // no row.
            if(cursor != null)
                cursor.close();
        }

    }

    /**
     * Fragment that supplies the selection, the strings and the activity used to launch the
     * details screen.
     */
    final MessageFragment fragment;
}
