/*
 * Search box watcher that feeds each change of the text into MessageFragment by storing the text
 * in typedText and asking filterMessages to filter again. Only onTextChanged acts; the before and
 * after hooks are empty.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;

final class ChatSearchWatcher
        implements TextWatcher
{
    ChatSearchWatcher(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void afterTextChanged(Editable editable)
    {
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * Each edit stores the full current text in typedText before filterMessages runs, so that call
     * sees the new value.
     */
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        fragment.typedText = s.toString();
        MessageFragment.filterMessages(fragment);
    }

    final MessageFragment fragment;
}
