/*
 * An AsyncCursorLoader reads searchText at each load and loads again whenever the log URI is
 * notified; onSearchQuery restarts it. The adapter keeps the cursor handed over by onLoadFinished
 * and makes a CallRecord for each row it binds. Selection state lives on the fragment and every
 * row reads it when bound, so each change rebinds all rows and rebuilds the menu. The static
 * isVisible flag follows onResume, onPause and setUserVisibleHint, and becoming shown clears the
 * missed-call count.
 */
package com.elvalio.itelmobiledialer.home;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.interfaces.SearchQueryListener;
import com.elvalio.itelmobiledialer.model.CallRecord;
import com.elvalio.itelmobiledialer.storage.MissedCallCounter;
import com.elvalio.itelmobiledialer.storage.ProfilePhotos;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.DateFormatter;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;

import java.util.HashSet;

/**
 * The call log page of the dashboard: the calls from DataHelper.searchCallLogs, newest first,
 * filtered by the host's search text. A row opens the call's details and has buttons to call back
 * and to send an SMS (or to unblock a blocked number). A long press starts selecting rows to
 * delete; the page's menu deletes the selection or clears the whole log.
 */
public class CallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks, SearchQueryListener {

    /**
     * The loader's id within this fragment's LoaderManager, used to create, restart and destroy
     * the same loader.
     */
    private static final int CALL_LOG_LOADER = 50;

    /** True while the call log is in the foreground; a missed call then adds no missed-call count. */
    public static boolean isVisible = false;

    RecyclerView recyclerView;
    LinearLayout emptyListHolder;
    CallLogListAdapter adapter;
    Controllable controllable;
    /**
     * Starts empty, and each load passes it to searchCallLogs as it stands at that moment.
     */
    String searchText = "";
    /**
     * While true, rows show check boxes, a tap toggles a row instead of opening it, and the menu
     * offers delete and cancel instead of clear.
     */
    boolean selectionMode = false;
    /** The log row ids (log._id) of the selected rows, as DataHelper.deleteCallLogs takes them. */
    HashSet<String> selectedNumbers = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's menu callbacks below would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.call_log_layout, container, false);

