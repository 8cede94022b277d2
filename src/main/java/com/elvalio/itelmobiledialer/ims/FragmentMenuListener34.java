package com.elvalio.itelmobiledialer.ims;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.nurtelecom.salam.R;

/**
 * Handles the conversation popup menu. Each item id maps to one fragment action.
 */
final class FragmentMenuListener34
        implements PopupMenu.OnMenuItemClickListener
{
    FragmentMenuListener34(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final boolean onMenuItemClick(MenuItem menuItem)
    {
        switch(menuItem.getItemId())
        {
            default:
                break;

            case ((int) (R.id.action_clear_chat)):
                fragment.clearChat();
                break;

            case ((int) (R.id.action_view_contacts)):
                MessageFragment.access$3300(fragment);
                break;

            case ((int) (R.id.action_Media)):
                MessageFragment.access$3400(fragment);
                break;

            case ((int) (R.id.action_Search)):
                MessageFragment.access$3500(fragment);
                break;

            case ((int) (R.id.action_Mute)):
                MessageFragment.access$11000(fragment);
                break;

            case ((int) (R.id.action_wallpaper)):
                MessageFragment.access$3600(fragment);
                break;
        }
        // Returns true even for unknown ids, so the popup treats every click as handled.
        return true;
    }

    final MessageFragment fragment;
}
