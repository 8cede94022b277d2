/*
 * Pairs a dial pad with a contact list: typed digits reach the contacts fragment through
 * filterContacts, and the pad slides away when a control request or key press asks it to.
 * keyPadVisible switches between two states. In one, the pad is shown, the fab is scaled to zero
 * and search is hidden. In the other, the pad is pushed off screen and the fab and search view are
 * shown, with the search seeded from the typed number. The search view exists only after
 * onCreateOptionsMenu runs, so each use checks it for null.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.interfaces.DialNumberListener;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ScreenUtils;

public class DialPadActivity extends BaseActivity implements Controllable, DialNumberListener{
    FloatingActionButton dialPadFab;
    FrameLayout keyPadFrame;
    View keyPadContainer;

    ContactsFragment contactsFragment;
    CallDialPadFragment dialPadFragment;

    /**
     * Starts true because the pad is on screen at creation; hideKeyPad clears it and the fab click
     * sets it again.
     */
    boolean keyPadVisible = true;
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dial_pad_layout);

        keyPadContainer = findViewById(R.id.keyPadHolderMother);
        keyPadFrame = (FrameLayout) findViewById(R.id.keyPadHolder);

        ViewGroup.LayoutParams params = keyPadFrame.getLayoutParams();
        // The pad frame takes 65% of screen height; a 1920-pixel screen gives (int) 1248.0 = 1248
        // pixels.
        params.height = (int)(ScreenUtils.getScreenHeight(this) * 0.65);
        keyPadFrame.setLayoutParams(params);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.dialPad));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        dialPadFab = (FloatingActionButton) findViewById(R.id.fabShowDialPad);
        dialPadFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides the container back to its layout position, then refilters contacts from
                // the typed number so the list matches the pad rather than any search text.
                keyPadVisible = true;
                keyPadContainer.animate().translationY(0).setDuration(500);
                dialPadFab.animate().scaleX(0).scaleY(0).setDuration(250);
                // GONE takes effect at once, so the 250 ms shrink runs on a view that is already
                // hidden.
                dialPadFab.setVisibility(View.GONE);

                contactsFragment.filterContacts(dialPadFragment.numberInput.getNumber());

                if (searchView != null) {
                    searchView.setVisibility(View.GONE);
                }
            }
        });
        // The fab starts at zero scale to match the initial visible-pad state; hideKeyPad grows it
        // to 1.
        dialPadFab.setScaleX(0);
        dialPadFab.setScaleY(0);

        contactsFragment = ContactsFragment.newInstance();
        dialPadFragment = new CallDialPadFragment();

        // Fragment transactions commit asynchronously, so neither fragment is attached by the end
        // of onCreate.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.contactHolder, contactsFragment, contactsFragment.getTag())
                .commit();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.keyPadHolder, dialPadFragment, CallDialPadFragment.getFragmentTag())
                .commit();
    }

    @Override
    public void onControlRequest(ControlRequestType type) {
        // Any other request type is ignored.
        if (type == ControlRequestType.CHANGE_GUI_TO_HIDE_KEY_PAD) {
            hideKeyPad();
            showSearchView();
        }
    }

    // Any key first hides the key pad; once it is hidden, a key press closes the screen.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyPadVisible) {
            hideKeyPad();
            showSearchView();
        } else {
            finish();
        }
        // Returning true consumes every key code, Back included, so the default key handling never
        // runs.
        return true;
    }

    private void showSearchView() {
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            // Expands the field and copies the dialed number into it without submitting.
            searchView.setIconified(false);
            searchView.setQuery(dialPadFragment.numberInput.getNumber(), false);
        }
    }

    private void hideKeyPad() {
        keyPadVisible = false;
        // Translating by the full screen height pushes the container below the visible area; the
        // fab click's translationY(0) brings it back.
        keyPadContainer.animate().translationY(ScreenUtils.getScreenHeight(this)).setDuration(500);
        dialPadFab.setVisibility(View.VISIBLE);
        dialPadFab.animate().scaleX(1).scaleY(1).setDuration(250);
    }

    @Override
    public void filterContacts(String number) {
        contactsFragment.filterContacts(number);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu, this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard, menu);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Reset first so a menu without the search item leaves no stale view from a previous
        // build.
        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);

            // Hidden while the pad is visible; showSearchView reveals it after the pad hides.
            searchView.setVisibility(View.GONE);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Empty or null text is turned into "", so filterContacts never gets null from
                    // here.
                    if(TextUtils.isEmpty(newText)){
                        contactsFragment.filterContacts("");
                    }
                    else{
                        contactsFragment.filterContacts(newText);
                    }
                    // Change events are marked handled; submit returns false and leaves the
                    // default action to the SearchView.
                    return true;
                }
            });

            // Hides the view again 100 ms later on its message queue; the runnable rechecks
            // searchView because a later menu build may have reset the field.
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(searchView != null){
                        searchView.setVisibility(View.GONE);
                    }
                }
            }, 100);
        }

        // Returning true lets the menu be shown.
        return true;
    }


}
