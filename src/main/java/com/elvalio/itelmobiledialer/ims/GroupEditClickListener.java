/*
 * Starts editing a selected group message. It loads the selected rows, reads the first one, and
 * opens MessageEditDialog only for a plain type-0 text message. Files, type-1 messages and
 * location messages are refused with a toast. The OK and cancel buttons get GroupEditOkListener
 * and GroupEditCancelListener, which send the edit or drop it and both end selection mode. The
 * cursor is closed on every path once it has been read.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.view.View;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.dialogues.MessageEditDialog;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.MimeTypeHelper;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

/**
 * Edit button handler. Only the first row of the selection's cursor is checked and edited.
 */
final class GroupEditClickListener implements View.OnClickListener
{
    final MessageFragmentGroup fragment;

    GroupEditClickListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        // With nothing selected, a toast is shown and selection mode stays on.
        if (fragment.selectedMessageIds.size() == 0)
        {
            AppLog.show(fragment.getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
            return;
        }

        // Looks up every selected id, although only one row is used below.
        Cursor messagesCursor = XDatabaseManager.GroupMessageDao.GroupMessageLookups.getGroupMessagesForCallers(fragment.selectedMessageIds);

        // Only the row the cursor returns first is read. With several messages selected, that one
        // alone decides.
        if ((messagesCursor != null) && (messagesCursor.getCount() > 0) && (messagesCursor.moveToFirst()))
        {
            // Columns are found by name. A missing column gives index -1, and the read then fails.
            String messageContent = messagesCursor.getString(messagesCursor.getColumnIndex("messagecontent"));
            long messageTime = messagesCursor.getLong(messagesCursor.getColumnIndex("date"));
            int messageType = messagesCursor.getInt(messagesCursor.getColumnIndex("messagetype"));
            String attachmentPath = messagesCursor.getString(messagesCursor.getColumnIndex("filepath"));
            int editCount = messagesCursor.getInt(messagesCursor.getColumnIndex("editcount"));
            String callerId = messagesCursor.getString(messagesCursor.getColumnIndex("callerid"));
            // The cursor is closed before any check, so the early returns below cannot leave it
            // open.
            messagesCursor.close();

            // The checks run in order (file, type 1, location), and each rejection also ends
            // selection mode. Any non-null file path blocks editing.
            if (attachmentPath != null)
            {
                AppLog.show(fragment.getString(R.string.fileCannotBeEdited));
                fragment.exitSelectionMode();
                return;
            }
            // Type 1 is rejected with the received-message toast.
            if (messageType == 1)
            {
                AppLog.show(fragment.getString(R.string.receivedMessageCannotBeEdited));
                fragment.exitSelectionMode();
                return;
            }
            // The content is classified twice, once for each location kind. Either a location or a
            // location request is refused.
            if ((MimeTypeHelper.getMimeType(messageContent) == MimeType.Location) || (MimeTypeHelper.getMimeType(messageContent) == MimeType.LocationRequest))
            {
                AppLog.show(fragment.getString(R.string.locationMessageNotEditable));
                fragment.exitSelectionMode();
                return;
            }
            // Only type 0 opens the editor. Any other type falls through with no toast, and
            // selection mode stays on.
            if (messageType == 0)
            {
                // The dialog belongs to the fragment's activity. It starts with the old text and
                // is titled "edit".
                final MessageEditDialog dialog = new MessageEditDialog(fragment.getActivity());
                dialog.titleText = fragment.getString(R.string.edit);
                dialog.inputText = messageContent;
                // Caller id, timestamp and edit count are captured now, when the dialog opens, and
                // handed to the OK handler.
                dialog.setPositiveButton(fragment.getString(R.string.ok), new GroupEditOkListener(fragment, dialog, callerId, messageTime, editCount));
                dialog.setNegativeButton(fragment.getString(R.string.neverMind), new GroupEditCancelListener(fragment, dialog));
                dialog.show();
            }
        }
        else if (messagesCursor != null)
        {
            // Reached when the query returned no rows. The cursor is closed, and nothing is shown.
            messagesCursor.close();
        }
    }
}
