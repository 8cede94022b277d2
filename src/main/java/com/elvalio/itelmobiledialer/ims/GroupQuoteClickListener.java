/*
 * Starts a quote of the first selected group message. The quote's state is stored in static
 * fields, QuoteFragment is shown in the quote holder, and selection mode ends.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.AppLog;

/**
 * Quote button handler.
 */
final class GroupQuoteClickListener implements View.OnClickListener
{
    final MessageFragmentGroup fragment;

    GroupQuoteClickListener(MessageFragmentGroup fragment)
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
        // The flag is set before the quote fragment appears, so any send that happens after this
        // sees a quote in progress.
        MessageFragmentGroup.isQuoting = true;
        // Only the first selected id is quoted. The static fields keep the quote after selection
        // mode ends.
        MessageFragmentGroup.quotedMessageId = fragment.selectedMessageIds.get(0);
        // The holder is shown before the fragment goes in, so the quote appears as soon as the
        // transaction commits.
        fragment.quoteHolder.setVisibility(View.VISIBLE);
        // Using replace means a new quote takes the place of any quote already in the holder.
        fragment.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.messageQuoteHolder, QuoteFragment.newInstance(MessageFragmentGroup.quotedMessageId), QuoteFragment.fragmentTag()).commit();
        fragment.exitSelectionMode();
    }
}
