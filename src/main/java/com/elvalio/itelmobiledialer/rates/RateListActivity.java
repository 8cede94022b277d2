/*
 * Shows the country list with a search filter and per-country call rates fetched on demand. Typing
 * in the search view rebuilds the adapter from countries whose name contains the text, ignoring
 * case, or whose dialing code contains it. Tapping a row makes it the single expanded one and
 * calls RateFetcher.fetchRate with its dialing code. The answer is parsed into the phone-call rate
 * and written into the row. Each ViewHolder records the position it is bound to, so answers that
 * arrive after its view was recycled for another country are discarded.
 */
package com.elvalio.itelmobiledialer.rates;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.AnimationUtil;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryList;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class RateListActivity extends BaseActivity {

    ListView listView;
    CountryRateAdapter adapter;

    Toolbar toolbar;
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_list_activity_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // When an action bar is present, its setTitle below replaces this title with the rates
        // string.
        toolbar.setTitle(getString(R.string.blockedContacts));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            //setup back button
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.rates));
        }

        listView = (ListView) findViewById(R.id.lv);
        // The adapter wraps the shared CountryList.countries list itself.
        adapter = new CountryRateAdapter(this, CountryList.countries);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.dashboard, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            searchView.setQueryHint(getString(R.string.search));
        }
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.search));
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change builds a fresh adapter, so expandedPosition starts at -1 again
                    // and any expanded row collapses.
                    if (TextUtils.isEmpty(newText)) {
                        adapter = new CountryRateAdapter(RateListActivity.this, CountryList.countries);
                    } else {
                        ArrayList<Country> filteredCountries = new ArrayList<>();
                        for (Country country : CountryList.countries) {
                            // Name matching lowercases both sides, while the dialing-code check is
                            // a plain substring test.
                            if (country.name.toLowerCase().contains(newText.toLowerCase())) {
                                filteredCountries.add(country);
                            }
                            if (country.dialingCode.contains(newText)) {
                                filteredCountries.add(country);
                            }
                        }
                        adapter = new CountryRateAdapter(RateListActivity.this, filteredCountries);
                    }
                    listView.setAdapter(adapter);
                    return true;
                }
            });
        }
        return true;
    }

    private final class CountryRateAdapter extends ArrayAdapter<Country> {

        /**
         * -1 means no row is expanded; at most one position holds the expanded state.
         */
        int expandedPosition = -1;
        LayoutInflater inflater;
        Context context;

        CountryRateAdapter(Context context, List<Country> countries) {
            // Resource 0 is never inflated by the base class, because getView inflates its own
            // layout.
            super(context, 0, countries);
            // The cast requires an Activity context; any other Context throws ClassCastException
            // here.
            inflater = ((Activity) context).getLayoutInflater();
            this.context = context;
        }

        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            final ViewHolder holder;
            // A null rowView means there is no view to recycle, so a new row is inflated and its
            // holder is attached as the tag.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.rate_list_single_item, parent, false);
                holder = new ViewHolder();
                holder.countryInfoHolder = rowView.findViewById(R.id.countryInfoHolder);
                holder.rateHolder = rowView.findViewById(R.id.rateHolder);
                holder.countryName = (TextView) rowView.findViewById(R.id.tvCountryName);
                holder.dialingCodeText = (TextView) rowView.findViewById(R.id.tvCountryDialingCode);
                holder.phoneCallRate = (TextView) rowView.findViewById(R.id.tvPhoneCallRate);
                holder.mobileCallRate = (TextView) rowView.findViewById(R.id.tvMobileCallRate);
                holder.smsRate = (TextView) rowView.findViewById(R.id.tvSmsRate);
                holder.expandIcon = (ImageView) rowView.findViewById(R.id.ivExpandCollapseIcon);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            // A row view that comes back for another country drops the rates it showed.
            if (holder.boundPosition != position) {
                // This also clears the texts the row view showed for its previous country.
                holder.boundPosition = position;
                holder.phoneCallRate.setText("");
                holder.mobileCallRate.setText("");
                holder.smsRate.setText("");
            }
            final Country country = getItem(position);
            holder.countryName.setText(country.name);
            holder.dialingCodeText.setText("+" + country.dialingCode);
            // The row is hidden on every bind; the expand or collapse at the end of this method
            // settles its final state.
            holder.rateHolder.setVisibility(View.GONE);
            holder.countryInfoHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the expanded row collapses it. Tapping another moves the expansion
                    // there and starts a fetch, and the rebind collapses the previous row.
                    if (expandedPosition == position) {
                        expandedPosition = -1;
                    } else {
                        expandedPosition = position;
                        // A cached code answers synchronously inside this click. A code whose
                        // request is still pending gets no callback, so its row keeps empty texts.
                        RateFetcher.fetchRate(country.dialingCode, new RateCallback() {
                            @Override
                            public void onSuccess(String result) {
                                AppLog.d(result);
                                String phoneCallRate = null;
                                // Only an errorCode=0 reply yields a rate: the text after its last
                                // ';', kept if NetworkUtil.isNumber accepts it. For example,
                                // "errorCode=0;x;0.05" gives "0.05".
                                if (result.contains("errorCode=0")) {
                                    result = result.substring(result.lastIndexOf(';') + 1);
                                    if (NetworkUtil.isNumber(result)) {
                                        phoneCallRate = result;
                                    }
                                }
                                else if (result.contains("errorCode=5903")) {
                                }
                                final String rate = phoneCallRate;
                                // Posting to the main looper runs the view updates on the UI
                                // thread, whichever thread delivered the callback.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A row view reused for another country meanwhile is
                                        // left alone.
                                        if (holder.boundPosition != position) {
                                            return;
                                        }
                                        // A null rate, from another errorCode or a non-numeric
                                        // tail, shows "-".
                                        holder.phoneCallRate.setText(rate == null ? "-" : rate);
                                        holder.phoneCallRate.invalidate();

                                        // Only the phone-call rate is parsed, so mobile and SMS
                                        // always show "-".
                                        holder.mobileCallRate.setText("-");
                                        holder.mobileCallRate.invalidate();

                                        holder.smsRate.setText("-");
                                        holder.smsRate.invalidate();
                                    }
                                });

                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                // Same guard as the success path: a row view bound elsewhere by
                                // now is left untouched.
                                if (holder.boundPosition != position) {
                                    return;
                                }
                                holder.phoneCallRate.setText("Not found");
                                holder.phoneCallRate.invalidate();

                                holder.mobileCallRate.setText("Not found");
                                holder.mobileCallRate.invalidate();

                                holder.smsRate.setText("Not found");
                                holder.smsRate.invalidate();
                            }
                        });
                    }
                    // Rebinds the visible rows so the expand or collapse step runs for both the
                    // old and the new position.
                    notifyDataSetChanged();
                }
            });
            //handle expansion
            if (expandedPosition != -1 && expandedPosition == position) {
                // The expanded row animates open with a down arrow, while the else branch closes
                // every other row with a right arrow.
                AnimationUtil.expand(holder.rateHolder);
                holder.expandIcon.setImageResource(R.drawable.ic_down_arrow_blue);
            } else {
                holder.expandIcon.setImageResource(R.drawable.ic_right_arrow);
                AnimationUtil.collapse(holder.rateHolder);
            }
            return rowView;
        }

        private final class ViewHolder {
            View countryInfoHolder;
            View rateHolder;
            TextView countryName;
            TextView dialingCodeText;
            TextView phoneCallRate;
            TextView mobileCallRate;
            TextView smsRate;
            ImageView expandIcon;
            /**
             * -1 before the first bind makes that bind clear the rate texts.
             */
            int boundPosition = -1;
        }
    }
}
