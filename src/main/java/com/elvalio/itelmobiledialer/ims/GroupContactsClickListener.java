/*
 * Click handler that passes its fragment to the static MessageFragmentGroup.openContacts on every
 * tap, with no checks of its own.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Contacts button handler. It runs the same action as the "view contacts" menu item.
 */
final class GroupContactsClickListener implements View.OnClickListener
{
    final MessageFragmentGroup fragment;

    GroupContactsClickListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        MessageFragmentGroup.openContacts(fragment);
    }
}
