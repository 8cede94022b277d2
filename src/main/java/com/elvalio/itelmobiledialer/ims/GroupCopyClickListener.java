/*
 * Reads the selected group messages, turns each one it keeps into a timestamped line with a short
 * sender name, and puts the joined text on the clipboard under the ClipLabels.messages label.
 * Sender names come from UserSession for type 0 rows and from MemoryCache.nameCache for other
 * rows. A toast reports the result, and selection mode ends whenever the cursor had rows.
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
 * Copy button handler. It joins the selected messages into one clipboard text, one line per
 * message.
 */
final class GroupCopyClickListener implements View.OnClickListener
{
    /**
     * Fragment that supplies the selection, the strings and the activity; set once in the
     * constructor.
     */
    final MessageFragmentGroup fragment;

    GroupCopyClickListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        // Empty selection: a toast only, no query, and selection mode stays.
        if (fragment.selectedMessageIds.size() == 0)
        {
            AppLog.show(fragment.getString(R.string.nothingToCopy));
            return;
        }

        // The clipboard service is fetched before the query, even on paths that end up copying
        // nothing.
        ClipboardManager clipboard = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        Cursor messagesCursor = XDatabaseManager.GroupMessageDao.GroupMessageLookups.getGroupMessagesForCallers(fragment.selectedMessageIds);

        // getCount and moveToFirst both guard the do-while, which reads the current row before
        // advancing.
        if ((messagesCursor != null) && (messagesCursor.getCount() > 0) && (messagesCursor.moveToFirst()))
        {
            StringBuilder finalText = new StringBuilder();
            String messageContent;
            String sender;
            long messageTime;
            int messageType;
            int copiedCount = 0;

            // Each kept row becomes "[dd MMM.yyyy, HH.mm] sender: content" followed by a newline.
            do
            {
                // sender starts as the raw number column and is replaced below depending on
                // messagetype.
                messageContent = messagesCursor.getString(messagesCursor.getColumnIndex("messagecontent"));
                sender = messagesCursor.getString(messagesCursor.getColumnIndex("number"));
                messageTime = messagesCursor.getLong(messagesCursor.getColumnIndex("date"));
                messageType = messagesCursor.getInt(messagesCursor.getColumnIndex("messagetype"));

                // Locale.ENGLISH keeps the month abbreviation in English whatever the device
                // locale is.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM.yyyy, HH.mm", Locale.ENGLISH);

                // For type 0 the sender is the first word of the user's display name, or the "me"
                // string when the name is empty.
                if (messageType == 0)
                {
                    // For example, a display name "Ann Lee" gives "Ann"; splitting on a single
                    // space keeps only the text before the first one.
                    sender = UserSession.getDisplayName();
                    if (sender.equals(""))
                    {
                        sender = fragment.getString(R.string.me);
                    }
                    else
                    {
                        sender = sender.split(" ")[0];
                    }
                }
                else
                {
                    // For other types, the raw number is swapped for the first word of its cached
                    // name. Numbers missing from the cache stay as they are.
                    if (MemoryCache.nameCache.containsKey(sender))
                        sender = MemoryCache.nameCache.get(sender).split(" ")[0];
                }

                // Location, location-request and system messages are skipped and not counted.
                if (!LocationRequestDetector.isLocation(messageContent) && !LocationRequestDetector.isLocationRequest(messageContent) && !LocationRequestDetector.isSystemMessage(messageContent))
                {
                    // copiedCount counts appended lines only, so a selection made up only of
                    // location or system messages copies nothing.
                    ++copiedCount;
                    finalText.append("[");
                    // format(long) treats the date column as epoch milliseconds in the device time
                    // zone.
                    finalText.append(sdf.format(messageTime));
                    finalText.append("] ");
                    finalText.append(sender);
                    finalText.append(": ");
                    finalText.append(messageContent);
                    finalText.append("\n");
                }
            } while (messagesCursor.moveToNext());
            // The cursor is closed as soon as all rows are read, before the clipboard is touched.
            messagesCursor.close();

            // A non-zero count guarantees the builder ends in "\n", so the trailing newline can be
            // dropped. For two messages the text has exactly one newline.
            if (copiedCount != 0)
            {
                finalText.deleteCharAt(finalText.length() - 1);

                // newPlainText stores the text as a plain-text clip, replacing whatever the
                // clipboard held.
                ClipData clip = ClipData.newPlainText(ClipLabels.messages, finalText.toString());
                clipboard.setPrimaryClip(clip);
                // The success toast is shown only after the clip has been set.
                AppLog.show(fragment.getString(R.string.copiedTexts));
            }
            else
            {
                AppLog.show(fragment.getString(R.string.nothingToCopy));
            }

            // Selection mode ends whether or not anything was copied. An empty or null cursor only
            // shows the toast.
            fragment.exitSelectionMode();
            return;
        }
        // Reached only when the cursor was null or had no rows, and selection mode stays on this
        // path.
        if (messagesCursor != null)
        {
            messagesCursor.close();
        }
        AppLog.show(fragment.getString(R.string.nothingToCopy));
    }
}
