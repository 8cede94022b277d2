/*
 * Keeps a contact list in step with the dial pad's number. filterContacts stores the text and
 * restarts the loader. Each new loader captures the text at the time it is made and queries with
 * it. The result goes to the adapter, and a tap calls the contact.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.CallHelper;
import com.elvalio.itelmobiledialer.xdatabase.TableUris;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;

/**
 * The contacts under the dial pad: those whose name or number contains the number being dialled
 * (all of them while nothing is dialled). Tapping one calls it.
 */
public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Scoped to this fragment's LoaderManager, so it does not clash with the same id elsewhere.
     */
    private static final int CONTACT_LOADER = 50;

    ContactListAdapter adapter;
    /**
     * Starts empty, so the first load lists every contact.
     */
    String filterText = "";

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.noContactFound));
        adapter = new ContactListAdapter(getActivity(), null);
        setListAdapter(adapter);
        getLoaderManager().initLoader(CONTACT_LOADER, null, this);
    }

    @Override
    public void onDestroyView() {
        getLoaderManager().destroyLoader(CONTACT_LOADER);
        super.onDestroyView();
    }

    /**
     * Lists the contacts matching number (a name part works too); "" lists them all. Before the
     * fragment is attached the text is only kept for the first load.
     */
    public void filterContacts(String number) {
        filterText = number;
        // With no activity there is no loader to restart; the stored text is used when
        // onViewCreated starts the first load.
        if (getActivity() != null) {
            // restartLoader drops the old load and builds a new loader that captures the current
            // text.
            getLoaderManager().restartLoader(CONTACT_LOADER, null, this);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Contact contact = adapter.getItem(position);
        // The call is placed with both the contact's lookup key and its number.
        CallHelper.callContact(getActivity(), contact.lookUpKey, contact.phoneNumber);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Captured when the loader is made, so a later change of filterText only takes effect
        // through a restart.
        final String filter = filterText;
        return new AsyncCursorLoader(getActivity()) {
            @Override
            public Object loadInBackground() {
                return loadCursor();
            }

            @Override
            public Cursor loadCursor() {
                // An empty filter lists every contact.
                Cursor cursor = ContactsDatabase.ContactQueries.searchContacts(filter);
                if (cursor != null) {
                    // Reloads when the contacts table changes, still using the captured filter.
                    registerContentObserver(cursor, TableUris.CONTACTS);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        adapter.setContacts((Cursor) data, null);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.setContacts(null, null);
    }
}
