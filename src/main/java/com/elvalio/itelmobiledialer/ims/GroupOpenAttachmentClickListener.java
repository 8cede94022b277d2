/*
 * Opens the attachment of a selected group message. It loads the message's row, builds a
 * ChatMessage from it and passes the mime type, content and an optional file Uri to
 * LocationRequestDetector.openAttachment. Selection mode ends on every path except an empty
 * selection.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.model.ChatMessage;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import java.io.File;

/**
 * Opens the attachment of the single selected message.
 */
final class GroupOpenAttachmentClickListener implements View.OnClickListener
{
    final MessageFragmentGroup fragment;

    GroupOpenAttachmentClickListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        // An empty selection returns before selection mode ends, so the mode stays on after the
        // toast.
        if (fragment.selectedMessageIds.size() == 0)
        {
            AppLog.show(fragment.getString(R.string.nothingToCopy));
            return;
        }
        // Only exactly one selected message is opened. With two or more, selection mode simply
        // ends.
        if (fragment.selectedMessageIds.size() == 1)
        {
            // The lookup uses the one selected id.
            Cursor c = XDatabaseManager.MessageUnionQueries.MessageUnionQuery.getMessageUnionByCaller(fragment.selectedMessageIds.get(0));

            // With no row for that id, nothing opens, but selection mode still ends below.
            if (c != null && c.moveToFirst())
            {
                ChatMessage message = new ChatMessage(c);
                Uri attachment = null;
                // Without a file path the Uri stays null, so openAttachment works from the mime
                // type and content alone.
                if (!TextUtils.isEmpty(message.filePath))
                {
                    File fileUri = new File(message.filePath);
                    // The Uri is a file: Uri built from the stored path.
                    attachment = Uri.fromFile(fileUri);
                }

                LocationRequestDetector.openAttachment(fragment.getActivity(), message.mimeType, message.content, attachment);
            }
        }

        // Runs after the single-message case and after the several-message case alike.
        fragment.exitSelectionMode();
    }
}
