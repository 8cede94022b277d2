/*
 * Lists contacts for a call that is in progress and hands the chosen number to DialerService. The
 * excluded numbers go from the factory's arguments into a set in onCreate. The view's creation
 * starts a loader over all contacts, and each result reaches ContactListAdapter together with that
 * set. A tap broadcasts one request and closes the host, which must be a
 * ContactPickerInCallProgressingActivity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.xdatabase.TableUris;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The contacts a call in progress can be transferred to: tapping one asks DialerService to
 * transfer the call to that number ("transfercall") and closes the picker. Numbers given as
 * excluded (the people already in the call) are left out. When the picker adds a member to a
 * group, the tap asks DialerService to add the contact to that group ("addgroupmember") instead.
 */
public class CallTransferringContactSelectionFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Which contacts are listed: all of them.
     */
    public enum ContactType {
        ALL
    }

    /**
     * Loader ids are scoped to each fragment's LoaderManager, so the same id used in the other
     * list fragments does not clash with this one.
     */
    private static final int CONTACT_LOADER = 50;

    ContactListAdapter adapter;
    /**
     * A set, so duplicate numbers collapse and each row's exclusion check is a single lookup.
     */
    HashSet<String> excludedNumbers = new HashSet<>();

    public static CallTransferringContactSelectionFragment newInstance(ContactType contactType) {
        // Excludes nothing.
        return newInstanceWithExcludedNumbers(contactType, null);
    }

    /**
     * The list without the contacts whose processed numbers are in excludedNumbers (may be null).
     */
    public static CallTransferringContactSelectionFragment newInstanceWithExcludedNumbers(ContactType contactType, String[] excludedNumbers) {
        Bundle args = new Bundle();
        // A null array is stored as is; onCreate checks for it.
        args.putStringArray("EXCLUDED_NUMBERS", excludedNumbers);
        CallTransferringContactSelectionFragment fragment = new CallTransferringContactSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be made through one of the factories, or there are no arguments to
        // read.
        String[] numbers = getArguments().getStringArray("EXCLUDED_NUMBERS");
        if (numbers != null) {
            excludedNumbers.addAll(Arrays.asList(numbers));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.noContactFound));
        // A null selection callback means the rows show no check boxes.
        adapter = new ContactListAdapter(getActivity(), null);
        setListAdapter(adapter);
        getLoaderManager().initLoader(CONTACT_LOADER, null, this);
    }

    @Override
    public void onDestroyView() {
        // Destroying the loader with the view resets it through onLoaderReset, so the next view
        // starts a fresh load.
        getLoaderManager().destroyLoader(CONTACT_LOADER);
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Contact contact = adapter.getItem(position);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        ContactPickerInCallProgressingActivity picker = (ContactPickerInCallProgressingActivity) getActivity();
        // The host's flag chooses between a group request and a transfer request, each using the
        // contact's processed number.
        if (picker.isAddingMember) {
            // The request array holds the group id, then the number, then "0", in that order.
            intent.putExtra("addgroupmember", new String[]{picker.groupId, contact.processedNumber, "0"});
        } else {
            intent.putExtra("transfercall", contact.processedNumber);
        }
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        // The host closes right after the single broadcast, so only one contact can be chosen per
        // opening.
        getActivity().finish();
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
                // The query asks for every contact; the excluded numbers are removed in the
                // adapter, not in the query.
                Cursor cursor = ContactsDatabase.ContactQueries.searchContacts("");
                if (cursor != null) {
                    // Watches the contacts table, so a change to it reloads the list.
                    registerContentObserver(cursor, TableUris.CONTACTS);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type passes the result as an Object; it is always the Cursor
        // returned by loadCursor.
        adapter.setContacts((Cursor) data, excludedNumbers);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empties the list when the loader is reset.
        adapter.setContacts(null, null);
    }
}
