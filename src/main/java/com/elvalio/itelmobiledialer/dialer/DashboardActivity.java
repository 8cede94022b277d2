/*
 * Ties the pager, the tabs, the search box and the two counters together. The pager adapter keeps
 * a reference to each page as it is shown, so typed search text reaches the page on screen. The
 * missed-call count is stored in a field and becomes visible when the tab titles are read again.
 * The unseen-message count is read from DataHelper each time it is needed. Both counts are
 * refreshed in onResume and on dashboard broadcasts, while the receiver is live from onCreate
 * until onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.home.CallLogFragment;
import com.elvalio.itelmobiledialer.home.ChatListFragment;
import com.elvalio.itelmobiledialer.home.PhoneBookFragment;
import com.elvalio.itelmobiledialer.ims.NewGroupActivity;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.interfaces.SearchQueryListener;
import com.elvalio.itelmobiledialer.pushhelper.ProtectedAppPrompt;
import com.elvalio.itelmobiledialer.rates.RateListActivity;
import com.elvalio.itelmobiledialer.recharge.ChooseCardActivity;
import com.elvalio.itelmobiledialer.storage.MissedCallCounter;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The main screen after log-in: the contacts and the call log as two pages under a Toolbar whose
 * search box filters the page shown. The call-log tab shows the missed-call count and the toolbar
 * the unseen-message count, both kept up to date from the dashboard broadcasts; the screen closes
 * when the app exits. Its button opens the dial pad, and its menu the call rates, recharging and
 * a new group. A third page lists the chats.
 */
public class DashboardActivity extends BaseActivity implements Controllable {

    /**
     * The page positions set the tab order and index the adapter's pages array.
     */
    static final int PAGE_CONTACTS = 0;
    static final int PAGE_CALL_LOG = 1;
    static final int PAGE_CHATS = 2;

    ViewPager viewPager;
    DashboardPagerAdapter pagerAdapter;
    TextView unseenImsCountView;
    SearchView searchView;
    /**
     * Read by getPageTitle whenever the tab titles are rebuilt.
     */
    int missedCallCount;

    BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // A broadcast without extras is ignored.
            if (bundle == null) {
                return;
            }
            // Each broadcast is handled by at most one branch, checked in this order.
            if (bundle.containsKey("TYPE_MISSED_CALL_COUNT_SIGNAL")) {
                showMissedCallCount(bundle.getInt("TYPE_MISSED_CALL_COUNT_SIGNAL"));
            } else if (bundle.containsKey("TYPE_UNSEEN_IMS_COUNT_SIGNAL")) {
                // The signal carries no count: it is read from the messages.
                showUnseenImsCount();
            } else if (bundle.containsKey("exit")) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
        unseenImsCountView = (TextView) findViewById(R.id.tvUnseenImsCount);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new DashboardPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The page left has dropped its search, so the box is emptied and closed.
                if (searchView != null && !searchView.isIconified()) {
                    // setQuery with false empties the box without submitting it.
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                }
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        findViewById(R.id.fabDialPad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DashboardActivity.this, DialPadActivity.class));
            }
        });

        // The receiver stays registered until onDestroy, so the counts keep updating while another
        // screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent"));
        // Shown on each creation of the dashboard.
        new ProtectedAppPrompt().show(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both counts are read again from their stores whenever the screen returns, not only when
        // a broadcast comes in.
        showMissedCallCount(MissedCallCounter.getMissedCallCount());
        showUnseenImsCount();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);
        // Both menus are inflated into the same Menu, so their items appear together.
        getMenuInflater().inflate(R.menu.dashboard_overflow, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Ties the box to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submit to the SearchView's default handling, which uses
                // the searchable info set above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The page is null until the pager has created it; instanceof is then false and
                // the text is dropped.
                Fragment page = pagerAdapter.getPage(viewPager.getCurrentItem());
                if (page instanceof SearchQueryListener) {
                    ((SearchQueryListener) page).onSearchQuery(newText == null ? "" : newText);
                }
                // Every change of the text counts as handled.
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuRates:
                startActivity(new Intent(this, RateListActivity.class));
                return true;
            case R.id.menuRecharge:
                startActivity(new Intent(this, ChooseCardActivity.class));
                return true;
            case R.id.menuNewGroup:
                startActivity(new Intent(this, NewGroupActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A page has left its selection mode: the action bar is rebuilt with the normal items.
     */
    @Override
    public void onControlRequest(ControlRequestType requestType) {
        if (requestType == ControlRequestType.CHANGE_GUI_TO_BALANCE_VIEW_MODE) {
            // Rebuilding the menu runs onCreateOptionsMenu again, which makes a new searchView;
            // other request types are ignored.
            invalidateOptionsMenu();
        }
    }

    /**
     * Shows the count in the call-log tab's title; 0 shows the plain title.
     */
    void showMissedCallCount(int count) {
        missedCallCount = count;
        // The tabs are tied to the pager, so changing the adapter's data makes them read the
        // titles again, including the new count.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the number of unseen chat messages in the toolbar, or nothing when there is none.
     */
    void showUnseenImsCount() {
        String count = DataHelper.getInstance(this).getUnseenMessageCount();
        // A null or zero count hides the view; "3", for example, shows "3".
        if (count == null || Integer.parseInt(count) == 0) {
            unseenImsCountView.setVisibility(View.GONE);
        } else {
            unseenImsCountView.setText(count);
            unseenImsCountView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The three pages; it keeps the fragment shown at each position (also the ones the fragment
     * manager restores), so the search text reaches the page on screen.
     */
    final class DashboardPagerAdapter extends FragmentPagerAdapter {

        /**
         * Its length sets the number of pages.
         */
        private final Fragment[] pages = new Fragment[3];

        DashboardPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == PAGE_CHATS) {
                return new ChatListFragment();
            }
            // Any position other than contacts and chats gives the call log.
            return position == PAGE_CONTACTS ? PhoneBookFragment.newInstance() : new CallLogFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment the manager already holds (for example one
            // restored after recreation) and only calls getItem when there is none, so the array
            // always holds the instance on screen.
            Fragment page = (Fragment) super.instantiateItem(container, position);
            pages[position] = page;
            return page;
        }

        Fragment getPage(int position) {
            // Null until the page at that position has been instantiated.
            return pages[position];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == PAGE_CONTACTS) {
                return getString(R.string.contacts);
            }
            if (position == PAGE_CHATS) {
                return getString(R.string.chats);
            }
            // The count is formatted into the title; for example, 2 gives the calls_with_count
            // string with 2, and 0 gives the plain title.
            return missedCallCount > 0 ? getString(R.string.calls_with_count, missedCallCount) : getString(R.string.calls);
        }
    }
}
