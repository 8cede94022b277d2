/*
 * Looks up the first selected message and refuses quoting for some delivery statuses. Otherwise it
 * records that message as the static quoted message, shows QuoteFragment in the quote holder and
 * leaves selection mode.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.view.View;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

/**
 * Starts quoting the first selected message in the quote holder.
 */
final class ChatQuoteSelectedListener
        implements View.OnClickListener
{
    ChatQuoteSelectedListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        // An empty selection only shows a toast, and nothing else changes.
        if(fragment.selectedMessageIds.size() == 0)
        {
            AppLog.show(fragment.getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
            return;
        }
        Cursor cursor;
        // The lookup uses the first selected id only, and the cursor is closed on every branch
        // before the method returns or goes on.
        if((cursor = XDatabaseManager.MessageUnionQueries.MessageUnionQuery.getMessageUnionByCaller(fragment.selectedMessageIds.get(0))) != null && cursor.moveToFirst())
        {
            int quoteCurrentStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
            cursor.close();
            // Delivery statuses 404, -1 and 100 block quoting and show a not-ready hint.
            if(quoteCurrentStatus == 404 || quoteCurrentStatus == -1 || quoteCurrentStatus == 100)
            {
                AppLog.show(fragment.getString(R.string.sorry_notReadyYet));
                return;
            }
        } else if(cursor != null)
        {
            cursor.close();
        }
        // A missing row does not block quoting. The static quote state is set before QuoteFragment
        // replaces whatever is in messageQuoteHolder.
        MessageFragment.isQuoting = true;
        // quotedMessageId is static, so a later quote from any MessageFragment instance overwrites
        // it.
        MessageFragment.quotedMessageId = fragment.selectedMessageIds.get(0);
        fragment.quoteHolder.setVisibility(View.VISIBLE);
        fragment.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.messageQuoteHolder, QuoteFragment.newInstance(MessageFragment.quotedMessageId), QuoteFragment.fragmentTag()).commit();
        // Selection mode ends last, after selectedMessageIds.get(0) has been read for both the
        // static id and the new QuoteFragment.
        fragment.exitSelectionMode();
    }

    final MessageFragment fragment;
}
