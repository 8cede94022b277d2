/*
 * Shows who has seen and who has only received one group message, in two lists under a fragment
 * that displays the message itself. onCreate takes the call id from the intent, fills the seen and
 * delivered lists through loadEntries, and builds their adapters through setupLists. It then
 * registers a local receiver that repeats both steps whenever a status-update broadcast arrives.
 * Tapping a row in the seen list toggles a shared selected position, and the lists are rebuilt so
 * that row expands. onDestroy unregisters the receiver.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.storage.ProfilePhotos;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageStatusDetailsActivityGroup extends BaseActivity {
    /**
     * loadEntries clears and refills both lists in place. A status row lands in at most one of
     * them: the seen list if it has a seen time, otherwise the delivered list if it has a delivery
     * time.
     */
    private final ArrayList<ReceiptEntry> seenEntries = new ArrayList<>(),
            deliveredEntries = new ArrayList<>();

    private ListView seenListView, deliveredListView;
    private String callId;
    /**
     * Holds the expanded row of the seen list, or -1 when no row is expanded. Because the field is
     * static, it is not reset when a new instance of the activity is created.
     */
    private static int selectedPosition = -1;
    private SimpleDateFormat dateFormat;
    /**
     * Broadcasts on the same action that lack the SEEN_DELIVERED_STATUS_UPDATED extra are ignored.
     * Matching ones reload the rows from the database and rebuild both adapters.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("SEEN_DELIVERED_STATUS_UPDATED")) {
                loadEntries();
                setupLists();
            }
        }
    };

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_message_status_details_activity_layout);
        // The English locale keeps month names in English whatever the device language. HH gives a
        // 24-hour clock.
        dateFormat = new SimpleDateFormat("dd MMMM, yyyy HH:mm", Locale.ENGLISH);

        // Both extras must be present and non-empty, otherwise the activity finishes. Only the
        // call id is kept; the group id is used just for this check.
        if (getIntent().hasExtra("KEY_CALL_ID") && getIntent().hasExtra("KEY_GROUP_ID")) {
            callId = getIntent().getStringExtra("KEY_CALL_ID");
            String groupId = getIntent().getStringExtra("KEY_GROUP_ID");
            if (TextUtils.isEmpty(callId) || TextUtils.isEmpty(groupId)) {
                finish();
            }
        } else {
            finish();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.messageInfo));
        }

        seenListView = findViewById(R.id.lvSeen);
        deliveredListView = findViewById(R.id.lvDelivered);
        loadEntries();
        setupLists();

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach statusReceiver. It must be unregistered in onDestroy.
        IntentFilter intentToReceiveFilter = new IntentFilter("com.elvalio.itelmobiledialer.xdatabase");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(statusReceiver, intentToReceiveFilter);
        MessageBubbleFragment fragment = MessageBubbleFragment.newInstance(callId);
        getSupportFragmentManager().beginTransaction().add(R.id.messageBubbleHolder, fragment).commit();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(statusReceiver);
    }

    /**
     * Builds fresh adapters over the shared lists on every call, which is how a tap re-renders
     * rows. Only the seen list gets a click listener; delivered rows never expand.
     */
    private void setupLists() {
        StatusAdapter seenAdapter = new StatusAdapter(this, seenEntries, ListType.SEEN);
        seenListView.setAdapter(seenAdapter);
        seenListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With nothing selected, tapping row 2 sets the position to 2 and expands it.
                // Tapping row 2 again resets it to -1. Tapping row 3 instead moves the expansion
                // to row 3.
                if (position == MessageStatusDetailsActivityGroup.selectedPosition) {
                    selectedPosition = -1;
                } else {
                    selectedPosition = position;
                }
                setupLists();
            }
        });
        StatusAdapter deliveredAdapter = new StatusAdapter(this, deliveredEntries, ListType.DELIVERED);
        deliveredListView.setAdapter(deliveredAdapter);
    }

    /**
     * Recycles row views through a RowHolder kept in the view tag. The context must be an
     * Activity, because the constructor casts it to get the inflater.
     */
    private final class StatusAdapter extends ArrayAdapter<ReceiptEntry> {
        final LayoutInflater inflater;
        private final Context context;
        private final ListType listType;

        StatusAdapter(Context context, List<ReceiptEntry> items, ListType listType) {
            super(context, 0, items);

            this.context = context;
            this.inflater = ((Activity) context).getLayoutInflater();
            this.listType = listType;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.message_status_details_list_single_item, parent, false);
                holder = new RowHolder();
                holder.photo = convertView.findViewById(R.id.ivProfilePhoto);
                holder.nameLabel = convertView.findViewById(R.id.tvNameOfQuotee);
                holder.readLabel = convertView.findViewById(R.id.tvReadLabel);
                holder.readTime = convertView.findViewById(R.id.tvReadTime);
                holder.deliveredLabel = convertView.findViewById(R.id.tvDeliveredLabel);
                holder.deliveredTime = convertView.findViewById(R.id.tvDeliveredTime);

                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }

            // The display name defaults to the number and is replaced by a cached name when one
            // exists. The photo comes from the stored profile photo, else the image cache. A null
            // entry leaves an empty name and a null path, so the default person drawable shows.
            ReceiptEntry entry = getItem(position);
            String name = "", imagePath = null;

            if (entry != null) {
                name = entry.number;
                if (MemoryCache.nameCache.containsKey(entry.number)) {
                    name = MemoryCache.nameCache.get(entry.number);
                }

                imagePath = ProfilePhotos.getProfilePhotoPath(context, entry.number);
                if (imagePath == null) imagePath = MemoryCache.imageCache.get(entry.number);

            }

            ImageUtil.loadFileImageOrDefault(MessageStatusDetailsActivityGroup.this, imagePath, holder.photo, R.drawable.person);

            holder.nameLabel.setText(name);

            // Delivered rows show only the delivery time. Seen rows show only the read time,
            // unless the row is the selected one; then both labels and both times show.
            if (listType == ListType.DELIVERED) {
                holder.readTime.setVisibility(View.GONE);
                holder.readLabel.setVisibility(View.GONE);
                holder.deliveredLabel.setVisibility(View.GONE);
                holder.deliveredTime.setVisibility(View.VISIBLE);
            } else {
                if (selectedPosition != -1 && selectedPosition == position) {
                    holder.deliveredTime.setVisibility(View.VISIBLE);
                    holder.readLabel.setVisibility(View.VISIBLE);
                    holder.deliveredLabel.setVisibility(View.VISIBLE);
                    holder.readTime.setVisibility(View.VISIBLE);
                } else {
                    holder.deliveredTime.setVisibility(View.GONE);
                    holder.readLabel.setVisibility(View.GONE);
                    holder.deliveredLabel.setVisibility(View.GONE);
                    holder.readTime.setVisibility(View.VISIBLE);
                }
            }


            if (entry != null) {
                // A time of 0 shows the pending string instead of a formatted date. Delivered
                // entries always carry a seen time of 0, but their read time view is hidden.
                holder.readTime.setText(entry.seenTime == 0? AppContextHolder.context.getString(R.string.pending) : dateFormat.format(entry.seenTime));
                holder.deliveredTime.setText(entry.deliveryTime == 0? AppContextHolder.context.getString(R.string.pending) : dateFormat.format(entry.deliveryTime));
            }

            return convertView;
        }

        private final class RowHolder {
            ImageView photo;
            TextView nameLabel, readLabel, readTime, deliveredLabel, deliveredTime;
        }
    }

    private enum ListType {
        SEEN,
        DELIVERED
    }

    /**
     * Runs the status query for callId and splits its rows into the two lists. Rows whose seen and
     * delivery times are both 0 are dropped.
     */
    private void loadEntries() {
        seenEntries.clear();
        deliveredEntries.clear();
        Cursor cursor = XDatabaseManager.MessageStatusQueries.MessageStatusQuery.getStatusByCaller(callId);
        if (cursor != null && cursor.moveToFirst()) {
            AppLog.dumpCursor(cursor);
            do {
                long seenTime = cursor.getLong(cursor.getColumnIndex("seen_time")),
                        deliveryTime = cursor.getLong(cursor.getColumnIndex("delivery_time"));
                String number = cursor.getString(cursor.getColumnIndex("number"));

                // Seen 2000 with delivery 1000 goes to the seen list. Seen 0 with delivery 1000
                // goes to the delivered list with seen time 0. Both 0 is skipped.
                if (seenTime != 0) {
                    seenEntries.add(new ReceiptEntry(number, seenTime, deliveryTime));
                } else if (deliveryTime != 0) {
                    deliveredEntries.add(new ReceiptEntry(number, 0, deliveryTime));
                }
            } while (cursor.moveToNext());
        }
    }

    private final class ReceiptEntry {
        final String number;
        final long seenTime, deliveryTime;

        ReceiptEntry(String number, long seenTime, long deliveryTime) {
            this.number = number;
            this.seenTime = seenTime;
            this.deliveryTime = deliveryTime;
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen with the same back animation as onBackPressed.
        // Other menu items are left unhandled by returning false.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
            return true;
        }

        return false;
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }
}
