/*
 * Lists blocked numbers through the support loader framework. onCreate sets up a two-line adapter
 * with no cursor yet and starts the loader. onCreateLoader supplies an AsyncCursorLoader that
 * queries BlockDatabase. onLoadFinished and onLoaderReset move cursors into and out of the
 * adapter, so the list view only ever reads from whatever cursor the loader last delivered.
 */
package com.elvalio.itelmobiledialer.home.blocklist;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;
import com.elvalio.itelmobiledialer.xdatabase.TableUris;

/**
 * The blocked numbers (BlockDatabase's block table, with the saved contact's name where there is
 * one), opened from the contacts menu. The list reloads whenever the block table changes, so a
 * block the server confirms shows up; the menu's add item opens AddToBlockContactActivity.
 */
public class BlockedContactActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id within this activity's LoaderManager; it needs to be unique only among loaders
     * this activity starts.
     */
    static final int BLOCKED_CONTACTS_LOADER = 60;

    ListView listView;
    SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_contact_activity_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.blockedContacts);

        listView = (ListView) findViewById(R.id.lvBlockedContacts);
        listView.setEmptyView(findViewById(R.id.tvNoBlockedContacts));
        // Columns "number" and "name" map to text1 and text2 of the platform two-line row. The
        // cursor starts null and arrives in onLoadFinished; flags 0 turns off the adapter's own
        // requery behaviour, since the loader handles reloads.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"number", "name"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        listView.setAdapter(adapter);
        // initLoader reuses an existing loader with the same id, so after a rotation the last
        // cursor is delivered again instead of querying anew.
        getSupportLoaderManager().initLoader(BLOCKED_CONTACTS_LOADER, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blocked_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuAddBlockedContact) {
            startActivity(new Intent(this, AddToBlockContactActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                return loadCursor();
            }

            @Override
            public Cursor loadCursor() {
                // A null cursor skips the observer registration and is passed on as is, which
                // leaves the adapter empty and shows the empty view.
                Cursor cursor = BlockDatabase.getBlockedContacts();
                if (cursor != null) {
                    // fills the cursor here, off the main thread
                    cursor.getCount();
                    registerContentObserver(cursor, TableUris.BLOCK);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands the new cursor to the adapter and returns the previous one without
        // closing it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so the list never reads a cursor the loader is releasing.
        adapter.swapCursor(null);
    }
}
