/*
 * Click handler that hands all emoticon panel logic to MessageFragment.toggleEmoticonPanel.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * The input's emoticon button: shows or hides the emoticon keyboard under the input.
 */
final class ChatEmoticonButtonListener
        implements View.OnClickListener
{
    ChatEmoticonButtonListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        MessageFragment.toggleEmoticonPanel(fragment);
    }

    final MessageFragment fragment;
}
