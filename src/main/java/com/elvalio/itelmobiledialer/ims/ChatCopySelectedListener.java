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
        MessageFragment fragment1 = fragment;
        // An empty selection shows a hint and stays in selection mode.
        if(fragment1.selectedMessageIds.size() == 0)
        {
            AppLog.show(fragment1.getString(R.string.nothingToCopy));
            return;
        }
        ClipboardManager clipboardmanager = (ClipboardManager)fragment1.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        Cursor cursor;
        if((cursor = XDatabaseManager.MessageDao.MessageLookups.getMessagesForCallers(fragment1.selectedMessageIds)) != null && cursor.moveToFirst())
        {
            Object text = new StringBuilder();
            boolean flag = false;
            do
            {
                String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                String sender = cursor.getString(cursor.getColumnIndex("number"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
                // Locale.ENGLISH keeps month abbreviations in English whatever the device language
                // is.
                SimpleDateFormat simpledateformat = new SimpleDateFormat("dd MMM.yyyy, HH.mm", Locale.ENGLISH);
                // Rows with messagetype 0 are labelled with the first word of the session user
                // name, or the "me" string when that name is empty. Other rows use the first word
                // of the cached name, else the raw number.
                if(messageType == 0)
                {
                    sender = UserSession.getUserNumber();
                    if(sender.equals("")) {
                        sender = fragment1.getString(R.string.me);
                    } else{
                        sender = sender.split(" ")[0];
                    }
                } else
                if(MemoryCache.nameCache.containsKey(sender)) {
                     sender = MemoryCache.nameCache.get(sender).split(" ")[0];
                }
                // File, location and sticker messages are left out. flag records whether any line
                // was added.
                if(!MessageContentUtil.isFileMessage(content) && !MessageContentUtil.isLocationMessage(content) && !MessageContentUtil.isStickerMessage(content))
                {
                    flag = true;
                    ((StringBuilder) (text)).append("[");
                    ((StringBuilder) (text)).append(simpledateformat.format(Long.valueOf(date)));
                    ((StringBuilder) (text)).append("] ");
                    ((StringBuilder) (text)).append(sender);
                    ((StringBuilder) (text)).append(": ");
                    ((StringBuilder) (text)).append(content);
                    ((StringBuilder) (text)).append("\n");
                }
            } while(cursor.moveToNext());
            cursor.close();
            // flag guards deleteCharAt, which drops the last newline. With no lines the builder is
            // empty and length() - 1 would be -1.
            if(flag)
            {
                ((StringBuilder) (text)).deleteCharAt(((StringBuilder) (text)).length() - 1);
                clipboardmanager.setPrimaryClip(ClipData.newPlainText(ClipLabels.messages, ((StringBuilder) (text)).toString()));
                AppLog.show(fragment1.getString(R.string.copiedTexts));
            } else
            {
                AppLog.show(fragment1.getString(R.string.nothingToCopy));
            }
            // Selection mode ends only when the query returned rows, whether or not any text was
            // copied.
            fragment1.exitSelectionMode();
            return;
        } else
        {
            if(cursor != null)
                cursor.close();
            AppLog.show(fragment1.getString(R.string.nothingToCopy));
            return;
        }

    }

    final MessageFragment fragment;
}
