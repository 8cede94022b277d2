/*
 * Sends each top bar popup menu choice to the fragment action for its menu id.
 */
package com.elvalio.itelmobiledialer.ims;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.nurtelecom.salam.R;

/**
 * Handles the top bar popup menu. Every entry except clear chat goes through a static helper that
 * takes the fragment.
 */
final class GroupMenuItemListener implements PopupMenu.OnMenuItemClickListener
{
    final MessageFragmentGroup fragment;

    GroupMenuItemListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final boolean onMenuItemClick(final MenuItem item)
    {
        // Each case ends with break, so a tap runs exactly one action. Adding an entry needs both
        // a new case and an item in the menu resource.
        switch (item.getItemId())
        {
            case R.id.action_Media:
                MessageFragmentGroup.openMediaGallery(fragment);
                break;
            case R.id.action_Search:
                MessageFragmentGroup.startSearch(fragment);
                break;
            case R.id.action_view_contacts:
                MessageFragmentGroup.openContacts(fragment);
                break;
            case R.id.action_Mute:
                MessageFragmentGroup.toggleMute(fragment);
                break;
            case R.id.action_wallpaper:
                MessageFragmentGroup.chooseWallpaper(fragment);
                break;
            // Clear chat is the only entry that calls an instance method on the fragment.
            case R.id.action_clear_chat:
                fragment.clearChat();
                break;
            default:
                break;
        }
        // Returns true for every item, so unknown ids are also treated as handled, and they do
        // nothing.
        return true;
    }
}
