/*
 * A SimpleCursorAdapter maps the name and unread_count columns onto the two text lines of a stock
 * list row, and a binder fills in the blanks. reload swaps in a fresh cursor from DataHelper on
 * every resume, and when the dashboard broadcast carries the unseen-count extra. The receiver is
 * registered only between onResume and onPause. onViewCreated builds the adapter before the first
 * onResume uses it, and onDestroyView lets go of the cursor.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.IntentUtil;

/**
 * The chats page of the dashboard: a row for each conversation of DataHelper.getCombinedMessageLogs,
 * newest first, with the contact's name (or the number), or the group's name, over the count of
 * its unseen messages. A tap asks DialerService to open the conversation ("startims" with the
 * number, "startgroupims" with the group id). The rows are read again on resume and on each
 * unseen-message signal of the dashboard broadcast.
 */
public class ChatListFragment extends ListFragment {

    /**
     * Built in onViewCreated; reload, the click handler and onDestroyView all rely on it being
     * set.
     */
    SimpleCursorAdapter adapter;

    BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other dashboard signals are ignored; only the unseen-count one changes what the rows
            // show.
            if (intent.hasExtra("TYPE_UNSEEN_IMS_COUNT_SIGNAL")) {
                reload();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.noConversation));
        // The cursor starts as null and reload supplies the rows. Flags 0 register no content
        // observer, so the list changes only through reload.
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{"name", "unread_count"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // columnIndex is the name column for the first line and unread_count for the
                // second.
                String text = cursor.getString(columnIndex);
                if (view.getId() == android.R.id.text1) {
                    // a number among no contacts shows as the number; a group always by its name
                    if (TextUtils.isEmpty(text) && TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("groupid")))) {
                        text = cursor.getString(cursor.getColumnIndex("number"));
                    }
                } else if (cursor.getInt(columnIndex) == 0) {
                    text = "";
                }
                ((TextView) view).setText(text);
                // Returning true tells the adapter that this binder set the view, so it applies no
                // default of its own.
                return true;
            }
        });
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dashboardReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent"));
        reload();
    }

    @Override
    public void onPause() {
        // Unregistered here to match onResume, so no signal reaches a paused page.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dashboardReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // changeCursor(null) closes the cursor the list was showing.
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    /**
     * Reads the conversations again; the adapter closes the rows it showed before.
     */
    void reload() {
        // Both callers, onResume and the local broadcast, run on the main thread.
        adapter.changeCursor(DataHelper.getInstance(getActivity()).getCombinedMessageLogs());
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // getItem gives the adapter's cursor moved to the tapped row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
        // An empty group id marks a one-to-one conversation, opened by number.
        if (TextUtils.isEmpty(groupId)) {
            IntentUtil.sendStartIms(getActivity(), cursor.getString(cursor.getColumnIndex("number")));
        } else {
            IntentUtil.sendStartGroupIms(getActivity(), groupId);
        }
    }
}
