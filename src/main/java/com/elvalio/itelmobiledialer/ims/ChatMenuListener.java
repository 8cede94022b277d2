/*
 * Item click handler for the conversation popup menu. It is bound to one MessageFragment, and each
 * known item id calls one fragment method or MessageFragment static helper.
 */
package com.elvalio.itelmobiledialer.ims;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.nurtelecom.salam.R;

/**
 * Handles the conversation popup menu. Each item id maps to one fragment action.
 */
final class ChatMenuListener
        implements PopupMenu.OnMenuItemClickListener
{
    ChatMenuListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final boolean onMenuItemClick(MenuItem menuItem)
    {
        switch(menuItem.getItemId())
        {
            // Ids not listed below do nothing.
            default:
                break;

            case R.id.action_clear_chat:
                // Clearing the chat goes through the fragment instance, unlike the other actions,
                // which go through static helpers taking the fragment.
                fragment.clearChat();
                break;

            case R.id.action_view_contacts:
                MessageFragment.showContactDetails(fragment);
                break;

            case R.id.action_Media:
                MessageFragment.openSharedMedia(fragment);
                break;

            case R.id.action_Search:
                MessageFragment.startSearch(fragment);
                break;

            case R.id.action_Mute:
                MessageFragment.toggleMute(fragment);
                break;

            case R.id.action_wallpaper:
                MessageFragment.pickWallpaper(fragment);
                break;
        }
        // Returns true even for unknown ids, so the popup treats every click as handled.
        return true;
    }

    /**
     * The fragment every menu action is applied to.
     */
    final MessageFragment fragment;
}
