/*
 * Click handler for the selection-mode copy action. It fetches the selected rows by the fragment's
 * selectedMessageIds through MessageLookups.getMessagesForCallers and builds one line per text row
 * as "[date] sender: content". It puts the result on the clipboard under ClipLabels.messages.
 * Every outcome shows a toast through AppLog.show.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ClipLabels;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Copies the selected text messages to the clipboard as one plain-text block, one line per
 * message.
 */
final class ChatCopySelectedListener
        implements View.OnClickListener
{
    ChatCopySelectedListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        // An empty selection shows a hint and stays in selection mode.
        if(fragment.selectedMessageIds.size() == 0)
        {
            AppLog.show(fragment.getString(R.string.nothingToCopy));
            return;
        }
        // Fetched before the query, so it is obtained even when nothing ends up copied.
        ClipboardManager clipboard = (ClipboardManager)fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        Cursor cursor;
        // A null cursor or one with no rows goes to the else branch, which closes what it got and
        // shows the nothing-to-copy hint.
        if((cursor = XDatabaseManager.MessageDao.MessageLookups.getMessagesForCallers(fragment.selectedMessageIds)) != null && cursor.moveToFirst())
        {
            StringBuilder text = new StringBuilder();
            boolean copiedAny = false;
            do
            {
                // Column indexes are looked up by name on every row. The columns read are the same
                // ones ChatDeleteForListener uses.
                String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                String sender = cursor.getString(cursor.getColumnIndex("number"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
                // Locale.ENGLISH keeps month abbreviations in English whatever the device language
                // is.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM.yyyy, HH.mm", Locale.ENGLISH);
                // Rows with messagetype 0 are labelled with the first word of the session user
                // name, or the "me" string when that name is empty. Other rows use the first word
                // of the cached name, else the raw number.
                if(messageType == 0)
                {
                    sender = UserSession.getUserNumber();
                    if(sender.equals("")) {
                        sender = fragment.getString(R.string.me);
                    } else{
                        sender = sender.split(" ")[0];
                    }
                } else
                if(MemoryCache.nameCache.containsKey(sender)) {
                     sender = MemoryCache.nameCache.get(sender).split(" ")[0];
                }
                // File, location and sticker messages are left out. copiedAny records whether any
                // line was added.
                if(!MessageContentUtil.isFileMessage(content) && !MessageContentUtil.isLocationMessage(content) && !MessageContentUtil.isStickerMessage(content))
                {
                    copiedAny = true;
                    text.append("[");
                    // Format.format(Object) accepts a Number as epoch milliseconds, hence the
                    // boxing of the stored long.
                    text.append(dateFormat.format(Long.valueOf(date)));
                    text.append("] ");
                    text.append(sender);
                    text.append(": ");
                    text.append(content);
                    // Two text rows "hi" and "ok" build "[d1] A: hi\n[d2] B: ok\n"; the trim below
                    // leaves no newline after "ok".
                    text.append("\n");
                }
            } while(cursor.moveToNext());
            // Closed before the clipboard is touched, so the cursor is released on both outcomes
            // below.
            cursor.close();
            // copiedAny guards deleteCharAt, which drops the last newline. With no lines the
            // builder is empty and length() - 1 would be -1.
            if(copiedAny)
            {
                text.deleteCharAt(text.length() - 1);
                // Plain-text clip, so pasting yields the text block itself.
                clipboard.setPrimaryClip(ClipData.newPlainText(ClipLabels.messages, text.toString()));
                AppLog.show(fragment.getString(R.string.copiedTexts));
            } else
            {
                AppLog.show(fragment.getString(R.string.nothingToCopy));
            }
            // Selection mode ends only when the query returned rows, whether or not any text was
            // copied.
            fragment.exitSelectionMode();
            return;
        } else
        {
            if(cursor != null)
                cursor.close();
            AppLog.show(fragment.getString(R.string.nothingToCopy));
            return;
        }

    }

    final MessageFragment fragment;
}
