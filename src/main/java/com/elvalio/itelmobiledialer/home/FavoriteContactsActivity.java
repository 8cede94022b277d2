/*
 * onCreate finds the fragment by its tag or adds a new one, so the field always points at the live
 * fragment, even after recreation. The options menu then sends every change of the search text to
 * that fragment.
 */
package com.elvalio.itelmobiledialer.home;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The favourite contacts screen, opened from the contacts menu: FavoriteContactsFragment under an
 * action bar whose search box filters it.
 */
public class FavoriteContactsActivity extends BaseActivity {

    FavoriteContactsFragment favoriteContactsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.favoriteContacts);
        }

        // After recreation the system restores the fragment under its tag; looking it up first
        // keeps a second copy from being added.
        favoriteContactsFragment = (FavoriteContactsFragment) getSupportFragmentManager()
                .findFragmentByTag(FavoriteContactsFragment.getFragmentTag());
        if (favoriteContactsFragment == null) {
            favoriteContactsFragment = new FavoriteContactsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, favoriteContactsFragment, FavoriteContactsFragment.getFragmentTag())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The dashboard menu is reused here for its search item.
        getMenuInflater().inflate(R.menu.dashboard, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submit to the SearchView's default handling; filtering
                // already happens on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Null becomes an empty string so the fragment always gets a string, and each
                // keystroke filters the list again.
                favoriteContactsFragment.onSearchQuery(newText == null ? "" : newText);
                return true;
            }
        });
        // True lets the menu be shown.
        return true;
    }
}