        // The host activity must implement Controllable, or this cast throws.
        controllable = (Controllable) getActivity();
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv);
        emptyListHolder = (LinearLayout) contentView.findViewById(R.id.llEmptyListHolder);
        TextView emptyListDescription = (TextView) contentView.findViewById(R.id.tvEmptyListDescription);
        ImageView emptyListIcon = (ImageView) contentView.findViewById(R.id.ivEmptyListIcon);
        emptyListDescription.setText(getString(R.string.noCallLog));
        emptyListIcon.setImageResource(R.drawable.empty_list_salam_icon);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CallLogListAdapter(this);
        recyclerView.setAdapter(adapter);
        // initLoader reuses a running loader with this id or creates one through onCreateLoader,
        // and results arrive in onLoadFinished.
        getLoaderManager().initLoader(CALL_LOG_LOADER, null, this);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // The loader goes with the view, so no load reaches an adapter whose views are gone; the
        // next onCreateView starts a new one.
        getLoaderManager().destroyLoader(CALL_LOG_LOADER);
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(getActivity()) {
            @Override
            public Object loadInBackground() {
                return loadCursor();
            }

            @Override
            public Cursor loadCursor() {
                // searchText is read here, on the loader's background thread, at each load, so a
                // restart picks up the newest text.
                Cursor cursor = DataHelper.getInstance(getContext()).searchCallLogs(searchText);
                // Saving, deleting or clearing calls notifies the log URI, which loads the list
                // again.
                if (cursor != null) {
                    registerContentObserver(cursor, DataHelper.LOG_URI);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // The adapter only holds the cursor; the old one is replaced here, not closed.
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
        // The empty-list message replaces the list when there is no cursor or it has no rows.
        emptyListHolder.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // With no cursor, getItemCount is 0, so no row reads the cursor the loader is releasing.
        adapter.cursor = null;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchQuery(String queryText) {
        searchText = queryText;
        // While detached the text is only kept; the next load reads it.
        if (getActivity() != null) {
            // restartLoader drops the current load and starts one that reads the new text.
            getLoaderManager().restartLoader(CALL_LOG_LOADER, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always clears the flag, whatever the pager's current page is.
        isVisible = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page drops the selection, as the contacts page does.
        if (!isVisibleToUser && selectionMode) {
            resetSelection();
        }
        updateVisibility();
    }

    /**
     * The page counts as shown while it is resumed and is the pager's current page. Being shown
     * means the missed calls have been seen: their count goes back to 0.
     */
    private void updateVisibility() {
        // Resumed but not the pager's current page, or current but paused, both give false.
        isVisible = isResumed() && getUserVisibleHint();
        // The count is reset and broadcast only when it is above 0, so showing the page again
        // without new missed calls sends nothing.
        if (isVisible && MissedCallCounter.getMissedCallCount() > 0) {
            MissedCallCounter.resetMissedCallCount();
            MissedCallCounter.broadcastMissedCallCount();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_call_log, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This runs again after each invalidateOptionsMenu, so the items follow selectionMode.
        menu.findItem(R.id.menuDeleteSelected).setVisible(selectionMode);
        menu.findItem(R.id.menuCancelSelection).setVisible(selectionMode);
        menu.findItem(R.id.menuClearCallLog).setVisible(!selectionMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuDeleteSelected:
                // The message carries the number of selected rows. Each button and a back-out of
                // the dialog get their own listener, which holds this fragment.
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.delete_selected_calls, selectedNumbers.size()))
                        .setPositiveButton(R.string.yes, new DeleteSelectedListener(this))
                        .setNegativeButton(R.string.neverMind, new CancelSelectionListener(this))
                        .setOnCancelListener(new SelectionDismissListener(this))
                        .show();
                return true;
            case R.id.menuCancelSelection:
                resetSelection();
                return true;
            case R.id.menuClearCallLog:
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.clear_call_log_question)
                        .setPositiveButton(R.string.yes, new ClearLogConfirmListener(this))
                        .setNegativeButton(R.string.neverMind, null)
                        .show();
                return true;
        }
        // Other items are left for the activity or other fragments to handle.
        return false;
    }

    /**
     * Adds the row to the selection or takes it out; the page is in selection mode, with its
     * delete and cancel items, while anything is selected.
     */
    void toggleSelection(CallRecord record) {
        // The key is the record id as a string, the same form bind uses to check the box.
        String id = String.valueOf(record.recordId);
        // remove returns false when the id is absent, so one call toggles: with {"7"}, toggling 7
        // leaves {} and toggling 9 gives {"7", "9"}.
        if (!selectedNumbers.remove(id)) {
            selectedNumbers.add(id);
        }
        // Taking out the last row leaves selection mode altogether instead of showing an empty
        // selection.
        if (selectedNumbers.isEmpty()) {
            resetSelection();
            return;
        }
        selectionMode = true;
        getActivity().invalidateOptionsMenu();
        // Every row is bound again so its check box and tap handler follow the new state.
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves selection mode with nothing selected, and has the host show its normal view again.
     */
    void resetSelection() {
        selectionMode = false;
        selectedNumbers.clear();
        // adapter and controllable are set only in onCreateView, so this can run before the view
        // exists, for example from setUserVisibleHint.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (controllable != null) {
            controllable.onControlRequest(Controllable.ControlRequestType.CHANGE_GUI_TO_BALANCE_VIEW_MODE);
        }
    }

    /**
     * The rows of the log cursor, one CallRecord each.
     */
    static final class CallLogListAdapter extends RecyclerView.Adapter<CallLogListAdapter.CallLogItemHolder> {

        final CallLogFragment fragment;
        /**
         * Null before the first load and after a reset.
         */
        Cursor cursor;

        CallLogListAdapter(CallLogFragment callLogFragment) {
            fragment = callLogFragment;
        }

        @Override
        public CallLogItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_log_single_item, parent, false);
            return new CallLogItemHolder(this, view);
        }

        @Override
        public void onBindViewHolder(CallLogItemHolder holder, int position) {
            // position is below getItemCount, which came from this same cursor, so the move lands
            // on a row.
            cursor.moveToPosition(position);
            holder.bind(new CallRecord(cursor));
        }

        @Override
        public int getItemCount() {
            // A closed cursor counts as empty, so nothing is read from it.
            return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
        }

        /**
         * One call: photo, name (or number), call type, video mark and time, with its buttons.
         */
        static final class CallLogItemHolder extends RecyclerView.ViewHolder {

            final CallLogListAdapter adapter;
            final ImageView photoView;
            final TextView nameView;
            final ImageView callTypeView;
            final ImageView videoCallView;
            final TextView timeView;
            final CheckBox selectCheckBox;
            final ImageView callBackButton;
            final ImageView sendSmsButton;
            final Button unblockButton;

            CallLogItemHolder(CallLogListAdapter callLogListAdapter, View itemView) {
                super(itemView);
                adapter = callLogListAdapter;
                photoView = (ImageView) itemView.findViewById(R.id.ivPhoneContactImage);
                nameView = (TextView) itemView.findViewById(R.id.tvNameOfQuotee);
                callTypeView = (ImageView) itemView.findViewById(R.id.ivCallType);
                videoCallView = (ImageView) itemView.findViewById(R.id.ivVideoCall);
                timeView = (TextView) itemView.findViewById(R.id.tvCallTime);
                selectCheckBox = (CheckBox) itemView.findViewById(R.id.cbMarkIt);
                callBackButton = (ImageView) itemView.findViewById(R.id.ivCallBack);
                sendSmsButton = (ImageView) itemView.findViewById(R.id.ivSendSms);
                unblockButton = (Button) itemView.findViewById(R.id.bUnblock);
            }

            void bind(final CallRecord record) {
                final CallLogFragment fragment = adapter.fragment;
                // The name falls back to phoneNumber, while the photo lookup and buttons below use
                // number.
                String name = record.displayName != null ? record.displayName : record.phoneNumber;
                nameView.setText(name);
                // A stored profile photo of the number comes before the contact's own photo.
                String photoPath = ProfilePhotos.getProfilePhotoPath(fragment.getActivity(), record.number);
                if (photoPath == null) {
                    photoPath = record.photoUri;
                }
                // photoPath may still be null here when neither source has a photo.
                ImageUtil.loadFileImage(fragment.getActivity(), photoPath, photoView, name);

                // Type 0 is outgoing, 1 incoming; anything else shows as missed, as on the detail
                // screen.
                if (record.type == 0) {
                    callTypeView.setImageResource(R.drawable.outgoing);
                } else if (record.type == 1) {
                    callTypeView.setImageResource(R.drawable.incoming);
                } else {
                    callTypeView.setImageResource(R.drawable.ic_calls_missed);
                }
                videoCallView.setVisibility(record.videoCall ? View.VISIBLE : View.GONE);
                // Date and time of the call, joined by one space.
                timeView.setText(DateFormatter.formatDate(record.date) + " " + DateFormatter.formatTime(record.date));

                selectCheckBox.setVisibility(fragment.selectionMode ? View.VISIBLE : View.GONE);
                // The check state is looked up with the same string id that toggleSelection
                // stores.
                selectCheckBox.setChecked(fragment.selectedNumbers.contains(String.valueOf(record.recordId)));

                // A blocked number gets only the unblock button. The block list holds numbers in
                // their processed form, as the log's processed_number.
                String processedNumber = NetworkUtil.normalizeNumber(record.number, UserSession.getCountryCode());
                if (BlockDatabase.isBlocked(processedNumber)) {
                    callBackButton.setVisibility(View.GONE);
                    sendSmsButton.setVisibility(View.GONE);
                    unblockButton.setVisibility(View.VISIBLE);
                    unblockButton.setOnClickListener(new UnblockContactListener(this, processedNumber));
                } else {
                    unblockButton.setVisibility(View.GONE);
                    callBackButton.setVisibility(View.VISIBLE);
                    sendSmsButton.setVisibility(View.VISIBLE);
                    // A saved contact is called back as that contact; a number alone is dialled.
                    if (record.lookupKey != null) {
                        callBackButton.setOnClickListener(new CallBackListener(this, record));
                    } else {
                        callBackButton.setOnClickListener(new CallNumberListener(this, record.number));
                    }
                    sendSmsButton.setOnClickListener(new SendSmsListener(this, record.number));
                }

                // Rows are recycled, so the tap handler is set again on every bind to match the
                // current mode.
                if (fragment.selectionMode) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.toggleSelection(record);
                        }
                    });
                } else {
                    // The detail screen gets the photo path resolved above: the profile photo when
                    // there is one, otherwise the contact photo.
                    itemView.setOnClickListener(new OpenCallDetailListener(this, record, photoPath));
                }
                // A long press toggles the row in both modes, and it starts selection mode when
                // none is active. Returning true consumes the press so no tap follows.
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        fragment.toggleSelection(record);
                        return true;
                    }
                });
            }
        }
    }
}
