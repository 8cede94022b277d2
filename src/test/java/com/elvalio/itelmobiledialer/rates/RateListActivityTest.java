/*
 * Drives the rates screen on Robolectric against the harness server, which setUp points
 * DialerService at and primes with a rate of 0.15 for dialing code 996. tapCountry searches for a
 * country, lays out the list, taps the first row and waits until the phone rate text is non-empty.
 * The reuse test scrolls a real ListView so the same row view is recycled for other countries. It
 * checks that no rate lands in a row that has moved on, including an answer that arrives after the
 * row has changed twice; RateFetcher.rateCache tells it when that late answer has come.
 */
package com.elvalio.itelmobiledialer.rates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryList;
import com.nurtelecom.salam.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rates screen, opened from the dashboard's menu, asks the operator's web API for the rate of
 * the country tapped and shows it; a code the server has no rate for shows "Not found"; a row view
 * reused for another country shows none of the first one's rate.
 */
@RunWith(RobolectricTestRunner.class)
public class RateListActivityTest {

    @Rule
    public ServiceHarness harness = new ServiceHarness();

    @Before
    public void setUp() {
        harness.logIn("996555000111", "secret");
        // As the provider hands the server_url setting on when the service starts.
        DialerService.setServerUrl("http://127.0.0.1:" + harness.server.getHttpPort() + "/app/");
        harness.server.setRate("996", "0.15");
    }

    @Test
    public void tappedCountryShowsTheServersRate() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.menuRates);
        Intent rates = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(RateListActivity.class.getName(), rates.getComponent().getClassName());

        assertEquals("0.15", tapCountry(Robolectric.buildActivity(RateListActivity.class, rates).setup().get(), "Kyrgyzstan"));
    }

    @Test
    public void codeWithoutRateShowsNotFound() {
        RateListActivity rates = Robolectric.buildActivity(RateListActivity.class).setup().get();

        // The server has no rate for this country's code, so the screen shows Not found.
        assertEquals("Not found", tapCountry(rates, "Uzbekistan"));
    }

    @Test
    public void aRowViewReusedForAnotherCountryShowsNoneOfTheOldCountrysRate() {
        RateListActivity rates = Robolectric.buildActivity(RateListActivity.class).setup().get();
        ListView list = rates.findViewById(R.id.lv);
        // Finds Kyrgyzstan's position in CountryList.countries, used as the list position to
        // select.
        int kyrgyzstan = 0;
        while (!CountryList.countries.get(kyrgyzstan).name.equals("Kyrgyzstan")) {
            kyrgyzstan++;
        }
        // Selecting the position and laying out with zero scroll steps brings Kyrgyzstan's row on
        // screen.
        list.setSelection(kyrgyzstan);
        scrollOn(list, 0);
        View row = null;
        // Walks the visible children until one shows Kyrgyzstan; that view object is kept and
        // followed as the list recycles it.
        for (int i = 0; row == null; i++) {
            row = country(list.getChildAt(i)).name.equals("Kyrgyzstan") ? list.getChildAt(i) : null;
        }
        row.findViewById(R.id.countryInfoHolder).performClick();
        TextView phoneRate = row.findViewById(R.id.tvPhoneCallRate);
        harness.await("the rate", () -> phoneRate.getText().length() > 0);
        assertEquals("0.15", phoneRate.getText().toString());

        // Scrolled on, the row view shows another country, which is then opened.
        scrollOn(list, 40);
        Country other = country(row);
        assertNotEquals("Kyrgyzstan", other.name);
        // The rebound row must not keep the old 0.15.
        assertEquals("", phoneRate.getText().toString());
        // Only now does the server get a rate for the new country, so its fetch can succeed.
        harness.server.setRate(other.dialingCode, "0.20");
        row.findViewById(R.id.countryInfoHolder).performClick();
        // Right after the tap the text is still empty, since the answer has not come back yet.
        assertEquals("", phoneRate.getText().toString());

        // Its rate comes after the row view has gone on to a third country.
        scrollOn(list, 40);
        assertNotEquals(other, country(row));
        // Once the cache holds the code, the second country's answer has arrived, while the row
        // already shows a third.
        harness.await("the other rate", () -> RateFetcher.rateCache.containsKey(other.dialingCode));
        harness.idle();
        // After idle has delivered pending UI work, the row must still show no rate.
        assertEquals("", phoneRate.getText().toString());
    }

    /**
     * Lays the list out and scrolls it on by steps of 100 pixels, as a finger does.
     */
    private static void scrollOn(ListView list, int steps) {
        // measure and a 480 by 800 layout create the child views the test reads; a list has none
        // until it is laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < steps; i++) {
            list.scrollListBy(100);
        }
    }

    private static Country country(View row) {
        String name = ((TextView) row.findViewById(R.id.tvCountryName)).getText().toString();
        for (Country country : CountryList.countries) {
            if (country.name.equals(name)) {
                return country;
            }
        }
        // Returns null when the row's name matches no country.
        return null;
    }

    /**
     * Searches for the country, taps its row and waits for the phone rate shown in it.
     */
    private String tapCountry(RateListActivity rates, String country) {
        // false sets the query without submitting it; the filtered list is expected to show the
        // country in its first row.
        rates.searchView.setQuery(country, false);
        ListView list = rates.findViewById(R.id.lv);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals(country, ((TextView) row.findViewById(R.id.tvCountryName)).getText().toString());

        row.findViewById(R.id.countryInfoHolder).performClick();
        TextView phoneRate = row.findViewById(R.id.tvPhoneCallRate);
        harness.await("the rate", () -> phoneRate.getText().length() > 0);
        return phoneRate.getText().toString();
    }
}
