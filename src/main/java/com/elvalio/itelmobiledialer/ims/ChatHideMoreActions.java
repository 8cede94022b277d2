package com.elvalio.itelmobiledialer.ims;

final class ChatHideMoreActions
        implements Runnable
{
    ChatHideMoreActions(MessageFragment fragment1)
    {
        fragment = fragment1;
    }

    public final void run()
    {
        // 8 is View.GONE. It hides the menu, options and overlay together.
        fragment.menuLayout.setVisibility(8);
        fragment.optionsLayout.setVisibility(8);
        fragment.optionsOverlay.setVisibility(8);
    }

    final MessageFragment fragment;
}
