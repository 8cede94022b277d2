/*
 * Shows the static searchResults list through ResultAdapter. The list starts hidden behind a
 * progress circle. Each "DIRECTORY_SEARCH_INTENT_FILTER" broadcast copies the whole static list
 * into the adapter and reveals it, so an empty result shows the "no contact found" text. The
 * receiver is registered from onViewCreated until onDestroyView. A tapped row's number is passed
 * to CallHelper.callContact.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.processor.contactsearch.ContactEntry;
import com.elvalio.itelmobiledialer.util.CallHelper;

import java.util.ArrayList;

/**
 * Lists the operator directory's answers to a contact search: name, number, designation and
 * office of each person found. The list waits (a progress circle) until the first answer, and
 * shows searchResults again on every "DIRECTORY_SEARCH_INTENT_FILTER" broadcast. Tapping a person
 * calls the number.
 */
public class DirectorySearchContactSelectionFragment extends ListFragment {

    /**
     * The people the directory found for the current search: DialerService clears it when a
     * search starts and SignupManager fills and sorts it as the answers arrive.
     */
    public static ArrayList<ContactEntry> searchResults = new ArrayList<>();

    /**
     * Holds its own copy of the entries taken at the last broadcast, so later changes to
     * searchResults show only on the next one.
     */
    ResultAdapter adapter;

    BroadcastReceiver searchResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showResults();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.noContactFound));
        adapter = new ResultAdapter(getActivity());
        setListAdapter(adapter);
        setListShown(false);
        // Registered only after the adapter is set, because showResults reads it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchResultReceiver,
                new IntentFilter("DIRECTORY_SEARCH_INTENT_FILTER"));
    }

    @Override
    public void onDestroyView() {
        // Unregistered while the fragment is still attached, so getActivity() still returns the
        // host.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchResultReceiver);
        super.onDestroyView();
    }

    /**
     * Shows the results found so far.
     */
    void showResults() {
        // Clearing first replaces the rows instead of adding to them, so repeated broadcasts of
        // the same list never duplicate a person.
        adapter.clear();
        adapter.addAll(searchResults);
        // Swaps the progress circle for the list, or for the empty text when nothing was found.
        setListShown(true);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The position indexes the adapter's copy, not searchResults, which may have changed since
        // the rows were shown.
        CallHelper.callContact(getActivity(), null, adapter.getItem(position).number);
    }

    /**
     * One row per person (directory_search_result_item).
     */
    static final class ResultAdapter extends ArrayAdapter<ContactEntry> {

        ResultAdapter(Context context) {
            super(context, R.layout.directory_search_result_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reuses a recycled row when the list offers one and inflates a new row only when it
            // doesn't.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.directory_search_result_item, parent, false);
            }
            // The third text joins designation and office with a comma, e.g. "Manager" and "Head
            // office" show as "Manager, Head office".
            ContactEntry entry = getItem(position);
            ((TextView) row.findViewById(R.id.tvNameOfQuotee)).setText(entry.name);
            ((TextView) row.findViewById(R.id.tvPhoneNumber)).setText(entry.number);
            ((TextView) row.findViewById(R.id.tvDesignation)).setText(entry.designation + ", " + entry.office);
            return row;
        }
    }
}
