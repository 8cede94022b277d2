/*
 * Runs the message search as the user types, storing the query on the fragment and reapplying the
 * filter after every change.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Live search. Every text change stores the whole query and reapplies the filter, so clearing the
 * field filters with an empty string.
 */
final class GroupSearchWatcher implements TextWatcher
{
    final MessageFragmentGroup fragment;

    GroupSearchWatcher(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void beforeTextChanged(CharSequence s, int start, int count,
            int after)
    {
    }

    public final void onTextChanged(CharSequence s, int start, int before,
            int count)
    {
        // The query is stored before the filter runs, because applySearchFilter takes only the
        // fragment.
        fragment.searchText = s.toString();
        MessageFragmentGroup.applySearchFilter(fragment);
    }

    public final void afterTextChanged(Editable s)
    {
    }
}
