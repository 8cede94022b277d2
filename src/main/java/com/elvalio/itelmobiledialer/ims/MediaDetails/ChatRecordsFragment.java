/*
 * Base class for the media-details tabs. Each subclass gives the message kinds it keeps, an item
 * layout and a way to fill one item, and may replace the default list layout. onCreateView loads
 * every media row of the chat once, keeps the rows whose kind matches in records, and then sets up
 * a RecyclerView whose adapter reads records directly. group and contactNumber must be set before
 * the view is created, because loadRecords reads them at that point.
 */
package com.elvalio.itelmobiledialer.ims.MediaDetails;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.nurtelecom.salam.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tab of MediaDetailsActivity: the chat's shared messages of the kinds the tab shows, oldest
 * first, read from the chat's media rows (a group's when group is set) when the tab's view is
 * made.
 */
abstract class ChatRecordsFragment extends Fragment {

    /** The tab's name. */
    public String title;
    /** True when contactNumber is a group id. */
    public boolean group;
    /** The chat: the other party's number, or the group id. */
    public String contactNumber;

    /**
     * Written only by loadRecords and read by the adapter. It is cleared before each load, so rows
     * from an earlier view never stay in it.
     */
    final ArrayList<MediaRecord> records = new ArrayList<>();

    /** The kinds of message this tab lists. */
    abstract List<MimeType> kinds();

    /** The layout of one item. */
    abstract int itemLayout();

    /** Shows record in view, an item made from itemLayout(). */
    abstract void bind(View view, MediaRecord record);

    /** How the items are laid out; a list by default. */
    RecyclerView.LayoutManager layoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.media_records_fragment, container, false);
        // The rows are loaded before the adapter is set, so the first layout already has every row
        // and no notify call is needed.
        loadRecords();
        list.setLayoutManager(layoutManager());
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
                // Subclasses look up their views inside the item again on each bind.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayout(), parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bind(holder.itemView, records.get(position));
            }

            @Override
            public int getItemCount() {
                return records.size();
            }
        });
        return list;
    }

    private void loadRecords() {
        records.clear();
        DataHelper data = DataHelper.getInstance(getActivity());
        // Each query returns all media rows of the chat or group. The split into tabs happens in
        // memory below.
        Cursor cursor = group ? data.getGroupMediaMessages(contactNumber) : data.getMediaMessages(contactNumber);
        // A null cursor leaves records empty, so the tab shows an empty list.
        if (cursor == null) {
            return;
        }
        List<MimeType> kinds = kinds();
        while (cursor.moveToNext()) {
            MediaRecord record = new MediaRecord(cursor);
            // A row whose kind is not in kinds(), such as a Link in the Media tab, is skipped. A
            // row therefore appears only in the tabs that list its kind.
            if (kinds.contains(record.mimeType)) {
                records.add(record);
            }
        }
        // Closed only after the whole cursor has been read, because each MediaRecord is built from
        // the current cursor row.
        cursor.close();
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the array. The results of kinds() are only
     * ever read, through contains.
     */
    static List<MimeType> listOf(MimeType... kinds) {
        return Arrays.asList(kinds);
    }
}
