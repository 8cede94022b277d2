/*
 * Turns a swipe on any row of a RecyclerView into a callback: attach builds an ItemTouchHelper
 * callback that allows left and right swipes and no dragging, attaches it to the list, and passes
 * the swiped row's adapter position to the listener, which alone decides what the swipe does to
 * the data.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swipe action on the rows of a list.
 */
public final class ItemActions {

    /**
     * Receives the position of a row swiped away. The row stays in the adapter until the listener
     * changes the data or rebinds it.
     */
    public interface ItemActionListener {
        void onItemAction(int position);
    }

    /**
     * Lets the list's rows be swiped left or right; each swipe is handed to the listener. The
     * context is not needed for this.
     */
    public static void attach(Context context, RecyclerView recyclerView, final ItemActionListener listener) {
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position can be RecyclerView.NO_POSITION (-1) when the row's data changed
                // before the swipe ended; it is passed on unchanged.
                listener.onItemAction(viewHolder.getAdapterPosition());
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }
}
