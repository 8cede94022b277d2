package com.elvalio.itelmobiledialer.ims;

import android.util.Log;
import android.view.View;

final class FragmentClickListener27
        implements View.OnClickListener
{
    FragmentClickListener27(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        Log.d("MessageFragment", "topbar more button clicked");
        // Top bar more button. An open bottom panel is hidden before showConversationMenu runs.
        if(fragment.bottomPanel.getVisibility() == View.VISIBLE)
            fragment.hideBottomPanel();
        MessageFragment.showConversationMenu(fragment);
    }

    final MessageFragment fragment;
}
