/*
 * Loads the single selected message as a ChatMessage and passes its MIME type, text and optional
 * file Uri to MessageContentUtil.shareMessage. Selection mode then ends on every path except the
 * one where nothing is selected.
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
 * Shares a selected message through MessageContentUtil.shareMessage.
 */
final class ChatShareSelectedListener
        implements View.OnClickListener
{
    ChatShareSelectedListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        if(fragment.selectedMessageIds.size() == 0)
        {
            // An empty selection shows a toast and stays in selection mode.
            AppLog.show(fragment.getString(R.string.nothingToCopy));
        } else
        {
            // Sharing happens only when exactly one message is selected. With more, the click only
            // leaves selection mode.
            if(fragment.selectedMessageIds.size() == 1)
            {
                // The lookup uses the one selected id; a null or empty cursor skips sharing but
                // still reaches exitSelectionMode.
                Cursor cursor = XDatabaseManager.MessageUnionQueries.MessageUnionQuery.getMessageUnionByCaller(fragment.selectedMessageIds.get(0));
                if(cursor != null && cursor.moveToFirst())
                {
                    // ChatMessage reads its fields from the cursor's current row, so moveToFirst
                    // must have succeeded first.
                    ChatMessage message = new ChatMessage(cursor);
                    // When set, the Uri comes from Uri.fromFile on the stored path and so has the
                    // file scheme.
                    Uri uri = null;
                    // uri is passed as null when the message has no file path.
                    if(!TextUtils.isEmpty(message.filePath))
                        uri = Uri.fromFile(new File(message.filePath));
                    MessageContentUtil.shareMessage(fragment.getActivity(), message.mimeType, message.content, uri);
                }
                if(cursor != null)
                    cursor.close();
            }
            fragment.exitSelectionMode();
            return;
        }

    }

    final MessageFragment fragment;
}
