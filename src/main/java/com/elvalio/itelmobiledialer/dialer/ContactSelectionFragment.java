/*
 * Lets a host pick several contacts while the host itself keeps the picks. onCreate reads which
 * set of contacts to list from the arguments. onCreateView wires the list, the adapter, the index
 * strip and the click toggle, and then starts the loader. Each load refills the adapter and the
 * strip's letter positions. A pick never changes the data; refreshContacts only redraws the rows
 * so the checks follow the host.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.home.IndexFragment;
import com.elvalio.itelmobiledialer.interfaces.ContactListRefreshable;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionCallback;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.xdatabase.TableUris;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;

/**
 * Picks contacts from the app's contacts (all of them, or only the app's users) for its host, a
 * ContactSelectionCallback: tapping a row adds the contact to the host's picks or removes it, and
 * the rows show the host's picks checked. An index strip beside the list jumps to a letter.
 */
public class ContactSelectionFragment extends Fragment implements LoaderManager.LoaderCallbacks, ContactListRefreshable {

    /**
     * Which contacts are listed.
     */
    public enum ContactType {
        /** Only the contacts who use the app (subscribers). */
        APP,
        /** Every contact. */
        ALL
    }

    /**
     * Scoped to this fragment's LoaderManager, like the same id in the other list fragments.
     */
    private static final int CONTACT_LOADER = 50;

    ContactType contactType;
    ListView listView;
    ContactListAdapter adapter;
    IndexFragment indexFragment;

    /**
     * A list of all contacts.
     */
    public static ContactSelectionFragment newInstance() {
        return newInstance(ContactType.ALL);
    }

    public static ContactSelectionFragment newInstance(ContactType contactType) {
        Bundle args = new Bundle();
        args.putString("CONTACT_TYPE", contactType.name());
        ContactSelectionFragment fragment = new ContactSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The tag the hosts add this fragment under.
     */
    public static String getFragmentTag() {
        return "ContactSelectionFragmentTag";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be made by newInstance; a missing or unknown type name throws here.
        contactType = ContactType.valueOf(getArguments().getString("CONTACT_TYPE"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.contact_selection_layout, container, false);

        // The host activity must implement ContactSelectionCallback, or this cast throws.
        final ContactSelectionCallback host = (ContactSelectionCallback) getActivity();
        listView = (ListView) contentView.findViewById(R.id.lvContacts);
        listView.setEmptyView(contentView.findViewById(R.id.tvEmptyList));
        // Passing the host to the adapter is what makes the check boxes show.
        adapter = new ContactListAdapter(getActivity(), host);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = adapter.getItem(position);
                // A tap toggles: picked contacts are removed and unpicked ones are added, and the
                // redraw then updates the checks.
                if (host.getSelectedContacts().contains(contact)) {
                    host.removeContact(contact);
                } else {
                    host.addContact(contact);
                }
                refreshContacts();
            }
        });

        indexFragment = new IndexFragment();
        // The strip gets the list to scroll now; its letter positions arrive with each load.
        indexFragment.listView = listView;
        // The strip is added through the child fragment manager, so it lives and dies with this
        // fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.indexFragmentHolder, indexFragment).commit();

        // Started after indexFragment is set, because onLoadFinished writes to it.
        getLoaderManager().initLoader(CONTACT_LOADER, null, this);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Resets the loader with the view, so a new view starts a fresh load.
        getLoaderManager().destroyLoader(CONTACT_LOADER);
        super.onDestroyView();
    }

    /**
     * Redraws the rows, so the checks follow the host's picks.
     */
    @Override
    public void refreshContacts() {
        // The adapter is null until onCreateView has run, so an earlier refresh does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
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
                // APP and ALL use different queries, both with an empty search, so nothing is
                // filtered by text.
                Cursor cursor = contactType == ContactType.APP
                        ? ContactsDatabase.ContactQueries.searchContactsByNumber("")
                        : ContactsDatabase.ContactQueries.searchContacts("");
                // A new copy of the device contacts loads the list again.
                if (cursor != null) {
                    registerContentObserver(cursor, TableUris.CONTACTS);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Nothing is excluded in this list.
        adapter.setContacts((Cursor) data, null);
        // Recomputed on every load, so the strip's jumps match the rows now shown.
        indexFragment.letterPositions = adapter.letterPositions();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empties the list when the loader is reset.
        adapter.setContacts(null, null);
    }
}
