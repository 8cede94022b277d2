/*
 * Reads toolBarType, isForwarding and messageInput from the fragment to pick one action per tap;
 * only the last path ends the activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.TextUtils;
import android.view.View;

/**
 * Back handler. It leaves selection mode first, then cancels forwarding. Only in the normal state
 * with no forwarding does it save the draft and close.
 */
final class GroupBackClickListener implements View.OnClickListener
{
    /**
     * The fragment whose state is read and which is told to act; set once at construction.
     */
    final MessageFragmentGroup fragment;

    GroupBackClickListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        // Any toolbar type other than Normal counts as selection mode here.
        if (fragment.toolBarType != MessageFragmentGroup.ToolBarType.Normal)
        {
            fragment.exitSelectionMode();
            return;
        }
        if (fragment.isForwarding)
        {
            fragment.cancelForwarding();
            return;
        }
        // Non-empty input is saved as this group's draft before prepareToLeave runs and the
        // activity finishes.
        String draft = fragment.messageInput.getText().toString();
        if (!TextUtils.isEmpty(draft))
        {
            // The draft is keyed by the static currentGroupId, and empty input saves nothing.
            ImsInitializer.saveDraft(MessageFragmentGroup.currentGroupId, draft);
        }
        fragment.prepareToLeave();
        fragment.getActivity().finish();
    }
}
