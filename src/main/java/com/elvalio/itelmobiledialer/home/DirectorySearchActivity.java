/*
 * On first creation the activity adds the result fragment to the content area and at once
 * broadcasts the search request inside the app. When the activity is recreated, the fragment
 * manager restores the fragment and no new request is sent.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.dialer.DirectorySearchContactSelectionFragment;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The server's directory search, opened from the contacts list's search row with the search text
 * (extra "search_text"): it asks DialerService to search the operator's directory for the text
 * ("GET_CONTACT_SEARCH_LIST_ACTION") and shows the people found in
 * DirectorySearchContactSelectionFragment.
 */
public class DirectorySearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once; the same text is used in the title and in the request.
        String searchText = getIntent().getStringExtra("search_text");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.search_for) + " \"" + searchText + "\"");
        }

        // savedInstanceState is null only on first creation, so a rotation neither adds a second
        // fragment nor repeats the search.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DirectorySearchContactSelectionFragment())
                    .commit();

            Intent searchIntent = new Intent("GET_CONTACT_SEARCH_LIST_ACTION");
            searchIntent.putExtra("CONTACT_SEARCH_QUERY_NAME", searchText);
            // A local broadcast reaches only receivers registered in this app's process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(searchIntent);
        }
    }
}
