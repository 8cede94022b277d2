/*
 * Click handler for the chat's back arrow. Each press undoes one layer of state, so leaving
 * selection mode or search needs a press of its own before the screen closes.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.TextUtils;
import android.view.View;

final class ChatBackListener
        implements View.OnClickListener
{
    ChatBackListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        // Back handling in priority order: leave selection mode, else leave search, else save any
        // draft and close the activity.
        if(fragment.toolBarType != MessageFragment.ToolBarType.Normal)
        {
            fragment.exitSelectionMode();
            return;
        }
        if(fragment.isSearching)
        {
            fragment.exitSearch();
            return;
        }
        String messageText = fragment.messageInput.getText().toString();
        // Empty input saves no draft.
        if(!TextUtils.isEmpty(messageText))
            ImsInitializer.saveDraft(MessageFragment.currentNumber, messageText);
        // Runs before finish() while getActivity() still returns the hosting activity.
        fragment.prepareToLeave();
        fragment.getActivity().finish();
    }

    final MessageFragment fragment;
}
